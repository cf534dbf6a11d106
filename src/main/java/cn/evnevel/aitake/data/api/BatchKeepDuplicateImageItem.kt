/*
 * Names a duplicate-image group and the image ids in it to keep.
 */
package cn.evnevel.aitake.data.api

data class BatchKeepDuplicateImageItem(
    val groupId: Int,
    val keepImageIds: List<Int>? = null
)
