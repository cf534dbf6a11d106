package cn.evnevel.aitake.data.model

/**
 * 首页相册项（包含统计信息）
 */
data class HomeAlbumItem(
    val id: String,
    val albumName: String,
    val albumCover: List<String>? = null,
    val mediaCount: Int,
    // 图片数量
    val imageCount: Int? = null,
    // 视频数量
    val videoCount: Int? = null,
    // 预览文件列表
    val previewMediaFiles: List<HomeMediaPreview>? = null
)
