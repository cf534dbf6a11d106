/*
 * Carries an invite: its code, the inviting user's id and name, and the target group's id and
 * name.
 */
package cn.evnevel.aitake.ui.group

data class InviteData(
    val code: String,
    val inviteUserId: Int?,
    val inviteUserName: String?,
    val groupId: Int,
    val groupName: String?,
)
