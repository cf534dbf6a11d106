/*
 * Click handler that puts its album into managingAlbum, replacing any album held there before.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.runtime.MutableState

internal class ManageAlbumAction(
    val album: AlbumInfo,
    val managingAlbum: MutableState<AlbumInfo?>
) : (() -> Unit) {
    override fun invoke() {
        managingAlbum.value = album
    }
}
