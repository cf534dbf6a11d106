/*
 * Wraps the back action in a composable icon button that shows an auto-mirrored arrow in the app's
 * primary text colour.
 */
package cn.evnevel.aitake.ui.feedback

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/** 返回按钮 */
internal class FeedbackViewBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Clicks call onBack directly, and the icon's description serves accessibility.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = aitakeTextPrimary)
        }
    }
}
