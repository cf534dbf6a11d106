/*
 * Shows a text button that closes the upload choice and opens the cloud selection by changing two
 * boolean states owned and watched by the caller.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Button that closes the upload choice and opens the cloud selection.
 */
internal class MediaShareDetailCloudButton(
    private val showUploadChoice: MutableState<Boolean>,
    private val showCloudSelect: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClick = remember {
            {
                // Both flags change in the same click handler, so the caller sees the choice
                // closed and the cloud selection open at once.
                showUploadChoice.value = false
                showCloudSelect.value = true
            }
        }
        TextButton(onClick = onClick) { SelectFromCloudLabel() }
    }
}
