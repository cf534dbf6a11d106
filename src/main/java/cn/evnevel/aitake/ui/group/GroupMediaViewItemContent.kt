/*
 * Draws one row of a media grid inside a lazy list, sizing each tile from the screen width and
 * padding short rows so tiles keep equal widths. All dialog, menu and preview state is held in
 * MutableState objects passed in by the caller; this code only writes to them. In edit mode, a tap
 * toggles selection through the view model and a check mark shows on selected tiles. Otherwise, a
 * tap records the item's position in flattenedMedia for preview, and a long press records the item
 * so its dropdown menu opens. The menu's own actions go to GroupMediaMenuContent, which gets the
 * same state holders.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView
import cn.evnevel.aitake.ui.theme.aitakeBlue

/** items(rows.size) 的内容 lambda：每行最多三个媒体项，不足处用 Spacer 补齐 */
internal class GroupMediaViewItemContent(
    private val rows: List<List<HomeMediaItem>>,
    private val effectiveEditMode: Boolean,
    private val selectedIds: State<Set<String>>,
    private val viewModel: GroupMediaViewModel,
    private val flattenedMedia: List<HomeMediaItem>,
    private val previewInitialIndex: MutableState<Int?>,
    private val longPressMenuMedia: MutableState<HomeMediaItem?>,
    private val copyTargetIds: MutableState<List<String>?>,
    private val showCopyTagDialog: MutableState<Boolean>,
    private val showDetailForMediaId: MutableState<Int?>,
    private val singleRemoveConfirmMedia: MutableState<HomeMediaItem?>
) {
    /**
     * Called with the LazyItemScope and the row index that items(rows.size) supplies.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, rowIndex: Int) {
        // An index outside rows gives an empty row, which ends up as three spacers.
        val rowItems = rows.getOrNull(rowIndex) ?: emptyList()
        val density = LocalDensity.current
        val context = LocalContext.current
        val screenWidthPx = context.resources.displayMetrics.widthPixels
        // Integer pixel maths, for example a 1080 px wide screen gives (1080 - 48) / 3 = 344 px
        // per tile.
        val itemWidthPx = (screenWidthPx - 48) / 3
        // Converts with the current density, so 344 px at density 3 is about 114.7 dp.
        val calculatedItemSize = with(density) { itemWidthPx.toDp() }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (item in rowItems) {
                // Reading selectedIds.value here makes the row recompose when the selection set
                // changes.
                val isSelected = selectedIds.value.contains(item.id)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(4.dp)
                        .then(if (effectiveEditMode) Modifier.padding(6.dp) else Modifier),
                    contentAlignment = Alignment.TopStart
                ) {
                    // In edit mode the tile is drawn 24 dp smaller, on top of the extra 6 dp
                    // padding on the Box.
                    MediaItemView(
                        item = item,
                        size = if (effectiveEditMode) calculatedItemSize - 24.dp else calculatedItemSize,
                        onClick = {
                            if (effectiveEditMode) viewModel.toggleSelection(item.id)
                            else {
                                // Matches by id, not by object, and falls back to position 0 when
                                // the item is not in flattenedMedia.
                                val index = flattenedMedia.indexOfFirst { it.id == item.id }
                                previewInitialIndex.value = if (index >= 0) index else 0
                            }
                        },
                        onLongPress = if (effectiveEditMode) ({}) else {
                            { longPressMenuMedia.value = item }
                        }
                    )
                    if (effectiveEditMode && isSelected) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(4.dp)
                                .size(24.dp),
                            tint = aitakeBlue
                        )
                    }
                    // Each tile checks the shared holder, so the menu opens only under the tile
                    // whose id matches, and dismissing it sets the holder to null.
                    if (longPressMenuMedia.value?.id == item.id) {
                        DropdownMenu(
                            expanded = true,
                            onDismissRequest = { longPressMenuMedia.value = null }
                        ) {
                            // Builds the menu content object and calls it with the DropdownMenu's
                            // scope as the receiver.
                            GroupMediaMenuContent(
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
            // Fills the empty slots so tiles keep a third of the width, for example a row of two
            // items gets one spacer. A count of zero or less adds none.
            repeat(3 - rowItems.size) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
