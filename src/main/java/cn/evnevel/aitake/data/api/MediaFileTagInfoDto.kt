/*
 * Pairs a tag's id with its name; both are optional.
 */
package cn.evnevel.aitake.data.api

data class MediaFileTagInfoDto(
    val id: Int? = null,
    val name: String? = null
)
