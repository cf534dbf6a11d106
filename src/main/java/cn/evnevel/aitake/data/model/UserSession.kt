/*
 * Holds a signed-in user's id, tokens and expiry time, and none of them may be null.
 */
package cn.evnevel.aitake.data.model

data class UserSession(
    val userId: Long,
    val token: String,
    val refreshToken: String,
    val expiresTime: String
)
