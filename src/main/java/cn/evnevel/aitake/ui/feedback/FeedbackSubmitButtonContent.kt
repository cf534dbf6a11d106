/*
 * Supplies the submit button's inner content from the shared submitting flag: a small progress
 * spinner while a submission runs, otherwise the label text.
 */
package cn.evnevel.aitake.ui.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FeedbackSubmitButtonContent(
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading submitting.value here makes Compose recompose this content when the flag
        // changes.
        if (submitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("提交")
        }
    }
}
