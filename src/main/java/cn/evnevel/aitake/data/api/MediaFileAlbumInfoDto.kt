/*
 * Identifies an album by id and name; both default to null, so it can be built with no arguments.
 */
package cn.evnevel.aitake.data.api

data class MediaFileAlbumInfoDto(
    val id: Int? = null,
    val name: String? = null
)
