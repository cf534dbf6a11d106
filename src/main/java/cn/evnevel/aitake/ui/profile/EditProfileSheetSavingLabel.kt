/*
 * Renders the save button's label in the caller's RowScope, showing in-progress text while saving
 * is true and the plain save text otherwise.
 */
package cn.evnevel.aitake.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EditProfileSheetSavingLabel(
    private val saving: Boolean,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        rowScope.apply {
            Text(if (saving) "保存中..." else "保存")
        }
    }
}
