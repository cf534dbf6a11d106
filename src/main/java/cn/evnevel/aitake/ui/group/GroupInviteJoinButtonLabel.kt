/*
 * Renders the join button's label inside a Row: while joinLoading is true it shows a small spinner
 * and an 8dp gap before "加入中...", otherwise only the text "加入群组".
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 加入群组按钮的内容，加入中时显示进度圈
 */
@Composable
internal fun RowScope.GroupInviteJoinButtonLabel(joinLoading: State<Boolean>) {
    // Reading joinLoading.value here makes this composable recompose whenever the loading flag
    // flips.
    if (joinLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(if (joinLoading.value) "加入中..." else "加入群组")
}
