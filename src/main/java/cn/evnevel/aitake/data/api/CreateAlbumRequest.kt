package cn.evnevel.aitake.data.api

/**
 * 创建相册请求
 */
data class CreateAlbumRequest(
    val albumName: String,
    val albumDesc: String? = null,
    val sequence: Int = 1
)
