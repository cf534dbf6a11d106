/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package cn.evnevel.aitake.ui.group

class GroupItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
