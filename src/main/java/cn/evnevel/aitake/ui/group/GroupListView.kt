package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.ui.components.AlertMessageDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.ui.tag.TagSelectDialog
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import kotlinx.coroutines.launch

/**
 * 群组页：我的群组（下拉刷新），创建、编辑、删除或退出群组，成员与角色，群昵称，
 * 邀请链接，以及群内相册的移除与复制。
 */
@Composable
fun GroupListView(
    viewModel: GroupListViewModel,
    onGroupClick: (Int, String, Int?, String?, Boolean) -> Unit,
) {
    val groupsState = viewModel.groups.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    val albumPreviewsState = viewModel.albumPreviews.collectAsState()
    val showCreateSheet = remember { mutableStateOf(false) }
    val currentUserId = remember { mutableStateOf<Int?>(null) }
    val actionGroup = remember { mutableStateOf<GroupInfo?>(null) }
    val editGroup = remember { mutableStateOf<GroupInfo?>(null) }
    val memberEditGroup = remember { mutableStateOf<GroupInfo?>(null) }
    val deleteGroup = remember { mutableStateOf<GroupInfo?>(null) }
    val inviteLinkGroup = remember { mutableStateOf<GroupInfo?>(null) }
    val editingMyMemberNameGroup = remember { mutableStateOf<GroupInfo?>(null) }
    val albumLongPressMenu = remember { mutableStateOf<Pair<GroupInfo, GroupAlbumPreview>?>(null) }
    val copyAlbumTarget = remember { mutableStateOf<Pair<GroupInfo, GroupAlbumPreview>?>(null) }
    val canEditGroup: (GroupInfo) -> Boolean = { it.myRole == "OWNER" || it.myRole == "ADMIN" }
    // Actions run in the view model's scope so that closing a dialog does not cancel them.
    val launch: (suspend () -> Unit) -> Unit = { block -> viewModel.viewModelScope.launch { block() } }
    // The dialogs show the group as last loaded, so a reload after an action shows its result.
    fun current(g: GroupInfo): GroupInfo = groupsState.value.firstOrNull { it.id == g.id } ?: g

    LaunchedEffect(Unit) {
        viewModel.loadGroups()
        try {
            currentUserId.value = ApiClient.rogApi.getProfile().data?.id?.toInt()
        } catch (_: Exception) {
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("群组", color = aitakeTextPrimary) },
                actions = {
                    IconButton(onClick = { showCreateSheet.value = true }) { Icon(Icons.Default.Add, contentDescription = "创建群组") }
                },
            )
        },
        containerColor = aitakePageBg,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.loadGroups() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            with(
                GroupListPullContent(
                    groupsState = groupsState,
                    albumPreviewsState = albumPreviewsState,
                    albumHasMoreState = viewModel.albumHasMore.collectAsState(),
                    albumLoadingMoreState = viewModel.albumLoadingMore.collectAsState(),
                    onGroupMediaClick = onGroupClick,
                    viewModel = viewModel,
                    loadingState = viewModel.loading.collectAsState(),
                    showCreateSheet = showCreateSheet,
                    canEditGroup = canEditGroup,
                    currentUserId = currentUserId,
                    actionGroup = actionGroup,
                    memberEditGroup = memberEditGroup,
                    deleteGroup = deleteGroup,
                    inviteLinkGroup = inviteLinkGroup,
                    editingMyMemberNameGroup = editingMyMemberNameGroup,
                    albumLongPressMenu = albumLongPressMenu,
                )
            ) { Content() }
        }
    }

    if (showCreateSheet.value) {
        GroupEditDialog(title = "创建群组", confirmLabel = "创建", group = null, onDismiss = { showCreateSheet.value = false }) { name, description ->
            launch { createGroup(name, description, { showCreateSheet.value = false }, viewModel) }
        }
    }
    editGroup.value?.let { g ->
        GroupEditDialog(title = "编辑群组", confirmLabel = "保存", group = g, onDismiss = { editGroup.value = null }) { name, description ->
            launch { viewModel.updateGroup(g.id, name, description) { editGroup.value = null } }
        }
    }
    actionGroup.value?.let { g ->
        val close = { actionGroup.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(g.name) },
            text = {
                Column {
                    if (canEditGroup(g)) TextButton(onClick = { close(); editGroup.value = g }) { Text("编辑群组") }
                    TextButton(onClick = { close(); launch { copyAllAlbumsToMyAlbums(g.id, viewModel) {} } }) {
                        Text("复制全部相册到我的相册")
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
    deleteGroup.value?.let { g ->
        val isOwner = g.myRole == "OWNER" || (currentUserId.value != null && g.ownerId == currentUserId.value)
        val close = { deleteGroup.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (isOwner) "删除群组" else "退出群组") },
            text = { Text(if (isOwner) "确定删除群组“${g.name}”吗？删除后不可恢复。" else "确定退出群组“${g.name}”吗？") },
            confirmButton = {
                TextButton(onClick = {
                    if (isOwner) launch { deleteGroup(g.id, close, viewModel) }
                    else launch { leaveGroup(g.id, close, viewModel) }
                }) { Text(if (isOwner) "删除" else "退出") }
            },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
    memberEditGroup.value?.let { g ->
        GroupMembersDialog(current(g), viewModel, canEditGroup(current(g)), currentUserId.value) { memberEditGroup.value = null }
    }
    editingMyMemberNameGroup.value?.let { g ->
        val mine = g.members.firstOrNull { it.userId != null && it.userId == currentUserId.value }
        var name by remember(g.id) { mutableStateOf(mine?.memberName ?: mine?.userNickname ?: "") }
        val close = { editingMyMemberNameGroup.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("我的群昵称") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("群昵称") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { launch { updateMyMemberName(g.id, name, viewModel, close) } }, enabled = name.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
    inviteLinkGroup.value?.let { g ->
        InviteLinkDialog(g, albumPreviewsState.value[g.id].orEmpty()) { inviteLinkGroup.value = null }
    }
    albumLongPressMenu.value?.let { (g, album) ->
        val close = { albumLongPressMenu.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(album.albumName) },
            text = {
                Column {
                    TextButton(onClick = { close(); copyAlbumTarget.value = g to album }) { Text("复制到我的相册") }
                    if (canEditGroup(g) || (album.creator != null && album.creator == currentUserId.value)) {
                        TextButton(onClick = { close(); launch { viewModel.removeAlbumFromGroup(g.id, album.id) {} } }) {
                            Text("从群组移除")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
    copyAlbumTarget.value?.let { (g, album) ->
        TagSelectDialog(
            title = "复制时添加标签",
            preselectedIds = emptyList(),
            groupId = g.id,
            onDismiss = { copyAlbumTarget.value = null },
            onConfirm = { ids, _ ->
                copyAlbumTarget.value = null
                launch { copySharedAlbumToMyPhotos(g.id, album.id, ids, viewModel) {} }
            },
        )
    }
    AlertMessageDialog(alertMessage) { viewModel.clearAlert() }
}

/** 创建或编辑群组的名称与描述。 */
@Composable
private fun GroupEditDialog(
    title: String,
    confirmLabel: String,
    group: GroupInfo?,
    onDismiss: () -> Unit,
    onConfirm: (String, String?) -> Unit,
) {
    var name by remember { mutableStateOf(group?.name ?: "") }
    var description by remember { mutableStateOf(group?.description ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("群组名称") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("群组描述") })
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name, description) }, enabled = name.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 成员列表：角色（群主可改）、移除成员（群主、管理员）。 */
@Composable
private fun GroupMembersDialog(
    group: GroupInfo,
    viewModel: GroupListViewModel,
    canEdit: Boolean,
    currentUserId: Int?,
    onDismiss: () -> Unit,
) {
    val roleDict = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val memberToRemove = remember { mutableStateOf<GroupMemberInfo?>(null) }
    LaunchedEffect(Unit) { roleDict.value = viewModel.getMemberRoleDict() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("成员管理") },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                group.members.forEach { member ->
                    val expanded = remember(member.id) { mutableStateOf(false) }
                    val editable = canEdit && member.role != "OWNER" && member.userId != currentUserId
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        val name = member.memberName ?: member.userNickname ?: "未知"
                        Text(if (member.userId == currentUserId) "$name（我）" else name, Modifier.weight(1f))
                        Box {
                            TextButton(onClick = { expanded.value = true }, enabled = editable && group.myRole == "OWNER") {
                                Text(member.roleName ?: member.role ?: "", color = aitakeTextSecondary)
                            }
                            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                                GroupMemberRoleItems(roleDict, viewModel, member, {}, expanded)
                            }
                        }
                        if (editable) {
                            IconButton(onClick = { setMemberToRemove(memberToRemove, member) }) {
                                Icon(Icons.Default.Close, contentDescription = "移除成员")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
    )
    memberToRemove.value?.let { member ->
        AlertDialog(
            onDismissRequest = { memberToRemove.value = null },
            title = { Text("移除成员") },
            text = { Text("确定将“${member.memberName ?: member.userNickname ?: ""}”移出群组吗？") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.viewModelScope.launch { viewModel.removeMember(member.id) { memberToRemove.value = null } }
                }) { Text("移除") }
            },
            dismissButton = { TextButton(onClick = { memberToRemove.value = null }) { Text("取消") } },
        )
    }
}

/** 邀请链接：取得群组的邀请链接，可复制或分享到微信。 */
@Composable
private fun InviteLinkDialog(group: GroupInfo, albums: List<GroupAlbumPreview>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(group.id) {
        try {
            val result = ApiClient.groupApi.getInviteLink(group.id)
            link = result.data?.inviteLink
            if (link == null) error = result.msg ?: "获取邀请链接失败"
        } catch (e: Exception) {
            error = "获取邀请链接失败: ${e.message}"
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("邀请成员") },
        text = {
            when {
                error != null -> Text(error!!, color = MaterialTheme.colorScheme.error)
                link == null -> Text("加载中...", color = aitakeTextSecondary)
                else -> Text(link!!)
            }
        },
        confirmButton = {
            Row {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("邀请链接", link))
                    Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                }, enabled = link != null) { Text("复制链接") }
                TextButton(onClick = {
                    scope.launch {
                        shareInviteGroup(albums, context, link!!, "邀请你加入群组「${group.name}」", group.description ?: "一起分享照片和视频")
                    }
                }, enabled = link != null) { Text("微信分享") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}
