package cn.evnevel.aitake.ui.feedback

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 返回按钮 */
private class FeedbackViewBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Tapping only calls onBack; the button changes no state of its own.
        IconButton(onClick = onBack, content = ComposableSingletonsFeedbackViewKt.lambda_2)
    }
}
