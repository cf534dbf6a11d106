package cn.evnevel.aitake.data.model

/**
 * 首页图片/视频预览项
 */
data class HomeMediaPreview(
    val id: String,
    val fileUrl: String? = null,
    val thumbnailUrl: String? = null,
    val coverUrl: String? = null,
    val fileType: String? = null
)
