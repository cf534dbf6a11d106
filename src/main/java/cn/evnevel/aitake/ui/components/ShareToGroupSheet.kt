/*
 * Shows a modal bottom sheet that loads the user's selectable groups once and lets the user tap
 * one group to add either an album or a set of media files to it through the group API. Four
 * remembered states drive the UI: the group list, a loading flag, a shared error message and a
 * sharing flag. The loading effect fills the list or the error. Each row's click launches a
 * coroutine that sets sharing, calls addToGroup, and on success calls onSuccess and then
 * onDismiss, or otherwise writes the error. A single when block decides which view the error
 * appears in.
 */
package cn.evnevel.aitake.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.api.AlbumGroupAddRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.GroupSelectDto
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary

import kotlinx.coroutines.launch

/**
 * 通用「分享到群组」底部弹窗：
 * - 拉取用户群组列表
 * - 选择一个群组，将媒体或相册加入该群组
 */
@Composable
fun ShareToGroupSheet(
    mediaIds: List<Int>,
    isAlbum: Boolean,
    albumId: Int?,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
) {
    // Click handlers are not composable, so they launch on this composition-bound scope. A share
    // still in flight is cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    var groupList by remember { mutableStateOf<List<GroupSelectDto>>(emptyList()) }
    // Starts true so the very first frame shows the spinner, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, every row's click is disabled, so a second tap cannot send another add request
    // until the current one finishes.
    var sharing by remember { mutableStateOf(false) }

    // Keyed on Unit, so recomposition never refetches. Only a fresh entry of the sheet into
    // composition loads the list again.
    LaunchedEffect(Unit) {
        loading = true
        error = null
        try {
            val resp = ApiClient.groupApi.getGroupSelectList()
            // Code 0 counts as success. A null data payload becomes an empty list, which shows the
            // "no groups" hint rather than an error.
            if (resp.code == 0) groupList = resp.data ?: emptyList()
            else error = resp.msg ?: "获取群组失败"
        } catch (e: Exception) {
            error = "获取群组失败: ${e.message}"
        }
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .padding(24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (isAlbum) "分享相册到组" else "分享相片到组",
                style = MaterialTheme.typography.titleLarge,
                color = aitakeTextPrimary,
            )
            // Only the media mode shows a count, for example "（3 张）" when three ids are passed.
            Text(
                if (isAlbum) "选择要分享到的群组"
                else "选择要分享到的群组（${mediaIds.size} 张）",
                style = MaterialTheme.typography.bodySmall,
                color = aitakeTextSecondary,
            )
            Spacer(Modifier.height(16.dp))

            // Branch order matters: loading wins first, then a load error with no list, then an
            // empty list, then the list itself, with any share error shown above it.
            when {
                loading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                }
                // A load failure takes the place of the group list; a share failure is shown above
                // the list, so another group can be tried.
                error != null && groupList.isEmpty() -> {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                }
                // Also reached when the load succeeded but returned no groups or null data.
                groupList.isEmpty() -> {
                    Text("暂无群组，请先创建群组", color = aitakeTextSecondary)
                }
                else -> {
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The height cap keeps a long group list scrolling inside the sheet instead of
                    // pushing past it.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 320.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(groupList) { g ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !sharing) {
                                        scope.launch {
                                            sharing = true
                                            error = null
                                            try {
                                                // The album branch needs both isAlbum and a non-null
                                                // albumId. With isAlbum true and albumId null, the
                                                // else branch sends mediaIds as MEDIA_FILE instead.
                                                val resp = if (isAlbum && albumId != null) {
                                                    ApiClient.groupApi.addToGroup(
                                                        AlbumGroupAddRequest(
                                                            g.id,
                                                            "ALBUM",
                                                            listOf(albumId),
                                                        )
                                                    )
                                                } else {
                                                    ApiClient.groupApi.addToGroup(
                                                        AlbumGroupAddRequest(
                                                            g.id,
                                                            "MEDIA_FILE",
                                                            mediaIds,
                                                        )
                                                    )
                                                }
                                                // Success is judged only by data being true, not by
                                                // code. A false or null data shows msg or the
                                                // fallback text.
                                                if (resp.data == true) {
                                                    // onSuccess runs before onDismiss, so the caller can
                                                    // react before it closes the sheet.
                                                    onSuccess()
                                                    onDismiss()
                                                } else {
                                                    error = resp.msg ?: "分享失败"
                                                }
                                            } catch (e: Exception) {
                                                error = "分享失败: ${e.message}"
                                            }
                                            // Reset on both success and failure, so rows become
                                            // clickable again after an error.
                                            sharing = false
                                        }
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = MaterialTheme.colorScheme.surfaceContainerLow,
                            ) {
                                // A group with a null name still gets a tappable row, labelled
                                // with the placeholder text.
                                Text(
                                    g.name ?: "未命名组",
                                    modifier = Modifier.padding(16.dp),
                                    color = aitakeTextPrimary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
