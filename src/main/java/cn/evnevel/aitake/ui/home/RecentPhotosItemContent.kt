/*
 * Draws one 80 dp tile in the recent-photos row of a lazy list. It looks the item up by index in
 * items and builds tap and long-press action objects from the callbacks.
 */
package cn.evnevel.aitake.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView

class RecentPhotosItemContent(
    private val items: List<HomeMediaItem>,
    private val onMediaTap: (HomeMediaItem, List<HomeMediaItem>) -> Unit,
    private val recentPhotos: List<HomeMediaItem>,
    private val onMediaLongPress: (HomeMediaItem) -> Unit
) {
    // Renders one recent photo; a tap passes the whole recent list along with the item
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the lookup throws. A tap hands over
        // recentPhotos rather than items.
        val item = items[index]
        MediaItemView(
            item = item,
            size = 80.dp,
            onClick = RecentPhotosMediaTapAction(onMediaTap, item, recentPhotos),
            onLongPress = RecentPhotosLongPressAction(onMediaLongPress, item),
        )
    }
}
