package cn.evnevel.aitake.data.model

/**
 * 相同内容图片组列表（list + total）。
 */
data class DuplicateGroupsDataDto(
    val list: List<DuplicateImageGroupDto>? = null,
    val total: Int? = null
)
