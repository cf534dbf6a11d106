package cn.evnevel.aitake.data.model

/**
 * 重复图片分组
 */
data class HomeDuplicateGroup(
    val groupId: Int,
    val images: List<HomeDuplicateImage>
)
