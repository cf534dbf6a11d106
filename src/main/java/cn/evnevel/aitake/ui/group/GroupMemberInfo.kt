/*
 * Describes one group member: its record id, user id, member and nickname names, avatar, role and
 * role name, with every field but the id nullable.
 */
package cn.evnevel.aitake.ui.group

data class GroupMemberInfo(
    val id: Int,
    val userId: Int?,
    val memberName: String?,
    val userNickname: String?,
    val userAvatar: String?,
    val role: String?,
    val roleName: String?,
)
