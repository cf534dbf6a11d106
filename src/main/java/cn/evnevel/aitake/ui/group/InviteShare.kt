/*
 * Shares a group invite link through WeChatShareHelper with an image from the group's albums. The
 * image is the first IMAGE preview's thumbnail or file URL, otherwise that album's first cover.
 * Albums giving neither are skipped, and null is passed when none qualify.
 */
package cn.evnevel.aitake.ui.group

import android.content.Context
import cn.evnevel.aitake.util.WeChatShareHelper

internal suspend fun shareInviteGroup(
    groupAlbums: List<GroupAlbumPreview>,
    context: Context,
    inviteLink: String,
    wechatTitle: String,
    wechatDesc: String
) {
    val photoUrl = getFirstPhotoUrlFromGroupAlbums(groupAlbums)
    WeChatShareHelper.share(context, inviteLink, wechatTitle, wechatDesc, photoUrl)
}

/** The first preview photo of the group's albums, or the first album cover. */
internal fun getFirstPhotoUrlFromGroupAlbums(groupAlbums: List<GroupAlbumPreview>): String? =
    groupAlbums.firstNotNullOfOrNull { album ->
        album.previewMediaFiles?.firstOrNull { it.fileType == "IMAGE" }?.let { it.photoThumbUrl ?: it.fileUrl }
            ?: album.albumCover?.firstOrNull()
    }
