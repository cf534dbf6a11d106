/*
 * Draws one 120 dp tile in the recommended section of a lazy list. It looks the item up by index
 * and forwards tap and long-press to the given callbacks through lambdas.
 */
package cn.evnevel.aitake.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView

class RecommendedItemContent(
    private val items: List<HomeMediaItem>,
    private val onMediaTap: (HomeMediaItem, List<HomeMediaItem>) -> Unit,
    private val media: List<HomeMediaItem>,
    private val onMediaLongPress: (HomeMediaItem) -> Unit
) {
    // Renders one recommended item; a tap passes the whole recommended list along with the item
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index is read from items, yet a tap passes media, a separate list. An index outside
        // items throws.
        val item = items[index]
        MediaItemView(
            item = item,
            size = 120.dp,
            onClick = { onMediaTap(item, media) },
            onLongPress = { onMediaLongPress(item) },
        )
    }
}
