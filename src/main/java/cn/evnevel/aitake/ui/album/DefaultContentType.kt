/*
 * Content-type function that returns null for every item, whatever its type.
 */
package cn.evnevel.aitake.ui.album

object DefaultContentType : ((Any?) -> Any?) {
    override fun invoke(item: Any?) = null
}
