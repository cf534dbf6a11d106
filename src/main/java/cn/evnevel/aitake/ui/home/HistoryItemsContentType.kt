/*
 * Maps a lazy-list index to a content type by applying contentType to items[index].
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

class HistoryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<HomeMediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
