/*
 * Wraps a per-item key function as the index-based key lambda a LazyRow takes, looking up items by
 * index.
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

/** LazyRow 的 item key lambda。 */
class RecentPhotosItemKey(
    private val key: (HomeMediaItem) -> Any,
    private val items: List<HomeMediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
