/*
 * Maps a grid index to the key of the item at that index in items.
 */
package cn.evnevel.aitake.ui.album

class IndexedKey(
    val key: (Any) -> Any,
    val items: List<Any>
) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(items[index])
}
