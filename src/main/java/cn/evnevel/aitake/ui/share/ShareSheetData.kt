package cn.evnevel.aitake.ui.share

/** Data for the share result bottom sheet */
data class ShareSheetData(
    val shareUrl: String,
    val shareName: String,
    val mediaCount: Int,
    val thumbnailUrl: String? = null,
)
