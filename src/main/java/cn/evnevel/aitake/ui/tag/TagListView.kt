/*
 * Shows the user's tags as a two-column lazy grid whose first cell is a create card, backed by
 * flows from TagListViewModel. The view keeps only dialog state: a create flag, plus the tag being
 * edited or deleted. Each non-null value shows its dialog at the end of TagListView. Create,
 * update and delete go through the view model with a completion lambda that closes the matching
 * dialog, so a dialog stays open until the view model calls back. Paging is driven by an effect
 * that reruns as the visible range, list size or loading state changes.
 */
package cn.evnevel.aitake.ui.tag

import cn.evnevel.aitake.ui.components.AlertMessageDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.TagPageItem
import cn.evnevel.aitake.ui.theme.aitakeLine
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import coil.compose.AsyncImage

/** 可选的标签颜色 */
private val tagColors = listOf("#F44336" to "红色", "#FF9800" to "橙色", "#4CAF50" to "绿色", "#2196F3" to "蓝色", "#9C27B0" to "紫色")

/**
 * Turns a stored hex string such as "#4CAF50" into an opaque green Color. Whatever makes
 * parseColor throw yields null, and the card then draws no colour dot.
 */
private fun tagColorOf(color: String?): Color? =
    runCatching { Color(android.graphics.Color.parseColor(color)) }.getOrNull()

/**
 * 我的标签：标签网格（封面、数量），滚到底加载更多；
 * 首项新建标签，卡片菜单编辑 / 删除，点按打开标签的照片。
 */
@Composable
fun TagListView(
    viewModel: TagListViewModel,
    onBack: () -> Unit,
    onTagClick: (Int, String) -> Unit,
    openCreateSheetFromExternal: Boolean,
    onExternalCreateSheetConsumed: () -> Unit,
) {
    // Kept as State objects rather than delegated values, so TagListLoadMore can read their
    // current values when the effect runs.
    val tagList = viewModel.tagList.collectAsState()
    val loading = viewModel.loading.collectAsState()
    val hasMore = viewModel.hasMore.collectAsState()
    val refreshing by viewModel.refreshing.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    // Dialog switches: a true flag or a non-null tag shows the create, edit or delete dialog at
    // the end of this function.
    val createDialogOpen = remember { mutableStateOf(false) }
    val editingTag = remember { mutableStateOf<TagPageItem?>(null) }
    val deletingTag = remember { mutableStateOf<TagPageItem?>(null) }
    val listState = rememberLazyGridState()
    // derivedStateOf turns per-frame layout updates into a value that changes only when the last
    // visible index does; it is null while nothing is laid out. Indexes count the create card, so
    // tag i sits at grid index i + 1.
    val lastVisibleIndex by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index } }
    // Remembered per onTagClick so grid items get a stable lambda. A click on a tag with a null id
    // does nothing, since the call is skipped.
    val onItemClick = remember(onTagClick) { { id: Int?, name: String -> id?.let { onTagClick(it, name) }; Unit } }

    // Loads the first page once when the screen enters composition; pull-to-refresh calls the same
    // loadTags.
    LaunchedEffect(Unit) { viewModel.loadTags() }
    // Restarts whenever the last visible index, the tag count or the loading flag changes. The
    // load-more check therefore runs again after scrolling, after a page arrives and after a load
    // finishes.
    LaunchedEffect(lastVisibleIndex, tagList.value.size, loading.value) {
        TagListLoadMore(listState, viewModel, hasMore, loading, tagList).invoke(this)
    }
    // An outside request to open the create dialog is honoured once and then reported as consumed.
    // The caller can then clear the flag, so recomposition does not reopen the dialog.
    LaunchedEffect(openCreateSheetFromExternal) {
        if (openCreateSheetFromExternal) {
            createDialogOpen.value = true
            onExternalCreateSheetConsumed()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的标签") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = aitakePageBg),
            )
        },
        containerColor = aitakePageBg,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { viewModel.loadTags() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // The create card takes grid position 0 and is not part of tagList. The items
                // block below numbers its own indexes from 0, so those indexes point straight into
                // items.
                item { CreateTagButton(createDialogOpen).invoke(this) }
                // Typed as List<Any?> to fit the generic key, span and content-type helpers, which
                // look items up by index.
                val items: List<Any?> = tagList.value
                val itemContent = TagGridItemContent(items, onItemClick, editingTag, deletingTag)
                // Keys are tag ids cast from Any?, so a non-TagPageItem element throws
                // ClassCastException, and two tags with the same id break the grid, which needs
                // unique keys. Every tag spans one of the two columns, and all tags share a null
                // content type.
                items(
                    count = items.size,
                    key = TagGridKey({ (it as TagPageItem).id }, items),
                    span = TagGridSpan({ _, _ -> GridItemSpan(1) }, items),
                    contentType = TagGridContentType(NullTagContentType, items),
                ) { index -> itemContent.invoke(this, index) }
            }
        }
    }

    // Opens with an empty name and the first palette colour, "#F44336". The dialog closes only
    // when createTag invokes its completion lambda.
    if (createDialogOpen.value) {
        TagEditDialog("新建标签", "", tagColors.first().first, { createDialogOpen.value = false }) { name, color ->
            viewModel.createTag(name, color) { createDialogOpen.value = false }
        }
    }
    // Prefills the tag's name and colour. A stored colour outside the five-entry palette leaves
    // every swatch without a border until one is picked.
    editingTag.value?.let { tag ->
        TagEditDialog("编辑标签", tag.name.orEmpty(), tag.color ?: tagColors.first().first, { editingTag.value = null }) { name, color ->
            viewModel.updateTag(tag.id, name, color) { editingTag.value = null }
        }
    }
    // The dialog stays open until deleteTag's completion lambda clears deletingTag, or until the
    // user dismisses it.
    deletingTag.value?.let { tag ->
        AlertDialog(
            onDismissRequest = { deletingTag.value = null },
            title = { Text("删除标签") },
            text = { Text("确定删除标签「${tag.name.orEmpty()}」吗？") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteTag(tag.id) { deletingTag.value = null } }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { deletingTag.value = null }) { Text("取消") } },
        )
    }
    // Shows the view model's current alert message; confirming calls clearAlert.
    AlertMessageDialog(alertMessage, confirmLabel = "确定") { viewModel.clearAlert() }
}

/** 标签卡片：封面、颜色、名称与数量；右上角菜单编辑 / 删除。 */
@Composable
internal fun TagCard(tag: TagPageItem, onClick: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Each card owns its menu flag, so opening one card's menu leaves the others closed.
    val showMenu = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = aitakeSectionBg),
    ) {
        Box {
            // The cover is the first media item's thumbnail, falling back to its file URL. With no
            // media the model is null and the 120dp aitakeLine background shows.
            AsyncImage(
                model = tag.mediaList?.firstOrNull()?.let { it.photoThumbUrl ?: it.fileUrl },
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(120.dp).background(aitakeLine),
                contentScale = ContentScale.Crop,
            )
            Box(Modifier.align(Alignment.TopEnd)) {
                IconButton(onClick = { showMenu.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "更多", tint = Color.White)
                }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    TagCardMenuItems(onEdit, onDelete, showMenu).invoke(this)
                }
            }
        }
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The dot appears only when the colour parses; the 6dp spacer is added either way.
            tagColorOf(tag.color)?.let { Box(Modifier.size(10.dp).clip(CircleShape).background(it)) }
            Spacer(Modifier.width(6.dp))
            Text(
                tag.name ?: "未命名标签",
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = aitakeTextPrimary,
            )
            // A missing media count shows as 0.
            Text("${tag.mediaCount ?: 0}", style = MaterialTheme.typography.labelSmall, color = aitakeTextSecondary)
        }
    }
}

/** 网格首项：新建标签。 */
@Composable
internal fun CreateTagCard(onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = aitakeSectionBg),
    ) {
        Column(
            Modifier.fillMaxWidth().height(164.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = aitakeTextSecondary)
            Text("新建标签", color = aitakeTextSecondary)
        }
    }
}

/** 新建 / 编辑标签：名称与颜色。 */
@Composable
private fun TagEditDialog(
    title: String,
    initialName: String,
    initialColor: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // Seeded once from the initial values; the dialog keeps its own edits until confirm or
    // dismiss.
    val name = remember { mutableStateOf(initialName) }
    val color = remember { mutableStateOf(initialColor) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The name goes to onConfirm exactly as typed, untrimmed and possibly empty.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("标签名称") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One circle per palette entry. The selected hex gets a 3dp border, and the
                    // colour's name is exposed as the circle's content description.
                    tagColors.forEach { (hex, label) ->
                        Box(
                            Modifier.size(28.dp).clip(CircleShape).background(Color(android.graphics.Color.parseColor(hex)))
                                .then(if (color.value == hex) Modifier.border(3.dp, aitakeTextPrimary, CircleShape) else Modifier)
                                .clickable { color.value = hex }
                                .semantics { contentDescription = label },
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(name.value, color.value) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
