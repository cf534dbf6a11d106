/*
 * Shows the user's share history in two tabs, shares they created (我分享的) and shares they visited
 * (我访问的), each paged through the view model, with dialogs for a share's access records, deleting a
 * share, re-sharing a visit and error messages. MyShareView collects the view model's lists,
 * loading flags and totals as state and picks one set by the selected tab. The first page of both
 * lists is requested once, and further pages are requested when the trailing "more" item comes
 * into view. Each dialog is held in remembered local state, shows while its holder is non-null,
 * and clears it on dismiss. ShareListItem draws one row with up to four preview thumbnails and a
 * slot the caller fills.
 */
package cn.evnevel.aitake.ui.share

import cn.evnevel.aitake.ui.components.AlertMessageDialog
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.MediaShareAccessRecordDto
import cn.evnevel.aitake.data.api.MediaShareMyShareItemDto
import cn.evnevel.aitake.data.api.MediaShareMyVisitItemDto
import cn.evnevel.aitake.data.model.HomeMediaPreview
import cn.evnevel.aitake.data.toHomeMediaPreview
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date

/** 我的分享：我分享的与我访问的两个列表（加载更多），分享的访问记录，删除；点按打开分享 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyShareView(viewModel: MyShareViewModel, onBack: () -> Unit, onShareToken: (String) -> Unit) {
    // Each list, flag and total is read as Compose state, so any change in the view model
    // recomposes the screen.
    val myShares = viewModel.myShares.collectAsState()
    val myVisits = viewModel.myVisits.collectAsState()
    val loadingShares = viewModel.loadingShares.collectAsState()
    val loadingVisits = viewModel.loadingVisits.collectAsState()
    val totalShares = viewModel.totalShares.collectAsState()
    val totalVisits = viewModel.totalVisits.collectAsState()
    // 0 is 我分享的 and 1 is 我访问的; every tab-dependent choice below tests against 0, so any other
    // value behaves as the visits tab.
    val selectedTab = remember { mutableStateOf(0) }
    // Data for the re-share sheet; while it is non-null, ShareResultSheet is shown at the end of
    // this function.
    val sheet = remember { mutableStateOf<ShareSheetData?>(null) }
    // The share's name paired with its access records, set when loadAccessRecords answers; while
    // non-null the records dialog is shown.
    val records = remember { mutableStateOf<Pair<String, List<MediaShareAccessRecordDto>>?>(null) }
    // The share waiting for delete confirmation; nothing is deleted until the dialog's confirm
    // button is pressed.
    val deleteShare = remember { mutableStateOf<MediaShareMyShareItemDto?>(null) }
    // Error text from a failed delete of a share or visit, shown by AlertMessageDialog until it is
    // dismissed.
    val alert = remember { mutableStateOf<String?>(null) }

    // Keyed on the view model, so both first pages are requested once per view model rather than
    // on every recomposition; true is passed here, while the load-more item passes false.
    LaunchedEffect(viewModel) {
        viewModel.loadMyShares(true)
        viewModel.loadMyVisits(true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的分享") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selectedTab.value) {
                Tab(selected = selectedTab.value == 0, onClick = { selectedTab.value = 0 }, text = { Text("我分享的") })
                Tab(selected = selectedTab.value == 1, onClick = { selectedTab.value = 1 }, text = { Text("我访问的") })
            }
            // The loading flag, the items and the total all follow the selected tab, so the
            // spinner, the empty text and the load-more check below apply only to the visible
            // list.
            val loading = if (selectedTab.value == 0) loadingShares.value else loadingVisits.value
            // Typed as List<Any?> so that either DTO list fits; only its size and emptiness are
            // used from it.
            val items: List<Any?> = if (selectedTab.value == 0) myShares.value else myVisits.value
            val total = if (selectedTab.value == 0) totalShares.value else totalVisits.value
            Box(Modifier.fillMaxSize()) {
                when {
                    // The full-screen spinner shows only while the first page is pending; once
                    // items exist, a further load shows the small spinner in the more item
                    // instead.
                    loading && items.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    // Shown when loading has ended with no items; the same text is used on both
                    // tabs.
                    items.isEmpty() -> Text("暂无分享", color = aitakeTextTertiary, modifier = Modifier.align(Alignment.Center))
                    else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (selectedTab.value == 0) {
                            // Keys carry the s- prefix so share ids cannot collide with the v-
                            // visit keys or the "more" key in the same list.
                            items(myShares.value.size, key = { "s-" + myShares.value[it].id }) { index ->
                                val item = myShares.value[index]
                                // The token handed to onShareToken is the token query parameter of
                                // shareUrl; with a null URL or no such parameter, tapping the row
                                // does nothing.
                                val token = item.shareUrl?.let { Uri.parse(it).getQueryParameter("token") }
                                ShareListItem(
                                    item.objectName ?: "分享",
                                    item.createTime?.let { SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(it)) } ?: "",
                                    item.previewMediaList?.map(::toHomeMediaPreview) ?: emptyList(),
                                    { token?.let(onShareToken) },
                                ) {
                                    // Only a share with an id can fetch its records; the callback
                                    // opens the dialog under the same name the row shows.
                                    IconButton(onClick = {
                                        item.id?.let { id -> viewModel.loadAccessRecords(id) { records.value = (item.objectName ?: "分享") to it } }
                                    }) { Icon(Icons.Filled.History, contentDescription = "访问记录") }
                                    // This only opens the confirmation dialog; the delete request
                                    // is sent from that dialog.
                                    IconButton(onClick = { deleteShare.value = item }) { Icon(Icons.Filled.Delete, contentDescription = "删除分享") }
                                }
                            }
                        } else {
                            // Of the three lambdas: a tap opens the visit by its share token, the
                            // second opens the share sheet for shareUrl with the group name and a
                            // media count of 0, and the third deletes the visit and puts any
                            // failure message in alert.
                            val visits = myVisits.value
                            val content = VisitListItemContent(
                                visits,
                                { visit -> visit.shareToken?.let(onShareToken) },
                                { visit -> visit.shareUrl?.let { sheet.value = ShareSheetData(it, visit.groupName ?: "分享", 0) } },
                                { visit -> visit.id?.let { id -> viewModel.deleteVisit(id, {}) { alert.value = it } } },
                            )
                            // Keys carry the v- prefix; each row is drawn by invoking the content
                            // built above with this item scope and the row index.
                            items(visits.size, key = VisitListItemKey({ "v-" + (it as MediaShareMyVisitItemDto).id }, visits),
                                contentType = VisitListItemContentType(VisitListNoContentType, visits)) { index -> content(this, index) }
                        }
                        // The more item exists only while fewer items are loaded than the total;
                        // with 20 of 25 loaded it shows, and once 25 of 25 are loaded it is gone.
                        if (items.size < total) item(key = "more") {
                            // Reaching the end of the list loads the next page.
                            LaunchedEffect(items.size) {
                                // Keyed on items.size, the effect reruns only after a page has
                                // grown the list. Staying on the more item therefore does not
                                // request the same page again, and a page that adds nothing does
                                // not trigger another request.
                                if (selectedTab.value == 0) viewModel.loadMyShares(false) else viewModel.loadMyVisits(false)
                            }
                            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp)) }
                        }
                    }
                }
            }
        }
    }

    // The records dialog; an empty list still opens it and shows a single placeholder row.
    records.value?.let { (name, list) ->
        AlertDialog(
            onDismissRequest = { records.value = null },
            title = { Text("访问记录 · $name") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (list.isEmpty()) item { Text("暂无访问记录", color = aitakeTextTertiary) }
                    items(list.size) { index ->
                        val record = list[index]
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            // Falls back to the visitor's user id when no name came with the
                            // record.
                            Text(record.visitorName ?: "用户 ${record.visitorUserId}", color = aitakeTextPrimary, modifier = Modifier.weight(1f))
                            // accessTime is turned into a Date as epoch milliseconds; a null time
                            // leaves this column blank.
                            Text(record.accessTime?.let { SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(it)) } ?: "", color = aitakeTextSecondary)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { records.value = null }) { Text("知道了") } },
        )
    }
    // Confirming first closes the dialog and then calls deleteShare; a share without an id only
    // closes the dialog, and a failure message goes to alert.
    deleteShare.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleteShare.value = null },
            title = { Text("删除分享") },
            text = { Text("删除后链接将失效，确定删除「${item.objectName ?: "分享"}」？") },
            confirmButton = {
                TextButton(onClick = {
                    deleteShare.value = null
                    item.id?.let { id -> viewModel.deleteShare(id, {}) { alert.value = it } }
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleteShare.value = null }) { Text("取消") } },
        )
    }
    // The sheet data is set only by the visit list's second callback.
    sheet.value?.let {
        ShareResultSheet(shareUrl = it.shareUrl, shareName = it.shareName, mediaCount = it.mediaCount, onDismiss = { sheet.value = null })
    }
    // Shown while alert holds a message; dismissing it clears the message.
    AlertMessageDialog(alert.value) { alert.value = null }
}

/** 分享列表的一行：标题、副标题、预览缩略图，右侧放 [trailing] */
@Composable
internal fun ShareListItem(
    title: String,
    subtitle: String,
    previews: List<HomeMediaPreview>,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column all the width left after the trailing slot.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = aitakeTextPrimary, maxLines = 1)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = aitakeTextSecondary, maxLines = 1)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // At most four thumbnails; each image prefers thumbnailUrl, then coverUrl, then
                // fileUrl.
                previews.take(4).forEach {
                    AsyncImage(
                        model = it.thumbnailUrl ?: it.coverUrl ?: it.fileUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
                    )
                }
            }
        }
        trailing()
    }
}
