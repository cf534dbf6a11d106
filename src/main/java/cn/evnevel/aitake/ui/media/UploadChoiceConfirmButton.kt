/*
 * Shows a text button with caller-supplied content that moves from the upload choice to cloud
 * selection by writing both shared flags.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class UploadChoiceConfirmButton(
    private val showUploadChoice: MutableState<Boolean>,
    private val showCloudSelect: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        // It is remembered without keys, so the lambda keeps the flag holders from the first
        // composition.
        val onClick: () -> Unit = remember {
            {
                showUploadChoice.value = false
                showCloudSelect.value = true
            }
        }
        TextButton(onClick, content = content)
    }
}
