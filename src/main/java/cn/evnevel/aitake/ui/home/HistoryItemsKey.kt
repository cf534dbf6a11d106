/*
 * Turns an index into a lazy-list key by applying key to items[index].
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

class HistoryItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<HomeMediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
