/*
 * Holds one media entry of a tag page as Gson reads it from JSON. Only id is non-null; the name,
 * type and URL fields may be absent.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

data class TagPageMediaItem(
    @SerializedName("id") val id: Int,
    @SerializedName("fileName") val fileName: String? = null,
    @SerializedName("fileUrl") val fileUrl: String? = null,
    @SerializedName("photoThumbUrl") val photoThumbUrl: String? = null,
    @SerializedName("fileType") val fileType: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null
)
