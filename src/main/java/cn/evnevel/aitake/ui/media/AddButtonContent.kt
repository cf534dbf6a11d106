/*
 * Provides reusable content for an add button: a plus icon, then the 新增 label, both tinted with
 * the app's blue.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.ui.theme.aitakeBlue

/** Text button content: a plus icon followed by the "add" label. */
internal object AddButtonContent {
  /**
   * The RowScope receiver lets this lambda be passed as a Material button's content slot. The icon
   * has no content description because the text already names the action.
   */
  val iconAndLabel: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = aitakeBlue,
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "新增", color = aitakeBlue)
  }
}
