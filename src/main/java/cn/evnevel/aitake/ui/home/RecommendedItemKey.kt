/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

class RecommendedItemKey(
    private val key: (HomeMediaItem) -> Any,
    private val items: List<HomeMediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
