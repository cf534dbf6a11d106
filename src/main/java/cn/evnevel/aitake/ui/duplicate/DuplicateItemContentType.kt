package cn.evnevel.aitake.ui.duplicate

import cn.evnevel.aitake.data.model.HomeDuplicateGroup

// Maps a list index to the content type of the item at that index.
internal class DuplicateItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<HomeDuplicateGroup>,
) : (Int) -> Any? {
    /**
     * The same index rule as the key lookup applies here; the type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
