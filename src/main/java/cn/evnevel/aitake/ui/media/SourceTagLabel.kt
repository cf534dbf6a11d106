/*
 * Draws the source-tag removal label inside a row, with a small spinner ahead of the text while
 * the removal is in progress.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SourceTagLabel(
    sourceTagName: String?,
    removingTag: MutableState<Boolean>
) {
    // Reading removingTag.value during composition makes the label recompose when the flag
    // changes.
    if (removingTag.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
    }
    // With a name, the text names the tag; a null name falls back to a generic label.
    Text(
        text = sourceTagName?.let { "移除「$it」标签" } ?: "标签移除",
        color = MaterialTheme.colorScheme.onErrorContainer
    )
}
