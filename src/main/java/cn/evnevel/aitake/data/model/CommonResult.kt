/*
 * Generic response envelope carrying a status code, message and typed payload.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * 通用响应包装类，code 为 0 表示成功
 */
data class CommonResult<T>(
    @SerializedName("code") val code: Int?,
    @SerializedName("msg") val msg: String?,
    @SerializedName("data") val data: T
) {
    /**
     * A null code counts as failure, as does any non-zero value.
     */
    val isSuccess: Boolean get() = code == 0
}
