/*
 * Renders one chip per entry of albumInfos, in list order, as children of the surrounding FlowRow,
 * which handles the wrapping. Each triple is read as album id, display name, and whether the album
 * covers every selected item. The only state touched is pendingRemoveAlbum, which the caller owns
 * and passes in. A click only writes to that state and removes nothing here. An empty list emits
 * no chips.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

/**
 * 批量媒体管理弹窗内所选媒体所属相册的 chip 列表（FlowRow 内容）。
 * 每个 chip 显示相册名及"全部 / 部分"，点击移除按钮将该相册记为待移除。
 */
@Composable
internal fun FlowRowScope.BatchAlbumChips(
    albumInfos: List<Triple<Int, String, Boolean>>,
    pendingRemoveAlbum: MutableState<Pair<Int, String>?>,
) {
    // Destructures each Triple by position, so the caller must build it as id, name, isAll.
    // Duplicate entries produce duplicate chips.
    for ((aid, name, isAll) in albumInfos) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = aitakeSectionBg,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, style = MaterialTheme.typography.bodySmall, color = aitakeTextPrimary)
                // The leading space separates this label from the name without extra padding.
                // isAll also switches the partial case to the dimmer tertiary color.
                Text(
                    if (isAll) " 全部" else " 部分",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isAll) aitakeTextSecondary else aitakeTextTertiary,
                )
                // Stores the id together with the name and replaces any earlier value, so only the
                // most recently tapped album is pending at a time.
                IconButton(
                    onClick = { pendingRemoveAlbum.value = aid to name },
                    modifier = Modifier.size(24.dp),
                ) {
                    // The 14 dp icon sits inside a 24 dp button, which keeps the chip compact
                    // while leaving a larger touch area.
                    Icon(
                        Icons.Rounded.RemoveCircle,
                        contentDescription = "从所有相册移除",
                        tint = aitakeTextTertiary,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}
