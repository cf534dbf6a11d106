/*
 * Requires id and name; only the description may be null.
 */
package cn.evnevel.aitake.data.api

data class UpdateGroupRequest(
    val id: Int,
    val name: String,
    val description: String? = null,
)
