/*
 * Gson-mapped tag with an id, name, color and optional tagType.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-null, and tagType defaults to null when built in code.
 */
data class TagInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("color") val color: String?,
    @SerializedName("tagType") val tagType: String? = null
)
