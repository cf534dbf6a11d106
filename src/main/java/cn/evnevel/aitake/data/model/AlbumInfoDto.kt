/*
 * Gson-mapped album summary in which every property is nullable, so any key absent from the JSON
 * leaves that property null.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * mediaCount is kept as its own value rather than derived from imageCount plus videoCount, and the
 * two sharing counts may be omitted when built in Kotlin.
 */
data class AlbumInfoDto(
    @SerializedName("id") val id: Int?,
    @SerializedName("albumName") val albumName: String?,
    @SerializedName("albumCover") val albumCover: List<String>?, // 封面URL列表
    @SerializedName("coverUserSet") val coverUserSet: Int?,
    @SerializedName("imageCount") val imageCount: Int?, // 图片数量
    @SerializedName("videoCount") val videoCount: Int?, // 视频数量
    @SerializedName("mediaCount") val mediaCount: Int?,
    @SerializedName("previewMediaFiles") val previewMediaFiles: List<PreviewMediaFileDto>?,
    @SerializedName("shareLinkCount") val shareLinkCount: Int? = null,
    @SerializedName("sharedToGroupCount") val sharedToGroupCount: Int? = null
)
