/*
 * Shows a settings screen with two policy rows and a logout row, all in one Compose tree. The
 * AuthViewModel is built with the app's session manager, and its isLoggedIn flow drives the exit.
 * Logout is confirmed in a dialog and carried out by the view model, and this page finishes once
 * the flow reports false. A chosen policy replaces the whole screen with a web view until that
 * view's back callback clears the choice.
 */
package cn.evnevel.aitake

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.evnevel.aitake.ui.login.PolicyWebView
import cn.evnevel.aitake.ui.theme.AitakeAndroidTheme
import cn.evnevel.aitake.viewmodel.AuthViewModel

/**
 * 设置页：协议与政策、退出登录
 */
class SettingsActivity : FragmentActivity() {

    companion object {
        /**
         * Builds an explicit intent for this activity; the profile tab passes it to startActivity.
         */
        fun intent(context: Context): Intent = Intent(context, SettingsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast holds only while the application object is an AitakeApp; otherwise it throws
        // ClassCastException.
        val app = application as AitakeApp
        setContent {
            AitakeAndroidTheme {
                val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(app.sessionManager))
                val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
                // Holds the open policy as a title-to-URL pair; null means the settings list is
                // shown.
                var policy by remember { mutableStateOf<Pair<String, String>?>(null) }
                var showLogoutConfirm by remember { mutableStateOf(false) }
                // 退出完成后关闭设置页，回到主界面时重新检查登录状态
                LaunchedEffect(isLoggedIn) { if (!isLoggedIn) finish() }
                policy?.let {
                    PolicyWebView(title = it.first, url = it.second, onBack = { policy = null })
                    // Returning from the theme lambda skips the dialog and the Scaffold, so the
                    // web view is the only content while a policy is open.
                    return@AitakeAndroidTheme
                }
                if (showLogoutConfirm) {
                    // Confirm hides the dialog first and then calls logout; the page closes later,
                    // through the effect above, once isLoggedIn turns false.
                    AlertDialog(
                        onDismissRequest = { showLogoutConfirm = false },
                        confirmButton = { TextButton(onClick = { showLogoutConfirm = false; authViewModel.logout() }) { Text("退出") } },
                        dismissButton = { TextButton(onClick = { showLogoutConfirm = false }) { Text("取消") } },
                        title = { Text("退出登录") },
                        text = { Text("确定要退出当前账号吗？") }
                    )
                }
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text("设置") },
                            navigationIcon = {
                                IconButton(onClick = { finish() }) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                                }
                            }
                        )
                    }
                ) { padding ->
                    Column(Modifier.fillMaxSize().padding(padding)) {
                        // Each policy row only sets the pair; the next recomposition swaps in the
                        // web view.
                        SettingsRow("用户协议") { policy = "用户协议" to "https://site.example/static/html/user_agreement.html" }
                        HorizontalDivider()
                        SettingsRow("隐私政策") { policy = "隐私政策" to "https://site.example/static/html/privacy.html" }
                        HorizontalDivider()
                        SettingsRow("退出登录") { showLogoutConfirm = true }
                    }
                }
            }
        }
    }
}

/**
 * Because clickable comes after fillMaxWidth, the full row width takes taps, and the padding
 * applied after it lies inside the touch area.
 */
@Composable
private fun SettingsRow(title: String, onClick: () -> Unit) {
    Text(title, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 16.dp))
}
