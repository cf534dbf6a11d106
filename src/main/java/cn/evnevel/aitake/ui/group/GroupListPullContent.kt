/*
 * Shows the group list screen body in one of three states, chosen from the loading flag and the
 * current group list: a centred spinner, an empty placeholder with a create button, or a scrolling
 * list of group rows. The class holds the read-only `State` values and the shared `MutableState`
 * holders the caller owns, and forwards all of them unchanged to each row. Because these values
 * are read during composition, a change to any of them recomposes this content.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

/**
 * The `State` parameters are only read here. The `MutableState` holders are shared with the
 * caller, so a write made here or in a row is visible to whoever created them.
 */
internal class GroupListPullContent(
    private val groupsState: State<List<GroupInfo>>,
    private val albumPreviewsState: State<Map<Int, List<GroupAlbumPreview>>>,
    private val albumHasMoreState: State<Map<Int, Boolean>>,
    private val albumLoadingMoreState: State<Set<Int>>,
    private val onGroupMediaClick: (Int, String, Int?, String?, Boolean) -> Unit,
    private val viewModel: GroupListViewModel,
    private val loadingState: State<Boolean>,
    private val showCreateSheet: MutableState<Boolean>,
    private val canEditGroup: (GroupInfo) -> Boolean,
    private val currentUserId: MutableState<Int?>,
    private val actionGroup: MutableState<GroupInfo?>,
    private val memberEditGroup: MutableState<GroupInfo?>,
    private val deleteGroup: MutableState<GroupInfo?>,
    private val inviteLinkGroup: MutableState<GroupInfo?>,
    private val editingMyMemberNameGroup: MutableState<GroupInfo?>,
    private val albumLongPressMenu: MutableState<Pair<GroupInfo, GroupAlbumPreview>?>,
) {
    /**
     * Declared on `BoxScope`, so it can only be called from inside a `Box` or another `BoxScope`
     * receiver.
     */
    @Composable
    fun BoxScope.Content() {
        when {
            // The spinner appears only when loading and no groups exist yet. For example, with
            // loading true and 3 groups, this branch is skipped and the 3-row list stays visible
            // while a refresh runs.
            loadingState.value && groupsState.value.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            // Reached only when not loading and the list is empty, e.g. after a load that returned
            // nothing.
            groupsState.value.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Default.Group,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = aitakeTextTertiary,
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(text = "暂无群组", color = aitakeTextTertiary)
                        Spacer(modifier = Modifier.height(16.dp))
                        // The button only sets the shared flag to true; acting on it is left to
                        // the owner of `showCreateSheet`.
                        Button(onClick = { showCreateSheet.value = true }) {
                            Text("创建群组")
                        }
                    }
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Reading the list once keeps the item count and the list handed to every row
                    // from the same value.
                    val groups = groupsState.value
                    // Each row gets the whole list plus its index rather than a single group. The
                    // value `GroupItemContent` returns is then invoked with the lazy item scope
                    // and that index.
                    items(groups.size) { index ->
                        GroupItemContent(
                            items = groups,
                            canEditGroup = canEditGroup,
                            currentUserId = currentUserId,
                            onGroupMediaClick = onGroupMediaClick,
                            viewModel = viewModel,
                            albumPreviews = albumPreviewsState,
                            albumHasMore = albumHasMoreState,
                            albumLoadingMore = albumLoadingMoreState,
                            actionGroup = actionGroup,
                            memberEditGroup = memberEditGroup,
                            deleteGroup = deleteGroup,
                            inviteLinkGroup = inviteLinkGroup,
                            editingMyMemberNameGroup = editingMyMemberNameGroup,
                            albumLongPressMenu = albumLongPressMenu,
                        )(this, index)
                    }
                }
            }
        }
    }
}
