/*
 * Renders the VIP button's 13sp label in the caller's RowScope, showing the renew text for a VIP
 * user and the activate text otherwise.
 */
package cn.evnevel.aitake.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ProfileViewVipLabel(
    private val isVipUser: Boolean,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        rowScope.apply {
            Text(
                if (isVipUser) "续费" else "开通",
                fontSize = 13.sp,
            )
        }
    }
}
