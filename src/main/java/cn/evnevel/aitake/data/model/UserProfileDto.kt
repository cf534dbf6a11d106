/*
 * Carries a user's profile as Gson parses it from JSON. Every field is nullable, so callers must
 * handle any missing value.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * isVip is typed Any?, so its JSON value stays untyped and callers must check what kind of value
 * it holds.
 */
data class UserProfileDto(
    @SerializedName("id") val id: Long?,
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("isVip") val isVip: Any?,
    @SerializedName("vipEndDate") val vipEndDate: String?,
    @SerializedName("photoCount") val photoCount: Int?,
    @SerializedName("usedSpaceSize") val usedSpaceSize: Double?,
    @SerializedName("usedSpaceSizeGb") val usedSpaceSizeGb: Double?,
    @SerializedName("storageLimit") val storageLimit: String?
)
