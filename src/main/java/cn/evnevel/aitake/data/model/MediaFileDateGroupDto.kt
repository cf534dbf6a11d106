package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * 媒体文件日期分组（包含该日期的媒体列表）
 */
data class MediaFileDateGroupDto(
    @SerializedName("date")
    val date: String?,
    @SerializedName("mediaFileList")
    val mediaFileList: List<MediaFileDto>?
)
