/*
 * Builds the profile card's action list as a column of six labelled PolicyRow entries separated by
 * half-transparent dividers. Three rows run passed-in navigation callbacks. One starts a browser
 * view intent through the held Context. Two write a title and URL pair into the shared
 * policyToShow state for the caller to react to.
 */
package cn.evnevel.aitake.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.theme.aitakePageBg

/** 个人页卡片内的功能列表：在 ColumnScope 中依次填入各行与分隔线 */
internal class ProfileColumnContent(
    private val onNavigateToMyShare: () -> Unit,
    private val onNavigateToPrivacy: () -> Unit,
    private val context: Context,
    private val onNavigateToFeedback: () -> Unit,
    private val policyToShow: MutableState<Pair<String, String>?>
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be invoked where a
     * ColumnScope receiver is in scope, such as inside a parent Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PolicyRow("我的分享", onNavigateToMyShare)
            HorizontalDivider(thickness = 1.dp, color = aitakePageBg.copy(alpha = 0.5f))
            PolicyRow("我的隐私", onNavigateToPrivacy)
            HorizontalDivider(thickness = 1.dp, color = aitakePageBg.copy(alpha = 0.5f))
            PolicyRow("浏览器打开") {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example")))
            }
            HorizontalDivider(thickness = 1.dp, color = aitakePageBg.copy(alpha = 0.5f))
            PolicyRow("反馈与投诉", onNavigateToFeedback)
            HorizontalDivider(thickness = 1.dp, color = aitakePageBg.copy(alpha = 0.5f))
            // Assigning a new pair overwrites any pair already held, so the latest chosen policy
            // replaces an earlier one.
            PolicyRow("用户协议") { policyToShow.value = "用户协议" to "https://site.example/static/html/user_agreement.html" }
            HorizontalDivider(thickness = 1.dp, color = aitakePageBg.copy(alpha = 0.5f))
            PolicyRow("隐私政策") { policyToShow.value = "隐私政策" to "https://site.example/static/html/privacy.html" }
        }
    }
}
