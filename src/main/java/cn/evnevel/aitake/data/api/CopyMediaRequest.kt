package cn.evnevel.aitake.data.api

/**
 * 复制媒体文件请求
 */
data class CopyMediaRequest(
    val sourceAlbumId: Int,
    val mediaFileIds: List<Int>,
    val targetAlbumId: Int
)
