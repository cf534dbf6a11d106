package cn.evnevel.aitake.ui.local

/** 列表 items 的 contentType：按下标取元素后求 contentType。 */
internal class ItemContentTypeOf<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
  /**
   * i must be a valid index into items; the returned type may be null.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}
