/*
 * Provides a trash icon for removing a tag, tinted with the theme's error color.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Delete icon for removing a tag. */
internal object RemoveTagIcon {
  /**
   * Screen readers announce it as 移除标签 rather than as a generic delete, though the image is the
   * same.
   */
  val icon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "移除标签",
        tint = MaterialTheme.colorScheme.error,
    )
  }
}
