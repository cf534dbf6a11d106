package cn.evnevel.aitake.ui.tag

/**
 * LazyGrid items() 按下标取 key —— 把下标映射到对应项，再交给 [key]。
 */
internal class TagGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when the index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
