/*
 * Builds an id-to-detail map by starting one async lookup per id inside a coroutine scope and
 * awaiting all of them together.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fetches details for at most 50 files concurrently; failed or empty lookups are skipped.
suspend fun loadMediaFiles(fileIds: List<Int>): Map<Int, MediaFileDetailDto> {
    return coroutineScope {
        // Ids past the fiftieth are dropped silently; duplicate ids collapse into one map entry.
        fileIds.take(50).map { id ->
            async {
                try {
                    val resp = ApiClient.rogApi.getMediaFile(id)
                    resp.data?.let { id to it }
                } catch (e: Exception) {
                    // Catching inside each async keeps one failed lookup from cancelling its
                    // sibling requests.
                    null
                }
            }
        }.awaitAll().filterNotNull().toMap()
    }
}
