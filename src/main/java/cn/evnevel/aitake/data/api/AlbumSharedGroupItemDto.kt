/*
 * Shared group id and name, both nullable and defaulting to null.
 */
package cn.evnevel.aitake.data.api

data class AlbumSharedGroupItemDto(
    val groupId: Long? = null,
    val groupName: String? = null
)
