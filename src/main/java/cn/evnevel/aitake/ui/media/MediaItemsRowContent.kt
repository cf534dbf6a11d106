/*
 * Draws one row of a three-column media grid inside a lazy list, with the row index picking a
 * pre-chunked list from rows. Tapping a cell toggles its item id in the shared selected-id set and
 * turns off select-all mode. A check icon marks selected cells, and short rows are padded with
 * weighted spacers.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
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

internal class MediaItemsRowContent(
    private val rows: List<List<HomeMediaItem>>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val isSelectAllModeState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index past the end of rows yields an empty row, which then renders three spacers.
        val rowItems = rows.getOrNull(index).orEmpty()
        val density = LocalDensity.current
        // Example: a 1080 px wide screen at density 3 gives (1080 - 48) / 3 = 344 px, then 344 / 3
        // ≈ 114.67 dp per cell.
        val context = LocalContext.current
        // Three columns across the screen width, less 48 px of margins
        val itemSize = ((context.resources.displayMetrics.widthPixels - 48) / 3 / density.density).dp

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            rowItems.forEach { item ->
                val selected = selectedIdsState.value.contains(item.id)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(4.dp)
                        .padding(6.dp)
                ) {
                    // The click lambda is remembered keyed on selected and item, so it is rebuilt
                    // after each toggle and acts on that cell's current state.
                    MediaItemView(
                        item = item,
                        size = itemSize - 24.dp,
                        onClick = remember(selected, item) {
                            {
                                // Example: with {a, b} selected, tapping b gives {a}, and tapping
                                // c gives {a, b, c}.
                                selectedIdsState.value = if (selected) {
                                    selectedIdsState.value - item.id
                                } else {
                                    selectedIdsState.value + item.id
                                }
                                // Any manual toggle leaves select-all mode, even when the tap adds
                                // an item.
                                isSelectAllModeState.value = false
                            }
                        }
                    )

                    if (selected) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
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

            // A row of two items adds one spacer, so its cells stay one-third wide instead of
            // stretching to halves; more than three items gives a negative count, and repeat then
            // adds nothing.
            val emptyCount = 3 - rowItems.size
            repeat(emptyCount) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
