/*
 * Fills the save button's row with a status graphic, a 6dp gap and a label, all chosen by
 * isSaving.
 */
package cn.evnevel.aitake.ui.local

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 保存按钮内容（保存中为进度圈与"保存中…"，否则为下载图标与"保存到相册"）。 */
@Composable
internal fun RowScope.SaveStatusContent(isSaving: Boolean) {
  if (isSaving) {
    // The spinner is 18dp, the same size as the download icon below, so the graphic slot keeps one
    // size in both states.
    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
  } else {
    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
  }
  // The gap and the label sit outside the branch, so both states keep the same order in the row.
  Spacer(Modifier.width(6.dp))
  Text(if (isSaving) "保存中…" else "保存到相册")
}
