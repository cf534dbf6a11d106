/*
 * Request body for creating a media file tag, with an optional color.
 */
package cn.evnevel.aitake.data.api

/**
 * Color defaults to null when the caller omits it.
 */
data class CreateMediaFileTagRequest(
    val name: String,
    val color: String? = null
)
