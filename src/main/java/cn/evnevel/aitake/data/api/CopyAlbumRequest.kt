/*
 * Request naming one album within a group, with optional tag ids.
 */
package cn.evnevel.aitake.data.api

data class CopyAlbumRequest(
    val groupId: Long,
    val albumId: Long,
    val tagIds: List<Long>? = null
)
