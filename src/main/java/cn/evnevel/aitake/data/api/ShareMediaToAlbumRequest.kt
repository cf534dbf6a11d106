/*
 * Request body naming a group, an album and the media file ids to share there.
 */
package cn.evnevel.aitake.data.api

data class ShareMediaToAlbumRequest(
    val groupId: Int,
    val albumId: Int,
    val mediaFileIds: List<Int>
)
