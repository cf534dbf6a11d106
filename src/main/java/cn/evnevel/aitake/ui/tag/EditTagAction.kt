/*
 * A no-argument callback that stores its tag in the shared editingTag state; a later tap on
 * another tag replaces the earlier one.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.model.TagPageItem

/**
 * 编辑标签按钮。
 *
 * 只是写 editingTag 的 MutableState，Compose 会在其他读者那里触发重组。
 */
internal class EditTagAction(
    private val tag: TagPageItem,
    private val editingTag: MutableState<TagPageItem?>,
) : () -> Unit {

    override fun invoke() {
        editingTag.value = tag
    }
}
