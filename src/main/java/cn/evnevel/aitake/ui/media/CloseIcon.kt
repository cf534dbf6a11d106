/*
 * Provides a reusable close icon, in primary text color, for icon slots such as dialog or toolbar
 * buttons.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/** Close icon. */
internal object CloseIcon {
  /**
   * The 关闭 content description is what accessibility services read for this icon.
   */
  val icon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = aitakeTextPrimary,
    )
  }
}
