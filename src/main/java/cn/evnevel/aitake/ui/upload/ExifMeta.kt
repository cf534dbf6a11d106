package cn.evnevel.aitake.ui.upload

// EXIF metadata from image files
internal data class ExifMeta(
    val takenMs: Long?,
    val latitude: Double?,
    val longitude: Double?
)
