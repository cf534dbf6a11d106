/*
 * Shows a bottom sheet for picking photos and videos from the device and uploading them, with the
 * Android photo picker opened automatically when the sheet first appears and a document picker
 * used where the photo picker is not available. Picked URIs, the chosen tags and album, upload
 * status and messages are held as Compose state and handed to PhotoPickerUploadSheetColumnContent,
 * which builds the sheet body. Each upload runs on the IO dispatcher. It copies the URI into a
 * cache file and collects the capture time, size, duration and location from MediaStore columns,
 * then EXIF, then MediaMetadataRetriever. It posts them as a multipart request, either to a share
 * or to the album API, and deletes the cache file afterwards.
 */
package cn.evnevel.aitake.ui.upload

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.HomeAlbumItem
import cn.evnevel.aitake.data.toHomeAlbumItem
import cn.evnevel.aitake.ui.tag.TagSelectDialog
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 系统相册（Photo Picker）选择 → 上传。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoPickerUploadSheet(
    visible: Boolean,
    initialAlbumId: Int?,
    groupId: Int? = null,
    shareId: Int? = null,
    tagIds: List<Int> = emptyList(),
    onDismiss: () -> Unit,
    onUploaded: (List<Int>) -> Unit
) {
    // Returning before any remember call drops all of this state when the sheet is hidden, so each
    // new showing starts with an empty selection and opens the picker again.
    if (!visible) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val selectedUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // The keyless remember seeds the value from tagIds once, so changes to that parameter while
    // the sheet stays visible are not picked up.
    val selectedTagIds = remember { mutableStateOf(tagIds) }
    // Seeded once from initialAlbumId in the same way; later changes come only from the album
    // dialog.
    val selectedAlbumId = remember { mutableStateOf(initialAlbumId) }
    val albums = remember { mutableStateOf<List<HomeAlbumItem>>(emptyList()) }
    val albumsLoading = remember { mutableStateOf(false) }
    val showTagDialog = remember { mutableStateOf(false) }
    val showAlbumDialog = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // Passed on as uploadedCount, so it counts finished uploads rather than holding a percentage.
    val progress = remember { mutableStateOf(0) }
    // Holds the picker feedback and is passed on as errorMessage, so the sheet body can overwrite
    // it with upload results.
    val message = remember { mutableStateOf<String?>(null) }
    // One-shot flag that limits the automatic picker launch to once per showing of the sheet.
    val autoLaunchPicker = remember { mutableStateOf(true) }

    // The same limit is given to the photo picker contract; the document picker has no such limit,
    // so onPicked also trims the list.
    val maxPickImages = 50

    // Shared result handler for both launchers. A cancelled picker delivers an empty list, which
    // clears any earlier selection and sets the "none picked" message. Sixty URIs, for example,
    // keep the first 50 and set the limit message.
    val onPicked: (List<Uri>) -> Unit = { uris ->
        selectedUris.value = uris.take(maxPickImages)
        message.value = when {
            uris.isEmpty() -> "未选择照片"
            uris.size > maxPickImages -> "一次最多选择 $maxPickImages 个"
            else -> null
        }
    }

    // The photo picker route, which itself caps the selection at maxPickImages.
    val pickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = maxPickImages)
    ) { uris: List<Uri> ->
        onPicked(uris)
    }

    // Fallback route, opened with MIME filters by launchPicker when the photo picker is
    // unavailable.
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        onPicked(uris)
    }

    // Keyed on context so the availability check runs once per context rather than on every
    // recomposition.
    val isPhotoPickerAvailable = remember(context) {
        ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)
    }

    // The Unit key runs this once per entry into composition, and the flag is cleared before
    // launching so a rerun within the same showing does not reopen the picker.
    LaunchedEffect(Unit) {
        if (autoLaunchPicker.value) {
            autoLaunchPicker.value = false
            launchPicker(isPhotoPickerAvailable, pickerLauncher, filePickerLauncher)
        }
    }

    if (showTagDialog.value) {
        // The second value given to onConfirm is ignored; only the chosen ids are kept.
        TagSelectDialog(
            title = "选择标签",
            preselectedIds = selectedTagIds.value,
            groupId = groupId,
            onDismiss = { showTagDialog.value = false },
            onConfirm = { ids, _ ->
                selectedTagIds.value = ids
                showTagDialog.value = false
            }
        )
    }

    if (showAlbumDialog.value) {
        // Lists whatever albums currently holds and shows a spinner while albumsLoading is true;
        // this sheet does not fetch the list itself.
        AlbumSelectDialog(
            title = "选择相册",
            albums = albums.value,
            loading = albumsLoading.value,
            initialSelectedId = selectedAlbumId.value,
            onDismiss = { showAlbumDialog.value = false },
            onConfirm = {
                selectedAlbumId.value = it
                showAlbumDialog.value = false
            }
        )
    }

    ModalBottomSheet(
        onDismissRequest = { if (!uploading.value) onDismiss() }
    ) {
        // The returned content function is invoked with the sheet's ColumnScope receiver.
        // initialAlbumId is passed as albumId next to the mutable selectedAlbumId, so the body
        // sees both the starting album and the current choice.
        PhotoPickerUploadSheetColumnContent(
            shareId = shareId,
            selectedUris = selectedUris,
            selectedTagIds = selectedTagIds,
            selectedAlbumId = selectedAlbumId,
            albumList = albums,
            canUsePhotoPicker = isPhotoPickerAvailable,
            pickerLauncher = pickerLauncher,
            filePickerLauncher = filePickerLauncher,
            albumId = initialAlbumId,
            scope = scope,
            showAlbumDialog = showAlbumDialog,
            albumLoading = albumsLoading,
            showTagDialog = showTagDialog,
            uploading = uploading,
            uploadedCount = progress,
            errorMessage = message,
            onDismiss = onDismiss,
            context = context,
            groupId = groupId,
            onUploaded = onUploaded
        )(this)
    }
}

/** 打开系统照片选择器；不可用时退回文件选择器（图片与视频） */
internal fun launchPicker(
    isPhotoPickerAvailable: Boolean,
    pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) {
    // Both branches deliver their result to onPicked through the launchers created in
    // PhotoPickerUploadSheet.
    if (isPhotoPickerAvailable) {
        pickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    } else {
        // OpenMultipleDocuments takes MIME patterns, so images and videos are allowed here as with
        // the ImageAndVideo request above.
        filePickerLauncher.launch(arrayOf("image/*", "video/*"))
    }
}

/** 加载可选相册（只加载一次，加载中不重复） */
internal suspend fun loadAlbumList(loading: MutableState<Boolean>, albums: MutableState<List<HomeAlbumItem>>) {
    // The flag is raised before the request and lowered after it, so a dialog reading it shows a
    // spinner in between.
    loading.value = true
    albums.value = try {
        // A null data field becomes an empty list, and each item is mapped to the HomeAlbumItem
        // shape the dialog uses.
        ApiClient.rogApi.getAlbumSelectList().data.orEmpty().map { it.toHomeAlbumItem() }
    } catch (e: Exception) {
        // Any failure leaves an empty list, so the dialog shows its "no albums" state instead of
        // an error.
        emptyList()
    }
    loading.value = false
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun AlbumSelectDialog(
    title: String,
    albums: List<HomeAlbumItem>,
    loading: Boolean,
    initialSelectedId: Int?,
    onDismiss: () -> Unit,
    onConfirm: (Int?) -> Unit
) {
    // Starts as null and is filled from initialSelectedId by the effect below after the first
    // composition, so the first frame shows no album selected.
    val selectedId = remember { mutableStateOf<Int?>(null) }
    // Keyed on initialSelectedId so a new initial value replaces any tap the user made inside the
    // dialog.
    LaunchedEffect(initialSelectedId) {
        selectedId.value = initialSelectedId
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
        ) {
            Text(title, color = aitakeTextPrimary, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            if (loading) {
                Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (albums.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    Text("暂无相册", color = aitakeTextTertiary)
                }
            } else {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        albums.forEach { album ->
                            val selected = album.id.toIntOrNull() == selectedId.value
                            Button(
                                onClick = { selectedId.value = album.id.toIntOrNull() },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (selected) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.surface,
                                    contentColor = if (selected) MaterialTheme.colorScheme.onPrimary
                                    else aitakeTextPrimary
                                ),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                                modifier = Modifier
                                    .padding(vertical = 4.dp)
                                    .widthIn(min = 120.dp)
                            ) {
                                Text(
                                    album.albumName,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text("取消")
                }
                // Passes the current choice, which may be null if nothing was chosen.
                Button(onClick = { onConfirm(selectedId.value) }, modifier = Modifier.weight(1f)) {
                    Text("确定")
                }
            }
        }
    }
}

/**
 * Uploads one picked item to a share and returns the id from the response, or null on any failure,
 * after the cache copy is removed.
 */
internal suspend fun uploadSingleUriToShare(
    context: Context,
    uri: Uri,
    shareId: Int
): Int? = withContext(Dispatchers.IO) {
    // A provider that reports no MIME type is treated as a JPEG image.
    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    val isVideo = mimeType.startsWith("video")
    // DATE_ADDED is consulted only when DATE_TAKEN is null. A non-null zero DATE_TAKEN is
    // normalized to null here, and EXIF and then the video metadata fill the gap.
    var uploadTimeMs = normalizeMillis(
        queryLong(context, uri, MediaStore.Images.Media.DATE_TAKEN)
            ?: queryLong(context, uri, MediaStore.Images.Media.DATE_ADDED)
    )

    // Width, height and duration in milliseconds, each of which may be null.
    val mediaMeta = readMediaMeta(context, uri, isVideo)
    val width = mediaMeta.first
    val height = mediaMeta.second
    val durationMs = mediaMeta.third

    if (!isVideo) {
        readExifMeta(context, uri)?.let { meta ->
            if (uploadTimeMs == null) uploadTimeMs = meta.takenMs
        }
    }
    // This also runs for images whose EXIF gave no time; for them it usually finds nothing and the
    // time stays null.
    if (uploadTimeMs == null) {
        uploadTimeMs = readVideoMeta(context, uri).takenMs
    }

    // Formatted in the device's default time zone with no zone marker, unlike the ISO UTC form
    // used by uploadSingleUri.
    val uploadTime = uploadTimeMs?.let {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(it))
    }

    // The copy failing ends the upload with null before any request is made.
    val tempFile = uriToTempFile(context, uri, mimeType, isVideo) ?: return@withContext null
    try {
        val requestBody = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", tempFile.name, requestBody)
        val response = ApiClient.mediaShareApi.uploadMedia(
            file = part,
            shareId = shareId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
            fileCreateTime = uploadTime?.toRequestBody("text/plain".toMediaTypeOrNull()),
            width = width?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            height = height?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            // whole seconds
            duration = durationMs?.takeIf { it > 0 }
                ?.let { (it / 1000).toString() }
                ?.toRequestBody("text/plain".toMediaTypeOrNull())
        )
        // The id is read as a Number. Any other type throws inside the try and ends as null.
        if (response.code == 0 && response.data != null) {
            (response.data as Number).toLong().toInt()
        } else {
            null
        }
    } catch (_: Exception) {
        null
    } finally {
        // Runs on success, on failure and on exceptions, so no cache copy is left behind.
        tempFile.delete()
    }
}

/**
 * Uploads one picked item to the album API with location, album, group and tags, and returns the
 * new id from the response, or null.
 */
internal suspend fun uploadSingleUri(
    context: Context,
    uri: Uri,
    albumId: Int?,
    groupId: Int?,
    tagIds: List<Int>
): Int? = withContext(Dispatchers.IO) {
    val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
    val isVideo = mimeType.startsWith("video")

    // Uses the MediaStore row id when the provider exposes one. Otherwise the identifier is built
    // from the hash of the URI string, so the same URI always yields the same identifier.
    val mediaId = queryLong(context, uri, MediaStore.MediaColumns._ID)?.let { "android_$it" }
        ?: "picker_${uri.toString().hashCode()}"
    var uploadTimeMs: Long? = normalizeMillis(
        queryLong(context, uri, MediaStore.Images.Media.DATE_TAKEN)
            ?: queryLong(context, uri, MediaStore.Images.Media.DATE_ADDED)
    )
    var latitude: Double? = null
    var longitude: Double? = null

    // EXIF values only fill fields still missing, so MediaStore's time keeps priority.
    if (!isVideo) {
        readExifMeta(context, uri)?.let { meta ->
            if (uploadTimeMs == null) uploadTimeMs = meta.takenMs
            if (latitude == null) latitude = meta.latitude
            if (longitude == null) longitude = meta.longitude
        }
    }

    // The video metadata is tried when any one of time, latitude or longitude is still missing,
    // even for images.
    if (uploadTimeMs == null || latitude == null || longitude == null) {
        readVideoMeta(context, uri).let { meta ->
            if (uploadTimeMs == null) uploadTimeMs = meta.takenMs
            if (latitude == null) latitude = meta.latitude
            if (longitude == null) longitude = meta.longitude
        }
    }

    // Converted to UTC with millisecond precision and a trailing Z.
    val uploadTimeIso = uploadTimeMs?.let { formatIsoUtc(it) }
    val mediaMeta = readMediaMeta(context, uri, isVideo)
    val width = mediaMeta.first
    val height = mediaMeta.second
    // Milliseconds to fractional seconds, so 1500 ms is sent as 1.5.
    val duration = mediaMeta.third?.let { it.toDouble() / 1000.0 }

    val tempFile = uriToTempFile(context, uri, mimeType, isVideo) ?: return@withContext null
    try {
        val requestBody = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", tempFile.name, requestBody)
        val deviceModel = deviceName()
        val response = ApiClient.rogApi.uploadMediaFile(
            file = part,
            identifier = mediaId.toRequestBody("text/plain".toMediaTypeOrNull()),
            fileCreateTime = uploadTimeIso?.toRequestBody("text/plain".toMediaTypeOrNull()),
            width = width?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            height = height?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            duration = duration?.takeIf { it > 0 }?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            latitude = latitude?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            longitude = longitude?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            albumId = albumId?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            groupId = groupId?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull()),
            deviceName = deviceModel.toRequestBody("text/plain".toMediaTypeOrNull()),
            platform = "ANDROID".toRequestBody("text/plain".toMediaTypeOrNull()),
            tags = if (tagIds.isEmpty()) null else tagIds.joinToString(",").toRequestBody("text/plain".toMediaTypeOrNull())
        )
        if (response.code == 0 && response.data != null) {
            (response.data as Number).toLong().toInt()
        } else {
            null
        }
    } catch (_: Exception) {
        null
    } finally {
        tempFile.delete()
    }
}

/**
 * Zero and negative values count as missing, so callers move on to the next source.
 */
private fun normalizeMillis(raw: Long?): Long? {
    if (raw == null || raw <= 0L) return null
    // Seconds (10 digits) -> millis
    return if (raw < 100_000_000_000L) raw * 1000 else raw
}

private fun formatIsoUtc(ms: Long): String {
    // A new formatter per call, since SimpleDateFormat instances are not safe to share across
    // threads.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(ms))
}

private fun readMediaMeta(
    context: Context,
    uri: Uri,
    isVideo: Boolean
): Triple<Int?, Int?, Long?> {
    // queryInt turns non-positive values into null, so a zero size in MediaStore triggers the
    // fallbacks below.
    var width = queryInt(context, uri, MediaStore.MediaColumns.WIDTH)
    var height = queryInt(context, uri, MediaStore.MediaColumns.HEIGHT)
    var duration = if (isVideo) queryLong(context, uri, MediaStore.Video.Media.DURATION) else null

    // The retriever is opened only for videos with a missing value, and any value it reports
    // replaces the MediaStore one, including values that were already present.
    if (isVideo && (width == null || height == null || duration == null)) {
        try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()?.let { width = it }
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()?.let { height = it }
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { duration = it }
            } finally {
                retriever.release()
            }
        } catch (e: Exception) {
            // keep the MediaStore values
        }
    }

    if (!isVideo && (width == null || height == null)) {
        try {
            // inJustDecodeBounds reads only the image header for its size, without decoding
            // pixels; non-positive results are ignored.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(input, null, options)
                options.outWidth.takeIf { it > 0 }?.let { width = it }
                options.outHeight.takeIf { it > 0 }?.let { height = it }
            }
        } catch (e: Exception) {
            // keep the MediaStore values
        }
    }

    return Triple(width, height, duration)
}

/**
 * Opens the stream itself and closes it with use; a null stream or any parsing error yields null.
 */
private fun readExifMeta(context: Context, uri: Uri): ExifMeta? = try {
    context.contentResolver.openInputStream(uri)?.use { input ->
        val exif = ExifInterface(input)
        // The original capture time is tried first, then the general timestamp, then the digitized
        // time.
        val timeStr = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
            ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
        val takenMs = timeStr?.let { parseExifDate(it) }
        val lat = parseGpsCoordinate(
            exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
            exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
        )
        val lon = parseGpsCoordinate(
            exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
            exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)
        )
        ExifMeta(takenMs = takenMs, latitude = lat, longitude = lon)
    }
} catch (e: Exception) {
    null
}

/**
 * Always returns a VideoMeta, with all fields null on failure, so callers read its fields without
 * a null check.
 */
private fun readVideoMeta(context: Context, uri: Uri): VideoMeta {
    return try {
        val retriever = MediaMetadataRetriever()
        val (dateStr, locationStr) = try {
            // The release in finally runs even when setDataSource throws, and the outer catch then
            // returns the empty result.
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE) to
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
        } finally {
            retriever.release()
        }

        val takenMs = dateStr?.let { parseVideoDate(it) }
        val (lat, lon) = parseVideoLocation(locationStr)
        VideoMeta(takenMs = takenMs, latitude = lat, longitude = lon)
    } catch (e: Exception) {
        VideoMeta(null, null, null)
    }
}

/**
 * EXIF times look like "yyyy:MM:dd HH:mm:ss" and carry no zone, so they are read in the device's
 * default time zone.
 */
private fun parseExifDate(value: String): Long? {
    return try {
        val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getDefault()
        format.parse(value)?.time
    } catch (e: Exception) {
        null
    }
}

/**
 * Patterns are tried from most to least specific. parse(String) accepts a match at the start of
 * the text, so a shorter pattern tried first could accept a string and drop its fraction or zone.
 */
private fun parseVideoDate(value: String): Long? {
    val formats = listOf(
        "yyyyMMdd'T'HHmmss.SSSZ",
        "yyyyMMdd'T'HHmmssZ",
        "yyyyMMdd'T'HHmmss"
    )
    for (pattern in formats) {
        try {
            val format = SimpleDateFormat(pattern, Locale.US)
            // Only affects the last pattern; the first two take the zone from the string's numeric
            // offset.
            format.timeZone = TimeZone.getDefault()
            val time = format.parse(value)?.time
            if (time != null) return time
        } catch (e: Exception) {
            // try next format
        }
    }
    return null
}

private fun parseVideoLocation(value: String?): Pair<Double?, Double?> {
    if (value.isNullOrBlank()) return null to null
    // Matches signed decimal latitude and longitude followed by a slash, e.g. "+12.5000-045.2500/"
    // gives 12.5 and -45.25. Coordinates written without a decimal point do not match.
    val match = Regex("""([+-]\d+\.\d+)([+-]\d+\.\d+)/""").find(value) ?: return null to null
    val lat = match.groupValues.getOrNull(1)?.toDoubleOrNull()
    val lon = match.groupValues.getOrNull(2)?.toDoubleOrNull()
    return lat to lon
}

/**
 * EXIF stores a coordinate as three rationals for degrees, minutes and seconds, e.g.
 * "10/1,30/1,0/1" with ref "S" gives -(10 + 30/60 + 0) = -10.5.
 */
private fun parseGpsCoordinate(value: String?, ref: String?): Double? {
    if (value.isNullOrBlank() || ref.isNullOrBlank()) return null
    val parts = value.split(",").map { it.trim() }
    if (parts.size < 3) return null
    val deg = parseRational(parts[0])
    val min = parseRational(parts[1])
    val sec = parseRational(parts[2])
    if (deg == null || min == null || sec == null) return null
    val result = deg + (min / 60.0) + (sec / 3600.0)
    // South and west references make the value negative; any other ref, including N and E, leaves
    // it positive.
    return if (ref.equals("S", true) || ref.equals("W", true)) -result else result
}

/**
 * "3/2" gives 1.5 and a zero denominator gives null. Text without exactly one slash is read as a
 * plain number, so "1/2/3" gives null.
 */
private fun parseRational(value: String): Double? {
    val parts = value.split("/")
    return if (parts.size == 2) {
        val num = parts[0].toDoubleOrNull() ?: return null
        val den = parts[1].toDoubleOrNull() ?: return null
        if (den == 0.0) return null
        num / den
    } else {
        value.toDoubleOrNull()
    }
}

/**
 * Reads the first column of the first row. Providers lacking the column throw, and that is turned
 * into null so callers fall back to other sources.
 */
private fun queryLong(context: Context, uri: Uri, column: String): Long? {
    return try {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    } catch (e: Exception) {
        null
    }
}

private fun queryInt(context: Context, uri: Uri, column: String): Int? {
    return try {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0).takeIf { it > 0 } else null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Copies the URI's bytes into the app cache so the upload can stream from a file.
 */
private fun uriToTempFile(context: Context, uri: Uri, mimeType: String, isVideo: Boolean): File? {
    return try {
        // PNG and WebP keep their extension, other videos are named mp4 and every other image jpg,
        // whatever their real format.
        val extension = when {
            mimeType.contains("png") -> "png"
            mimeType.contains("webp") -> "webp"
            isVideo -> "mp4"
            else -> "jpg"
        }
        // The time in milliseconds together with the URI hash keeps names apart for different
        // items copied in the same run.
        val file = File(context.cacheDir, "picker_${System.currentTimeMillis()}_${uri.toString().hashCode()}.$extension")
        context.contentResolver.openInputStream(uri)?.use { input ->
            // A partly written copy is deleted before the failure is passed on.
            try {
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            } catch (e: Exception) {
                file.delete()
                throw e
            }
        }
        file
    } catch (e: Exception) {
        null
    }
}

/**
 * Sent as deviceName, e.g. "Google Pixel 7".
 */
private fun deviceName(): String =
    "${Build.MANUFACTURER} ${Build.MODEL}"
