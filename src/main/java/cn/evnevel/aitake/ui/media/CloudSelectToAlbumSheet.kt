package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.ui.components.AlertMessageDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.data.toHomeMediaItem
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

/**
 * 从云端已有素材中多选。[onConfirmMedia] 非空时把选中的素材 id 交给调用方；
 * 为空时直接复制到相册 [albumId]，成功后回调 [onConfirmAlbums]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudSelectToAlbumSheet(
    albumId: Int,
    onDismiss: () -> Unit,
    onConfirmAlbums: () -> Unit,
    onConfirmMedia: ((List<Int>) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val viewMode = remember { mutableStateOf(MediaListViewMode.DATE) }
    val mediaList = remember { mutableStateOf<List<HomeMediaItem>>(emptyList()) }
    val isSelectAllMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showFilterSheet = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    val alertMessage = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(1) }
    val filter = remember {
        mutableStateOf(CloudFilterState("fileCreateTime", "desc", null, null, null, null, emptyList(), emptyList(), emptyList(), emptyList()))
    }

    // 分页加载：refresh 从第一页重来，否则追加下一页；加载中不重复请求
    val loadPage: suspend (Boolean) -> Unit = { refresh ->
        if (!loading.value) {
            loading.value = true
            val f = filter.value
            val pageNo = if (refresh) 1 else page.value
            try {
                val data = ApiClient.rogApi.getMediaFilePage(
                    pageNo, 30, f.sortField, f.sortOrder, null,
                    f.includeAlbumIds.joinToString(",").ifEmpty { null }, f.excludeAlbumIds.joinToString(",").ifEmpty { null }, f.fileType,
                    f.includeTagIds.joinToString(",").ifEmpty { null }, f.excludeTagIds.joinToString(",").ifEmpty { null },
                    f.filterYear, f.filterMonth, f.filterDay,
                ).data
                val items = data?.list.orEmpty().map { it.toHomeMediaItem() }
                mediaList.value = if (refresh) items else mediaList.value + items
                page.value = pageNo + 1
                hasMore.value = items.isNotEmpty() && mediaList.value.size < (data?.total ?: 0)
            } catch (e: Exception) {
                alertMessage.value = "加载失败: ${e.message}"
            }
            loading.value = false
        }
    }
    LaunchedEffect(filter.value) { loadPage(true) }
    // 滚到底部时加载下一页
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount }
            .collect { (last, count) ->
                if (last != null && last >= count - 1 && hasMore.value && mediaList.value.isNotEmpty()) loadPage(false)
            }
    }

    val f = filter.value
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        with(
            CloudSelectToAlbumSheetBottomSheetContent(
                listState, groupByDateSections(mediaList.value, f.sortField, f.sortOrder), onDismiss, viewMode, mediaList,
                isSelectAllMode, selectedIds, showFilterSheet, loading, hasMore, onConfirmMedia, scope, albumId,
                onConfirmAlbums, submitting, alertMessage, "添加中…",
            )
        ) { Content() }
    }

    if (showFilterSheet.value) {
        val field = remember { mutableStateOf(f.sortField) }
        val order = remember { mutableStateOf(f.sortOrder) }
        ModalBottomSheet(onDismissRequest = { showFilterSheet.value = false }) {
            cloudFilterSheetContent(field, order)(this)
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = { showFilterSheet.value = false }, modifier = Modifier.weight(1f)) { Text("取消") }
                Button(
                    onClick = {
                        filter.value = f.copy(sortField = field.value, sortOrder = order.value)
                        showFilterSheet.value = false
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("确定") }
            }
        }
    }

    AlertMessageDialog(alertMessage.value) { alertMessage.value = null }
}

@Composable
internal fun CloudSelectTitle() {
    Text("从云端选择", color = aitakeTextPrimary)
}

@Composable
internal fun CloudSelectNavigationIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "关闭") }
}

@Composable
internal fun CloudSelectToolbarCloseLabel() {
    Text("取消")
}

@Composable
internal fun SelectAllLabel(isSelectAllMode: MutableState<Boolean>) {
    Text(if (isSelectAllMode.value) "取消全选" else "全选", color = aitakeTextPrimary)
}

@Composable
internal fun FilterIcon() {
    Icon(Icons.Filled.FilterAlt, contentDescription = "筛选", tint = aitakeTextPrimary)
}

@Composable
internal fun CloudSelectLoadingFooter() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp))
    }
}

@Composable
internal fun CloudSelectLoadMoreFooter() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        Text("上滑加载更多", color = aitakeTextTertiary)
    }
}

@Composable
internal fun CloudSelectNoMoreFooter() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        Text("没有更多了", color = aitakeTextTertiary)
    }
}
