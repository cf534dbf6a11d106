/*
 * Renders the avatar button's label in the caller's RowScope, showing uploading text while
 * uploadingAvatar is true and the change-avatar text otherwise.
 */
package cn.evnevel.aitake.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EditProfileSheetUploadingLabel(
    private val uploadingAvatar: Boolean,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        rowScope.apply {
            Text(if (uploadingAvatar) "上传中..." else "更换头像")
        }
    }
}
