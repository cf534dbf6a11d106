/*
 * Pairs an invite code with inviter and group fields, all nullable.
 */
package cn.evnevel.aitake.data.api

data class GroupInviteLinkDetailDto(
    val code: String?,
    val inviteUserId: Int?,
    val inviteUserName: String?,
    val groupId: Int?,
    val groupName: String?
)
