// Stand-in for the backend's share links (rog/media-share/*), part of BackendStub. Written from
// MediaShareApi.kt and its DTOs. So far only create-by-album: a share of one of the user's albums
// (its media are the album's, as they stand). StubMedia's album share-list/page lists them.
// Interpretations where the API leaves a choice:
// - a token is "s" and 16 hex digits (the app drops tokens starting with "g" as group tokens);
//   shareUrl is the share link form the app's manifest opens (https://share-host.example/share).
// - a share without a name takes the album's name; permission and shareType are required.
package cn.evnevel.aitake.stubs.backend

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

/** Every user's shares (hold `synchronized(stub)` when touching them outside a handler). */
@Suppress("UNCHECKED_CAST")
val BackendStub.shares: MutableList<StubShare>
    get() = synchronized(this) { config.getOrPut("shares") { mutableListOf<StubShare>() } as MutableList<StubShare> }

fun BackendStub.sharesOf(userId: Long): List<StubShare> = synchronized(this) { shares.filter { it.ownerId == userId } }

/** A share as AlbumShareItemDto (the album's share list). */
fun albumShareJson(s: StubShare): Map<String, Any?> = mapOf(
    "shareId" to s.id, "shareToken" to s.token, "shareUrl" to s.url, "shareName" to s.name,
    "shareType" to s.shareType, "shareTypeName" to null, "permission" to s.permission, "permissionName" to null,
    "expireTime" to null,
)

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
        mapOf("shareId" to share.id, "shareToken" to share.token, "shareUrl" to share.url,
            "name" to share.name, "description" to share.description)
    }
}
