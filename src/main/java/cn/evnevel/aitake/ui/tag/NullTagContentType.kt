package cn.evnevel.aitake.ui.tag

/**
 * LazyGrid items() 默认的 contentType —— 对任何项都返回 null。
 */

internal object NullTagContentType : (Any?) -> Nothing? {
    /**
     * Gives every item the same null content type, whatever the item is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
