/*
 * Describes one media entry by string id; fileType defaults to "IMAGE", starred to false,
 * isPrivate (an Int, not a Boolean) to 0, and every other field to null.
 */
package cn.evnevel.aitake.data.model

data class HomeMediaItem(
    val id: String,
    val fileType: String = "IMAGE",
    val fileUrl: String? = null,
    val thumbnailUrl: String? = null,
    val coverUrl: String? = null,
    val duration: Int? = null,
    val starred: Boolean = false,
    val isPrivate: Int = 0,
    val fileName: String? = null,
    val createTime: Long? = null,
    val fileCreateTime: Long? = null,
    val createTimeLabel: String? = null,
    val fileCreateTimeLabel: String? = null
)
