/*
 * Renders the body of the photo upload bottom sheet from MutableState holders that the caller
 * creates and owns, so this class keeps no state of its own. When the object is invoked inside a
 * composable, it reads those holders, and any change to the selection, progress or error redraws
 * the sheet. Clicks only set dialog flags or start coroutines in the caller's scope. Album loading
 * and uploading are handed off to loadAlbumList and uploadSelectedPhotos, which get the same
 * holders. The uploading flag is the shared guard checked by the upload button, the cancel button
 * and confirmClick.
 */
package cn.evnevel.aitake.ui.upload

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeAlbumItem
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 照片选择 & 上传底部弹窗的内容
 *
 * 布局（自上而下）：
 *   1. 标题 + 副标题（已选 N 张，标签数量，已选相册 XXX）
 *   2. 按钮行：选图 / 相册（无 shareId 且无 albumId 时）/ 标签（无 shareId 时）
 *   3. 进度（上传中）+ 错误提示
 *   4. 底部按钮行："取消" / "上传"
 *
 * 外部回调：
 * - onDismiss: 关闭弹窗
 * - onUploaded: 上传完成后的回调
 */
internal class PhotoPickerUploadSheetColumnContent(
    private val shareId: Int?,
    private val selectedUris: MutableState<List<Uri>>,
    private val selectedTagIds: MutableState<List<Int>>,
    private val selectedAlbumId: MutableState<Int?>,
    private val albumList: MutableState<List<HomeAlbumItem>>,
    private val canUsePhotoPicker: Boolean,
    private val pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val albumId: Int?,
    private val scope: CoroutineScope,
    private val showAlbumDialog: MutableState<Boolean>,
    private val albumLoading: MutableState<Boolean>,
    private val showTagDialog: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
    private val uploadedCount: MutableState<Int>,
    private val errorMessage: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val groupId: Int?,
    private val onUploaded: (List<Int>) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Text(
                "上传照片",
                color = aitakeTextPrimary,
                style = MaterialTheme.typography.titleLarge,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                "已选择 " + selectedUris.value.size + " 张",
                color = aitakeTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )

            // The tag count appears only for non-share uploads that have at least one tag. For
            // example, three tags render as "标签：3 个".
            if (shareId == null && selectedTagIds.value.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))

                Text(
                    "标签：" + selectedTagIds.value.size + " 个",
                    color = aitakeTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (shareId == null) {
                selectedAlbumId.value?.let { selectedId ->
                    Spacer(Modifier.height(6.dp))

                    Text(
                        "相册：" + (
                            albumList.value.firstOrNull {
                                // HomeAlbumItem ids are compared as strings, so a selected Int 7
                                // matches an item whose id is "7". If the list has not loaded yet
                                // or has no match, the generic fallback label is shown instead of
                                // a name.
                                it.id == selectedId.toString()
                            }?.albumName ?: "已选择相册"
                            ),
                        color = aitakeTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both launchers and the capability flag are passed along, so launchPicker decides
                // which picker to open when the button is pressed.
                OutlinedButton(
                    onClick = { launchPicker(canUsePhotoPicker, pickerLauncher, filePickerLauncher) },
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    Text("选择照片")
                }

                // The album button is hidden for share uploads and also when the sheet was opened
                // with a fixed albumId.
                if (shareId == null && albumId == null) {
                    OutlinedButton(
                        onClick = { albumButtonClick() },
                        contentPadding = PaddingValues(horizontal = 16.dp),
                    ) {
                        Text("选择相册")
                    }
                }

                if (shareId == null) {
                    OutlinedButton(
                        onClick = { showTagDialog.value = true },
                        contentPadding = PaddingValues(horizontal = 16.dp),
                    ) {
                        Text("选择标签")
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            if (uploading.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(Modifier.height(20.dp))

                    // Progress is uploadedCount over the current selection size, for example "上传中
                    // 2/5". confirmClick resets the count to 0 before each run.
                    Text(
                        "上传中 " + uploadedCount.value + "/" + selectedUris.value.size,
                        color = aitakeTextSecondary,
                    )
                }
            }

            errorMessage.value?.let { error ->
                Spacer(Modifier.height(8.dp))

                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(16.dp))

            HorizontalDivider()

            Spacer(Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = { dismissClick() }) {
                    Text("取消")
                }

                Button(
                    onClick = { confirmClick() },
                    enabled = selectedUris.value.isNotEmpty() && !uploading.value,
                ) {
                    Text("上传")
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }

    private fun albumButtonClick() {
        // The flag is set before any load starts, so the dialog opens at once and can show the
        // loading state while the list arrives.
        showAlbumDialog.value = true
        // Load the album list only once, and not while a load is already running
        if (albumList.value.isEmpty() && !albumLoading.value) {
            scope.launch {
                loadAlbumList(albumLoading, albumList)
            }
        }
    }

    private fun dismissClick() {
        // Cancel does nothing while an upload is running, so the sheet cannot be closed partway
        // through an upload.
        if (!uploading.value) {
            onDismiss()
        }
    }

    private fun confirmClick() {
        // An empty selection or an upload already in progress returns early. This prevents two
        // concurrent uploads of the same selection.
        if (selectedUris.value.isEmpty() || uploading.value) {
            return
        }
        // All three states are set synchronously before the coroutine starts. The spinner appears
        // at once, and an error or count left over from an earlier attempt does not stay on
        // screen.
        uploading.value = true
        errorMessage.value = null
        uploadedCount.value = 0
        // This method never clears uploading itself. The callbacks and state holders are passed to
        // uploadSelectedPhotos, which runs in the caller's scope and can outlive this click
        // handler.
        scope.launch {
            uploadSelectedPhotos(
                shareId,
                onUploaded,
                onDismiss,
                selectedUris,
                context,
                groupId,
                selectedAlbumId,
                selectedTagIds,
                uploadedCount,
                uploading,
                errorMessage,
            )
        }
    }
}
