/*
 * Carries a required invite code; the role defaults to MEMBER when not given.
 */
package cn.evnevel.aitake.data.api

data class JoinByLinkRequest(
    val inviteCode: String,
    val role: String = "MEMBER"
)
