/*
 * Request body naming an album and a group; includeChildren defaults to 1 and permission to null.
 */
package cn.evnevel.aitake.data.api

data class ShareAlbumToGroupRequest(
    val albumId: Int,
    val groupId: Int,
    val includeChildren: Int = 1,
    val permission: String? = null
)
