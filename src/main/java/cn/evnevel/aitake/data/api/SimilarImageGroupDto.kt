/*
 * Groups similar images under one id; both fields may be null.
 */
package cn.evnevel.aitake.data.api

data class SimilarImageGroupDto(
    val groupId: Int? = null,
    val images: List<SimilarImageDto>? = null,
)
