package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/** Outlined button label for removing from this album. */
internal object RemoveFromThisAlbumLabel {
  /**
   * The explicit color overrides the enclosing button's content color. Without it, the label would
   * take the button's default color.
   */
  val label: @Composable RowScope.() -> Unit = {
    Text(text = "此相册移除", color = aitakeTextPrimary)
  }
}
