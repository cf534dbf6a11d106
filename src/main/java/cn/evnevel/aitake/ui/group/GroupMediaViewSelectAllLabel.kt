package cn.evnevel.aitake.ui.group

import androidx.compose.material3.Text
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

class GroupMediaViewSelectAllLabel(
    private val mediaList: androidx.compose.runtime.State<List<cn.evnevel.aitake.data.model.HomeMediaItem>>,
    private val selectedIds: androidx.compose.runtime.State<Set<String>>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        // The second label shows only when the list is non-empty and every listed id is selected;
        // extra selected ids are ignored.
        val ids = mediaList.value.map { it.id }.toSet()
        Text(
            text = if (ids.isEmpty() || !selectedIds.value.containsAll(ids)) "\u5168\u9009" else "\u53d6\u6d88\u5168\u9009",
            color = aitakeTextPrimary
        )
    }
}
