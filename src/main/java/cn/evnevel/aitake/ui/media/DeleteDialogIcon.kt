/*
 * Provides a delete icon for dialogs, tinted with the Material theme's error color.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Delete icon. */
internal object DeleteDialogIcon {
  /**
   * The error color is read from MaterialTheme on each composition, so it follows the active
   * theme.
   */
  val icon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "删除",
        tint = MaterialTheme.colorScheme.error,
    )
  }
}
