/*
 * Carries one album's summary: its name, optional covers, media counts and preview items, with the
 * last four fields defaulting to null.
 */
package cn.evnevel.aitake.ui.album

import cn.evnevel.aitake.data.model.HomeMediaPreview

/**
 * Equality and copy() cover all twelve properties.
 */
data class AlbumInfo(
    val id: Int,
    val albumName: String,
    val albumCover: List<String>?,
    val coverUserSet: Int?,
    val mediaCount: Int,
    val imageCount: Int?,
    val videoCount: Int?,
    val previewMediaFiles: List<HomeMediaPreview>?,
    val albumDesc: String? = null,
    val sequence: Int? = null,
    val shareLinkCount: Int? = null,
    val sharedToGroupCount: Int? = null
)
