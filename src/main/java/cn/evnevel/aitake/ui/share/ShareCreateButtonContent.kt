/*
 * Shows a 20 dp spinner in place of the button text while creating is true. It matches the album
 * button content, and its RowScope invoke operator lets an instance be called inside a row.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ShareCreateButtonContent(private val creating: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        if (creating.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        } else {
            Text("创建")
        }
    }
}
