/*
 * Turns an item-based key function into an index-based one over items.
 */
package cn.evnevel.aitake.ui.group

class GroupItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
