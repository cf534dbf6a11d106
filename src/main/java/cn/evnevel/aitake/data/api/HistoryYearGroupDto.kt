/*
 * Groups media files under one year; either field may be null, so callers must handle a missing
 * year or list.
 */
package cn.evnevel.aitake.data.api

import cn.evnevel.aitake.data.model.MediaFileDto

data class HistoryYearGroupDto(
    val year: Int?,
    val mediaFiles: List<MediaFileDto>?
)
