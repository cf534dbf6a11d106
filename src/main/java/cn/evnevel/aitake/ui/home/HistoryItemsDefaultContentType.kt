/*
 * Content-type function that ignores its item and always returns null.
 */
package cn.evnevel.aitake.ui.home

object HistoryItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
