package cn.evnevel.aitake.ui.duplicate

import cn.evnevel.aitake.data.model.HomeDuplicateGroup

// Maps a list index to the key of the item at that index.
internal class DuplicateItemKey(
    private val key: (HomeDuplicateGroup) -> Any,
    private val items: List<HomeDuplicateGroup>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items; otherwise this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
