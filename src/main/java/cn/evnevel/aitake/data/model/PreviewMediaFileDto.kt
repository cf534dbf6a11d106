/*
 * Gson-mapped media file for previews, with its file, thumbnail and cover URLs and a type.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * Since id is Any?, Gson keeps a JSON number as Double or a string as String.
 */
data class PreviewMediaFileDto(
    @SerializedName("id") val id: Any?,
    @SerializedName("fileUrl") val fileUrl: String?,
    @SerializedName("photoThumbUrl") val photoThumbUrl: String?,
    @SerializedName("coverUrl") val coverUrl: String?,
    @SerializedName("fileType") val fileType: String?
)
