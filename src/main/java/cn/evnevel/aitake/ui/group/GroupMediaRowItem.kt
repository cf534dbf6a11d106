/*
 * Renders one row of the grouped media grid inside a lazy list, with up to three square cells.
 * Outside edit mode, a click sets the preview start index to the item's position in the full media
 * list, and a long press stores the item in the shared long-press state. In edit mode, a click
 * toggles the item's selection through the view model, and a check icon marks selected cells. The
 * cell whose item id matches the long-press state opens a dropdown of group menu actions, and
 * dismissing the dropdown clears that state. Short rows are padded with spacers.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView
import cn.evnevel.aitake.ui.theme.aitakeBlue

/** LazyList 列表项：单行三格媒体 */
private class GroupMediaRowItem(
    private val rows: List<List<HomeMediaItem>>,
    private val effectiveEditMode: Boolean,
    private val selectedIds: State<Set<String>>,
    private val viewModel: GroupMediaViewModel,
    private val mediaList: State<List<HomeMediaItem>>,
    private val previewInitialIndex: MutableState<Int>,
    private val longPressMenuMedia: MutableState<HomeMediaItem?>,
    private val copyTargetIds: MutableState<List<String>>,
    private val showCopyTagDialog: MutableState<Boolean>,
    private val showDetailForMediaId: MutableState<Int>,
    private val singleRemoveConfirmMedia: MutableState<HomeMediaItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end gives an empty row, so the row holds only three spacers.
        val row = rows.getOrNull(index) ?: emptyList()
        val density = LocalDensity.current
        val context = LocalContext.current
        val screenWidth = context.resources.displayMetrics.widthPixels
        // 屏幕宽度减去 48px 后三等分，换算为 dp
        val cellWidthPx = (screenWidth - 2 * 24) / 3
        // Pixel width is divided by the display density to get dp: with 1080 px at density 3,
        // (1080 - 48) / 3 = 344 px, which is about 114.7 dp.
        val cellSize = cellWidthPx / density.density
        val cellWidth = cellSize.dp
        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { item ->
                val isSelected = selectedIds.value.contains(item.id)

                Box(
                    Modifier.weight(1f)
                        .aspectRatio(1f)
                        .padding(4.dp)
                        .then(if (effectiveEditMode) Modifier.padding(6.dp) else Modifier)
                ) {
                    // In edit mode the view is 24 dp narrower, to leave room for the extra cell
                    // padding and the check icon.
                    val itemW = if (effectiveEditMode) cellWidth - 24.dp else cellWidth
                    // The lambda is rebuilt only when the mode, view model, item or list state
                    // changes. It reads mediaList.value at click time, so the index comes from the
                    // current list.
                    val onClickItem = remember(effectiveEditMode, viewModel, item, mediaList) {
                        {
                            if (!effectiveEditMode) {
                                val idx = mediaList.value.indexOfFirst { it.id == item.id }
                                // An item that is no longer in the list opens the preview at index
                                // 0.
                                previewInitialIndex.value = if (idx >= 0) idx else 0
                            } else {
                                viewModel.toggleSelection(item.id)
                            }
                        }
                    }
                    // In edit mode this is null and becomes an empty lambda below, so a long press
                    // does nothing.
                    val onLongPressItem = if (!effectiveEditMode) {
                        remember(item) {
                            { longPressMenuMedia.value = item }
                        }
                    } else null
                    MediaItemView(
                        item = item,
                        size = itemW,
                        onClick = onClickItem,
                        onLongPress = onLongPressItem ?: {}
                    )
                    // Selected ids that remain after leaving edit mode show no check icon.
                    if (effectiveEditMode && isSelected) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp),
                            tint = aitakeBlue
                        )
                    }
                    // Ids are compared, not object instances, so the menu still opens if the
                    // stored item is an older copy.
                    if (longPressMenuMedia.value?.id == item.id) {
                        // Clearing the shared state closes the menu on the next recomposition.
                        val onDismiss = remember { { longPressMenuMedia.value = null } }
                        DropdownMenu(
                            expanded = true,
                            onDismissRequest = onDismiss
                        ) {
                            // The returned content is invoked with the dropdown's own scope so it
                            // can add menu entries.
                            GroupMediaViewMenuItems(
                                media = item,
                                viewModel = viewModel,
                                longPressMenuMedia = longPressMenuMedia,
                                copyTargetIds = copyTargetIds,
                                showCopyTagDialog = showCopyTagDialog,
                                showDetailForMediaId = showDetailForMediaId,
                                singleRemoveConfirmMedia = singleRemoveConfirmMedia
                            )(this)
                        }
                    }
                }
            }
            // A row of one item gets two equal-weight spacers, which keeps each cell one third of
            // the width.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
