/*
 * Holds one group media entry: its id, a nullable creator id, file and thumbnail URLs, and a file
 * type.
 */
package cn.evnevel.aitake.ui.group

data class GroupMediaPreview(
    val id: Int,
    val creator: Int?,
    val fileUrl: String?,
    val photoThumbUrl: String?,
    val fileType: String?,
)
