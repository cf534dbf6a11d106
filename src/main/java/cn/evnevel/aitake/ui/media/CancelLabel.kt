/*
 * Provides a reusable 取消 (cancel) label, drawn in the theme's secondary text color.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.evnevel.aitake.ui.theme.aitakeTextSecondary

/** Text button label for cancelling. */
internal object CancelLabel {
  /**
   * The RowScope receiver matches the content slot of Material buttons.
   */
  val label: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = aitakeTextSecondary)
  }
}
