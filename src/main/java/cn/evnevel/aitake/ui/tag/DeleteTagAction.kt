/*
 * A no-argument callback that marks its one tag for deletion by storing it in the shared
 * deletingTag state.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.model.TagPageItem

/** 删除标签按钮 —— 写入 deletingTag。 */
internal class DeleteTagAction(
    private val tag: TagPageItem,
    private val deletingTag: MutableState<TagPageItem?>,
) : () -> Unit {

    override fun invoke() {
        deletingTag.value = tag
    }
}
