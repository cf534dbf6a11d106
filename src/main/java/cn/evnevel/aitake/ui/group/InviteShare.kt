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
    // The URL taken from groupAlbums is shared along with the link and text.
    WeChatShareHelper.share(context, inviteLink, wechatTitle, wechatDesc, photoUrl)
}
