/*
 * Renders one lazy-list row for a group by reading the item at the given index and looking up that
 * group's album previews, has-more flag and loading flag in shared state maps. It passes these to
 * GroupCard along with remembered callback objects. Most callbacks write the group into one of the
 * shared MutableState holders, while load-more forwards to the view model. The State values are
 * read inside the composable, so the row recomposes when those maps change.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class GroupItemContent(
    private val items: List<*>,
    private val canEditGroup: (GroupInfo) -> Boolean,
    private val currentUserId: MutableState<Int?>,
    private val onGroupMediaClick: (Int, String, Int?, String?, Boolean) -> Unit,
    private val viewModel: GroupListViewModel,
    private val albumPreviews: State<Map<Int, List<GroupAlbumPreview>>>,
    private val albumHasMore: State<Map<Int, Boolean>>,
    private val albumLoadingMore: State<Set<Int>>,
    private val actionGroup: MutableState<GroupInfo?>,
    private val memberEditGroup: MutableState<GroupInfo?>,
    private val deleteGroup: MutableState<GroupInfo?>,
    private val inviteLinkGroup: MutableState<GroupInfo?>,
    private val editingMyMemberNameGroup: MutableState<GroupInfo?>,
    private val albumLongPressMenu: MutableState<Pair<GroupInfo, GroupAlbumPreview>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Unchecked cast: the item at this index must be a GroupInfo, otherwise a
        // ClassCastException is thrown.
        val group = items[index] as GroupInfo
        val canEdit = canEditGroup(group)
        // A group absent from the maps gets an empty album list, false for has-more (null == true
        // is false), and is treated as not loading.
        val albums = albumPreviews.value[group.id].orEmpty()
        val albumsHasMore = albumHasMore.value[group.id] == true
        val isLoadingMore = group.id in albumLoadingMore.value
        val currentUid = currentUserId.value
        // Keyed on the click callback, the group and the edit permission, so a new object is built
        // only when one of them changes.
        val onMediaClick =
            remember(onGroupMediaClick, group, canEdit) { GroupMediaClickAction(onGroupMediaClick, group, canEdit) }
        // Only group is keyed; a different state passed later is not picked up until group changes.
        val onActionGroup =
            remember(group) { ActionGroupAction(group, actionGroup) }
        val onMemberEdit =
            remember(group) { MemberEditAction(group, memberEditGroup) }
        val onDeleteGroup =
            remember(group) { DeleteGroupAction(group, deleteGroup) }
        val onMediaOpen =
            remember(onGroupMediaClick, group, canEdit) { GroupMediaOpenAction(onGroupMediaClick, group, canEdit) }
        val onLoadMoreAlbums =
            remember(viewModel, group) { LoadMoreAlbumsAction(viewModel, group) }
        val onInviteLink =
            remember(group) { InviteLinkAction(group, inviteLinkGroup) }
        val onEditMyMemberName =
            remember(group) { EditMyMemberNameAction(group, editingMyMemberNameGroup) }
        val onAlbumLongPress =
            remember { AlbumLongPressAction(albumLongPressMenu) }
        GroupCard(
            group = group,
            albums = albums,
            albumsHasMore = albumsHasMore,
            isLoadingMore = isLoadingMore,
            canEdit = canEdit,
            currentUserId = currentUid,
            onMediaClick = onMediaClick,
            onActionGroup = onActionGroup,
            onMemberEdit = onMemberEdit,
            onDeleteGroup = onDeleteGroup,
            onMediaOpen = onMediaOpen,
            onLoadMoreAlbums = onLoadMoreAlbums,
            onInviteLink = onInviteLink,
            onEditMyMemberName = onEditMyMemberName,
            onAlbumLongPress = onAlbumLongPress,
        )
    }
}
