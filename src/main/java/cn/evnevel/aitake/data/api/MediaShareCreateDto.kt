package cn.evnevel.aitake.data.api

/** 创建/按相册创建共享结果。 */
data class MediaShareCreateDto(
    val shareId: Int?,
    val shareToken: String?,
    val shareUrl: String?,
    val name: String?,
    val description: String?
)
