/*
 * Holds a share id and a list of media ids; both are required and non-null.
 */
package cn.evnevel.aitake.data.api

data class MediaShareAddMediasRequest(
    val shareId: Int,
    val mediaIds: List<Int>
)
