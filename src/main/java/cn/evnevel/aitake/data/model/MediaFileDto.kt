package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/** 媒体文件 DTO */
data class MediaFileDto(
    @SerializedName("id")               val id: Any?,
    @SerializedName("fileName")         val fileName: String?,
    @SerializedName("fileUrl")          val fileUrl: String?,
    @SerializedName("thumbnailUrl")     val thumbnailUrl: String?,
    @SerializedName("photoThumbUrl")    val photoThumbUrl: String?,
    @SerializedName("fileType")         val fileType: String?,
    @SerializedName("duration")         val duration: Int?,
    @SerializedName("coverUrl")         val coverUrl: String?,
    @SerializedName("starred")          val starred: Boolean?,
    @SerializedName("isPrivate")        val isPrivate: Int?,
    @SerializedName("createTime")       val createTime: Long?,
    @SerializedName("fileCreateTime")   val fileCreateTime: Long?,
    @SerializedName("createTimeLabel")  val createTimeLabel: String?,
    @SerializedName("fileCreateTimeLabel") val fileCreateTimeLabel: String?,
    @SerializedName("creatTimeLabel")   val creatTimeLabel: String?,
)
