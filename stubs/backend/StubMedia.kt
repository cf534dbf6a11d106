// Stand-in for the backend's media library: uploaded photos and videos (rog/media-file/*), stars
// (rog/star-rel/*), albums (rog/album-info/*) and tags (rog/media-file/tag-*, rog/tag/list), part
// of BackendStub. Written from RogApi.kt and its DTOs. Each user sees and changes only their own
// media, albums and tags. Normal lists leave private media out; private-page lists only those.
// Dates and labels use this JVM's time zone; times are epoch milliseconds.
// Interpretations where the API leaves a choice:
// - includeTagIds / includeAlbumIds match media with ANY of the ids; exclude* drop media with any.
// - album-add-tag / album-remove-tag tag or untag every media of the album; album-tags lists the
//   tags found on the album's media (the path is under media-file; there is no album tag field).
// - duplicate groups are the user's non-private images with identical bytes; a group's id is its
//   smallest media id. keep-duplicate-images deletes the others of a group; a group sent without
//   keepImageIds is deleted whole, as the app tells its user.
// - search-similar-images answers the user's other non-private images with the same bytes as the
//   given image (similarity 1.0), as one group, or no group.
// - device-file-md5-list answers the md5 and identifier of the user's media uploaded with that
//   deviceName and platform (the request carries no md5s).
// - album and tag covers must be the user's images. Ids in JSON bodies must be numbers (a null
//   in a list is refused with 400).
// - album-info share-list/page, shared-group-list/page and shared-groups read
//   StubAlbum.sharedGroupIds, which the group area (not here) fills; share-to-group and
//   remove-from-group are left to that area.
package cn.evnevel.aitake.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLConnection
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

/**
 * Keeps every user's media, albums and tags in one StubMediaStore, created on first use inside the
 * stub's config map, and registers routes that read and change those shared lists. Batch handlers
 * resolve every id through the own* lookups first, which answer 404 for an unknown id and 403 for
 * another user's, so one bad id stops the request before anything is changed. List routes run
 * queryMedia's filters and sort, then pageOf slices the result. Media, albums and tags are linked
 * only by ids held in each other's sets, so every deletion sweeps those sets and covers itself.
 */
class StubMedia(
    val id: Long,
    val ownerId: Long,
    val file: StubFile,
    val fileName: String,
    val contentType: String,
    /** "IMAGE" or "VIDEO". */
    val fileType: String,
    val fileCreateTime: Long,
    val createTime: Long,
    val width: Int? = null,
    val height: Int? = null,
    /** Seconds, as uploaded (may be fractional). */
    val duration: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val deviceName: String? = null,
    val platform: String? = null,
    val identifier: String? = null,
    val groupId: Long? = null,
) {
    val md5: String = MessageDigest.getInstance("MD5").digest(file.bytes).joinToString("") { "%02x".format(it) }
    val size: Long get() = file.bytes.size.toLong()
    var starred = false
    /** 0 or 1. */
    var isPrivate = 0
    val tagIds: MutableSet<Long> = linkedSetOf()
    val albumIds: MutableSet<Long> = linkedSetOf()
}

class StubAlbum(val id: Long, val ownerId: Long, var name: String, var description: String?, var sequence: Int,
                val createTime: Long = System.currentTimeMillis()) {
    /** Cover media set by the user (empty: the newest media serves as cover). */
    val coverMediaIds: MutableList<Long> = mutableListOf()
    /** Groups the album is shared to; filled by the group area. */
    val sharedGroupIds: MutableSet<Long> = linkedSetOf()
}

class StubTag(val id: Long, val ownerId: Long, var name: String, var color: String?,
              val createTime: Long = System.currentTimeMillis()) {
    val coverMediaIds: MutableList<Long> = mutableListOf()
}

class StubMediaStore {
    val media = mutableListOf<StubMedia>()
    val albums = mutableListOf<StubAlbum>()
    val tags = mutableListOf<StubTag>()
}

private val BackendStub.mediaStore: StubMediaStore
    get() = synchronized(this) { config.getOrPut("mediaStore") { StubMediaStore() } as StubMediaStore }

/** Every user's media, albums and tags (hold `synchronized(stub)` when touching them outside a handler). */
val BackendStub.media: MutableList<StubMedia> get() = mediaStore.media
val BackendStub.albums: MutableList<StubAlbum> get() = mediaStore.albums
val BackendStub.tags: MutableList<StubTag> get() = mediaStore.tags

/** A group's name for the album share lists; the group area sets it (until then names are null). */
@Suppress("UNCHECKED_CAST")
var BackendStub.groupNameOf: (Long) -> String?
    get() = config["groupNameOf"] as ((Long) -> String?)? ?: { null }
    set(value) { config["groupNameOf"] = value }

// ── test-facing ─────────────────────────────────────────────────────

fun BackendStub.mediaOf(userId: Long): List<StubMedia> = synchronized(this) { media.filter { it.ownerId == userId } }
fun BackendStub.albumsOf(userId: Long): List<StubAlbum> = synchronized(this) { albums.filter { it.ownerId == userId } }
fun BackendStub.tagsOf(userId: Long): List<StubTag> = synchronized(this) { tags.filter { it.ownerId == userId } }
fun BackendStub.mediaById(id: Long): StubMedia? = synchronized(this) { media.firstOrNull { it.id == id } }

/** Adds a media file to a user's library as an upload would (no album or tags). */
fun BackendStub.addMedia(
    userId: Long, fileName: String, contentType: String, bytes: ByteArray,
    fileCreateTime: Long? = null, width: Int? = null, height: Int? = null, duration: Double? = null,
    deviceName: String? = null, platform: String? = null, identifier: String? = null,
): StubMedia = synchronized(this) {
    val fileType = fileTypeOf(contentType, fileName) ?: throw StubError(400, "仅支持上传图片和视频")
    val now = System.currentTimeMillis()
    StubMedia(newId(), userId, storeFile(fileName, contentType, bytes), fileName, contentType, fileType,
        fileCreateTime ?: now, now, width, height, duration, deviceName = deviceName, platform = platform,
        identifier = identifier).also { media += it }
}

fun BackendStub.addAlbum(userId: Long, name: String, description: String? = null): StubAlbum =
    synchronized(this) { StubAlbum(newId(), userId, name, description, 1).also { albums += it } }

fun BackendStub.addTag(userId: Long, name: String, color: String? = null): StubTag =
    synchronized(this) { StubTag(newId(), userId, name, color).also { tags += it } }

/** Deletes a media file with its stored bytes, and drops it from covers. */
fun BackendStub.deleteMedia(m: StubMedia) = synchronized(this) {
    media.remove(m)
    files.remove(m.file.id)
    albums.forEach { it.coverMediaIds.remove(m.id) }
    tags.forEach { it.coverMediaIds.remove(m.id) }
}

// ── JSON shapes (also for other areas) ───────────────────────────────

private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
private fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
private fun dayLabel(ms: Long): String = dateOf(ms).format(DAY)

/** A media file as MediaFileDto. */
fun BackendStub.mediaFileJson(m: StubMedia): Map<String, Any?> {
    val url = fileUrl(m.file)
    return mapOf("id" to m.id, "fileName" to m.fileName, "fileUrl" to url, "thumbnailUrl" to url,
        "photoThumbUrl" to url, "fileType" to m.fileType, "duration" to m.duration?.let { Math.round(it).toInt() },
        "coverUrl" to url, "starred" to m.starred, "isPrivate" to m.isPrivate, "createTime" to m.createTime,
        "fileCreateTime" to m.fileCreateTime, "createTimeLabel" to dayLabel(m.createTime),
        "fileCreateTimeLabel" to dayLabel(m.fileCreateTime), "creatTimeLabel" to dayLabel(m.createTime))
}

/** A media file as MediaFileDetailDto. */
fun BackendStub.mediaDetailJson(m: StubMedia): Map<String, Any?> {
    val url = fileUrl(m.file)
    return mapOf("id" to m.id, "fileName" to m.fileName, "fileUrl" to url, "thumbnailUrl" to url,
        "photoThumbUrl" to url, "fileType" to m.fileType, "fileSize" to m.size, "width" to m.width,
        "height" to m.height, "duration" to m.duration?.let { Math.round(it).toInt() }, "coverUrl" to url,
        "starred" to m.starred, "createTime" to m.createTime, "fileCreateTime" to m.fileCreateTime,
        "createTimeLabel" to dayLabel(m.createTime), "fileCreateTimeLabel" to dayLabel(m.fileCreateTime),
        "tags" to tags.filter { it.id in m.tagIds }.map { mapOf("id" to it.id, "name" to it.name) },
        "albums" to albums.filter { it.id in m.albumIds }.map { mapOf("id" to it.id, "name" to it.name) })
}

/** An image as DuplicateImageDto / SimilarImageDto (which adds fileMd5). */
private fun BackendStub.imageMatchJson(m: StubMedia): Map<String, Any?> {
    val album = albums.firstOrNull { it.id in m.albumIds }
    val url = fileUrl(m.file)
    return mapOf("imageId" to m.id, "fileUrl" to url, "fileType" to m.fileType, "photoThumbUrl" to url,
        "fileMd5" to m.md5, "similarity" to 1.0, "albumId" to album?.id, "albumName" to album?.name,
        "albumPathNames" to album?.name, "fileSize" to m.size, "fileCreateTime" to m.fileCreateTime,
        "createTime" to m.createTime)
}

private fun newestFirst(list: List<StubMedia>) = list.sortedWith(compareByDescending<StubMedia> { it.fileCreateTime }.thenByDescending { it.id })

/** An album as AlbumInfoDto; counts, covers and previews come from its non-private media. */
fun BackendStub.albumJson(a: StubAlbum): Map<String, Any?> {
    val inAlbum = newestFirst(media.filter { a.id in it.albumIds && it.isPrivate == 0 })
    val userCovers = a.coverMediaIds.mapNotNull { id -> media.firstOrNull { it.id == id } }
    val covers = userCovers.ifEmpty { inAlbum.take(1) }
    return mapOf("id" to a.id, "albumName" to a.name, "albumCover" to covers.map { fileUrl(it.file) },
        "coverUserSet" to if (userCovers.isNotEmpty()) 1 else 0,
        "imageCount" to inAlbum.count { it.fileType == "IMAGE" }, "videoCount" to inAlbum.count { it.fileType == "VIDEO" },
        "mediaCount" to inAlbum.size,
        "previewMediaFiles" to inAlbum.take(4).map {
            mapOf("id" to it.id, "fileUrl" to fileUrl(it.file), "photoThumbUrl" to fileUrl(it.file),
                "coverUrl" to fileUrl(it.file), "fileType" to it.fileType)
        },
        "sharedToGroupCount" to a.sharedGroupIds.size)
}

private fun tagInfoJson(t: StubTag): Map<String, Any?> = mapOf("id" to t.id, "name" to t.name, "color" to t.color)

internal fun pageOf(list: List<Any?>, call: StubCall): Map<String, Any?> {
    val pageNo = (call.qInt("pageNo") ?: 1).coerceAtLeast(1)
    val pageSize = call.qInt("pageSize") ?: 10
    if (pageSize < 1) throw StubError(400, "每页条数必须大于 0")
    val from = ((pageNo - 1).toLong() * pageSize).coerceAtMost(list.size.toLong()).toInt()
    return mapOf("list" to list.subList(from, minOf(list.size, from + pageSize)), "total" to list.size)
}

// ── lookups ─────────────────────────────────────────────────────────

internal fun fileTypeOf(contentType: String?, fileName: String?): String? {
    val type = contentType?.lowercase().orEmpty()
    if (type.startsWith("image/")) return "IMAGE"
    if (type.startsWith("video/")) return "VIDEO"
    val ext = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
    return when (ext) {
        "jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp", "dng" -> "IMAGE"
        "mp4", "mov", "m4v", "3gp", "mkv", "webm", "avi" -> "VIDEO"
        else -> null
    }
}

fun BackendStub.ownMedia(user: StubUser, id: Long?): StubMedia {
    val m = media.firstOrNull { it.id == id } ?: throw StubError(404, "媒体文件不存在")
    if (m.ownerId != user.id) throw StubError(403, "无权操作该媒体文件")
    return m
}

fun BackendStub.ownAlbum(user: StubUser, id: Long?): StubAlbum {
    val a = albums.firstOrNull { it.id == id } ?: throw StubError(404, "相册不存在")
    if (a.ownerId != user.id) throw StubError(403, "无权操作该相册")
    return a
}

fun BackendStub.ownTag(user: StubUser, id: Long?): StubTag {
    val t = tags.firstOrNull { it.id == id } ?: throw StubError(404, "标签不存在")
    if (t.ownerId != user.id) throw StubError(403, "无权操作该标签")
    return t
}

private fun asLong(el: JsonElement, name: String): Long =
    runCatching { el.asString.trim().toDouble() }.getOrNull()?.takeIf { it % 1.0 == 0.0 }?.toLong()
        ?: throw StubError(400, "参数格式不正确: $name")

private fun JsonObject.longs(name: String): List<Long> {
    val el: JsonElement? = get(name)
    if (el == null || el.isJsonNull) return emptyList()
    if (el !is JsonArray) throw StubError(400, "参数格式不正确: $name")
    return el.map { asLong(it, name) }
}

private fun JsonObject.long(name: String): Long? = get(name)?.takeIf { !it.isJsonNull }?.let { asLong(it, name) }
private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.let {
    if (it.isJsonPrimitive) it.asString else throw StubError(400, "参数格式不正确: $name")
}

private fun idList(text: String?, name: String): List<Long> =
    text?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
        ?.map { it.toLongOrNull() ?: throw StubError(400, "参数格式不正确: $name") } ?: emptyList()

/** The media a list request asks for, out of `scope`: its filters, then its sort. */
private fun BackendStub.queryMedia(call: StubCall, scope: (StubMedia) -> Boolean): List<StubMedia> {
    val user = call.user
    val albumId = call.qLong("albumId")?.also { ownAlbum(user, it) }
    val includeAlbums = idList(call.q("includeAlbumIds"), "includeAlbumIds").toSet()
    val excludeAlbums = idList(call.q("excludeAlbumIds"), "excludeAlbumIds").toSet()
    val includeTags = idList(call.q("includeTagIds"), "includeTagIds").toSet()
    val excludeTags = idList(call.q("excludeTagIds"), "excludeTagIds").toSet()
    val fileType = call.q("fileType")?.uppercase()
    val year = call.qInt("year")
    val month = call.qInt("month")
    val day = call.qInt("day")
    val sortField = call.q("sortField") ?: "fileCreateTime"
    if (sortField != "fileCreateTime" && sortField != "createTime") throw StubError(400, "不支持的排序字段: $sortField")
    val desc = descending(call.q("sortOrder"))
    val time: (StubMedia) -> Long = if (sortField == "createTime") { m -> m.createTime } else { m -> m.fileCreateTime }
    val found = media.filter { m ->
        val date = dateOf(m.fileCreateTime)
        m.ownerId == user.id && scope(m) &&
            (albumId == null || albumId in m.albumIds) &&
            (includeAlbums.isEmpty() || m.albumIds.any { it in includeAlbums }) &&
            m.albumIds.none { it in excludeAlbums } &&
            (includeTags.isEmpty() || m.tagIds.any { it in includeTags }) &&
            m.tagIds.none { it in excludeTags } &&
            (fileType == null || m.fileType == fileType) &&
            (year == null || date.year == year) && (month == null || date.monthValue == month) &&
            (day == null || date.dayOfMonth == day)
    }
    val byTime = compareBy<StubMedia>(time).thenBy { it.id }
    val sorted = found.sortedWith(if (desc) byTime.reversed() else byTime)
    // page-by-date: groups follow dateSortOrder, media within a day follow sortOrder.
    val dateOrder = call.q("dateSortOrder") ?: return sorted
    val byDay = compareBy<StubMedia> { dateOf(time(it)) }
    return sorted.sortedWith(if (descending(dateOrder)) byDay.reversed() else byDay)
}

private fun descending(order: String?): Boolean = when (order?.lowercase()) {
    null, "desc" -> true
    "asc" -> false
    else -> throw StubError(400, "不支持的排序方向: $order")
}

/** The Content-Type header of one multipart part (StubCall.parts keeps only names and bytes). */
private fun partContentType(call: StubCall, name: String): String? {
    val boundary = call.exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return null
    MultipartReader(Buffer().write(call.body), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: return null
            val disposition = part.headers["Content-Disposition"] ?: continue
            if (Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) == name) return part.headers["Content-Type"]
        }
    }
}

/** Epoch millis (or seconds), an ISO instant or offset time, a local date-time, or a date. */
internal fun parseTime(text: String): Long {
    val s = text.trim()
    s.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
    val zone = ZoneId.systemDefault()
    return runCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(s.replace(' ', 'T')).atZone(zone).toInstant().toEpochMilli() }
        .recoverCatching { LocalDate.parse(s).atStartOfDay(zone).toInstant().toEpochMilli() }
        .getOrElse { throw StubError(400, "拍摄时间格式不正确: $text") }
}

private fun number(call: StubCall, name: String): Double? =
    call.part(name)?.trim()?.let { it.toDoubleOrNull() ?: throw StubError(400, "参数格式不正确: $name") }

private fun BackendStub.checkCovers(user: StubUser, ids: List<Long>): List<Long> {
    ids.forEach { if (ownMedia(user, it).fileType != "IMAGE") throw StubError(400, "请选择图片设为封面") }
    return ids.distinct()
}

/** The user's duplicate groups: non-private images sharing bytes, keyed by their smallest id. */
private fun BackendStub.duplicateGroups(user: StubUser): List<Pair<Long, List<StubMedia>>> =
    media.filter { it.ownerId == user.id && it.fileType == "IMAGE" && it.isPrivate == 0 }
        .groupBy { it.md5 }.values.filter { it.size > 1 }
        .map { group -> group.sortedWith(compareBy<StubMedia> { it.fileCreateTime }.thenBy { it.id }) }
        .map { group -> group.minOf { it.id } to group }
        .sortedBy { it.first }

// ── endpoints ───────────────────────────────────────────────────────

internal fun BackendStub.mediaEndpoints() {
    // ── media files ──
    route("POST", "rog/media-file/upload") { call ->
        val user = call.user
        val (name, bytes) = call.parts["file"] ?: throw StubError(400, "缺少文件")
        if (bytes.isEmpty()) throw StubError(400, "文件为空")
        val fileName = name?.takeIf { it.isNotBlank() } ?: "file"
        val declared = partContentType(call, "file")?.substringBefore(";")?.trim()?.lowercase()
            ?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
        val contentType = declared ?: URLConnection.guessContentTypeFromName(fileName)
            ?: URLConnection.guessContentTypeFromStream(bytes.inputStream()) ?: "application/octet-stream"
        val fileType = fileTypeOf(contentType, fileName) ?: throw StubError(400, "仅支持上传图片和视频")
        val album = call.part("albumId")?.let { ownAlbum(user, it.trim().toLongOrNull() ?: throw StubError(400, "参数格式不正确: albumId")) }
        val tagList = idList(call.part("tags"), "tags").map { ownTag(user, it) }
        val groupId = call.part("groupId")?.let { it.trim().toLongOrNull() ?: throw StubError(400, "参数格式不正确: groupId") }
        val now = System.currentTimeMillis()
        val m = StubMedia(newId(), user.id, storeFile(fileName, contentType, bytes), fileName, contentType, fileType,
            call.part("fileCreateTime")?.let(::parseTime) ?: now, now,
            number(call, "width")?.toInt(), number(call, "height")?.toInt(), number(call, "duration"),
            number(call, "latitude"), number(call, "longitude"), call.part("deviceName"), call.part("platform"),
            call.part("identifier"), groupId)
        album?.let { m.albumIds += it.id }
        tagList.forEach { m.tagIds += it.id }
        media += m
        m.id
    }
    route("GET", "rog/media-file/page") { call -> pageOf(queryMedia(call) { it.isPrivate == 0 }.map { mediaFileJson(it) }, call) }
    route("GET", "rog/media-file/private-page") { call -> pageOf(queryMedia(call) { it.isPrivate == 1 }.map { mediaFileJson(it) }, call) }
    route("GET", "rog/star-rel/media-file/page") { call ->
        pageOf(queryMedia(call) { it.starred && it.isPrivate == 0 }.map { mediaFileJson(it) }, call)
    }
    route("GET", "rog/media-file/page-by-date") { call ->
        val byTime: (StubMedia) -> Long = if (call.q("sortField") == "createTime") { m -> m.createTime } else { m -> m.fileCreateTime }
        val found = queryMedia(call) { it.isPrivate == 0 }
        val page = pageOf(found, call)
        @Suppress("UNCHECKED_CAST")
        val onPage = page["list"] as List<StubMedia>
        // Consecutive media of one day form a group; a day may continue on the next page.
        val groups = mutableListOf<Pair<String, MutableList<StubMedia>>>()
        for (m in onPage) {
            val day = dayLabel(byTime(m))
            if (groups.lastOrNull()?.first == day) groups.last().second += m else groups += day to mutableListOf(m)
        }
        mapOf("list" to groups.map { (day, list) -> mapOf("date" to day, "mediaFileList" to list.map { mediaFileJson(it) }) },
            "total" to found.size)
    }
    route("GET", "rog/media-file/get") { call -> mediaDetailJson(ownOrGroupMedia(call.user, call.qLong("id"))) }
    route("GET", "rog/media-file/recommend") { call ->
        // Starred first, then the newest.
        val limit = (call.qInt("limit") ?: 10).coerceAtLeast(0)
        media.filter { it.ownerId == call.user.id && it.isPrivate == 0 }
            .sortedWith(compareByDescending<StubMedia> { it.starred }.thenByDescending { it.fileCreateTime }.thenByDescending { it.id })
            .take(limit).map { mediaFileJson(it) }
    }
    route("GET", "rog/media-file/history-by-month-day") { call ->
        val monthDay = call.q("monthDay") ?: throw StubError(400, "缺少参数 monthDay")
        val match = Regex("(\\d{1,2})-(\\d{1,2})").matchEntire(monthDay.trim()) ?: throw StubError(400, "monthDay 格式应为 MM-dd")
        val (month, day) = match.destructured
        val years = media.filter { m ->
            val d = dateOf(m.fileCreateTime)
            m.ownerId == call.user.id && m.isPrivate == 0 && d.monthValue == month.toInt() && d.dayOfMonth == day.toInt() && d.year < java.time.LocalDate.now().year
        }.groupBy { dateOf(it.fileCreateTime).year }.toSortedMap(reverseOrder())
        pageOf(years.map { (year, list) -> mapOf("year" to year, "mediaFiles" to newestFirst(list).map { mediaFileJson(it) }) }, call)
    }
    route("GET", "rog/media-file/duplicate-image-groups") { call ->
        val groups = duplicateGroups(call.user)
        val limit = (call.qInt("limit") ?: 5).coerceAtLeast(0)
        mapOf("list" to groups.take(limit).map { (id, images) -> mapOf("groupId" to id, "images" to images.map { imageMatchJson(it) }) },
            "total" to groups.size)
    }
    route("POST", "rog/media-file/keep-duplicate-images") { call ->
        val user = call.user
        val groups = duplicateGroups(user).toMap()
        val items = call.json().get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw StubError(400, "缺少参数 items")
        val toDelete = mutableListOf<StubMedia>()
        for (item in items.map { it as? JsonObject ?: throw StubError(400, "参数格式不正确: items") }) {
            val group = item.long("groupId")?.let { groups[it] } ?: throw StubError(404, "重复图片分组不存在")
            val keep = item.longs("keepImageIds").toSet()
            if (keep.any { id -> group.none { it.id == id } }) throw StubError(400, "保留的图片不在该分组中")
            toDelete += group.filter { it.id !in keep }
        }
        toDelete.forEach { deleteMedia(it) }
        true
    }
    route("POST", "rog/media-file/search-similar-images") { call ->
        val body = call.json()
        val image = ownMedia(call.user, body.long("imageId") ?: throw StubError(400, "缺少参数 imageId"))
        if (image.fileType != "IMAGE") throw StubError(400, "只能以图片搜索")
        val threshold = body.get("similarityThreshold")?.takeIf { !it.isJsonNull }
            ?.let { runCatching { it.asString.toDouble() }.getOrNull() ?: throw StubError(400, "参数格式不正确: similarityThreshold") } ?: 0.8
        val same = media.filter { it.ownerId == image.ownerId && it.id != image.id && it.fileType == "IMAGE" && it.isPrivate == 0 && it.md5 == image.md5 }
        val images = if (threshold <= 1.0) newestFirst(same) else emptyList()
        mapOf("list" to if (images.isEmpty()) emptyList() else listOf(mapOf("groupId" to image.id, "images" to images.map { imageMatchJson(it) })))
    }
    route("POST", "rog/media-file/add-star") { call ->
        call.json().longs("mediaFileIds").map { ownMedia(call.user, it) }.forEach { it.starred = true }
        true
    }
    route("POST", "rog/media-file/remove-star") { call ->
        call.json().longs("mediaFileIds").map { ownMedia(call.user, it) }.forEach { it.starred = false }
        true
    }
    route("POST", "rog/media-file/set-private") { call ->
        val body = call.json()
        val value = body.long("isPrivate")?.toInt()?.takeIf { it == 0 || it == 1 }
            ?: throw StubError(400, "isPrivate 只能是 0 或 1")
        body.longs("mediaFileIds").map { ownMedia(call.user, it) }.forEach { it.isPrivate = value }
        true
    }
    route("POST", "rog/media-file/add-tag") { call ->
        val body = call.json()
        val list = body.longs("mediaFileIds").map { ownMedia(call.user, it) }
        val tagIds = body.longs("tagIds").map { ownTag(call.user, it).id }
        list.forEach { it.tagIds += tagIds }
        true
    }
    route("POST", "rog/media-file/remove-tag") { call ->
        val body = call.json()
        val list = body.longs("mediaFileIds").map { ownMedia(call.user, it) }
        val tagIds = body.longs("tagIds").map { ownTag(call.user, it).id }
        list.forEach { it.tagIds -= tagIds.toSet() }
        true
    }
    route("DELETE", "rog/media-file/delete-list") { call ->
        val ids = idList(call.q("ids"), "ids").ifEmpty { throw StubError(400, "请选择要删除的文件") }
        ids.map { ownMedia(call.user, it) }.forEach { deleteMedia(it) }
        true
    }
    route("POST", "rog/media-file/copy") { call ->
        val body = call.json()
        val target = ownAlbum(call.user, body.long("targetAlbumId"))
        body.long("sourceAlbumId")?.takeIf { it != 0L }?.let { ownAlbum(call.user, it) }
        body.longs("mediaFileIds").map { ownMedia(call.user, it) }.forEach { it.albumIds += target.id }
        true
    }
    route("POST", "rog/media-file/device-file-md5-list") { call ->
        val body = call.json()
        val deviceName = body.str("deviceName")
        val platform = body.str("platform")
        mapOf("files" to media.filter { it.ownerId == call.user.id && it.deviceName == deviceName && it.platform == platform }
            .map { mapOf("fileMd5" to it.md5, "identifier" to it.identifier) })
    }

    // ── tags ──
    route("GET", "rog/media-file/tag-page") { call ->
        val name = call.q("name")
        val list = tags.filter { it.ownerId == call.user.id && (name == null || it.name.contains(name, ignoreCase = true)) }
            .sortedByDescending { it.id }
            .map { t ->
                val tagged = newestFirst(media.filter { t.id in it.tagIds && it.isPrivate == 0 })
                val covers = t.coverMediaIds.mapNotNull { id -> tagged.firstOrNull { it.id == id } }
                tagInfoJson(t) + mapOf("mediaCount" to tagged.size, "mediaList" to (covers + tagged).distinct().take(4).map {
                    mapOf("id" to it.id, "fileName" to it.fileName, "fileUrl" to fileUrl(it.file),
                        "photoThumbUrl" to fileUrl(it.file), "fileType" to it.fileType, "coverUrl" to fileUrl(it.file))
                })
            }
        pageOf(list, call)
    }
    route("GET", "rog/tag/list") { call ->
        val name = call.q("name")
        tags.filter { it.ownerId == call.user.id && (name == null || it.name.contains(name, ignoreCase = true)) }
            .sortedByDescending { it.id }.map { tagInfoJson(it) }
    }
    route("POST", "rog/media-file/tag-create") { call ->
        val body = call.json()
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw StubError(400, "标签名称不能为空")
        if (tags.any { it.ownerId == call.user.id && it.name == name }) throw StubError(400, "标签已存在")
        StubTag(newId(), call.user.id, name, body.str("color")).also { tags += it }.id
    }
    route("PUT", "rog/media-file/tag-update") { call ->
        val body = call.json()
        val tag = ownTag(call.user, body.long("id"))
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw StubError(400, "标签名称不能为空")
        if (tags.any { it.ownerId == call.user.id && it.id != tag.id && it.name == name }) throw StubError(400, "标签已存在")
        tag.name = name
        body.str("color")?.let { tag.color = it }
        true
    }
    route("DELETE", "rog/media-file/tag-delete") { call ->
        val tag = ownTag(call.user, call.qLong("id"))
        tags.remove(tag)
        media.forEach { it.tagIds.remove(tag.id) }
        true
    }
    route("PUT", "rog/media-file/tag-update-cover") { call ->
        val body = call.json()
        val tag = ownTag(call.user, body.long("id"))
        val covers = checkCovers(call.user, body.longs("coverMediaIds"))
        tag.coverMediaIds.clear()
        tag.coverMediaIds += covers
        true
    }
    route("GET", "rog/media-file/album-tags") { call ->
        val album = ownAlbum(call.user, call.qLong("albumId"))
        val ids = media.filter { album.id in it.albumIds }.flatMap { it.tagIds }.toSet()
        tags.filter { it.id in ids }.sortedByDescending { it.id }.map { tagInfoJson(it) }
    }
    route("POST", "rog/media-file/album-add-tag") { call ->
        val body = call.json()
        val album = ownAlbum(call.user, body.long("albumId"))
        val tagIds = body.longs("tagIds").map { ownTag(call.user, it).id }
        media.filter { album.id in it.albumIds }.forEach { it.tagIds += tagIds }
        true
    }
    route("POST", "rog/media-file/album-remove-tag") { call ->
        val body = call.json()
        val album = ownAlbum(call.user, body.long("albumId"))
        val tagIds = body.longs("tagIds").map { ownTag(call.user, it).id }.toSet()
        media.filter { album.id in it.albumIds }.forEach { it.tagIds -= tagIds }
        true
    }

    // ── albums ──
    fun userAlbums(user: StubUser) = albums.filter { it.ownerId == user.id }
        .sortedWith(compareBy<StubAlbum> { it.sequence }.thenByDescending { it.id })
    route("GET", "rog/album-info/page") { call ->
        val name = call.q("albumName")
        pageOf(userAlbums(call.user).filter { name == null || it.name.contains(name, ignoreCase = true) }.map { albumJson(it) }, call)
    }
    route("GET", "rog/album-info/select-list-data") { call -> userAlbums(call.user).map { albumJson(it) } }
    route("POST", "rog/album-info/create") { call ->
        val body = call.json()
        val name = body.str("albumName")?.trim().orEmpty()
        if (name.isEmpty()) throw StubError(400, "相册名称不能为空")
        StubAlbum(newId(), call.user.id, name, body.str("albumDesc"), body.long("sequence")?.toInt() ?: 1).also { albums += it }.id
    }
    route("POST", "rog/album-info/update") { call ->
        val body = call.json()
        val album = ownAlbum(call.user, body.long("id"))
        body.str("albumName")?.trim()?.let { album.name = it.ifEmpty { throw StubError(400, "相册名称不能为空") } }
        body.str("albumDesc")?.let { album.description = it }
        body.long("sequence")?.let { album.sequence = it.toInt() }
        true
    }
    route("DELETE", "rog/album-info/delete") { call ->
        val album = ownAlbum(call.user, call.qLong("id"))
        albums.remove(album)
        media.forEach { it.albumIds.remove(album.id) }
        true
    }
    route("POST", "rog/album-info/remove-media") { call ->
        val body = call.json()
        val album = ownAlbum(call.user, body.long("albumId") ?: throw StubError(400, "缺少参数 albumId"))
        val list = body.longs("mediaFileIds").map { ownMedia(call.user, it) }
        list.forEach { it.albumIds.remove(album.id); album.coverMediaIds.remove(it.id) }
        true
    }
    route("PUT", "rog/album-info/update-cover") { call ->
        val body = call.json()
        val album = ownAlbum(call.user, body.long("id"))
        val covers = checkCovers(call.user, body.longs("coverMediaIds"))
        album.coverMediaIds.clear()
        album.coverMediaIds += covers
        true
    }
    route("PUT", "rog/album-info/remove-cover") { call ->
        ownAlbum(call.user, call.qLong("id")).coverMediaIds.clear()
        true
    }
    route("POST", "rog/album-info/copy-media") { call ->
        val body = call.json()
        val source = ownAlbum(call.user, body.long("sourceAlbumId"))
        val target = ownAlbum(call.user, body.long("targetAlbumId"))
        media.filter { source.id in it.albumIds }.forEach { it.albumIds += target.id }
        true
    }
    route("GET", "rog/album-info/share-list/page") { call ->
        ownAlbum(call.user, call.qLong("albumId"))
        pageOf(shares.filter { it.albumId == call.qLong("albumId") }.map { albumShareJson(it) }, call) // StubShares.kt
    }
    route("GET", "rog/album-info/shared-group-list/page") { call ->
        val album = ownAlbum(call.user, call.qLong("albumId"))
        pageOf(album.sharedGroupIds.map { mapOf("groupId" to it, "groupName" to groupNameOf(it)) }, call)
    }
    route("GET", "rog/album-info/shared-groups") { call ->
        val album = ownAlbum(call.user, call.qLong("albumId"))
        album.sharedGroupIds.map { mapOf("groupId" to it, "groupName" to groupNameOf(it)) }
    }
}
