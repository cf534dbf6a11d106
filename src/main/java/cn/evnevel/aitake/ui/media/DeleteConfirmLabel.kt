package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text button label for confirming, in the error color. */
internal object DeleteConfirmLabel {
  /**
   * The error color comes from MaterialTheme, so it follows the active color scheme rather than a
   * fixed value.
   */
  val label: @Composable RowScope.() -> Unit = {
    Text(text = "确定", color = MaterialTheme.colorScheme.error)
  }
}
