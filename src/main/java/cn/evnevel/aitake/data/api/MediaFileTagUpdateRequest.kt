/*
 * Pairs media file ids with tag ids; the tag id list may hold nulls.
 */
package cn.evnevel.aitake.data.api

data class MediaFileTagUpdateRequest(
    val mediaFileIds: List<Int>,
    val tagIds: List<Int?>
)
