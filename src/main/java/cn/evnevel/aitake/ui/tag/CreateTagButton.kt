/*
 * Renders the create-tag card as one lazy grid item; tapping it only sets the shared
 * createDialogOpen flag to true.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * "创建新标签"卡片 —— LazyVerticalGrid 中的一项。
 *
 * # 捕获
 * - [createDialogOpen] MutableState<Boolean> —— 写端，点击后创建对话框打开
 */
internal class CreateTagButton(
    private val createDialogOpen: MutableState<Boolean>,
) {

    @Composable
    fun invoke(scope: LazyGridItemScope) {
        // Writes only true, so repeated taps while the flag is already set change nothing.
        CreateTagCard { createDialogOpen.value = true }
    }
}
