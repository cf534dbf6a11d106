/*
 * Hosts the whole app in one Compose screen, which goes from privacy consent to an invite screen,
 * the main tabs or login, and can show an update prompt. Deep links arrive through the launch or
 * later intents and are parsed into one pending group-invite code or one pending share token. The
 * pending value is stored in the app's pending managers and mirrored in two observable states.
 * AitakeAppContent reads those states to pick the screen and calls back to clear them. The states
 * always reflect the managers after each intent.
 */
package cn.evnevel.aitake

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.evnevel.aitake.data.PrivacyPreferenceManager
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.ui.MainTabView
import cn.evnevel.aitake.ui.group.GroupInviteView
import cn.evnevel.aitake.ui.group.GroupInviteViewModel
import cn.evnevel.aitake.ui.login.FirstLaunchPrivacyDialog
import cn.evnevel.aitake.ui.login.LoginView
import cn.evnevel.aitake.ui.login.PolicyWebView
import cn.evnevel.aitake.ui.theme.AitakeAndroidTheme
import cn.evnevel.aitake.ui.theme.loginPrimary
import cn.evnevel.aitake.util.AppStoreLauncher
import cn.evnevel.aitake.viewmodel.AuthViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主 Activity - 应用入口
 *
 * 使用 Jetpack Compose 作为 UI 框架
 */
class MainActivity : FragmentActivity() {

    /**
     * Held by the activity rather than remembered in composition, so both setContent and
     * onNewIntent can write them; passing the MutableState lets composables read .value and
     * recompose when a new link arrives.
     */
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
            // Runs in lifecycleScope, so it is cancelled if the activity is destroyed before the
            // delay ends.
            delay(50)
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }

        // 获取应用实例，用于创建 ViewModel
        val app = application as AitakeApp
        // Restores any code or token left from an earlier launch first, so the link parsed next
        // can override it.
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

                // Keyed on the activity and app so the same lambda instance is kept across
                // recompositions.
                val onInviteHandled = remember(this@MainActivity, app) {
                    { success: Boolean ->
                        val code = pendingInviteCodeState.value
                        // Only a successful join marks the code completed, so later links with
                        // that code are ignored; a failed or cancelled invite can be opened again
                        // by a later link.
                        if (success && code != null) {
                            app.pendingInviteManager.markAsCompleted(code)
                        }
                        // The pending code is cleared whether or not the join succeeded, which
                        // drops the invite screen on the next recomposition.
                        app.pendingInviteManager.clearPendingCode()
                        pendingInviteCodeState.value = null
                    }
                }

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

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest link.
        setIntent(intent)
        val app = application as AitakeApp
        parseDeepLinkFromIntent(intent, app)
        // Re-reads from the managers after parsing, so the states also pick up values left
        // unchanged when the link carried nothing usable.
        pendingInviteCodeState.value = app.pendingInviteManager.getPendingCode()
        pendingShareTokenState.value = app.pendingShareManager.getPendingToken()
    }

    /**
     * Keeps at most one pending item: each accepted link stores its value and clears the other
     * kind, both in the manager and in state. A URI without data, or with an unknown non-blank
     * target, changes nothing.
     */
    private fun parseDeepLinkFromIntent(intent: Intent?, app: AitakeApp) {
        val uri = intent?.data ?: return
        // Blank code and token values become null; target is trimmed, so " group_invite " still
        // matches.
        val target = uri.getQueryParameter("target")?.trim()
        val code = uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }
        val token = uri.getQueryParameter("token")?.takeIf { it.isNotBlank() }

        if (target == "group_invite" && code != null) {
            // An already completed code is dropped without touching the existing pending token.
            if (app.pendingInviteManager.isCompleted(code)) {
                return
            }
            app.pendingInviteManager.setPendingCode(code)
            app.pendingShareManager.clearPendingToken()
            pendingInviteCodeState.value = code
            pendingShareTokenState.value = null
            return
        }

        // An explicit share target is not checked against completion, so the same token can be set
        // again.
        if (target == "medias_share" && token != null) {
            app.pendingShareManager.setPendingToken(token)
            app.pendingInviteManager.clearPendingCode()
            pendingShareTokenState.value = token
            pendingInviteCodeState.value = null
            return
        }

        // Without a target the token wins: a link with both code=X and token=Y stores Y and clears
        // any code.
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
        // A sign-out elsewhere (SettingsActivity) shows here as the login screen.
        val app = application as AitakeApp
        // Uses the activity as owner with the default key, so this is the same AuthViewModel
        // instance that setContent obtains through viewModel(). Rechecking on every resume makes a
        // sign-out elsewhere appear as the login screen.
        ViewModelProvider(this, AuthViewModel.Factory(app.sessionManager))[AuthViewModel::class.java].checkLogin()
    }
}

/**
 * 应用主内容：隐私同意、自动更新检查、登录/主界面。
 */
@Composable
fun AitakeAppContent(
    authViewModel: AuthViewModel,
    privacyPreferenceManager: PrivacyPreferenceManager,
    pendingInviteCode: MutableState<String?>,
    pendingShareToken: MutableState<String?>,
    onInviteHandled: (joined: Boolean) -> Unit,
    onShareCleared: () -> Unit
) {
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState() // 未初始化时默认未登录
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // null means the stored answer has not been loaded yet; the when below renders nothing in that
    // case.
    var hasAgreedToPrivacy by remember { mutableStateOf<Boolean?>(null) }
    var pendingPolicy by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showRetentionDialog by remember { mutableStateOf(false) }
    /** 更新提示对话框：点击更新打开应用商店 */
    var showUpdateDialog by remember { mutableStateOf(false) }

    // Loads the saved consent once per composition entry.
    LaunchedEffect(Unit) {
        hasAgreedToPrivacy = privacyPreferenceManager.hasAgreed()
    }

    // 同意隐私政策后，调用 getLatestVersion；若线上版本高于当前则弹出更新提示
    LaunchedEffect(hasAgreedToPrivacy) {
        // Keyed on the consent value, so the check runs on first load when already agreed, or as
        // soon as the user agrees.
        if (hasAgreedToPrivacy != true) return@LaunchedEffect
        try {
            val model = (Build.MANUFACTURER + "" + Build.MODEL)
                .takeIf { it.isNotBlank() }
            val result = withContext(Dispatchers.IO) {
                ApiClient.configApi.getLatestVersion(model)
            }
            // Each failed step, from a missing body or version to a non-positive version, quietly
            // skips the prompt.
            if (!result.isSuccess) return@LaunchedEffect
            val data = result.data ?: return@LaunchedEffect
            val versionFromServer = data.version ?: return@LaunchedEffect
            if (versionFromServer <= 0) return@LaunchedEffect
            // longVersionCode is cut to Int before comparing; below API 28 the deprecated int
            // versionCode is read instead.
            val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
            else
                @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            // Example: server 12 against installed 11 shows the dialog; 11 or lower does nothing.
            if (versionFromServer > currentVersion) {
                showUpdateDialog = true
            }
        } catch (_: Exception) { /* 忽略异常，不弹窗 */ }
    }

    when (hasAgreedToPrivacy) {
        false -> {
            when {
                // The policy page takes priority over both dialogs while open; its back action
                // returns to whichever dialog state is set underneath.
                pendingPolicy != null -> {
                    PolicyWebView(
                        title = pendingPolicy!!.first,
                        url = pendingPolicy!!.second,
                        onBack = { pendingPolicy = null }
                    )
                }
                // Back press and outside taps are disabled, so the user must pick one of the two
                // buttons.
                showRetentionDialog -> {
                    AlertDialog(
                        onDismissRequest = { /* 不可点外部关闭 */ },
                        confirmButton = {
                            Button(
                                onClick = {
                                    scope.launch {
                                        // Persists consent before flipping the state, so the next
                                        // launch skips these dialogs.
                                        privacyPreferenceManager.setPrivacyAgreed()
                                        hasAgreedToPrivacy = true
                                        showRetentionDialog = false
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = loginPrimary)
                            ) {
                                Text("退回阅读")
                            }
                        },
                        dismissButton = {
                            OutlinedButton(
                                onClick = {
                                    showRetentionDialog = false
                                    (context as? Activity)?.finish()
                                }
                            ) {
                                Text("退出应用")
                            }
                        },
                        title = { Text("温馨提示") },
                        text = { Text("您需要同意隐私政策后才能使用本应用") },
                        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
                    )
                }
                else -> {
                    // Default screen until consent is given: the policy link opens the web view,
                    // agreeing persists consent, declining shows the retention dialog.
                    FirstLaunchPrivacyDialog(
                        onPrivacyPolicyClick = {
                            pendingPolicy = "隐私政策" to "https://app.example/static/html/privacy.html"
                        },
                        onAgree = {
                            scope.launch {
                                privacyPreferenceManager.setPrivacyAgreed()
                                hasAgreedToPrivacy = true
                            }
                        },
                        onDisagree = {
                            showRetentionDialog = true
                        }
                    )
                }
            }
        }
        true -> {
            // A pending invite is shown before the login check, whether or not the user is signed
            // in.
            val inviteCode = pendingInviteCode.value
            if (inviteCode != null) {
                val inviteViewModel: GroupInviteViewModel = viewModel()
                GroupInviteView(
                    inviteCode = inviteCode,
                    authViewModel = authViewModel,
                    viewModel = inviteViewModel,
                    onNavigateToMain = onInviteHandled
                )
            } else {
                // isLoggedIn starts false until the view model reports otherwise, so login is
                // shown first.
                if (isLoggedIn) {
                    MainTabView(
                        authViewModel = authViewModel,
                        pendingShareToken = pendingShareToken,
                        onShareFlowComplete = onShareCleared
                    )
                } else {
                    // The hint appears only while a share token is waiting; the token itself is
                    // kept for MainTabView after sign-in.
                    LoginView(
                        authViewModel = authViewModel,
                        hintMessage = if (pendingShareToken.value != null) "您有未查看的分享，请先登录后查看" else null
                    )
                }
            }
        }
        else -> { }
    }

    // Placed outside the when, so the update prompt can overlay any of the screens above.
    if (showUpdateDialog) {
        AlertDialog(
            onDismissRequest = { showUpdateDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (!AppStoreLauncher.openAppStore(context)) {
                            // Shown only when openAppStore reports failure; the dialog is closed
                            // either way.
                            Toast.makeText(context, "更新失败，请打开应用商店手动更新", Toast.LENGTH_SHORT).show()
                        }
                        showUpdateDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = loginPrimary)
                ) {
                    Text("更新到新版本")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showUpdateDialog = false }) {
                    Text("稍后再说")
                }
            },
            title = { Text("发现新版本") },
            text = { Text("有新版本可用，建议更新到最新版本") }
        )
    }
}
