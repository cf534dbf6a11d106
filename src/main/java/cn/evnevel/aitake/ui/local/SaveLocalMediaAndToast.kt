/*
 * Saves one local photo or video through the helper, then reports the result and clears the saving
 * marker.
 */
package cn.evnevel.aitake.ui.local

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.model.LocalPhotoItem
import cn.evnevel.aitake.util.MediaDownloadHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 将本地图片/视频单项保存到公共相册。IO 由 [MediaDownloadHelper] 负责；完成后在主线程显示 toast 并清空 [savingId]。 */
internal suspend fun saveLocalMediaAndToast(
  context: Context,
  currentItem: LocalPhotoItem,
  savingId: MutableState<String?>,
) {
  // Runs on the caller's dispatcher; ok is the helper's success flag, which is later passed to the
  // toast.
  val ok = MediaDownloadHelper.saveFromLocalUri(
    context,
    currentItem.contentUri,
    currentItem.isVideo,
    null,
  )
  // Switches to the main thread before showing the toast and writing Compose state.
  withContext(Dispatchers.Main) {
    MediaDownloadHelper.showToast(context, ok)
    savingId.value = null
  }
}
