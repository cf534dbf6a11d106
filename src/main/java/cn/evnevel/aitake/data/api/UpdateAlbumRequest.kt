/*
 * Requires an id; name, description and sequence default to null.
 */
package cn.evnevel.aitake.data.api

data class UpdateAlbumRequest(
    val id: Int,
    val albumName: String? = null,
    val albumDesc: String? = null,
    val sequence: Int? = null,
)
