package cn.evnevel.aitake.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Delete icon. */
internal object DeleteIcon {
  /**
   * This matches `icon` in DeleteDialogIcon, but editing one does
   * not change the other.
   */
  val icon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "删除",
        tint = MaterialTheme.colorScheme.error,
    )
  }
}
