package cn.evnevel.aitake.ui.home

/**
 * Ignores its argument and always returns null, whatever value is passed.
 */
object RecentPhotosNullKey : (Any?) -> Nothing? by { null }
