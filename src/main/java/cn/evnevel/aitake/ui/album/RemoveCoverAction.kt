/*
 * Click handler that calls removeAlbumCover with this album's id and NoOpAction as the second
 * argument.
 */
package cn.evnevel.aitake.ui.album

internal class RemoveCoverAction(
    val viewModel: AlbumListViewModel,
    val album: AlbumInfo
) : (() -> Unit) {
    override fun invoke() {
        viewModel.removeAlbumCover(album.id, NoOpAction)
    }
}
