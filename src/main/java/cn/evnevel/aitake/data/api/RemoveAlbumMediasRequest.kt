package cn.evnevel.aitake.data.api

/** 从相册中移除指定媒体的请求体。 */
data class RemoveAlbumMediasRequest(
    val groupId: Long,
    val albumId: Long,
    val mediaFileIds: List<Long>,
)
