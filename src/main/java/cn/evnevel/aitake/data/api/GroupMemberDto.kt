/*
 * Describes one group member: ids, names, avatar, mobile, role, and a creation time kept as text.
 */
package cn.evnevel.aitake.data.api

data class GroupMemberDto(
    val id: Int,
    val groupId: Int,
    val userId: Int?,
    val memberName: String?,
    val userNickname: String?,
    val userAvatar: String?,
    val mobile: String?,
    val role: String?,
    val roleName: String?,
    val createTime: String?
)
