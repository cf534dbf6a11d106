/*
 * Album summary for group views, where name and total mediaCount are required and cover, creator,
 * type counts and previews are nullable.
 */
package cn.evnevel.aitake.ui.group

data class GroupAlbumPreview(
    val id: Int,
    val albumName: String,
    val albumCover: List<String>?,
    val creator: Int?,
    val mediaCount: Int,
    val imageCount: Int?,
    val videoCount: Int?,
    val previewMediaFiles: List<GroupMediaPreview>?
)
