/*
 * Loads the device's local media, groups it by calendar day, marks items the server already holds
 * for this device, and uploads the rest through a queue that runs at most three uploads at once. A
 * load replaces the item list and then asks the server for identifiers it knows for this device.
 * An upload request marks items WAITING and adds their ids to the queue. startNextFromQueue takes
 * ids from the queue, marks them UPLOADING and starts uploadItem for each, and every finished
 * upload starts the next one. _photoItems holds the state all paths share; _dateGroups is rebuilt
 * from it after status changes.
 */
package cn.evnevel.aitake.ui.local

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.LocalPhotoLoader
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.DeviceFileMd5ListRequest
import cn.evnevel.aitake.data.model.DateGroup
import cn.evnevel.aitake.data.model.LocalPhotoItem
import cn.evnevel.aitake.data.model.UploadStatus
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 本地照片备份库 ViewModel。
 *
 * 管理全部本地媒体条目、MD5 校验、上传队列（最多并发 3）。
 */
class LocalPhotoLibraryViewModel(
    private val context: Context,
    private val albumId: Int? = null,
    private val groupId: Int? = null,
) : ViewModel() {

    companion object {
        private const val TAG = "LocalPhotoVM"
    }

    /**
     * startNextFromQueue stops starting uploads once _uploadingCount reaches this cap.
     */
    private val maxConcurrentUploads = 3

    private val _photoItems = MutableStateFlow<List<LocalPhotoItem>>(emptyList())
    val photoItems: StateFlow<List<LocalPhotoItem>> = _photoItems.asStateFlow()

    private val _dateGroups = MutableStateFlow<List<DateGroup>>(emptyList())
    val dateGroups: StateFlow<List<DateGroup>> = _dateGroups.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _uploadingCount = MutableStateFlow(0)
    val uploadingCount: StateFlow<Int> = _uploadingCount.asStateFlow()

    /**
     * Cleared on each load, replaced by the server's list in verifyPhotos, and extended by one id
     * after each successful upload.
     */
    private val _uploadedIdentifiers = MutableStateFlow<Set<String>>(emptySet())
    val uploadedIdentifiers: StateFlow<Set<String>> = _uploadedIdentifiers.asStateFlow()

    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    /**
     * Ids of WAITING items in first-in, first-out order; the dispatch loop skips ids whose item is
     * no longer WAITING.
     */
    private val uploadQueue = ArrayDeque<String>()
    private val queueMutex = Mutex()
    /**
     * Lets only one dispatch loop run at a time, so two uploads that finish together cannot both
     * read a free slot and go over the cap.
     */
    private val startMutex = Mutex()

    fun clearAlert() { _alertMessage.value = null }

    /**
     * verifyPhotos runs inside this coroutine, so isLoading stays true until the server check also
     * ends.
     */
    fun loadPhotos() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val items = LocalPhotoLoader.loadAll(context)
                _photoItems.value = items
                _uploadedIdentifiers.value = emptySet()
                uploadQueue.clear()
                groupByDate()
                if (items.isNotEmpty()) verifyPhotos()
            } catch (e: Exception) {
                Log.e(TAG, "loadPhotos", e)
                _alertMessage.value = "加载照片失败: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun groupByDate() {
        // Key is local midnight of the taken time, so a photo taken at 14:30 and one at 09:10 on
        // the same day share a group; items without a date use 0 and fall on the epoch's day.
        val grouped = _photoItems.value.groupBy { item ->
            val dayMs = item.dateTakenMs ?: 0L
            // 同一天归并到当天零点
            Calendar.getInstance().apply {
                timeInMillis = dayMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
        // Photos within a group are newest first, and groups are newest day first; the formatted
        // date serves as both id and label.
        _dateGroups.value = grouped.map { (dayMs, items) ->
            val display = LocalPhotoLoader.formatDateDisplay(dayMs)
            DateGroup(
                id = display,
                dateString = display,
                dateMillis = dayMs,
                items = items.sortedByDescending { it.dateTakenMs ?: 0L },
            )
        }.sortedByDescending { it.dateMillis }
    }

    /**
     * A non-zero code or null data leaves every status unchanged, and an exception is only logged.
     * Matching ids become UPLOADED, but items missing from the server list keep their current
     * status.
     */
    private suspend fun verifyPhotos() {
        try {
            val api = ApiClient.rogApi
            val req = DeviceFileMd5ListRequest(deviceName = deviceName(), platform = "ANDROID")
            val resp = api.getDeviceFileMd5List(req)
            Log.d("res",resp.toString())
            if (resp.code != 0 || resp.data == null) return
            val ids = resp.data.files?.mapNotNull { it.identifier } ?: emptyList()
            val idSet = ids.toSet()
            _uploadedIdentifiers.value = idSet
            _photoItems.update { list ->
                list.map { item ->
                    Log.d("Api",item.id)
                    if (item.id in idSet) item.copy(uploadStatus = UploadStatus.UPLOADED) else item
                }
            }
            groupByDate()
        } catch (e: Exception) {
            Log.e(TAG, "verifyPhotos", e)
        }
    }

    // --- 上传操作 ---

    fun uploadAll() {
        viewModelScope.launch {
            // Only NOT_UPLOADED items count; WAITING, UPLOADING and UPLOADED items are left alone.
            val list = _photoItems.value.filter { it.uploadStatus == UploadStatus.NOT_UPLOADED }
            if (list.isEmpty()) { _alertMessage.value = "所有照片已上传"; return@launch }
            backupItems(list)
        }
    }

    fun uploadDateGroup(group: DateGroup) {
        viewModelScope.launch {
            val ids = group.items.map { it.id }.toSet()
            // Statuses are read from the current list rather than from the group, whose items may
            // be an older snapshot.
            val items = _photoItems.value.filter { it.id in ids && it.uploadStatus == UploadStatus.NOT_UPLOADED }
            if (items.isEmpty()) return@launch
            backupItems(items)
        }
    }

    fun uploadSingle(item: LocalPhotoItem) {
        viewModelScope.launch {
            val fresh = _photoItems.value.firstOrNull { it.id == item.id } ?: return@launch
            if (fresh.uploadStatus != UploadStatus.NOT_UPLOADED) return@launch
            backupItems(listOf(fresh))
        }
    }

    /**
     * Only WAITING items go back to NOT_UPLOADED; uploads already running continue.
     */
    fun cancelAllWaiting() {
        viewModelScope.launch {
            queueMutex.withLock { uploadQueue.clear() }
            _photoItems.update { list ->
                list.map { if (it.uploadStatus == UploadStatus.WAITING) it.copy(uploadStatus = UploadStatus.NOT_UPLOADED) else it }
            }
            groupByDate()
        }
    }

    fun cancelWaitingForGroup(group: DateGroup) {
        viewModelScope.launch {
            val ids = group.items.map { it.id }.toSet()
            queueMutex.withLock { uploadQueue.removeAll { it in ids } }
            _photoItems.update { list ->
                list.map { if (it.id in ids && it.uploadStatus == UploadStatus.WAITING) it.copy(uploadStatus = UploadStatus.NOT_UPLOADED) else it }
            }
            groupByDate()
        }
    }

    private suspend fun backupItems(items: List<LocalPhotoItem>) {
        // Filtered again so callers may pass any list; nothing already queued, running or uploaded
        // is queued twice from one snapshot.
        val targets = items.filter { it.uploadStatus == UploadStatus.NOT_UPLOADED }
        if (targets.isEmpty()) return

        queueMutex.withLock {
            // If the same id is queued twice, the second pop finds the item UPLOADING or finished
            // and skips it.
            for (it in targets) uploadQueue.addLast(it.id)
        }

        // Items are set to WAITING before dispatch because the loop starts only WAITING items.
        _photoItems.update { list ->
            list.map { if (it.id in targets.map { t -> t.id }) it.copy(uploadStatus = UploadStatus.WAITING) else it }
        }
        groupByDate()
        startNextFromQueue()
    }

    private suspend fun startNextFromQueue() {
        startMutex.withLock {
            // When every slot is busy, dispatch resumes from the finally block of the next upload
            // that ends.
            if (_uploadingCount.value >= maxConcurrentUploads) return
            while (true) {
                val id = queueMutex.withLock { uploadQueue.removeFirstOrNull() } ?: break
                val item = _photoItems.value.firstOrNull { it.id == id }
                // Skips ids that were cancelled, queued twice, or dropped by a reload.
                if (item == null || item.uploadStatus != UploadStatus.WAITING) continue

                _photoItems.update { list ->
                    list.map { if (it.id == id) it.copy(uploadStatus = UploadStatus.UPLOADING) else it }
                }
                // Counted before launching so the cap check below sees it: with 2 running, one
                // more makes 3 and the loop stops, leaving the rest queued.
                _uploadingCount.update { it + 1 }
                groupByDate()

                // Launched separately so the loop does not wait for the network call.
                viewModelScope.launch { uploadItem(item) }
                if (_uploadingCount.value >= maxConcurrentUploads) break
            }
        }
    }

    private suspend fun uploadItem(item: LocalPhotoItem) {
        try {
            val tempFile = uriToTempFile(item)
            // A source that cannot be read returns the item to NOT_UPLOADED; the outer finally
            // still frees the slot.
            if (tempFile == null) {
                setItemStatus(item.id, UploadStatus.NOT_UPLOADED)
                return
            }

            try {
                // Taken time is sent in UTC with a literal Z, for example 0 ms becomes
                // 1970-01-01T00:00:00.000Z.
                val takenAt = item.dateTakenMs?.let { ms ->
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.format(Date(ms))
                }

                // With no MIME type, the file is sent as image/jpeg.
                val fileBody = tempFile.asRequestBody((item.mimeType ?: "image/jpeg").toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", tempFile.name, fileBody)

                val api = ApiClient.rogApi
                val resp = api.uploadMediaFile(
                    file = part,
                    identifier = item.id.toRequestBody("text/plain".toMediaTypeOrNull()),
                    fileCreateTime = takenAt?.toRequestBody("text/plain".toMediaTypeOrNull()),
                    width = if (item.width > 0) item.width.toString().toRequestBody("text/plain".toMediaTypeOrNull()) else null,
                    height = if (item.height > 0) item.height.toString().toRequestBody("text/plain".toMediaTypeOrNull()) else null,
                    duration = item.durationMs?.takeIf { it > 0 }?.let {
                        (it / 1000.0).toString().toRequestBody("text/plain".toMediaTypeOrNull())
                    },
                    latitude = null,
                    longitude = null,
                    albumId = albumId?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
                    groupId = groupId?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
                    deviceName = deviceName().toRequestBody("text/plain".toMediaTypeOrNull()),
                    platform = "ANDROID".toRequestBody("text/plain".toMediaTypeOrNull()),
                )

                // Success needs both code 0 and non-null data; any other reply makes the item
                // NOT_UPLOADED so it can be retried.
                if (resp.code == 0 && resp.data != null) {
                    setItemStatus(item.id, UploadStatus.UPLOADED)
                    _uploadedIdentifiers.update { it + item.id }
                } else {
                    setItemStatus(item.id, UploadStatus.NOT_UPLOADED)
                }
            } finally {
                // The temporary copy is deleted whether the request succeeds, fails or throws.
                tempFile.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "uploadItem ${item.id}", e)
            setItemStatus(item.id, UploadStatus.NOT_UPLOADED)
        } finally {
            // Frees the slot, rebuilds the groups and starts the next queued item; this chain
            // drains the queue.
            _uploadingCount.update { it - 1 }
            groupByDate()
            startNextFromQueue()
        }
    }

    /**
     * Does not rebuild the date groups; uploadItem's finally block does that.
     */
    private fun setItemStatus(id: String, status: UploadStatus) {
        _photoItems.update { list ->
            list.map { if (it.id == id) it.copy(uploadStatus = status) else it }
        }
    }

    /**
     * Copies on the IO dispatcher and returns null when the resolver gives no stream or any step
     * throws.
     */
    private suspend fun uriToTempFile(item: LocalPhotoItem): File? = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.openInputStream(item.contentUri)?.use { input ->
                val ext = when {
                    item.mimeType?.contains("png") == true -> "png"
                    item.isVideo -> "mp4"
                    else -> "jpg"
                }
                // Time and id hash in the name keep the temporary files of concurrent uploads
                // apart.
                val temp = File(context.cacheDir, "upload_${System.currentTimeMillis()}_${item.id.hashCode()}.$ext")
                // A partly written copy is deleted before the failure is passed on.
                try { FileOutputStream(temp).use { out -> input.copyTo(out) } } catch (e: Exception) { temp.delete(); throw e }
                temp
            }
        } catch (e: Exception) {
            Log.e(TAG, "uriToTempFile", e)
            null
        }
    }

    /**
     * The same name goes into the server check and each upload, so the server list is looked up
     * under the name that uploads use.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Passes the application context on, so the view model holds no Activity or other short-lived
     * Context.
     */
    class Factory(
        private val context: Context,
        private val albumId: Int? = null,
        private val groupId: Int? = null,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored; the factory always builds this view model and casts it to T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LocalPhotoLibraryViewModel(context.applicationContext, albumId, groupId) as T
    }
}
