/*
 * Draws one history tile for a lazy-list index: the item comes from items, while tile size and the
 * tap list come from group.
 */
package cn.evnevel.aitake.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeHistoryYearGroup
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView

class HistoryItemsContent(
    private val items: List<HomeMediaItem>,
    private val group: HomeHistoryYearGroup,
    private val onMediaTap: (HomeMediaItem, List<HomeMediaItem>) -> Unit,
    private val onMediaLongPress: (HomeMediaItem) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws here, since nothing checks the bounds first.
        val item = items[index]
        // A group holding a single file gets a smaller tile
        val size = if (group.mediaFiles.size == 1) 80.dp else 100.dp
        MediaItemView(
            item = item,
            size = size,
            onClick = { onMediaTap(item, group.mediaFiles) },
            onLongPress = { onMediaLongPress(item) }
        )
    }
}
