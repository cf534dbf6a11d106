/*
 * Request body that pairs one album id with one group id, both required Int values.
 */
package cn.evnevel.aitake.data.api

data class RemoveAlbumFromGroupRequest(val albumId: Int, val groupId: Int)
