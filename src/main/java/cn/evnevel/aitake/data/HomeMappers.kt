/*
 * Converts API transfer objects into the display models used by the home and list screens.
 * Defaults are filled in along the way: a missing file type becomes "IMAGE", missing flags become
 * false or 0, and ids become strings. Each extension maps one DTO type. The duplicate and
 * date-group mappings also drop entries that lack a key field.
 */
package cn.evnevel.aitake.data

import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.MediaShareMediaItemDto
import cn.evnevel.aitake.data.model.AlbumInfoDto
import cn.evnevel.aitake.data.model.DuplicateImageGroupDto
import cn.evnevel.aitake.data.model.HomeAlbumItem
import cn.evnevel.aitake.data.model.HomeDuplicateGroup
import cn.evnevel.aitake.data.model.HomeDuplicateImage
import cn.evnevel.aitake.data.model.HomeMediaDateGroup
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.data.model.HomeMediaPreview
import cn.evnevel.aitake.data.model.MediaFileDateGroupDto
import cn.evnevel.aitake.data.model.MediaFileDto

/**
 * 接口 DTO 到首页/列表展示模型的转换
 */

// A numeric id arrives as Double through Any?; 12.0 becomes "12".
private fun idText(id: Any?): String = (id as? Number)?.toLong()?.toString() ?: id?.toString().orEmpty()

/**
 * Each elvis takes the second field only when the first is null, so photoThumbUrl wins over
 * thumbnailUrl and createTimeLabel over creatTimeLabel, even when the first is an empty string.
 */
fun MediaFileDto.toHomeMediaItem() = HomeMediaItem(
    id = idText(id),
    fileType = fileType ?: "IMAGE",
    fileUrl = fileUrl,
    thumbnailUrl = photoThumbUrl ?: thumbnailUrl,
    coverUrl = coverUrl,
    duration = duration,
    starred = starred ?: false,
    isPrivate = isPrivate ?: 0,
    fileName = fileName,
    createTime = createTime,
    fileCreateTime = fileCreateTime,
    createTimeLabel = createTimeLabel ?: creatTimeLabel,
    fileCreateTimeLabel = fileCreateTimeLabel,
)

/**
 * Here a null id becomes "0", where idText would give an empty string; isPrivate is not passed, so
 * HomeMediaItem's default applies.
 */
fun MediaFileDetailDto.toHomeMediaItem() = HomeMediaItem(
    id = (id ?: 0).toString(),
    fileType = fileType ?: "IMAGE",
    fileUrl = fileUrl,
    thumbnailUrl = photoThumbUrl ?: thumbnailUrl,
    coverUrl = coverUrl,
    duration = duration,
    starred = starred ?: false,
    fileName = fileName,
    createTime = createTime,
    fileCreateTime = fileCreateTime,
    createTimeLabel = createTimeLabel,
    fileCreateTimeLabel = fileCreateTimeLabel,
)

/**
 * Share items fill only the thumbnail, from photoThumbUrl; every other optional field keeps
 * HomeMediaItem's default.
 */
fun MediaShareMediaItemDto.toHomeMediaItem() = HomeMediaItem(
    id = (id ?: 0).toString(),
    fileType = fileType ?: "IMAGE",
    fileUrl = fileUrl,
    thumbnailUrl = photoThumbUrl,
    fileName = fileName,
)

/**
 * Unlike the item mappings, fileType is passed through as is, with no "IMAGE" default.
 */
fun toHomeMediaPreview(item: MediaShareMediaItemDto) = HomeMediaPreview(
    id = (item.id ?: 0).toString(),
    fileUrl = item.fileUrl,
    thumbnailUrl = item.photoThumbUrl,
    fileType = item.fileType,
)

/**
 * mediaCount falls back to imageCount and then to 0, so an album with a null mediaCount and
 * imageCount 7 shows 7; a null preview list stays null.
 */
fun AlbumInfoDto.toHomeAlbumItem() = HomeAlbumItem(
    id = (id ?: 0).toString(),
    albumName = albumName ?: "未命名",
    albumCover = albumCover,
    mediaCount = mediaCount ?: imageCount ?: 0,
    imageCount = imageCount,
    videoCount = videoCount,
    previewMediaFiles = previewMediaFiles?.map { pm ->
        HomeMediaPreview(
            id = idText(pm.id),
            fileUrl = pm.fileUrl,
            thumbnailUrl = pm.photoThumbUrl,
            coverUrl = pm.coverUrl,
            fileType = pm.fileType,
        )
    },
)

// A group without an id becomes 0; images without an imageId are dropped.
fun DuplicateImageGroupDto.toHomeDuplicateGroup() = HomeDuplicateGroup(
    groupId = groupId ?: 0,
    images = images.orEmpty().mapNotNull { img ->
        HomeDuplicateImage(
            imageId = img.imageId ?: return@mapNotNull null,
            photoThumbUrl = img.photoThumbUrl,
            fileUrl = img.fileUrl,
            similarity = img.similarity,
            albumName = img.albumName,
            albumPathNames = img.albumPathNames,
            fileSize = img.fileSize,
            fileCreateTime = img.fileCreateTime,
            createTime = img.createTime,
            fileType = img.fileType ?: "IMAGE",
        )
    },
)

// A group with a null or blank date is dropped together with all of its items.
fun MediaFileDateGroupDto.toHomeMediaDateGroup(): HomeMediaDateGroup? {
    // takeIf turns a blank date such as "  " into null, and the elvis then returns null for the
    // whole group.
    val d = date?.takeIf { it.isNotBlank() } ?: return null
    // A null mediaFileList still yields a group, just with an empty list.
    return HomeMediaDateGroup(date = d, mediaList = mediaFileList.orEmpty().map { it.toHomeMediaItem() })
}
