/*
 * Request naming a source album and a target album by integer id.
 */
package cn.evnevel.aitake.data.api

data class CopyAlbumMediaRequest(
    val sourceAlbumId: Int,
    val targetAlbumId: Int
)
