package cn.evnevel.aitake.ui.subscribe

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button; every click calls onBack with no checks.
 */
class SubscribeView8_1(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = `ComposableSingletons$SubscribeViewKt`.lambda_5
        )
    }
}
