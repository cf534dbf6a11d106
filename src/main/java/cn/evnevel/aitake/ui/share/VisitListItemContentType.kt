/*
 * Turns a per-item content-type function into the index-based lookup lazy lists call.
 */
package cn.evnevel.aitake.ui.share

class VisitListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
