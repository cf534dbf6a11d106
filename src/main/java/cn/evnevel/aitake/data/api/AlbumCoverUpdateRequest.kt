package cn.evnevel.aitake.data.api

/**
 * 更新专辑封面
 */
data class AlbumCoverUpdateRequest(
    val id: Int,
    val coverMediaIds: List<Int>
)
