package cn.evnevel.aitake.data.api

/**
 * 我访问过的媒体分享 list 项。
 */
data class MediaShareMyVisitItemDto(
    val id: Int?,
    val shareId: Int?,
    val groupName: String?,
    val ownerName: String?,
    val lastAccessTime: Long?,
    val lastAccessTimeLabel: String?,
    val shareToken: String?,
    val shareUrl: String?,
    val previewMediaList: List<MediaShareMediaItemDto>?,
)
