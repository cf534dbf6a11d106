/*
 * Renders the screen a user reaches with a group invite code: it loads the invite, shows the group
 * name, inviter and code, and lets a signed-in user join. GroupInviteView reads its state from
 * flows on GroupInviteViewModel and AuthViewModel, and hands work back through loadInviteData,
 * retryLoad, joinGroup and syncGroupPhotos. A signed-out user gets LoginView in place of the page;
 * once login flips isLoggedIn, the page returns and joins on its own. After a join, a dialog
 * offers to sync existing works to the group, and each way out of it ends by calling
 * onNavigateToMain with true. The private composables below only draw the header, the info card,
 * its rows and that dialog.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.login.LoginView
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeLine
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import cn.evnevel.aitake.ui.theme.loginPrimary
import cn.evnevel.aitake.viewmodel.AuthViewModel

/**
 * Entry composable for the invite page. inviteCode keys the initial load and is passed to every
 * join and retry. onNavigateToMain receives a flag: it gets true from every dialog path, and the
 * back arrow passes the current value of hasJoined.
 */
@Composable
fun GroupInviteView(
    inviteCode: String,
    authViewModel: AuthViewModel,
    viewModel: GroupInviteViewModel,
    onNavigateToMain: (Boolean) -> Unit
) {
    // Collected before the early return below, so the login effect keeps watching it while
    // LoginView is shown.
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    // Set only by the Login button; while it is true, LoginView replaces the whole page.
    var showLoginScreen by remember { mutableStateOf(false) }

    // 如果已登录且显示登录页面，隐藏登录页面
    LaunchedEffect(isLoggedIn) {
        // Closes the login screen once login succeeds. The page then recomposes with isLoggedIn
        // true, which also lets the auto-join effect below start a join.
        if (isLoggedIn && showLoginScreen) {
            showLoginScreen = false
        }
    }

    if (showLoginScreen) {
        LoginView(authViewModel)
        // Returning here skips everything after it, so the remembered dialog state and the effects
        // below leave composition. When the page comes back they start fresh, and loadInviteData
        // runs again for the same code.
        return
    }

    // These flows are collected only while the page itself is shown. loading, error and inviteData
    // choose which branch of the when below is drawn.
    val inviteData by viewModel.inviteData.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val joinLoading by viewModel.joinLoading.collectAsState()
    val hasJoined by viewModel.hasJoined.collectAsState()
    val syncLoading by viewModel.syncLoading.collectAsState()

    // Local UI flag that opens the sync dialog. It is set by a join callback or by the hasJoined
    // effect, and cleared on every exit from the dialog.
    var showSyncDialog by remember { mutableStateOf(false) }
    // Stays null until a join callback or the hasJoined effect fills it. The hasJoined effect
    // treats null as the sign that no callback has opened the dialog yet.
    var joinedGroupId by remember { mutableStateOf<Int?>(null) }

    // 加载邀请数据
    LaunchedEffect(inviteCode) {
        // Runs on first composition and again only if inviteCode changes. A failed load is retried
        // from the error branch, not from here.
        viewModel.loadInviteData(inviteCode)
    }

    // 自动加入并弹出同步提示（已登录时自动触发）
    LaunchedEffect(isLoggedIn, inviteData, hasJoined) {
        // Not keyed on joinLoading, so a failed join is not started again on its own; these guards
        // keep a rerun from starting a second join while one is in flight or after membership is
        // recorded.
        if (isLoggedIn && inviteData != null && !joinLoading && !hasJoined) {
            // The trailing lambda is handed to joinGroup. When the view model invokes it, the
            // group id is recorded and the sync dialog opens.
            viewModel.joinGroup(inviteCode) {
                joinedGroupId = inviteData!!.groupId
                showSyncDialog = true
            }
        }
    }

    // 加入成功后显示同步确认对话框
    LaunchedEffect(hasJoined) {
        // Covers hasJoined turning true while joinedGroupId is still null, that is, without a join
        // callback from this page having run first. The dialog then uses whatever group id
        // inviteData holds, which may be null.
        if (hasJoined && joinedGroupId == null) {
            joinedGroupId = inviteData?.groupId
            showSyncDialog = true
        }
    }

    // 同步确认对话框
    if (showSyncDialog) {
        // Falls back to inviteData when no join callback stored an id. If both are null,
        // confirming skips the sync and navigates straight away.
        val groupId = joinedGroupId ?: inviteData?.groupId
        SyncConfirmDialog(
            syncing = syncLoading,
            onConfirm = {
                if (groupId != null) {
                    // The lambda runs when syncGroupPhotos invokes it. Until then, syncLoading
                    // keeps the dialog up with a spinner and no way to close it.
                    viewModel.syncGroupPhotos(groupId) {
                        // 同步完成，跳转到主界面
                        showSyncDialog = false
                        onNavigateToMain(true)
                    }
                } else {
                    // 没有groupId，直接跳转
                    showSyncDialog = false
                    onNavigateToMain(true)
                }
            },
            onDecline = {
                // 不同步，直接跳转到主界面
                showSyncDialog = false
                onNavigateToMain(true)
            }
        )
    }

    // The dialog above is composed before the Scaffold, so it shows over the page. The back arrow
    // passes hasJoined, so backing out before a join reports false.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "群组邀请",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { onNavigateToMain(hasJoined) }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = aitakeTextPrimary
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = aitakePageBg,
                    titleContentColor = aitakeTextPrimary
                )
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(aitakePageBg)
        ) {
            // Branch order sets priority: a running load hides any error, and an error hides
            // invite data that is still held. With all three unset, the Box stays empty.
            when {
                loading -> {
                    // 加载中
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(color = loginPrimary)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "加载中...",
                            color = aitakeTextSecondary
                        )
                    }
                }

                error != null -> {
                    // 错误状态
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "⚠️",
                            style = MaterialTheme.typography.headlineLarge
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // error is a delegated property, so it cannot be smart-cast after the null
                        // check in the when; the !! only restates that check.
                        Text(
                            text = error!!,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // Retry goes through retryLoad, not loadInviteData, with the same invite
                        // code.
                        Button(
                            onClick = { viewModel.retryLoad(inviteCode) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = loginPrimary
                            )
                        ) {
                            Text("重试")
                        }
                    }
                }

                // Same smart-cast limit as error. data is a plain local copy, used by the info
                // card and by the join button's callback.
                inviteData != null -> {
                    // 正常显示群组信息
                    val data = inviteData!!
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Spacer(modifier = Modifier.height(24.dp))

                        // 群组图标和标题
                        InviteHeader()

                        // Null group and inviter names are shown as empty values, not hidden rows.
                        Spacer(modifier = Modifier.height(32.dp))

                        // 群组信息卡片
                        InviteInfoCard(
                            groupName = data.groupName ?: "",
                            inviteUserName = data.inviteUserName ?: "",
                            code = data.code
                        )

                        // 如果用户未登录，显示提示
                        if (!isLoggedIn) {
                            // The lock hint and the Login button below form the signed-out path;
                            // this page offers no join until isLoggedIn turns true.
                            Spacer(modifier = Modifier.height(24.dp))

                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = loginPrimary.copy(alpha = 0.1f)
                            ) {
                                Text(
                                    text = "🔒 请先登录",
                                    modifier = Modifier.padding(16.dp),
                                    color = aitakeTextPrimary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                        // Exactly one of three buttons follows: Login when signed out, a disabled
                        // label once hasJoined is true, otherwise the join button.
                        Spacer(modifier = Modifier.height(32.dp))

                        // 根据登录状态和是否已加入决定显示什么
                        if (!isLoggedIn) {
                            // 未登录：只显示登录按钮，不显示加入按钮
                            Button(
                                onClick = { showLoginScreen = true },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = loginPrimary
                                )
                            ) {
                                Text(
                                    text = "登录",
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                            }
                        } else if (hasJoined) {
                            // 已加入：显示"您的账号已加入"
                            Button(
                                onClick = { },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = false,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = loginPrimary
                                )
                            ) {
                                // The disabled button serves only as a status label; its empty
                                // onClick never fires.
                                Text(
                                    text = "您的账号已加入",
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                            }
                        } else {
                            // 已登录且未加入：显示真正的加入按钮
                            Button(
                                onClick = {
                                    viewModel.joinGroup(inviteCode) {
                                        // Same callback as the auto-join, except that it captures
                                        // data.groupId from this composition instead of reading
                                        // inviteData again.
                                        joinedGroupId = data.groupId
                                        showSyncDialog = true
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !joinLoading,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = loginPrimary
                                )
                            ) {
                                // The button is disabled while joinLoading is true, so a second
                                // tap cannot start another join while one is in flight; the
                                // spinner takes the label's place meanwhile.
                                if (joinLoading) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = MaterialTheme.colorScheme.onPrimary
                                    )
                                } else {
                                    Text(
                                        text = "加入",
                                        modifier = Modifier.padding(vertical = 8.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Static header with no inputs: a tinted 80 dp tile holding the group icon, then the title and a
 * one-line subtitle. The icon is decorative, so its contentDescription is null.
 */
@Composable
private fun InviteHeader() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Surface(
            modifier = Modifier.size(80.dp),
            shape = RoundedCornerShape(16.dp),
            color = loginPrimary.copy(alpha = 0.15f)
        ) {
            Icon(
                imageVector = Icons.Default.Group,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(20.dp),
                tint = loginPrimary
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "群组邀请",
            color = aitakeTextPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "您收到一个群组邀请",
            color = aitakeTextSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Card of three InfoRows split by dividers. Only the invite code row sets isHighlight, so it alone
 * gets the tinted box.
 */
@Composable
private fun InviteInfoCard(
    groupName: String,
    inviteUserName: String,
    code: String
) {
    Surface(
        color = aitakeSectionBg,
        shape = RoundedCornerShape(16.dp),
        shadowElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            InfoRow(
                icon = Icons.Default.Group,
                label = "群组名称",
                value = groupName
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 16.dp),
                color = aitakeLine
            )

            InfoRow(
                icon = Icons.Default.Person,
                label = "邀请人",
                value = inviteUserName
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 16.dp),
                color = aitakeLine
            )

            InfoRow(
                icon = Icons.Default.Person,
                label = "邀请码",
                value = code,
                isHighlight = true
            )
        }
    }
}

/**
 * Draws an icon, then the label above the value. With isHighlight, the value sits in a rounded
 * surface tinted with loginPrimary at 10% alpha and is colored loginPrimary; otherwise it is plain
 * primary text.
 */
@Composable
private fun InfoRow(
    icon: ImageVector,
    label: String,
    value: String,
    isHighlight: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = aitakeTextTertiary
        )

        Spacer(modifier = Modifier.width(12.dp))

        Column {
            Text(
                text = label,
                color = aitakeTextTertiary,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            if (isHighlight) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = loginPrimary.copy(alpha = 0.1f)
                ) {
                    Text(
                        text = value,
                        modifier = Modifier.padding(12.dp),
                        color = loginPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                Text(
                    text = value,
                    color = aitakeTextPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Asks whether to sync after a join. syncing comes from the view model's syncLoading. While it is
 * true, the confirm button turns into a spinner and outside taps or back are ignored, so onConfirm
 * cannot be sent twice.
 */
@Composable
private fun SyncConfirmDialog(
    syncing: Boolean,
    onConfirm: () -> Unit,
    onDecline: () -> Unit
) {
    // When idle, a dismiss request maps to onDecline, so tapping outside means the same as
    // choosing not to sync.
    AlertDialog(
        onDismissRequest = { if (!syncing) onDecline() },
        title = {
            Text("加入群组成功")
        },
        text = {
            Text("是否要将现有的作品同步到该群组？\n\n同步后，群组成员可以协同查看和编辑这些作品。")
        },
        confirmButton = {
            if (syncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = loginPrimary
                )
            } else {
                Button(
                    onClick = onConfirm,
                    colors = ButtonDefaults.buttonColors(containerColor = loginPrimary)
                ) {
                    Text("同步")
                }
            }
        },
        dismissButton = {
            // Disabled while syncing, like the outside taps, so the sync's callback is the only exit.
            TextButton(onClick = onDecline, enabled = !syncing) {
                Text("不同步")
            }
        }
    )
}
