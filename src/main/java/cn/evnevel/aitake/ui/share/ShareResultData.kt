/*
 * Holds a created share for display; the description defaults to a fixed caption and the count to
 * 0.
 */
package cn.evnevel.aitake.ui.share

data class ShareResultData(
    val shareId: Int,
    val shareUrl: String,
    val shareName: String,
    val shareDescription: String = "点击查看分享的照片",
    val thumbnailUrl: String? = null,
    val mediaCount: Int = 0
)
