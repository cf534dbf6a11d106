/*
 * Gives each index the key computed from the item at that position.
 */
package cn.evnevel.aitake.ui.share

class VisitListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
