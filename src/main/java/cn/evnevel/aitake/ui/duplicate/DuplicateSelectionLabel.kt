/*
 * Draws a check icon, a 4 dp gap and a label inside a row. Only the label text depends on
 * isSelected. Because invoke is a RowScope extension, it can only be called from a row content
 * lambda, such as a button's.
 */
package cn.evnevel.aitake.ui.duplicate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content of the duplicate image selection button: check icon and label. */
internal class DuplicateSelectionLabel(private val isSelected: Boolean) {
        /**
         * The icon is drawn in both states, so the text is the only visible difference between
         * selected and unselected.
         */
        @Composable
        operator fun RowScope.invoke() {
            // With a null contentDescription the icon is decorative, and the label beside it
            // carries the meaning.
            Icon(
                Icons.Default.Check,
                contentDescription = null ,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text(if (isSelected) "已选择" else "选择")
        }
    }
