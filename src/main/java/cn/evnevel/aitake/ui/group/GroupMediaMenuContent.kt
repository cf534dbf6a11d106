/*
 * Builds the long-press dropdown entries for one media item in a group view. Each entry first sets
 * longPressMenuMedia to null to close the menu, then writes one of the MutableState holders passed
 * in by the caller. The remove entry appears only when the view model has an album id.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.evnevel.aitake.data.model.HomeMediaItem

/**
 * Holds no state of its own; every action writes into the passed-in holders.
 */
internal class GroupMediaMenuContent(
    private val media: HomeMediaItem,
    private val viewModel: GroupMediaViewModel,
    private val longPressMenuMedia: MutableState<HomeMediaItem?>,
    private val copyTargetIds: MutableState<List<String>?>,
    private val showCopyTagDialog: MutableState<Boolean>,
    private val showDetailForMediaId: MutableState<Int?>,
    private val singleRemoveConfirmMedia: MutableState<HomeMediaItem?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // 使用 remember 避免每次重组都创建新的 lambda 对象
        val onCopyTagClick = remember(media) {
            {
                longPressMenuMedia.value = null
                // A one-element list, such as listOf("42"), becomes the copy targets.
                copyTargetIds.value = listOf(media.id)
                showCopyTagDialog.value = true
            }
        }
        DropdownMenuItem(text = { Text("复制标签") }, onClick = onCopyTagClick)

        val onDetailClick = remember(media) {
            {
                longPressMenuMedia.value = null
                // An id that does not parse as Int, such as "abc", leaves showDetailForMediaId
                // unchanged, so only the menu closes.
                media.id.toIntOrNull()?.let { showDetailForMediaId.value = it }
                // The safe-call let yields Unit?, so this explicit Unit keeps the lambda's type as
                // () -> Unit, which onClick requires.
                Unit
            }
        }
        DropdownMenuItem(text = { Text("详情") }, onClick = onDetailClick)

        // Checked on every recomposition, outside remember.
        if (viewModel.albumId != null) {
            val onRemoveClick = remember(media) {
                {
                    longPressMenuMedia.value = null
                    // Nothing is removed here; the item is only stored for a confirmation step.
                    singleRemoveConfirmMedia.value = media
                }
            }
            DropdownMenuItem(text = { Text("从相簿移除") }, onClick = onRemoveClick)
        }
    }
}
