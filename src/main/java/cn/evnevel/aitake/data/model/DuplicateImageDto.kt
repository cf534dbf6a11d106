package cn.evnevel.aitake.data.model

/**
 * 重复图片
 */
data class DuplicateImageDto(
    /** 图片ID */
    val imageId: Int? = null,
    /** 图片路径 */
    val fileUrl: String? = null,
    /** 文件类型 */
    val fileType: String? = null,
    /** 缩略图 */
    val photoThumbUrl: String? = null,
    /** 相似度 */
    val similarity: Double? = null,
    /** 所属相册ID */
    val albumId: Int? = null,
    /** 所属相册名称 */
    val albumName: String? = null,
    /** 相册路径 */
    val albumPathNames: String? = null,
    /** 文件大小 */
    val fileSize: Long? = null,
    /** 文件拍摄时间 */
    val fileCreateTime: Long? = null,
    /** 入库时间 */
    val createTime: Long? = null
)
