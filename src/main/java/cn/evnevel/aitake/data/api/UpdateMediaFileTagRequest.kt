/*
 * Requires id and name; color is optional and defaults to null.
 */
package cn.evnevel.aitake.data.api

data class UpdateMediaFileTagRequest(
    val id: Int,
    val name: String,
    val color: String? = null,
)
