/*
 * Zero-argument click handler that passes the album's id and name to onAlbumClick.
 */
package cn.evnevel.aitake.ui.album

internal class AlbumClickAction(
    val onAlbumClick: (Int, String) -> Unit,
    val album: AlbumInfo
) : (() -> Unit) {
    override fun invoke() = onAlbumClick(album.id, album.albumName)
}
