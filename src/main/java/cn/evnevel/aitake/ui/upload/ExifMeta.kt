package cn.evnevel.aitake.ui.upload

// EXIF metadata from image files
private data class ExifMeta(
    val takenMs: Long?,
    val latitude: Double?,
    val longitude: Double?
)
