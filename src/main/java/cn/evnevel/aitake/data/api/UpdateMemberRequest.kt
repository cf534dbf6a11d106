/*
 * Requires only an id; member name and role default to null.
 */
package cn.evnevel.aitake.data.api

data class UpdateMemberRequest(
    val id: Int,
    val memberName: String? = null,
    val role: String? = null,
)
