// Stand-in for the backend's share links (rog/media-share/*), part of BackendStub. Written from
// MediaShareApi.kt and its DTOs. A share is of chosen media (create) or of one of the user's albums
// (create-by-album; its media are the album's non-private media, as they stand). StubMedia's album
// share-list/page lists album shares. Anyone signed in who has the token sees the share; another
// user's info call records a visit (one per user and share, listed in my-visits) and an access
// record (one per call, listed to the owner).
// Interpretations where the API leaves a choice:
// - a token is "s" and 16 hex digits (the app drops tokens starting with "g" as group tokens);
//   shareUrl is the share link form the app's manifest opens (https://share-host.example/share).
// - a share without a name takes the album's name (or "N 个文件"); permission and shareType are
//   required. permission EDIT lets visitors add (their own media) and remove media, as the owner may.
// - album shares change only with their album: add-medias, remove-medias and upload-media refuse them.
// - a visit's groupName (the title the app shows) is the share's name.
// - save-to-my-photos copies the share's media (all, or the mediaIds given, which must be in it) as
//   new files of the same bytes into the caller's library, in the caller's albumIds and tagIds.
package cn.evnevel.aitake.stubs.backend

import com.google.gson.JsonObject
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class StubShare(
    val id: Long,
    val token: String,
    val ownerId: Long,
    /** The shared album, or null for a share of [mediaIds]. */
    val albumId: Long?,
    val mediaIds: MutableList<Long>,
    var name: String?,
    var description: String?,
    var permission: String,
    val shareType: String,
    val createTime: Long = System.currentTimeMillis(),
) {
    val url: String get() = "https://share-host.example/share?token=$token"
}

/** A user's visit of another's share (relation id [id]), and each access. */
class StubVisit(val id: Long, val shareId: Long, val userId: Long, var lastAccessTime: Long)
class StubAccess(val id: Long, val shareId: Long, val userId: Long, val time: Long = System.currentTimeMillis())

/** Every user's shares (hold `synchronized(stub)` when touching them outside a handler). */
@Suppress("UNCHECKED_CAST")
val BackendStub.shares: MutableList<StubShare>
    get() = synchronized(this) { config.getOrPut("shares") { mutableListOf<StubShare>() } as MutableList<StubShare> }

@Suppress("UNCHECKED_CAST")
val BackendStub.shareVisits: MutableList<StubVisit>
    get() = synchronized(this) { config.getOrPut("shareVisits") { mutableListOf<StubVisit>() } as MutableList<StubVisit> }

@Suppress("UNCHECKED_CAST")
private val BackendStub.shareAccesses: MutableList<StubAccess>
    get() = synchronized(this) { config.getOrPut("shareAccesses") { mutableListOf<StubAccess>() } as MutableList<StubAccess> }

fun BackendStub.sharesOf(userId: Long): List<StubShare> = synchronized(this) { shares.filter { it.ownerId == userId } }

/** A share as AlbumShareItemDto (the album's share list). */
fun albumShareJson(s: StubShare): Map<String, Any?> = mapOf(
    "shareId" to s.id, "shareToken" to s.token, "shareUrl" to s.url, "shareName" to s.name,
    "shareType" to s.shareType, "shareTypeName" to null, "permission" to s.permission, "permissionName" to null,
    "expireTime" to null,
)

private fun timeLabel(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(ms))
private fun JsonObject.ids(name: String): List<Long> = get(name)?.takeIf { !it.isJsonNull }?.asJsonArray?.map { it.asLong } ?: emptyList()
private fun JsonObject.text(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

/** The share's media as they stand: the album's non-private media, or the chosen media still there. */
private fun BackendStub.shareMedia(s: StubShare): List<StubMedia> =
    if (s.albumId != null) media.filter { s.albumId in it.albumIds && it.isPrivate == 0 }.sortedByDescending { it.fileCreateTime }
    else s.mediaIds.mapNotNull { id -> media.firstOrNull { it.id == id } }

private fun BackendStub.shareMediaJson(m: StubMedia): Map<String, Any?> = fileUrl(m.file).let { url ->
    mapOf("id" to m.id, "fileUrl" to url, "photoThumbUrl" to url, "fileType" to m.fileType, "fileName" to m.fileName)
}

private fun BackendStub.shareByToken(token: String?): StubShare =
    shares.firstOrNull { it.token == token } ?: throw StubError(404, "分享不存在或已失效")

/** A share the caller may change: theirs, or one with EDIT permission; not an album share. */
private fun BackendStub.editableShare(user: StubUser, id: Long?): StubShare {
    val s = shares.firstOrNull { it.id == id } ?: throw StubError(404, "分享不存在或已失效")
    if (s.ownerId != user.id && s.permission != "EDIT") throw StubError(403, "无权修改该分享")
    if (s.albumId != null) throw StubError(400, "相册分享的内容随相册变化")
    return s
}

private fun BackendStub.createdJson(s: StubShare) =
    mapOf("shareId" to s.id, "shareToken" to s.token, "shareUrl" to s.url, "name" to s.name, "description" to s.description)

internal fun BackendStub.shareEndpoints() {
    route("POST", "rog/media-share/create-by-album") { call ->
        val body = call.json()
        val album = ownAlbum(call.user, body.get("albumId")?.takeIf { !it.isJsonNull }?.asLong)
        val permission = body.get("permission")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            ?: throw StubError(400, "缺少参数 permission")
        val shareType = body.get("shareType")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            ?: throw StubError(400, "缺少参数 shareType")
        fun text(name: String) = body.get(name)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        val token = "s" + UUID.randomUUID().toString().replace("-", "").take(16)
        val share = StubShare(newId(), token, call.user.id, album.id, mutableListOf(), text("name") ?: album.name,
            text("description"), permission, shareType).also { shares += it }
        createdJson(share)
    }
    route("POST", "rog/media-share/create") { call ->
        val body = call.json()
        val ids = body.ids("mediaIds").map { ownMedia(call.user, it).id }.distinct()
        if (ids.isEmpty()) throw StubError(400, "请选择要分享的文件")
        val permission = body.text("permission") ?: throw StubError(400, "缺少参数 permission")
        val shareType = body.text("shareType") ?: throw StubError(400, "缺少参数 shareType")
        val token = "s" + UUID.randomUUID().toString().replace("-", "").take(16)
        createdJson(StubShare(newId(), token, call.user.id, null, ids.toMutableList(), body.text("name") ?: "${ids.size} 个文件",
            body.text("description"), permission, shareType).also { shares += it })
    }
    route("GET", "rog/media-share/info") { call ->
        val s = shareByToken(call.q("token"))
        val user = call.user
        if (user.id != s.ownerId) {
            val now = System.currentTimeMillis()
            shareVisits.firstOrNull { it.shareId == s.id && it.userId == user.id }?.let { it.lastAccessTime = now }
                ?: shareVisits.add(StubVisit(newId(), s.id, user.id, now))
            shareAccesses += StubAccess(newId(), s.id, user.id, now)
        }
        mapOf("shareId" to s.id, "groupId" to null, "groupName" to null, "groupDescription" to null, "name" to s.name,
            "description" to s.description, "ownerId" to s.ownerId, "ownerName" to users[s.ownerId]?.nickname, "permission" to s.permission)
    }
    route("GET", "rog/media-share/media/page") { call ->
        call.user
        pageOf(shareMedia(shareByToken(call.q("token"))).map { shareMediaJson(it) }, call)
    }
    route("GET", "rog/media-share/my-shares") { call ->
        pageOf(shares.filter { it.ownerId == call.user.id }.sortedByDescending { it.id }.map { s ->
            mapOf("id" to s.id, "ownerId" to s.ownerId, "ownerName" to users[s.ownerId]?.nickname,
                "objectType" to if (s.albumId != null) "ALBUM" else "MEDIA", "objectId" to s.albumId, "objectName" to s.name,
                "shareType" to s.shareType, "shareUrl" to s.url, "expireTime" to null, "createTime" to s.createTime,
                "updateTime" to s.createTime, "previewMediaList" to shareMedia(s).take(4).map { shareMediaJson(it) })
        }, call)
    }
    route("GET", "rog/media-share/my-visits") { call ->
        pageOf(shareVisits.filter { it.userId == call.user.id }.sortedByDescending { it.lastAccessTime }.mapNotNull { v ->
            val s = shares.firstOrNull { it.id == v.shareId } ?: return@mapNotNull null
            mapOf("id" to v.id, "shareId" to s.id, "groupName" to s.name, "ownerName" to users[s.ownerId]?.nickname,
                "lastAccessTime" to v.lastAccessTime, "lastAccessTimeLabel" to timeLabel(v.lastAccessTime),
                "shareToken" to s.token, "shareUrl" to s.url, "previewMediaList" to shareMedia(s).take(4).map { shareMediaJson(it) })
        }, call)
    }
    route("GET", "rog/media-share/access-record/page") { call ->
        val s = shares.firstOrNull { it.id == call.qLong("shareId") } ?: throw StubError(404, "分享不存在或已失效")
        if (s.ownerId != call.user.id) throw StubError(403, "无权查看该分享的访问记录")
        pageOf(shareAccesses.filter { it.shareId == s.id }.sortedByDescending { it.id }.map {
            mapOf("id" to it.id, "visitorUserId" to it.userId, "visitorName" to users[it.userId]?.nickname, "accessTime" to it.time)
        }, call)
    }
    route("DELETE", "rog/media-share/delete-share") { call ->
        val s = shares.firstOrNull { it.id == call.qLong("shareId") } ?: throw StubError(404, "分享不存在或已失效")
        if (s.ownerId != call.user.id) throw StubError(403, "无权删除该分享")
        shares.remove(s)
        shareVisits.removeAll { it.shareId == s.id }
        shareAccesses.removeAll { it.shareId == s.id }
        true
    }
    route("DELETE", "rog/media-share/delete-visit") { call ->
        val v = shareVisits.firstOrNull { it.id == call.qLong("relationId") && it.userId == call.user.id }
            ?: throw StubError(404, "访问记录不存在")
        shareVisits.remove(v)
    }
    route("POST", "rog/media-share/add-medias") { call ->
        val body = call.json()
        val s = editableShare(call.user, body.get("shareId")?.asLong)
        body.ids("mediaIds").map { ownMedia(call.user, it).id }.filter { it !in s.mediaIds }.forEach { s.mediaIds += it }
        true
    }
    route("POST", "rog/media-share/remove-medias") { call ->
        val body = call.json()
        val s = editableShare(call.user, body.get("shareId")?.asLong)
        s.mediaIds.removeAll(body.ids("mediaIds").toSet())
        true
    }
    route("POST", "rog/media-share/upload-media") { call ->
        val s = editableShare(call.user, call.part("shareId")?.trim()?.toLongOrNull() ?: throw StubError(400, "缺少参数 shareId"))
        val (name, bytes) = call.parts["file"] ?: throw StubError(400, "缺少文件")
        if (bytes.isEmpty()) throw StubError(400, "文件为空")
        val fileName = name?.takeIf { it.isNotBlank() } ?: "file"
        val type = URLConnection.guessContentTypeFromName(fileName) ?: URLConnection.guessContentTypeFromStream(bytes.inputStream())
            ?: "application/octet-stream"
        val m = addMedia(call.user.id, fileName, type, bytes, call.part("fileCreateTime")?.let(::parseTime),
            call.part("width")?.toIntOrNull(), call.part("height")?.toIntOrNull(), call.part("duration")?.toDoubleOrNull())
        s.mediaIds += m.id
        m.id
    }
    route("POST", "rog/media-share/save-to-my-photos") { call ->
        val body = call.json()
        val user = call.user
        val all = shareMedia(shareByToken(body.text("shareToken")))
        val wanted = body.ids("mediaIds")
        if (wanted.any { id -> all.none { it.id == id } }) throw StubError(400, "所选文件不在该分享中")
        val albumIds = body.ids("albumIds").map { ownAlbum(user, it).id }
        val tagIds = body.ids("tagIds").map { ownTag(user, it).id }
        all.filter { wanted.isEmpty() || it.id in wanted }.forEach { m ->
            addMedia(user.id, m.fileName, m.contentType, m.file.bytes, m.fileCreateTime, m.width, m.height, m.duration)
                .also { it.albumIds += albumIds; it.tagIds += tagIds }
        }
        true
    }
}
