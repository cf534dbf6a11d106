/*
 * Request body with a required share token, plus media, album and tag id lists that default to
 * null.
 */
package cn.evnevel.aitake.data.api

data class MediaShareSaveToMyPhotosRequest(
    val shareToken: String,
    val mediaIds: List<Int>? = null,
    val albumIds: List<Int>? = null,
    val tagIds: List<Int>? = null,
)
