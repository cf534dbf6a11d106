/*
 * Content-type selector that ignores its item and always returns null.
 */
package cn.evnevel.aitake.ui.group

internal fun NullContentType(item: Any?): Any? = null
