/*
 * Returns the key of the item at index; out-of-range indices throw.
 */
package cn.evnevel.aitake.ui.group

internal fun <T> ItemKeyAt(
    key: (T) -> Any,
    items: List<T>,
    index: Int
): Any {
    return key(items[index])
}
