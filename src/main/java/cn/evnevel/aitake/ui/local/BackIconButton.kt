/*
 * Draws a back-arrow icon button for the local album top bar; a tap calls the caller's onBack
 * directly.
 */
package cn.evnevel.aitake.ui.local

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** 本地相册顶栏返回按钮。 */
@Composable
internal fun BackIconButton(onBack: () -> Unit) {
  IconButton(onClick = onBack) {
    // The auto-mirrored arrow flips in right-to-left layouts, and its tint follows the theme's
    // onSurface colour.
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "返回",
      tint = MaterialTheme.colorScheme.onSurface,
    )
  }
}
