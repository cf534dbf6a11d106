/*
 * Provides a reusable 删除 (delete) button label.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button label for deleting. */
internal object DeleteLabel {
  /**
   * With no color set, the text takes the enclosing button's content color.
   */
  val label: @Composable RowScope.() -> Unit = {
    Text(text = "删除")
  }
}
