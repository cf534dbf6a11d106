/*
 * Holds one visitor access entry; each field must be passed, though null is allowed.
 */
package cn.evnevel.aitake.data.api

data class MediaShareAccessRecordDto(
    val id: Int?,
    val visitorUserId: Int?,
    val visitorName: String?,
    val accessTime: Long?
)
