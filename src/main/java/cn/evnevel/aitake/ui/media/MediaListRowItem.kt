/*
 * Lays out one row of a three-column media grid. It picks the row by index and sizes each cell
 * from the screen width. Taps go either to a preview index or to a selection toggle, depending on
 * edit mode. Outside edit mode, a tap looks up the item in the full media list so the preview
 * opens at its overall position, and a long-press opens the action menu. In edit mode, cells
 * shrink and gain padding, and selected cells show a check mark. Rows with fewer than three items
 * are padded with spacers.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView
import cn.evnevel.aitake.ui.theme.aitakeBlue

@Composable
internal fun MediaRow(
    rows: List<List<HomeMediaItem>>,
    rowIndex: Int,
    viewModel: MediaListViewModel,
    selectedIds: Set<String>,
    editMode: Boolean,
    mediaListState: List<HomeMediaItem>,
    onMediaTap: (HomeMediaItem, List<HomeMediaItem>) -> Unit,
    onPreviewIndexChange: (Int?) -> Unit,
    onActionMenuChange: (HomeMediaItem) -> Unit
) {
    // An out-of-range rowIndex yields an empty row, which then renders as three spacers.
    val rowItems = rows.getOrNull(rowIndex) ?: emptyList()

    // Width of one of three columns, after 48px of horizontal padding
    val density = LocalDensity.current
    val context = LocalContext.current
    val screenWidth = context.resources.displayMetrics.widthPixels
    // The pixel subtraction and division by 3 are integer math before dividing by density, e.g.
    // 1080 px at density 3 gives 1032 / 3 = 344, then 344 / 3 ≈ 114.7 dp.
    val columnWidth = Dp((screenWidth - 48) / 3 / density.density)

    val spacing = 8.dp

    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top
    ) {
        rowItems.forEach { item ->
            val isSelected = item.id in selectedIds

            // Edit mode shrinks the content by 24 dp to match the extra 6 dp padding on each side,
            // e.g. 114.7 dp becomes about 90.7 dp.
            val cellSize = if (editMode) columnWidth - 2 * 12.dp else columnWidth

            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .padding(4.dp)
                    .then(if (editMode) {
                        Modifier.padding(6.dp)
                    } else Modifier),
                contentAlignment = Alignment.TopStart
            ) {
                MediaItemView(
                    item = item,
                    size = cellSize,
                    onClick = {
                        if (!editMode) {
                            // Open the preview at the item's position, or fall back to the tap callback
                            val previewIndex = mediaListState.indexOfFirst { it.id == item.id }
                            // The index is into mediaListState, not this row, and indexOfFirst
                            // returns -1 when the id is absent.
                            if (previewIndex >= 0) {
                                onPreviewIndexChange(previewIndex)
                            } else {
                                onMediaTap(item, mediaListState)
                            }
                        } else {
                            // The check mark reads the selectedIds parameter, not the view model.
                            viewModel.toggleSelection(item.id)
                        }
                    },
                    // Long-press opens the action menu outside edit mode
                    onLongPress = if (!editMode) ({ onActionMenuChange(item) }) else ({})
                )
                // The check mark is drawn only in edit mode, at the cell's top end.
                if (editMode && isSelected) {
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
            }
        }
        // Fill remaining slots with empty spacers for alignment
        repeat(3 - rowItems.size) {
            // Each spacer takes one weight share, so a lone item keeps one-third width; with more
            // than three items the count is negative and repeat adds nothing.
            Spacer(Modifier.weight(1f))
        }
    }
}
