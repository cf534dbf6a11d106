package cn.evnevel.aitake.data.model

/**
 * 重复图片分组
 */
data class DuplicateImageGroupDto(
    /** 分组ID */
    val groupId: Int? = null,
    /** 相似图片列表 */
    val images: List<DuplicateImageDto>? = null
)
