/*
 * Gson-mapped tag page entry holding a tag with its media count and media items.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both mediaCount and mediaList default to null when built in code.
 */
data class TagPageItem(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("color") val color: String?,
    @SerializedName("mediaCount") val mediaCount: Int? = null,
    @SerializedName("mediaList") val mediaList: List<TagPageMediaItem>? = null
)
