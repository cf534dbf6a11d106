/*
 * Draws the album tab and holds the state of every dialog and sheet it can open. Each nullable
 * album holder shows its dialog while non-null and hides it when set back to null. The album list,
 * loading flags, search text and alerts come from the view model's flows. AlbumListViewBoxContent
 * draws the grid and sets the holders from card menus. Create, update, delete, copy and tag
 * changes go through view model calls whose callbacks close the dialog, while share details and
 * album tags are fetched from ApiClient.rogApi inside the composables.
 */
package cn.evnevel.aitake.ui.album

import cn.evnevel.aitake.ui.components.AlertMessageDialog
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.AlbumShareItemDto
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.TagInfo
import cn.evnevel.aitake.ui.components.AlbumCoverContent
import cn.evnevel.aitake.ui.components.ShareToGroupSheet
import cn.evnevel.aitake.ui.share.ShareCreateDialog
import cn.evnevel.aitake.ui.share.ShareResultData
import cn.evnevel.aitake.ui.share.ShareResultSheet
import cn.evnevel.aitake.ui.share.albumShareCreate
import cn.evnevel.aitake.ui.tag.TagSelectDialog
import cn.evnevel.aitake.ui.theme.aitakeLine
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.loginPrimary
import kotlinx.coroutines.launch

/**
 * 相册页：搜索、相册网格（点按打开，长按或「更多」打开菜单）、新建、管理、复制、删除与分享。
 * [openCreateSheet] 由外部（首页「新建相册」）置 true 时打开新建弹窗，关闭时回调 [onDismissCreateSheet]。
 */
@Composable
fun AlbumListView(
    viewModel: AlbumListViewModel,
    onNavigate: (Int, String) -> Unit,
    onCreate: () -> Unit,
    openCreateSheet: Boolean,
    onDismissCreateSheet: () -> Unit,
) {
    // albums and loading are kept as State objects, not delegated values, because they are handed
    // on to AlbumListViewBoxContent.
    val albums = viewModel.albumList.collectAsState()
    val loading = viewModel.loading.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    // The search text lives in the view model's mutable flow, so it outlasts this composable; the
    // text field writes to that flow directly.
    val keyword by viewModel.searchKeyword.collectAsState()
    // These holders use remember rather than rememberSaveable, so any open dialog closes when the
    // activity is recreated.
    val managingAlbum = remember { mutableStateOf<AlbumInfo?>(null) }
    val copySourceAlbum = remember { mutableStateOf<AlbumInfo?>(null) }
    val albumShareChoice = remember { mutableStateOf<AlbumInfo?>(null) }
    val albumShareDetail = remember { mutableStateOf<AlbumInfo?>(null) }
    val albumToDelete = remember { mutableStateOf<AlbumInfo?>(null) }
    val showCreateSheet = remember { mutableStateOf(false) }
    val shareLinkAlbum = remember { mutableStateOf<AlbumInfo?>(null) }
    val shareGroupAlbum = remember { mutableStateOf<AlbumInfo?>(null) }
    val shareResult = remember { mutableStateOf<ShareResultData?>(null) }
    // Passes true and the trimmed keyword, or null when it is blank, so "  cat " searches for
    // "cat" and "   " sends null.
    val reload = { viewModel.loadAlbums(true, viewModel.searchKeyword.value.trim().takeIf { it.isNotEmpty() }) }

    // Runs each time this screen enters composition, so returning to the album tab reloads the
    // list.
    LaunchedEffect(Unit) { reload() }
    // Only a change to true opens the sheet; the caller's flag can become false again only through
    // the caller after onDismissCreateSheet, and the next true then reopens the sheet.
    LaunchedEffect(openCreateSheet) { if (openCreateSheet) showCreateSheet.value = true }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("相册", color = aitakeTextPrimary) },
                actions = {
                    IconButton(onClick = { showCreateSheet.value = true; onCreate() }) {
                        Icon(Icons.Filled.Add, contentDescription = "新建相册")
                    }
                },
            )
        },
        containerColor = aitakePageBg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Clearing the field reloads at once; any other edit waits for the keyboard's search
            // action, so typing alone sends no query.
            OutlinedTextField(
                value = keyword,
                onValueChange = {
                    viewModel.searchKeyword.value = it
                    if (it.isBlank()) reload()
                },
                placeholder = { Text("搜索相册") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { reload() }),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )
            // Pull to refresh runs the same reload as search, so the current keyword filter is
            // kept.
            PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = reload, modifier = Modifier.weight(1f)) {
                AlbumListViewBoxContent(
                    albums, onNavigate, viewModel, onCreate, loading, managingAlbum, copySourceAlbum,
                    albumShareChoice, albumShareDetail, albumToDelete, showCreateSheet,
                ).Content()
            }
        }
    }

    if (showCreateSheet.value) {
        // close both hides the sheet and calls the caller back, so an externally opened sheet
        // resets its flag; the form stays open until createAlbum invokes onSuccess or the user
        // dismisses it.
        val close = { showCreateSheet.value = false; onDismissCreateSheet() }
        AlbumFormDialog(title = "新建相册", album = null, onDismiss = close) { name, desc ->
            viewModel.createAlbum(name, desc, onSuccess = close)
        }
    }
    // Passing the view model turns on the tag section in AlbumFormDialog; the new-album form
    // passes none, so it never shows tags.
    managingAlbum.value?.let { album ->
        AlbumFormDialog(title = "管理相册", album = album, onDismiss = { managingAlbum.value = null }, viewModel = viewModel) { name, desc ->
            viewModel.updateAlbum(album.id, name, desc) { managingAlbum.value = null }
        }
    }
    // The copy dialog closes through the same callback it hands to copyAlbumMedia.
    copySourceAlbum.value?.let { source -> CopyAlbumDialog(viewModel, source) { copySourceAlbum.value = null } }
    // Confirm leaves the dialog open until deleteAlbum calls its callback.
    albumToDelete.value?.let { album ->
        AlertDialog(
            onDismissRequest = { albumToDelete.value = null },
            title = { Text("删除相册") },
            text = { Text("确定删除相册「${album.albumName}」吗？相册中的照片不会被删除。") },
            confirmButton = { TextButton(onClick = { viewModel.deleteAlbum(album) { albumToDelete.value = null } }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { albumToDelete.value = null }) { Text("取消") } },
        )
    }
    // This is a two-step choice: each option clears this holder and sets either the link holder or
    // the group holder, so only one follow-up opens.
    albumShareChoice.value?.let { album ->
        AlertDialog(
            onDismissRequest = { albumShareChoice.value = null },
            title = { Text("分享相册") },
            text = {
                Column {
                    TextButton(onClick = { albumShareChoice.value = null; shareLinkAlbum.value = album }) { Text("创建分享链接") }
                    TextButton(onClick = { albumShareChoice.value = null; shareGroupAlbum.value = album }) { Text("分享到群组") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { albumShareChoice.value = null }) { Text("取消") } },
        )
    }
    // albumShareCreate gets the form states from ShareCreateDialog along with the album id and
    // media count. On completion, the result sheet receives the typed name, or the album name when
    // the name is blank, and the first cover URL as its thumbnail.
    shareLinkAlbum.value?.let { album ->
        val onDismiss = { shareLinkAlbum.value = null }
        ShareCreateDialog(album.albumName, onDismiss) { name, description, permission, error, creating ->
            albumShareCreate(
                album.id,
                { shareId, _, shareUrl, mediaCount ->
                    shareResult.value = ShareResultData(
                        shareId, shareUrl, name.value.ifBlank { album.albumName },
                        thumbnailUrl = album.albumCover?.firstOrNull(), mediaCount = mediaCount,
                    )
                },
                album.mediaCount, onDismiss, name, description, permission, error, creating,
            )
        }
    }
    // The result sheet has its own holder, so it stays until its own dismiss, whatever happens to
    // the link dialog.
    shareResult.value?.let { result ->
        ShareResultSheet(
            shareUrl = result.shareUrl,
            shareName = result.shareName,
            thumbnailUrl = result.thumbnailUrl,
            mediaCount = result.mediaCount,
            onDismiss = { shareResult.value = null },
        )
    }
    // An album share sends an empty media id list with isAlbum true and the album id; a successful
    // share reloads the album list.
    shareGroupAlbum.value?.let { album ->
        ShareToGroupSheet(
            mediaIds = emptyList(),
            isAlbum = true,
            albumId = album.id,
            onDismiss = { shareGroupAlbum.value = null },
            onSuccess = reload,
        )
    }
    albumShareDetail.value?.let { album -> AlbumShareDetailSheet(album) { albumShareDetail.value = null } }
    // Dismissing the alert calls clearAlert, which is how the view model's alert value is reset.
    AlertMessageDialog(alertMessage) { viewModel.clearAlert() }
}

/** 相册卡片：封面、名称与数量；点按打开相册，长按或「更多」弹出菜单 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AlbumCard(
    album: AlbumInfo,
    onClick: () -> Unit,
    onManageClick: () -> Unit,
    onCopyClick: () -> Unit,
    onShareClick: () -> Unit,
    onShareDetailClick: () -> Unit,
    onRemoveCoverClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // The long press and the more button both open the same menu through this one flag.
    val showMenu = remember { mutableStateOf(false) }
    val covers = album.albumCover.orEmpty()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(aitakeSectionBg)
            .combinedClickable(onClick = onClick, onLongClick = { showMenu.value = true })
    ) {
        // With one cover URL, that URL is the cover and the previews come from previewMediaFiles.
        // With three, the cover is null and all three become previews. With none, the previews are
        // the media thumbnails, each falling back to fileUrl.
        AlbumCoverContent(
            coverUrl = covers.singleOrNull(),
            previewUrls = covers.takeIf { it.size > 1 }
                ?: album.previewMediaFiles.orEmpty().mapNotNull { it.thumbnailUrl ?: it.fileUrl },
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
        )
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(album.albumName, color = aitakeTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${album.mediaCount} 项", style = MaterialTheme.typography.labelSmall, color = aitakeTextSecondary)
            }
            Box {
                IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    // The shared menu items come first. Share detail is always added, and remove
                    // cover only when coverUserSet is 1; each item closes the menu before running
                    // its callback.
                    AlbumCardMenuContent(onManageClick, onCopyClick, onShareClick, onDeleteClick, showMenu).invoke(this)
                    DropdownMenuItem(text = { Text("分享详情") }, onClick = { showMenu.value = false; onShareDetailClick() })
                    if (album.coverUserSet == 1) {
                        DropdownMenuItem(text = { Text("移除封面") }, onClick = { showMenu.value = false; onRemoveCoverClick() })
                    }
                }
            }
        }
    }
}

/** 网格末尾的「新建相册」卡片 */
@Composable
internal fun CreateAlbumCard(onClick: () -> Unit) {
    // Uses the same square aspect and rounded clip as an album cover, so it lines up with the
    // album cards in the grid.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).background(aitakeLine).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = loginPrimary)
            Text("新建相册", style = MaterialTheme.typography.labelMedium, color = aitakeTextSecondary)
        }
    }
}

/**
 * 新建（[album] 为 null）或管理相册：名称与描述；管理时还可设置相册标签。
 */
@Composable
private fun AlbumFormDialog(
    title: String,
    album: AlbumInfo?,
    onDismiss: () -> Unit,
    viewModel: AlbumListViewModel? = null,
    onConfirm: (String, String) -> Unit,
) {
    // remember has no key here, so these fields take the album's values only when the dialog first
    // appears.
    val name = remember { mutableStateOf(album?.albumName.orEmpty()) }
    val desc = remember { mutableStateOf(album?.albumDesc.orEmpty()) }
    val tags = remember { mutableStateOf<List<TagInfo>>(emptyList()) }
    val showTagSelect = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Exceptions are swallowed, so the previous tag list stays; with a null album nothing is
    // fetched.
    val loadTags: () -> Unit = {
        scope.launch {
            try {
                album?.let { tags.value = ApiClient.rogApi.getAlbumTags(it.id).data.orEmpty() }
            } catch (_: Exception) {
            }
        }
    }
    // Keyed on the album id, so for a new album it runs once and loads nothing.
    LaunchedEffect(album?.id) { loadTags() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("相册名称") }, singleLine = true)
                OutlinedTextField(value = desc.value, onValueChange = { desc.value = it }, label = { Text("相册描述") }, singleLine = true)
                // The tag section needs both an existing album and the view model; the new-album
                // call passes neither.
                if (album != null && viewModel != null) {
                    Text(
                        "标签：" + tags.value.joinToString("、") { it.name.orEmpty() }.ifEmpty { "无" },
                        color = aitakeTextSecondary,
                    )
                    TextButton(onClick = { showTagSelect.value = true }) { Text("设置标签") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name.value, desc.value) }) { Text(if (album == null) "创建" else "保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
    if (showTagSelect.value && album != null && viewModel != null) {
        // Current and chosen tag ids are diffed: with current [1, 2] and chosen [2, 3], tag 3 is
        // added and tag 1 removed. Both calls are made even when a difference is empty, and each
        // reloads the tags when it completes.
        val current = tags.value.map { it.id }
        TagSelectDialog(
            title = "设置标签",
            preselectedIds = current,
            onDismiss = { showTagSelect.value = false },
            onConfirm = { ids, _ ->
                showTagSelect.value = false
                viewModel.albumAddTags(album.id, ids - current.toSet(), loadTags)
                viewModel.albumRemoveTags(album.id, current - ids.toSet(), loadTags)
            },
        )
    }
}

/** 把相册的照片复制到另一个相册 */
@Composable
private fun CopyAlbumDialog(viewModel: AlbumListViewModel, source: AlbumInfo, onDismiss: () -> Unit) {
    // null means still loading and an empty list means there is no other album; the three cases
    // are shown below.
    val targets = remember { mutableStateOf<List<AlbumInfo>?>(null) }
    // The source album is filtered out, so an album cannot be copied into itself.
    LaunchedEffect(source.id) { targets.value = viewModel.loadAlbumSelectList().filter { it.id != source.id } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("复制到") },
        text = {
            val list = targets.value
            when {
                list == null -> Text("加载中…", color = aitakeTextSecondary)
                list.isEmpty() -> Text("暂无其他相册", color = aitakeTextSecondary)
                else -> LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Album ids are used as item keys, so they must be unique; tapping a target
                    // starts the copy, and the dialog closes when copyAlbumMedia calls back.
                    items(list, key = { it.id }) { target ->
                        Text(
                            target.albumName,
                            color = aitakeTextPrimary,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { viewModel.copyAlbumMedia(source.id, target.id, onDismiss) }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 相册分享详情：相册信息（含已共享的群组）与共享设置（分享链接、共享的群组） */
@Composable
private fun AlbumShareDetailSheet(album: AlbumInfo, onDismiss: () -> Unit) {
    // Index 0 shows the album info tab; any other index shows the share settings tab.
    val selectedTab = remember { mutableStateOf(0) }
    val shareList = remember { mutableStateOf<List<AlbumShareItemDto>>(emptyList()) }
    val groupNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val sharedGroups = remember { mutableStateOf<List<String>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The three requests run one after another, and a failure skips the rest, so lists fetched
    // earlier stay on screen beside the error text; a group without a name is shown as a prefix
    // plus its id.
    LaunchedEffect(album.id) {
        try {
            groupNames.value = ApiClient.rogApi.getAlbumSharedGroups(album.id).data.orEmpty().map { it.groupName ?: "群组 ${it.groupId}" }
            // Only page 1, with up to 50 entries, is fetched for share links and for shared
            // groups; these endpoints take the id as Long.
            shareList.value = ApiClient.rogApi.getAlbumShareListPage(album.id.toLong(), 1, 50).data?.list.orEmpty()
            sharedGroups.value = ApiClient.rogApi.getAlbumSharedGroupListPage(album.id.toLong(), 1, 50).data?.list.orEmpty()
                .map { it.groupName ?: "群组 ${it.groupId}" }
        } catch (e: Exception) {
            error.value = "加载失败: ${e.message}"
        }
    }
    // skipPartiallyExpanded makes the sheet open straight to full height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text(album.albumName, style = MaterialTheme.typography.titleLarge, color = aitakeTextPrimary)
            Spacer(Modifier.height(8.dp))
            TabRow(selectedTabIndex = selectedTab.value) { AlbumShareDetailTabsContent(selectedTab).Content() }
            Spacer(Modifier.height(12.dp))
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (selectedTab.value == 0) {
                Text("照片 ${album.imageCount ?: 0} · 视频 ${album.videoCount ?: 0}", color = aitakeTextPrimary)
                Spacer(Modifier.height(8.dp))
                Text("已共享到的群组", color = aitakeTextSecondary)
                Text(groupNames.value.joinToString("、").ifEmpty { "无" }, color = aitakeTextPrimary)
            } else {
                // shareItem draws one entry from shareList by index; the list below scrolls within
                // 280 dp, so the group text underneath stays reachable.
                val shareItem = AlbumShareItemContent(shareList)
                Text("分享链接", color = aitakeTextSecondary)
                if (shareList.value.isEmpty()) Text("暂无分享链接", color = aitakeTextPrimary)
                LazyColumn(Modifier.heightIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(count = shareList.value.size) { index -> shareItem(this, index) }
                }
                Spacer(Modifier.height(12.dp))
                Text("共享的群组", color = aitakeTextSecondary)
                Text(sharedGroups.value.joinToString("、").ifEmpty { "未共享到群组" }, color = aitakeTextPrimary)
            }
        }
    }
}
