/*
 * Callback that asks the view model to load more albums for its group's id.
 */
package cn.evnevel.aitake.ui.group

internal class LoadMoreAlbumsAction(
    private val viewModel: GroupListViewModel,
    private val group: GroupInfo,
) : () -> Unit {
    override fun invoke() = viewModel.loadMoreAlbums(group.id)
}
