/*
 * Builds the long-press dropdown entries for one media item. Each click first sets
 * longPressMenuMedia to null, then writes a shared state holder that the screen reads to show the
 * copy-tag dialog, the detail view or a remove confirmation. The remove entry is offered only when
 * the view model has an albumId.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.model.HomeMediaItem

class GroupMediaViewMenuItems(
    private val media: HomeMediaItem,
    private val viewModel: GroupMediaViewModel,
    private val longPressMenuMedia: MutableState<HomeMediaItem?>,
    private val copyTargetIds: MutableState<List<String>>,
    private val showCopyTagDialog: MutableState<Boolean>,
    private val showDetailForMediaId: MutableState<Int>,
    private val singleRemoveConfirmMedia: MutableState<HomeMediaItem?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        DropdownMenuItem(
            text = { GroupMediaViewCopyTagMenuText() },
            onClick = {
                longPressMenuMedia.value = null
                copyTargetIds.value = listOf(media.id)
                showCopyTagDialog.value = true
            }
        )
        DropdownMenuItem(
            text = { GroupMediaViewDetailMenuText() },
            onClick = {
                longPressMenuMedia.value = null
                media.id.toIntOrNull()?.let { showDetailForMediaId.value = it }
            }
        )
        if (viewModel.albumId != null) {
            DropdownMenuItem(
                text = { GroupMediaViewRemoveMenuText() },
                onClick = {
                    longPressMenuMedia.value = null
                    singleRemoveConfirmMedia.value = media
                }
            )
        }
    }
}
