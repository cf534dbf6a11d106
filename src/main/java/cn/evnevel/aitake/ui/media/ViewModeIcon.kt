/*
 * Draws a 20dp icon for switching views, chosen from isDateView, which is fixed when the instance
 * is built.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/**
 * 视图模式切换图标：日期视图显示"列表"图标，紧凑视图显示"日历"图标
 */
internal class ViewModeIcon(private val isDateView: Boolean) {
    @Composable
    fun invoke() {
        // The icon and the description both name the opposite mode. In date view it shows the list
        // icon labelled "紧凑视图", and otherwise the calendar icon labelled "日期视图".
        Icon(
            imageVector = if (isDateView) Icons.AutoMirrored.Filled.ViewList else Icons.Default.DateRange,
            contentDescription = if (isDateView) "紧凑视图" else "日期视图",
            modifier = Modifier.size(20.dp),
            tint = aitakeTextPrimary,
        )
    }
}
