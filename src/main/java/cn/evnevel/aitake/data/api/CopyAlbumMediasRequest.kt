/*
 * Request naming media files within a group, with an optional target album and optional tag ids.
 */
package cn.evnevel.aitake.data.api

data class CopyAlbumMediasRequest(
    val groupId: Long,
    val mediaFileIds: List<Long>,
    val targetAlbumId: Long? = null,
    val tagIds: List<Long>? = null
)
