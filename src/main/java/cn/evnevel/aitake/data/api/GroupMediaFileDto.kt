/*
 * Holds one group media file: ids, URLs, type, size, dimensions, duration, timestamps, tags and a
 * starred flag.
 */
package cn.evnevel.aitake.data.api

/**
 * Every property is nullable, but only the two labels and tags have defaults, so callers must pass
 * the rest, even as null.
 */
data class GroupMediaFileDto(
    val id: Int?,
    val creator: Int?,
    val fileName: String?,
    val fileUrl: String?,
    val photoThumbUrl: String?,
    val fileType: String?,
    val fileSize: Int?,
    val width: Int?,
    val height: Int?,
    val duration: Int?,
    val createTime: Long?,
    val fileCreateTime: Long?,
    val createTimeLabel: String? = null,
    val fileCreateTimeLabel: String? = null,
    val coverUrl: String?,
    val tags: List<MediaFileTagInfoDto>? = null,
    val starred: Boolean?
)
