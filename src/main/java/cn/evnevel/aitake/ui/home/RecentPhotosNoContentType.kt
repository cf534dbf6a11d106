/*
 * Delegates to a lambda that returns null for any argument, so every item gets the same content
 * type.
 */
package cn.evnevel.aitake.ui.home

object RecentPhotosNoContentType : (Any?) -> Nothing? by { null }
