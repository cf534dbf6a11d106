package cn.evnevel.aitake

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.evnevel.aitake.ui.theme.AitakeAndroidTheme
import cn.evnevel.aitake.viewmodel.AuthViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 主 Activity - 应用入口
 *
 * 使用 Jetpack Compose 作为 UI 框架
 */
class MainActivity : FragmentActivity() {

    private val pendingInviteCodeState = mutableStateOf<String?>(null)
    private val pendingShareTokenState = mutableStateOf<String?>(null)

    /**
     * Activity 创建时的回调
     * 设置 Compose UI 内容
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 启用边到边显示模式 (Edge-to-Edge)
        // 让应用内容延伸到系统栏区域，提供沉浸式体验
        enableEdgeToEdge()

        // 延迟 50ms 后清除窗口的占位符背景
        lifecycleScope.launch {
            delay(50)
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }

        // 获取应用实例，用于创建 ViewModel
        val app = application as AitakeApp
        // Persisted pending values load first so that a link in the launch intent can override
        // them.
        pendingInviteCodeState.value = app.pendingInviteManager.getPendingCode()
        pendingShareTokenState.value = app.pendingShareManager.getPendingToken()
        parseDeepLinkFromIntent(intent, app)

        // 设置 Compose UI 内容
        setContent {
            // 应用主题
            AitakeAndroidTheme {
                // 创建 AuthViewModel (用于管理认证状态)
                // 使用 Factory 模式创建，以便传入 SessionManager 依赖
                val authViewModel: AuthViewModel = viewModel(
                    factory = AuthViewModel.Factory(
                        app.sessionManager,
                    )
                )

                // 获取隐私偏好管理器
                val privacyPreferenceManager = app.privacyPreferenceManager

                // Only a successful invite is marked completed. The pending code is cleared
                // whether or not it succeeded.
                val onInviteHandled = remember(this@MainActivity, app) {
                    { success: Boolean ->
                        val code = pendingInviteCodeState.value
                        if (success && code != null) {
                            app.pendingInviteManager.markAsCompleted(code)
                        }
                        app.pendingInviteManager.clearPendingCode()
                        pendingInviteCodeState.value = null
                    }
                }

                // Clears the stored token as well as the UI state, so it does not return on the
                // next launch.
                val onShareCleared = remember(app, this@MainActivity) {
                    {
                        app.pendingShareManager.clearPendingToken()
                        pendingShareTokenState.value = null
                    }
                }

                // 渲染应用主内容
                AitakeAppContent(
                    authViewModel = authViewModel,
                    privacyPreferenceManager = privacyPreferenceManager,
                    pendingInviteCode = pendingInviteCodeState,
                    pendingShareToken = pendingShareTokenState,
                    onInviteHandled = onInviteHandled,
                    onShareCleared = onShareCleared
                )
            }
        }
    }

    /**
     * setIntent makes later reads of intent return this one. The link is parsed first, then both
     * states are reloaded from the managers, so a skipped completed code shows whatever is still
     * stored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val app = application as AitakeApp
        parseDeepLinkFromIntent(intent, app)
        pendingInviteCodeState.value = app.pendingInviteManager.getPendingCode()
        pendingShareTokenState.value = app.pendingShareManager.getPendingToken()
    }

    /**
     * Invite and share are mutually exclusive: storing one always clears the other, in the
     * managers and in the UI state. An unknown non-blank target changes nothing.
     */
    private fun parseDeepLinkFromIntent(intent: Intent?, app: AitakeApp) {
        val uri = intent?.data ?: return
        val rawTarget = uri.getQueryParameter("target")?.trim()
        val code = uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }
        val token = uri.getQueryParameter("token")?.takeIf { it.isNotBlank() }

        val target = rawTarget

        // A code already marked completed is ignored, so reopening a used invite link leaves the
        // current pending state as it is.
        if (target == "group_invite" && code != null) {
            if (app.pendingInviteManager.isCompleted(code)) {
                return
            }
            app.pendingInviteManager.setPendingCode(code)
            app.pendingShareManager.clearPendingToken()
            pendingInviteCodeState.value = code
            pendingShareTokenState.value = null
            return
        }

        if (target == "medias_share" && token != null) {
            app.pendingShareManager.setPendingToken(token)
            app.pendingInviteManager.clearPendingCode()
            pendingShareTokenState.value = token
            pendingInviteCodeState.value = null
            return
        }

        // With no target, a token wins over a code when both are present. A blank target counts as
        // missing because of the trim above.
        if (target.isNullOrBlank()) {
            if (token != null) {
                app.pendingShareManager.setPendingToken(token)
                app.pendingInviteManager.clearPendingCode()
                pendingShareTokenState.value = token
                pendingInviteCodeState.value = null
            } else if (code != null && !app.pendingInviteManager.isCompleted(code)) {
                app.pendingInviteManager.setPendingCode(code)
                app.pendingShareManager.clearPendingToken()
                pendingInviteCodeState.value = code
                pendingShareTokenState.value = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
