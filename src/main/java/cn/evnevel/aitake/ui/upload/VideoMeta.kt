package cn.evnevel.aitake.ui.upload

// Capture time and location metadata from video files
internal data class VideoMeta(
    val takenMs: Long?,
    val latitude: Double?,
    val longitude: Double?
)
