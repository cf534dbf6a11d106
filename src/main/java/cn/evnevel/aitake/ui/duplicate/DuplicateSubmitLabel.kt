/*
 * Chooses the submit label: a processing message while submitting, otherwise a submit prompt with
 * the group count.
 */
package cn.evnevel.aitake.ui.duplicate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.evnevel.aitake.data.model.HomeDuplicateGroup

@Composable
internal fun RowScope.DuplicateSubmitLabel(
    submitting: State<Boolean>,
    groups: State<List<HomeDuplicateGroup>>,
) {
    // With three groups and no submit running, the text is 提交处理 (3组).
    Text(
        if (submitting.value) "处理中..."
        else "提交处理 (${groups.value.size}组)"
    )
}
