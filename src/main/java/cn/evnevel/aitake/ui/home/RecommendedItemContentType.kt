/*
 * Turns a per-item content-type function into the index-based form a lazy list expects.
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

class RecommendedItemContentType(
    private val contentType: (HomeMediaItem) -> Any?,
    private val items: List<HomeMediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
