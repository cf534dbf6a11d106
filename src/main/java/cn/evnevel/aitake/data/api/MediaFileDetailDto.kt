/*
 * Carries one media file's details, with its tags and albums as nested records.
 */
package cn.evnevel.aitake.data.api

/**
 * Every property is nullable and defaults to null, so any subset of fields can be supplied and the
 * rest stay null.
 */
data class MediaFileDetailDto(
    val id: Int? = null,
    val fileName: String? = null,
    val fileUrl: String? = null,
    val thumbnailUrl: String? = null,
    val photoThumbUrl: String? = null,
    val fileType: String? = null,
    val fileSize: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Int? = null,
    val coverUrl: String? = null,
    val starred: Boolean? = null,
    val createTime: Long? = null,
    val fileCreateTime: Long? = null,
    val createTimeLabel: String? = null,
    val fileCreateTimeLabel: String? = null,
    val tags: List<MediaFileTagInfoDto>? = null,
    val albums: List<MediaFileAlbumInfoDto>? = null
)
