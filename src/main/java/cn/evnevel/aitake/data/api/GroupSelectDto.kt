/*
 * Names a group by id and name; avatar and description default to null when omitted.
 */
package cn.evnevel.aitake.data.api

data class GroupSelectDto(
    val id: Int,
    val name: String?,
    val avatar: String? = null,
    val description: String? = null
)
