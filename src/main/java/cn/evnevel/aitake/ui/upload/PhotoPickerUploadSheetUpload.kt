/*
 * Uploads every selected photo, at most three at a time, either to an album or group with the
 * chosen tags, or to a share when shareId is set. After each attempt it updates a shared progress
 * counter on the main thread. Once all uploads finish, it tags the collected ids in one batch and
 * then reports them or shows an error. The ids list is guarded by synchronized because the async
 * children may run on different threads.
 */
package cn.evnevel.aitake.ui.upload

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.uploadSelectedPhotos(
    shareId: Int?,
    onUploaded: (List<Int>) -> Unit,
    onDismiss: () -> Unit,
    selectedUris: MutableState<List<Uri>>,
    context: Context,
    groupId: Int?,
    selectedAlbumId: MutableState<Int?>,
    selectedTagIds: MutableState<List<Int>>,
    uploadedCount: MutableState<Int>,
    uploading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    val concurrency = 3
    // The semaphore caps concurrent uploads at three, and any extra coroutines wait for a permit.
    val semaphore = Semaphore(concurrency)
    val ids = mutableListOf<Int>()
    val uris = selectedUris.value
    val done = AtomicInteger(0)
    val jobs = uris.map { uri ->
        async {
            semaphore.withPermit {
                try {
                    val id = if (shareId == null) {
                        uploadSingleUri(
                            context,
                            uri,
                            selectedAlbumId.value,
                            groupId,
                            selectedTagIds.value
                        )
                    } else {
                        uploadSingleUriToShare(context, uri, shareId)
                    }
                    // A null id counts as a failed upload, so it is not collected but still
                    // advances the counter.
                    if (id != null) synchronized(ids) { ids.add(id) }
                } finally {
                    // Counting in finally advances progress even when an upload throws, so 5 URIs
                    // with 2 failures still reach 5.
                    val newDone = done.incrementAndGet()
                    // The Compose state is written on the main dispatcher, and immediate skips
                    // redispatching when already there.
                    withContext(Dispatchers.Main.immediate) {
                        uploadedCount.value = newDone
                    }
                }
            }
        }
    }
    jobs.awaitAll()
    // The batch tagging step runs only for non-share uploads that produced at least one id.
    if (shareId == null && ids.isNotEmpty()) {
        val tags = selectedTagIds.value
        if (tags.isNotEmpty()) {
            try {
                ApiClient.rogApi.addTag(
                    MediaFileTagUpdateRequest(
                        ids,
                        tags
                    )
                )
            } catch (_: Exception) {
                // Tagging errors are ignored; the uploaded files are still reported.
            }
        }
    }
    // This line is only reached if no upload threw, because awaitAll rethrows the first failure.
    uploading.value = false
    if (ids.isNotEmpty()) {
        onUploaded(ids.toList())
        onDismiss()
    } else {
        // This message is set only when every upload returned null.
        errorMessage.value = "上传失败，请重试"
    }
}
