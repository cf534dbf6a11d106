package cn.evnevel.aitake.data.api

/** 按相册批量创建共享请求。 */
data class MediaShareCreateByAlbumRequest(
    val albumId: Int,
    val name: String? = null,
    val description: String? = null,
    val permission: String,
    val shareType: String
)
