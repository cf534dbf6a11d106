/*
 * Carries one album share entry: token, link, type, permission and expiry.
 */
package cn.evnevel.aitake.data.api

/**
 * Every field is nullable and defaults to null.
 */
data class AlbumShareItemDto(
    val shareId: Long? = null,
    val shareToken: String? = null,
    val shareUrl: String? = null,
    val shareName: String? = null,
    val shareType: String? = null,
    val shareTypeName: String? = null,
    val permission: String? = null,
    val permissionName: String? = null,
    val expireTime: Long? = null
)
