/*
 * Provides a reusable 标签 (tags) label in primary text color for text buttons.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/** Text button label for tags. */
internal object TagsLabel {
  /**
   * The RowScope receiver matches the content slot of Material buttons.
   */
  val label: @Composable RowScope.() -> Unit = {
    Text(text = "标签", color = aitakeTextPrimary)
  }
}
