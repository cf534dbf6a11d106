package cn.evnevel.aitake.data.api

/**
 * 媒体分享 previewMediaList 项。
 */
data class MediaShareMediaItemDto(
    val id: Int?,
    val fileUrl: String?,
    val photoThumbUrl: String?,
    val fileType: String?,
    val fileName: String?,
)
