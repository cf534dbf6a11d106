package cn.evnevel.aitake.data.api

/**
 * 媒体分享 list 项（我创建的）。
 */
data class MediaShareMyShareItemDto(
    val id: Int?,
    val ownerId: Int?,
    val ownerName: String?,
    val objectType: String?,
    val objectId: Int?,
    val objectName: String?,
    val shareType: String?,
    val shareUrl: String?,
    val expireTime: Long?,
    val createTime: Long?,
    val updateTime: Long?,
    val previewMediaList: List<MediaShareMediaItemDto>?,
)
