package cn.evnevel.aitake.ui.local

/** 列表 items 的 key：按下标取元素后求 key。 */
internal class ItemKeyOf<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
  /**
   * i must be a valid index into items, or this throws IndexOutOfBoundsException.
   */
  override fun invoke(i: Int): Any = key(items[i])
}
