package cn.evnevel.aitake.data.api

/**
 * 更新专辑标签
 */
data class AlbumTagUpdateRequest(
    val albumId: Int,
    val tagIds: List<Int>
)
