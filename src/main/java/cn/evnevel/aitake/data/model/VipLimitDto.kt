/*
 * Describes one module's limit for a VIP level as Gson reads it from JSON. Only moduleCode and
 * moduleName are non-null.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * limitValue is typed as Number, so it can hold either a whole or a decimal value.
 */
data class VipLimitDto(
    @SerializedName("levelCode") val levelCode: String?,
    @SerializedName("moduleCode") val moduleCode: String,
    @SerializedName("moduleName") val moduleName: String,
    @SerializedName("limitValue") val limitValue: Number?,
    @SerializedName("limitUnit") val limitUnit: String?,
    @SerializedName("description") val description: String?
)
