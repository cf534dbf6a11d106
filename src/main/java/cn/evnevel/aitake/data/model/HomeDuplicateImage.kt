/*
 * Describes one image by integer id; every other field defaults to null except fileType, which
 * defaults to "IMAGE".
 */
package cn.evnevel.aitake.data.model

data class HomeDuplicateImage(
    val imageId: Int,
    val photoThumbUrl: String? = null,
    val fileUrl: String? = null,
    val similarity: Double? = null,
    val albumName: String? = null,
    val albumPathNames: String? = null,
    val fileSize: Long? = null,
    val fileCreateTime: Long? = null,
    val createTime: Long? = null,
    val fileType: String? = "IMAGE"
)
