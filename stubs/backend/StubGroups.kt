// Stand-in for the backend's groups (rog/group/*) and the albums shared into them
// (rog/album-group/* but the group media pages), part of BackendStub. Written from GroupApi.kt,
// RogApi.updateMyMemberName and their DTOs. Only members see and act on a group.
// Interpretations where the API leaves a choice:
// - roles are OWNER (the creator; not changeable, cannot leave, only one who may delete the group
//   or change roles), ADMIN (may edit the group and remove plain members) and MEMBER;
//   member-role-dict lists the roles a member can be given (ADMIN, MEMBER).
// - an invite code belongs to one group and one inviter and does not expire; get-link-data needs
//   no sign-in; join-by-link always joins as MEMBER, and joining a group twice changes nothing.
// - album-group/add shares the caller's own albums (ALBUM) or media (MEDIA_FILE) into the group;
//   remove takes them out again (their owner, or the group's OWNER/ADMIN). A member who leaves or
//   is removed takes their albums and media out of the group.
// - copy-album copies an album shared in the group, with copies of its non-private media (new
//   files of the same bytes), into the caller's albums, tagging the copies with the caller's
//   tagIds; copy-group-albums does that for every album in the group not owned by the caller.
// - the group's media are those shared into it (add MEDIA_FILE) and those of its albums; an
//   album's media are its non-private media, whoever owns them: share-media-to-album puts the
//   caller's own media into a group album (each owner's own lists still show only their own).
//   album-media-page(-by-date) pages the album's media (or, without albumId, the group's) with
//   the uploader as creator; isOwner keeps only the caller's. remove-album-medias takes media out
//   of a group album: the caller's own, or any for the group's OWNER/ADMIN. copy-album-medias
//   copies media of the group (new files of the same bytes) into the caller's library, tagged
//   with the caller's tagIds and put into the caller's targetAlbumId when given. A member gets
//   the details (media-file/get) of the group's media too.
package cn.evnevel.aitake.stubs.backend

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class StubMember(val id: Long, val userId: Long, var role: String, var memberName: String? = null,
                 val createTime: Long = System.currentTimeMillis())

class StubGroup(val id: Long, var name: String, var description: String?, val ownerId: Long) {
    val members = mutableListOf<StubMember>()
    /** Media shared into the group itself (album-group/add MEDIA_FILE). */
    val mediaIds: MutableSet<Long> = linkedSetOf()
    fun memberOf(userId: Long): StubMember? = members.firstOrNull { it.userId == userId }
}

class StubInvite(val code: String, val groupId: Long, val inviterId: Long)

class StubGroupStore {
    val groups = mutableListOf<StubGroup>()
    val invites = mutableListOf<StubInvite>()
}

private val BackendStub.groupStore: StubGroupStore
    get() = synchronized(this) { config.getOrPut("groupStore") { StubGroupStore() } as StubGroupStore }

/** Every group (hold `synchronized(stub)` when touching them outside a handler). */
val BackendStub.groups: MutableList<StubGroup> get() = groupStore.groups

private val ROLE_NAMES = linkedMapOf("OWNER" to "群主", "ADMIN" to "管理员", "MEMBER" to "成员")

// ── test-facing ─────────────────────────────────────────────────────

fun BackendStub.groupsOf(userId: Long): List<StubGroup> = synchronized(this) { groups.filter { it.memberOf(userId) != null } }

fun BackendStub.addGroup(ownerId: Long, name: String, description: String? = null): StubGroup = synchronized(this) {
    StubGroup(newId(), name, description, ownerId).also {
        it.members += StubMember(newId(), ownerId, "OWNER")
        groups += it
    }
}

fun BackendStub.addGroupMember(group: StubGroup, userId: Long, role: String = "MEMBER"): StubMember =
    synchronized(this) { StubMember(newId(), userId, role).also { group.members += it } }

// ── helpers ─────────────────────────────────────────────────────────

private fun timeLabel(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))

private fun JsonObject.num(name: String): Long? = get(name)?.takeIf { !it.isJsonNull }?.asLong
private fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
private fun JsonObject.nums(name: String): List<Long> = get(name)?.takeIf { !it.isJsonNull }?.asJsonArray?.map { it.asLong } ?: emptyList()

/** The group and the caller's membership; refused when the caller is not a member. */
private fun BackendStub.memberGroup(user: StubUser, groupId: Long?): Pair<StubGroup, StubMember> {
    val g = groups.firstOrNull { it.id == groupId } ?: throw StubError(404, "群组不存在")
    return g to (g.memberOf(user.id) ?: throw StubError(403, "您不是该群组成员"))
}

private fun StubMember.requireRole(vararg roles: String, message: String) {
    if (role !in roles) throw StubError(403, message)
}

private fun BackendStub.memberJson(g: StubGroup, m: StubMember): Map<String, Any?> {
    val u = users[m.userId]
    return mapOf("id" to m.id, "groupId" to g.id, "userId" to m.userId, "memberName" to m.memberName,
        "userNickname" to u?.nickname, "userAvatar" to u?.avatar, "mobile" to u?.mobile, "role" to m.role,
        "roleName" to ROLE_NAMES[m.role], "createTime" to timeLabel(m.createTime))
}

private fun BackendStub.groupJson(g: StubGroup, mine: StubMember): Map<String, Any?> {
    val owner = users[g.ownerId]
    return mapOf("id" to g.id, "name" to g.name, "description" to g.description, "myRole" to mine.role,
        "myRoleName" to ROLE_NAMES[mine.role], "ownerId" to g.ownerId, "ownerMemberName" to g.memberOf(g.ownerId)?.memberName,
        "ownerNickname" to owner?.nickname, "ownerAvatar" to owner?.avatar, "ownerRoleName" to ROLE_NAMES["OWNER"],
        "members" to g.members.map { memberJson(g, it) })
}

private fun BackendStub.groupAlbums(g: StubGroup): List<StubAlbum> = albums.filter { g.id in it.sharedGroupIds }.sortedByDescending { it.id }

/** Takes a leaving member's albums and media out of the group. */
private fun BackendStub.unshareAll(g: StubGroup, userId: Long) {
    albums.filter { it.ownerId == userId }.forEach { it.sharedGroupIds.remove(g.id) }
    g.mediaIds.removeAll { id -> media.firstOrNull { it.id == id }?.ownerId == userId }
    val othersAlbums = groupAlbums(g).filter { it.ownerId != userId }.map { it.id }.toSet()
    media.filter { it.ownerId == userId }.forEach { it.albumIds -= othersAlbums }
}

/** The non-private media of a group album, or (albumId null) of the whole group. */
private fun BackendStub.groupMedia(g: StubGroup, albumId: Long?): List<StubMedia> {
    val inGroup = groupAlbums(g).map { it.id }.toSet()
    if (albumId != null && albumId !in inGroup) throw StubError(404, "相册不在该群组中")
    return media.filter { m ->
        m.isPrivate == 0 && if (albumId != null) albumId in m.albumIds else m.id in g.mediaIds || m.albumIds.any { it in inGroup }
    }
}

/** A media file the user owns, or sees as a member of a group it is shared into (media-file/get). */
internal fun BackendStub.ownOrGroupMedia(user: StubUser, id: Long?): StubMedia =
    groupsOf(user.id).flatMap { groupMedia(it, null) }.firstOrNull { it.id == id } ?: ownMedia(user, id)

/** The group media a page request asks for: filtered, then sorted (by day first for page-by-date). */
private fun BackendStub.queryGroupMedia(call: StubCall): Pair<List<StubMedia>, (StubMedia) -> Long> {
    val (g, _) = memberGroup(call.user, call.qLong("groupId"))
    val fileType = call.q("fileType")?.uppercase()
    val (year, month, day) = listOf(call.qInt("year"), call.qInt("month"), call.qInt("day"))
    val onlyMine = call.q("isOwner") == "true"
    val time: (StubMedia) -> Long = if (call.q("sortField") == "createTime") { m -> m.createTime } else { m -> m.fileCreateTime }
    val found = groupMedia(g, call.qLong("albumId")).filter { m ->
        val d = java.time.Instant.ofEpochMilli(m.fileCreateTime).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
        (fileType == null || m.fileType == fileType) && (!onlyMine || m.ownerId == call.user.id) &&
            (year == null || d.year == year) && (month == null || d.monthValue == month) && (day == null || d.dayOfMonth == day)
    }
    val byTime = compareBy(time).thenBy { it.id }
    val sorted = found.sortedWith(if (call.q("sortOrder") == "asc") byTime else byTime.reversed())
    val byDay = compareBy<StubMedia> { dayOf(time(it)) }
    val dateOrder = call.q("dateSortOrder") ?: return sorted to time
    return sorted.sortedWith(if (dateOrder == "asc") byDay else byDay.reversed()) to time
}

private fun dayOf(ms: Long): String = SimpleDateFormat("yyyy-MM-dd").format(Date(ms))

private fun <T> page(list: List<T>, call: StubCall): List<T> {
    val pageNo = (call.qInt("pageNo") ?: 1).coerceAtLeast(1)
    val pageSize = (call.qInt("pageSize") ?: 20).coerceAtLeast(1)
    val from = minOf(list.size, (pageNo - 1) * pageSize)
    return list.subList(from, minOf(list.size, from + pageSize))
}

private fun BackendStub.groupMediaJson(m: StubMedia): Map<String, Any?> =
    mediaFileJson(m) + mapOf("creator" to m.ownerId, "fileSize" to m.size, "width" to m.width, "height" to m.height)

private fun BackendStub.copyAlbumFor(user: StubUser, source: StubAlbum, tagIds: List<Long>) {
    val copy = StubAlbum(newId(), user.id, source.name, source.description, 1).also { albums += it }
    val now = System.currentTimeMillis()
    media.filter { source.id in it.albumIds && it.isPrivate == 0 }.forEach { m ->
        copyMediaFor(user, m, now).also { it.albumIds += copy.id; it.tagIds += tagIds }
    }
}

/** A copy of a media file (a new file of the same bytes) in the user's library. */
private fun BackendStub.copyMediaFor(user: StubUser, m: StubMedia, now: Long): StubMedia =
    StubMedia(newId(), user.id, storeFile(m.file.name, m.file.contentType, m.file.bytes), m.fileName,
        m.contentType, m.fileType, m.fileCreateTime, now, m.width, m.height, m.duration, m.latitude, m.longitude,
        m.deviceName, m.platform, m.identifier).also { media += it }

// ── endpoints ───────────────────────────────────────────────────────

internal fun BackendStub.groupEndpoints() {
    groupNameOf = { id -> synchronized(this) { groups.firstOrNull { it.id == id }?.name } }

    route("POST", "rog/group/create") { call ->
        val body = call.json()
        val name = body.text("name")?.trim().orEmpty()
        if (name.isEmpty()) throw StubError(400, "群组名称不能为空")
        addGroup(call.user.id, name, body.text("description")).id
    }
    route("PUT", "rog/group/update") { call ->
        val body = call.json()
        val (g, mine) = memberGroup(call.user, body.num("id"))
        mine.requireRole("OWNER", "ADMIN", message = "无权修改该群组")
        g.name = body.text("name")?.trim()?.ifEmpty { null } ?: throw StubError(400, "群组名称不能为空")
        g.description = body.text("description")
        true
    }
    route("DELETE", "rog/group/delete") { call ->
        val (g, mine) = memberGroup(call.user, call.qLong("id"))
        mine.requireRole("OWNER", message = "只有群主可以删除群组")
        groups.remove(g)
        groupStore.invites.removeAll { it.groupId == g.id }
        albums.forEach { it.sharedGroupIds.remove(g.id) }
        true
    }
    route("GET", "rog/group/my-groups") { call ->
        groups.filter { it.memberOf(call.user.id) != null }.sortedByDescending { it.id }
            .map { groupJson(it, it.memberOf(call.user.id)!!) }
    }
    route("GET", "rog/group/select-list-data") { call ->
        groups.filter { it.memberOf(call.user.id) != null }.sortedByDescending { it.id }
            .map { mapOf("id" to it.id, "name" to it.name, "avatar" to null, "description" to it.description) }
    }

    // ── members ──
    route("GET", "rog/group/member-role-dict") {
        listOf("ADMIN", "MEMBER").mapIndexed { i, role ->
            mapOf("id" to i + 1, "sort" to i, "label" to ROLE_NAMES[role], "value" to role,
                "dictType" to "rog_group_member_role", "status" to 0, "colorType" to "", "cssClass" to "")
        }
    }
    route("POST", "rog/group/update-member") { call ->
        val body = call.json()
        val target = groups.flatMap { g -> g.members.map { g to it } }.firstOrNull { it.second.id == body.num("id") }
            ?: throw StubError(404, "成员不存在")
        val (_, mine) = memberGroup(call.user, target.first.id)
        val member = target.second
        body.text("role")?.let { role ->
            mine.requireRole("OWNER", message = "只有群主可以修改成员角色")
            if (member.role == "OWNER") throw StubError(400, "不能修改群主的角色")
            if (role !in listOf("ADMIN", "MEMBER")) throw StubError(400, "角色不正确")
            member.role = role
        }
        body.text("memberName")?.let { name ->
            if (member !== mine) mine.requireRole("OWNER", "ADMIN", message = "无权修改该成员")
            member.memberName = name.trim().ifEmpty { null }
        }
        true
    }
    route("DELETE", "rog/group/remove-member") { call ->
        val memberId = call.qLong("memberId")
        val g = groups.firstOrNull { g -> g.members.any { it.id == memberId } } ?: throw StubError(404, "成员不存在")
        val (_, mine) = memberGroup(call.user, g.id)
        val member = g.members.first { it.id == memberId }
        mine.requireRole("OWNER", "ADMIN", message = "无权移除成员")
        if (member.role == "OWNER" || member === mine) throw StubError(400, "不能移除该成员")
        if (mine.role == "ADMIN" && member.role != "MEMBER") throw StubError(403, "管理员只能移除普通成员")
        g.members.remove(member)
        unshareAll(g, member.userId)
        true
    }
    route("DELETE", "rog/group/leave") { call ->
        val (g, mine) = memberGroup(call.user, call.qLong("groupId"))
        if (mine.role == "OWNER") throw StubError(400, "群主不能退出群组，请删除群组")
        g.members.remove(mine)
        unshareAll(g, mine.userId)
        true
    }
    route("PUT", "rog/group/update-my-member-name") { call ->
        val body = call.json()
        val (_, mine) = memberGroup(call.user, body.num("groupId"))
        mine.memberName = body.text("memberName")?.trim()?.ifEmpty { null } ?: throw StubError(400, "群昵称不能为空")
        true
    }

    // ── invites ──
    route("GET", "rog/group/invite-link") { call ->
        val (g, _) = memberGroup(call.user, call.qLong("groupId"))
        val invite = groupStore.invites.firstOrNull { it.groupId == g.id && it.inviterId == call.user.id }
            ?: StubInvite(UUID.randomUUID().toString().replace("-", "").take(10).uppercase(), g.id, call.user.id)
                .also { groupStore.invites += it }
        mapOf("inviteCode" to invite.code, "inviteLink" to "https://share-host.example/share?target=group_invite&code=${invite.code}")
    }
    route("GET", "rog/group/get-link-data") { call ->
        val invite = groupStore.invites.firstOrNull { it.code == call.q("code") } ?: throw StubError(404, "邀请链接无效或已过期")
        val g = groups.first { it.id == invite.groupId }
        mapOf("code" to invite.code, "inviteUserId" to invite.inviterId, "inviteUserName" to users[invite.inviterId]?.nickname,
            "groupId" to g.id, "groupName" to g.name)
    }
    route("POST", "rog/group/join-by-link") { call ->
        val code = call.json().text("inviteCode")
        val invite = groupStore.invites.firstOrNull { it.code == code } ?: throw StubError(404, "邀请链接无效或已过期")
        val g = groups.first { it.id == invite.groupId }
        if (g.memberOf(call.user.id) == null) g.members += StubMember(newId(), call.user.id, "MEMBER")
        true
    }

    // ── albums in a group ──
    route("GET", "rog/album-group/album-page") { call ->
        val (g, _) = memberGroup(call.user, call.qLong("groupId"))
        val list = groupAlbums(g).map { a ->
            albumJson(a) + mapOf("creator" to a.ownerId, "albumDesc" to a.description, "createTime" to timeLabel(a.createTime))
        }
        mapOf("list" to page(list, call), "total" to list.size)
    }
    route("POST", "rog/album-group/add") { call ->
        val body = call.json()
        val (g, _) = memberGroup(call.user, body.num("groupId"))
        val ids = body.nums("objectIds")
        when (body.text("objectType")) {
            "ALBUM" -> ids.map { ownAlbum(call.user, it) }.forEach { it.sharedGroupIds += g.id }
            "MEDIA_FILE" -> ids.map { ownMedia(call.user, it) }.forEach { g.mediaIds += it.id }
            else -> throw StubError(400, "objectType 不正确")
        }
        true
    }
    route("POST", "rog/album-group/remove") { call ->
        val body = call.json()
        val (g, mine) = memberGroup(call.user, body.num("groupId"))
        val ids = body.nums("objectIds")
        val admin = mine.role == "OWNER" || mine.role == "ADMIN"
        when (body.text("objectType")) {
            "ALBUM" -> ids.map { id -> groupAlbums(g).firstOrNull { it.id == id } ?: throw StubError(404, "相册不在该群组中") }
                .onEach { if (!admin && it.ownerId != call.user.id) throw StubError(403, "无权移除该相册") }
                .forEach { it.sharedGroupIds.remove(g.id) }
            "MEDIA_FILE" -> ids.map { id -> media.firstOrNull { it.id == id && id in g.mediaIds } ?: throw StubError(404, "媒体不在该群组中") }
                .onEach { if (!admin && it.ownerId != call.user.id) throw StubError(403, "无权移除该媒体") }
                .forEach { g.mediaIds.remove(it.id) }
            else -> throw StubError(400, "objectType 不正确")
        }
        true
    }
    route("POST", "rog/album-group/copy-album") { call ->
        val body = call.json()
        val (g, _) = memberGroup(call.user, body.num("groupId"))
        val album = groupAlbums(g).firstOrNull { it.id == body.num("albumId") } ?: throw StubError(404, "相册不在该群组中")
        val tagIds = body.nums("tagIds").map { ownTag(call.user, it).id }
        copyAlbumFor(call.user, album, tagIds)
        true
    }

    // ── media in a group or a group album ──
    route("GET", "rog/album-group/album-media-page") { call ->
        val (found, _) = queryGroupMedia(call)
        mapOf("list" to page(found, call).map { groupMediaJson(it) }, "total" to found.size)
    }
    route("GET", "rog/album-group/album-media-page-by-date") { call ->
        val (found, time) = queryGroupMedia(call)
        // Consecutive media of one day form a group; a day may continue on the next page.
        val groups = mutableListOf<Pair<String, MutableList<StubMedia>>>()
        for (m in page(found, call)) {
            val d = dayOf(time(m))
            if (groups.lastOrNull()?.first == d) groups.last().second += m else groups += d to mutableListOf(m)
        }
        mapOf("list" to groups.map { (d, list) -> mapOf("date" to d, "mediaFileList" to list.map { groupMediaJson(it) }) },
            "total" to found.size)
    }
    route("POST", "rog/album-group/share-media-to-album") { call ->
        val body = call.json()
        val (g, _) = memberGroup(call.user, body.num("groupId"))
        val album = groupAlbums(g).firstOrNull { it.id == body.num("albumId") } ?: throw StubError(404, "相册不在该群组中")
        body.nums("mediaFileIds").map { ownMedia(call.user, it) }.forEach { it.albumIds += album.id }
        true
    }
    route("POST", "rog/album-group/remove-album-medias") { call ->
        val body = call.json()
        val (g, mine) = memberGroup(call.user, body.num("groupId"))
        val albumId = body.num("albumId")
        val inAlbum = groupMedia(g, albumId)
        val admin = mine.role == "OWNER" || mine.role == "ADMIN"
        body.nums("mediaFileIds").map { id -> inAlbum.firstOrNull { it.id == id } ?: throw StubError(404, "媒体不在该相册中") }
            .onEach { if (!admin && it.ownerId != call.user.id) throw StubError(403, "只能移除自己上传的媒体") }
            .forEach { it.albumIds.remove(albumId) }
        true
    }
    route("POST", "rog/album-group/copy-album-medias") { call ->
        val body = call.json()
        val (g, _) = memberGroup(call.user, body.num("groupId"))
        val inGroup = groupMedia(g, null)
        val sources = body.nums("mediaFileIds").map { id -> inGroup.firstOrNull { it.id == id } ?: throw StubError(404, "媒体不在该群组中") }
        val target = body.num("targetAlbumId")?.let { ownAlbum(call.user, it) }
        val tagIds = body.nums("tagIds").map { ownTag(call.user, it).id }
        val now = System.currentTimeMillis()
        sources.forEach { m -> copyMediaFor(call.user, m, now).also { c -> target?.let { c.albumIds += it.id }; c.tagIds += tagIds } }
        true
    }
    route("POST", "rog/album-group/copy-group-albums") { call ->
        val (g, _) = memberGroup(call.user, call.json().num("groupId"))
        groupAlbums(g).filter { it.ownerId != call.user.id }.forEach { copyAlbumFor(call.user, it, emptyList()) }
        true
    }
}
