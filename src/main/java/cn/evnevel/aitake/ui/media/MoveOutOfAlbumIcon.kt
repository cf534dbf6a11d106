package cn.evnevel.aitake.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Delete icon for moving an item out of the album. */
internal object MoveOutOfAlbumIcon {
  /**
   * This description is the icon's only spoken label. The error tint is read from the current
   * MaterialTheme color scheme.
   */
  val icon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "移出相册",
        tint = MaterialTheme.colorScheme.error,
    )
  }
}
