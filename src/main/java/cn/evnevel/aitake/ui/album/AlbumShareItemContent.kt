/*
 * Renders one share entry as a rounded card, taking the entry by position from a shared mutable
 * list state. A lazy list calls invoke once per item, passing its index. The body never uses the
 * item scope. Each field (name, URL, type, permission, expiry) is drawn only when present, so a
 * share with every field null shows an empty padded card. Reading shareList.value during
 * composition makes a replaced list recompose these cards.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.api.AlbumShareItemDto
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlbumShareItemContent(
  private val shareList: MutableState<List<AlbumShareItemDto>>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie in 0 until the current list size, or the lookup throws. The caller should
    // take indices from this same list.
    val share: AlbumShareItemDto = shareList.value[index]
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(8.dp),
      color = aitakeSectionBg
    ) {
      Column(modifier = Modifier.padding(12.dp)) {
        val shareName: String? = share.shareName
        if (shareName != null) {
          Text(shareName,
            color = aitakeTextPrimary,
            style = MaterialTheme.typography.titleSmall
          )
          Spacer(modifier = Modifier.height(4.dp))
        }
        val shareUrl: String? = share.shareUrl
        if (shareUrl != null) {
          // Long URLs are cut off after two lines.
          Text(shareUrl,
            color = aitakeTextPrimary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2
          )
        }
        Row(
          modifier = Modifier.padding(top = 4.dp),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Prefer the display name, fall back to the raw type code
          val shareTypeName: String? = share.shareTypeName ?: share.shareType
          if (shareTypeName != null) {
            Text("类型: $shareTypeName",
              color = aitakeTextSecondary,
              style = MaterialTheme.typography.labelSmall
            )
          }
          // Uses the same fallback as the type: display name first, then the raw code, and nothing
          // if both are null.
          val permissionName: String? = share.permissionName ?: share.permission
          if (permissionName != null) {
            Text("权限: $permissionName",
              color = aitakeTextSecondary,
              style = MaterialTheme.typography.labelSmall
            )
          }
          val expireTime: Long? = share.expireTime
          if (expireTime != null) {
            var expireStr: String = ""
            try {
              // Treats expireTime as epoch milliseconds in the default time zone. For example,
              // 86_400_000 formats as 1970-01-02 under UTC.
              val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
              expireStr = dateFormat.format(Date(expireTime))
            } catch (ignore: Exception) {
              // leave the date empty if it can't be formatted
            }
            // An empty string here means formatting failed, so the label is skipped rather than
            // shown with no date.
            if (expireStr.length > 0) {
              Text("过期: $expireStr",
                color = aitakeTextSecondary,
                style = MaterialTheme.typography.labelSmall
              )
            }
          }
        }
      }
    }
  }
}
