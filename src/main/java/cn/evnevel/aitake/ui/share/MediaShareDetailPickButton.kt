/*
 * Shows a text button that closes the upload choice and opens the phone picker upload by changing
 * two boolean states owned and watched by the caller.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Button that closes the upload choice and opens the picker upload.
 */
internal class MediaShareDetailPickButton(
    private val showUploadChoice: MutableState<Boolean>,
    private val showPickerUpload: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClick = remember {
            {
                // Both flags change in the same click handler, so the caller sees the choice
                // closed and the picker upload open at once.
                showUploadChoice.value = false
                showPickerUpload.value = true
            }
        }
        TextButton(onClick = onClick) { UploadFromPhoneLabel() }
    }
}
