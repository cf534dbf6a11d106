/*
 * Holds one image in a similar-image result: file details, its album and a similarity score, each
 * nullable with a null default.
 */
package cn.evnevel.aitake.data.api

data class SimilarImageDto(
    val imageId: Int? = null,
    val fileUrl: String? = null,
    val fileType: String? = null,
    val photoThumbUrl: String? = null,
    val fileMd5: String? = null,
    val albumId: Int? = null,
    val albumName: String? = null,
    val albumPathNames: String? = null,
    val fileSize: Long? = null,
    val fileCreateTime: Long? = null,
    val createTime: Long? = null,
    val similarity: Double? = null,
)
