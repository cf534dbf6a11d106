/*
 * Adapts an item-based contentType lambda to the grid's index-based form by looking up
 * items[index].
 */
package cn.evnevel.aitake.ui.tag

/** 按下标取 contentType —— 把下标映射到对应项，再交给 [contentType]。 */
internal class TagGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
