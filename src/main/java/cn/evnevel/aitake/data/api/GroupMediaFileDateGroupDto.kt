/*
 * Groups media files under one date string; both fields are nullable.
 */
package cn.evnevel.aitake.data.api

data class GroupMediaFileDateGroupDto(
    val date: String?,
    val mediaFileList: List<GroupMediaFileDto>?
)
