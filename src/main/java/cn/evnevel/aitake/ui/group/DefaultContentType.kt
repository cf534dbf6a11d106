/*
 * Content-type function that ignores its item and always returns null.
 */
package cn.evnevel.aitake.ui.group

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(_item: Any?): Nothing? = null
}
