/*
 * Whole-card tap callback that passes the tag's possibly null id and its name to onTagClick.
 */
package cn.evnevel.aitake.ui.tag

import cn.evnevel.aitake.data.model.TagPageItem

/**
 * 单个 TagCard 的"整卡"点击回调；标签名为空时使用默认名。
 */
internal class TagClickAction(
    private val onTagClick: (Int?, String) -> Unit,
    private val tag: TagPageItem,
) : () -> Unit {

    override fun invoke() {
        val tagId: Int? = tag.id
        // Only a null name gets the default label; an empty string is passed as is.
        val tagName: String = tag.name ?: "未命名标签"
        onTagClick(tagId, tagName)
    }
}
