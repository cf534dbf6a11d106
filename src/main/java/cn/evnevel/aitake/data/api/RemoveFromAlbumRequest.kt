/*
 * Request body with a nullable album id and a required list of Int media file ids.
 */
package cn.evnevel.aitake.data.api

data class RemoveFromAlbumRequest(val albumId: Int?, val mediaFileIds: List<Int>)
