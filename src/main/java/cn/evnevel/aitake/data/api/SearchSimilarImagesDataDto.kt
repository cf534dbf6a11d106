package cn.evnevel.aitake.data.api

// ====================================================================
// 以图搜图
// ====================================================================
data class SearchSimilarImagesDataDto(
    val list: List<SimilarImageGroupDto>? = null
)
