/*
 * Turns an item-based content-type function into one that looks items up by index.
 */
package cn.evnevel.aitake.ui.album

class IndexedContentType(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(items[index])
}
