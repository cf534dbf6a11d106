package cn.evnevel.aitake.data.api

/**
 * 标准分组相册信息 VO
 */
data class GroupAlbumInfoDto(
    val id: Int?,
    val creator: Int?,
    val albumName: String?,
    val albumCover: List<String>?,
    val albumDesc: String?,
    val mediaCount: Int?,
    val imageCount: Int?,
    val videoCount: Int?,
    val createTime: String?,
    val previewMediaFiles: List<GroupMediaFileDto>?
)
