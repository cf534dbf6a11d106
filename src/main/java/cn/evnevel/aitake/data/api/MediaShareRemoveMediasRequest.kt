package cn.evnevel.aitake.data.api

/**
 * 删除媒体分享中的媒体列表请求体。
 */
data class MediaShareRemoveMediasRequest(
    val shareId: Int,
    val mediaIds: List<Int>,
)
