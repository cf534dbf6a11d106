/*
 * Shows one top-bar button chosen by the two flags: cancel-all while uploads are pending,
 * otherwise upload-all.
 */
package cn.evnevel.aitake.ui.local

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 本地相册顶栏操作按钮：有待处理上传时为「取消全部等待」，否则为「全部上传」。 */
@Composable
internal fun RowScope.UploadTopBarActions(
  hasPendingUpload: Boolean,
  viewModel: LocalPhotoLibraryViewModel,
  hasUnuploaded: Boolean,
) {
  if (hasPendingUpload) {
    TextButton(onClick = { viewModel.cancelAllWaiting() }) {
      Text("取消全部等待")
    }
  } else {
    // Upload-all is disabled when there is nothing unuploaded; hasUnuploaded is ignored while
    // uploads are pending.
    TextButton(
      onClick = { viewModel.uploadAll() },
      enabled = hasUnuploaded,
    ) {
      Text("全部上传")
    }
  }
}
