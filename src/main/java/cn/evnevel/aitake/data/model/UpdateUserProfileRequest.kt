/*
 * Gson writes this request body, and both nickname and avatar must be non-null strings.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

data class UpdateUserProfileRequest(
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatar") val avatar: String
)
