/*
 * Picks the select-all button's label from whether every listed media id is already in the
 * selected set.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

class GroupMediaViewSelectAllLabel(
    private val mediaList: State<List<HomeMediaItem>>,
    private val selectedIds: State<Set<String>>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val ids = mediaList.value.map { it.id }.toSet()
        Text(
            text = if (ids.isEmpty() || !selectedIds.value.containsAll(ids)) "\u5168\u9009" else "\u53d6\u6d88\u5168\u9009",
            color = aitakeTextPrimary
        )
    }
}
