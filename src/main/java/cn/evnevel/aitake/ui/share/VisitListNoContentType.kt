/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package cn.evnevel.aitake.ui.share

object VisitListNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
