package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Renders one group card per lazy-list index; reading the state values here makes this item
 * recompose when they change.
 */
class GroupItemContent(
    private val items: List<*>,
    private val canEditGroup: (GroupInfo) -> Boolean,
    private val currentUserId: MutableState<Int?>,
    private val onGroupMediaClick: (Int, String, Int?, String?, Boolean) -> Unit,
    private val viewModel: GroupListViewModel,
    private val albumPreviewsDelegate: State<Map<Int, List<GroupAlbumPreview>>>,
    private val albumHasMoreDelegate: State<Map<Int, Boolean>>,
    private val albumLoadingMoreDelegate: State<Set<Int>>,
    private val actionGroupDelegate: MutableState<GroupInfo?>,
    private val memberEditGroupDelegate: MutableState<GroupInfo?>,
    private val deleteGroupDelegate: MutableState<GroupInfo?>,
    private val inviteLinkGroupDelegate: MutableState<GroupInfo?>,
    private val editingMyMemberNameGroupDelegate: MutableState<GroupInfo?>,
    private val albumLongPressMenuDelegate: MutableState<Pair<GroupInfo, GroupAlbumPreview>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a GroupInfo, otherwise this cast throws.
        val g = items[index] as GroupInfo
        val canEdit = canEditGroup(g)
        // A group absent from these maps shows no albums, has nothing more to load and is not
        // loading.
        val albums = albumPreviewsDelegate.value[g.id].orEmpty()
        val albumsHasMore = albumHasMoreDelegate.value[g.id] == true
        val isLoadingMore = g.id in albumLoadingMoreDelegate.value
        val currentUid = currentUserId.value
        // canEdit is a key because the action captures it; changing it builds a new action.
        val onMediaClick =
            remember(onGroupMediaClick, g, canEdit) { GroupMediaClickAction(onGroupMediaClick, g, canEdit) }
        // Only g is keyed; a different delegate passed later is not picked up until g changes.
        val onActionGroup =
            remember(g) { ActionGroupAction(g, actionGroupDelegate) }
        val onMemberEdit =
            remember(g) { MemberEditAction(g, memberEditGroupDelegate) }
        val onDeleteGroup =
            remember(g) { DeleteGroupAction(g, deleteGroupDelegate) }
        val onMediaOpen =
            remember(onGroupMediaClick, g, canEdit) { GroupMediaOpenAction(onGroupMediaClick, g, canEdit) }
        val onLoadMoreAlbums =
            remember(viewModel, g) { LoadMoreAlbumsAction(viewModel, g) }
        val onInviteLink =
            remember(g) { InviteLinkAction(g, inviteLinkGroupDelegate) }
        val onEditMyMemberName =
            remember(g) { EditMyMemberNameAction(g, editingMyMemberNameGroupDelegate) }
        // No keys, because group and album arrive as call arguments, so this item keeps one
        // instance.
        val onAlbumLongPress =
            remember { AlbumLongPressAction(albumLongPressMenuDelegate) }
        GroupCard(
            group = g,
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
