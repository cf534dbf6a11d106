/*
 * Draws one row of a three-column media grid inside a lazy list, where the caller has already
 * split the items into rows and index picks one of them. Each cell shows its media item, plus a
 * check mark when the item's id is in the shared selection. Tapping a cell toggles that id and
 * clears the select-all flag, because the selection may no longer match the full list. Trailing
 * spacers keep short rows left-aligned.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView
import cn.evnevel.aitake.ui.theme.aitakeBlue

internal class GridRowContent(
    private val rows: List<List<HomeMediaItem>>,
    private val selectedIds: MutableState<Set<String>>,
    private val isSelectAllMode: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside rows gives an empty row, which then draws three spacers.
        val row = rows.getOrNull(index) ?: emptyList()
        val density = LocalDensity.current
        val context = LocalContext.current
        val screenWidth = context.resources.displayMetrics.widthPixels
        // The first division is integer, then density is applied: 1080 px at density 3.0 gives
        // (1080 - 48) / 3 = 344, and 344 / 3.0 ≈ 114.7 dp.
        val itemSize = ((screenWidth - 48) / 3 / density.density).dp

        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { item ->
                val isSelected = selectedIds.value.contains(item.id)
                // The weight gives each cell a third of the row, and the two paddings add up to 10
                // dp on each side.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(4.dp)
                        .padding(6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The view is sized from itemSize minus 24 dp, not from the Box's weighted
                    // width.
                    MediaItemView(
                        item = item,
                        size = itemSize - 24.dp,
                        onClick = {
                            selectedIds.value = if (isSelected) {
                                selectedIds.value - item.id
                            } else {
                                selectedIds.value + item.id
                            }
                            isSelectAllMode.value = false
                        }
                    )
                    if (isSelected) {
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
            // 补齐空位，保持每行贴左
            repeat(3 - row.size) {
                // Each spacer takes a full cell's weight, so a lone item is still one third wide.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
