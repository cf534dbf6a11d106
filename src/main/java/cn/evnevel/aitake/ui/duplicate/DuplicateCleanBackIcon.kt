/*
 * Draws an icon button showing the back arrow, which calls onBack when tapped.
 */
package cn.evnevel.aitake.ui.duplicate

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun DuplicateCleanBackIcon(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回")
    }
}
