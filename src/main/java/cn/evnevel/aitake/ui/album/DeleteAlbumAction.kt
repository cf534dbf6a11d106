/*
 * Click handler that stores its album in albumToDelete, replacing any album held there before.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.runtime.MutableState

internal class DeleteAlbumAction(
    val album: AlbumInfo,
    val albumToDelete: MutableState<AlbumInfo?>
) : (() -> Unit) {
    override fun invoke() {
        albumToDelete.value = album
    }
}
