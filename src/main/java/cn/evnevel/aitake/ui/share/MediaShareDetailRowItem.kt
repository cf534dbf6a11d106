/*
 * Draws one row of the share detail grid from a precomputed list of rows and sizes each media cell
 * from the screen width. Selection and edit mode come from states passed in. A click either
 * toggles selection through the view model or writes the item's position in the full media list to
 * previewInitialIndex. Outside edit mode, a double click writes the numeric id to
 * showDetailForMediaId, and callers react to those mutable states. Short rows are padded with
 * spacers so every row keeps three equal columns.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView
import cn.evnevel.aitake.ui.theme.aitakeBlue

/**
 * Renders one entry of `rows` as a row of up to three square media cells,
 * with a check mark on selected items while in edit mode.
 */
internal class MediaShareDetailRowItem(
    private val rows: List<List<HomeMediaItem>>,
    private val selectedIds: State<Set<String>>,
    private val editMode: State<Boolean>,
    private val viewModel: MediaShareDetailViewModel,
    private val mediaList: State<List<HomeMediaItem>>,
    private val previewInitialIndex: MutableState<Int>,
    private val showDetailForMediaId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index past the end of rows gives an empty row, which renders as three spacers instead
        // of throwing.
        val row = rows.getOrNull(index) ?: emptyList()
        // 单元格尺寸：屏幕宽度减去 48 像素后三等分
        val density = LocalDensity.current
        val context = LocalContext.current
        // The width is in raw pixels, so the 48 subtracted below is pixels too, and integer
        // division truncates: 1000 px gives (1000 - 48) / 3 = 317 px, which is then converted to
        // dp with the current density.
        val screenWidthPx = context.resources.displayMetrics.widthPixels
        val squareSizeDp = with(density) {
            ((screenWidthPx - 48) / 3).toDp()
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { mediaItem ->
                val isSelected =
                    selectedIds.value.contains(mediaItem.id)
                // Each cell takes an equal weight and is forced square, while the media view
                // inside it is sized from squareSizeDp rather than from this box.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // In edit mode the item shrinks by 24 dp, the same size as the check mark icon
                    // drawn in the top end corner.
                    val itemSize =
                        if (editMode.value) {
                            squareSizeDp - 24.dp
                        } else {
                            squareSizeDp
                        }
                    MediaItemView(
                        item = mediaItem,
                        size = itemSize,
                        onClick = remember(
                            editMode, viewModel, mediaItem, mediaList,
                        ) {
                            {
                                // The lambda reads editMode.value when it fires, so it follows the
                                // current mode even though the remembered lambda is not recreated
                                // when that value changes.
                                if (!editMode.value) {
                                    // The position is looked up in the full media list by id,
                                    // because index here is only the row number. A missing id
                                    // gives -1 and leaves the preview index unchanged.
                                    val fullIndex =
                                        mediaList.value
                                            .indexOfFirst { it.id == mediaItem.id }
                                    if (fullIndex >= 0) {
                                        previewInitialIndex.value = fullIndex
                                    }
                                } else {
                                    // In edit mode a click toggles this item's selection instead
                                    // of opening the preview.
                                    viewModel.toggleSelection(mediaItem.id)
                                }
                            }
                        },
                        onDoubleClick =
                            if (!editMode.value) {
                                remember(mediaItem) {
                                    {
                                        // Ids that do not parse as integers, such as "abc", are
                                        // ignored, so no detail view is requested for them.
                                        mediaItem.id.toIntOrNull()?.let {
                                            showDetailForMediaId.value = it
                                        }
                                    }
                                }
                            } else {
                                // Passing null turns off double click while in edit mode.
                                null
                            },
                    )
                    // The check mark appears only when the item is selected and edit mode is on,
                    // so selection is not shown outside edit mode.
                    if (editMode.value && isSelected) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .size(24.dp),
                            tint = aitakeBlue,
                        )
                    }
                }
            }
            // 若当前行不满3个，填充剩余空间
            val remain = 3 - row.size
            // With 2 items, remain is 1, and one weighted spacer keeps each of the two cells at a
            // third of the width. A row of more than three items gives a negative count, for which
            // repeat draws nothing.
            repeat(remain) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
