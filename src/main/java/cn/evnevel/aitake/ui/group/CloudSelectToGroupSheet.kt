/*
 * Wraps the album cloud-selection sheet for group use, passing album id 0.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.runtime.Composable
import cn.evnevel.aitake.ui.media.CloudSelectToAlbumSheet

@Composable
fun CloudSelectToGroupSheet(
    onDismiss: () -> Unit,
    onConfirm: (List<Int>) -> Unit
) {
    // Album choices go to an empty handler, so only the selected media list reaches onConfirm.
    CloudSelectToAlbumSheet(
        albumId = 0,
        onDismiss = onDismiss,
        onConfirmAlbums = {},
        onConfirmMedia = onConfirm
    )
}
