/*
 * Pairs an invite code with its link text; either value may be null.
 */
package cn.evnevel.aitake.data.api

data class InviteLinkDto(
    val inviteCode: String?,
    val inviteLink: String?
)
