/*
 * Returns the content type of the item at index; out-of-range indices throw.
 */
package cn.evnevel.aitake.ui.group

internal fun <T> ItemContentTypeAt(
    contentType: (T) -> Any?,
    items: List<T>,
    index: Int
): Any? {
    return contentType(items[index])
}
