package cn.evnevel.aitake.ui.local

/** 列表 items 的默认 contentType：恒为 null。 */
internal object NullItemContentType : (Any?) -> Nothing? {
  /**
   * Every item gets the same null type, so any slot can be reused.
   */
  override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
