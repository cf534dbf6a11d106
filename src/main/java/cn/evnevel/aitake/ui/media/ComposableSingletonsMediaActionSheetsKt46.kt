package cn.evnevel.aitake.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Delete icon. */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsMediaActionSheetsKt46 {
  /**
   * This matches `lambda-49` in ComposableSingletonsMediaActionSheetsKt44, but editing one does
   * not change the other.
   */
  val `lambda-50`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "删除",
        tint = MaterialTheme.colorScheme.error,
    )
  }
}
