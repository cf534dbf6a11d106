package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.evnevel.aitake.ui.media.FilterIcon
import cn.evnevel.aitake.ui.media.ViewModeIcon
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/** 群组素材页的小图标与文字 */
internal class GroupMediaViewDateModeIcon(private val isDateView: Boolean) {
    @Composable
    operator fun invoke() = ViewModeIcon(isDateView).invoke()
}

internal class GroupMediaViewSortIcon(private val viewModel: GroupMediaViewModel) {
    @Composable
    operator fun invoke() {
        Icon(
            if (viewModel.sortOrder == "desc") Icons.Default.ArrowDownward else Icons.Default.ArrowUpward,
            contentDescription = if (viewModel.sortOrder == "desc") "倒序" else "正序",
            tint = aitakeTextPrimary,
        )
    }
}

@Composable
internal fun GroupMediaViewUploadIcon() {
    Icon(Icons.Default.AddPhotoAlternate, contentDescription = "添加素材", tint = aitakeTextPrimary)
}

@Composable
internal fun GroupMediaViewFilterIcon() = FilterIcon()

internal class GroupMediaViewEditLabel(private val editMode: State<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (editMode.value) "完成" else "选择", color = aitakeTextPrimary)
    }
}

@Composable
internal fun GroupMediaViewCopyTagMenuText() = Text("复制标签")

@Composable
internal fun GroupMediaViewDetailMenuText() = Text("详情")

@Composable
internal fun GroupMediaViewRemoveMenuText() = Text("从相簿移除")
