/*
 * Click handler that stores its album in copySourceAlbum, so readers of that state see it.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.runtime.MutableState

internal class CopyAlbumAction(
    val album: AlbumInfo,
    val copySourceAlbum: MutableState<AlbumInfo?>
) : (() -> Unit) {
    override fun invoke() {
        copySourceAlbum.value = album
    }
}
