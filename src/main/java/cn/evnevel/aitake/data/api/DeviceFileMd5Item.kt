package cn.evnevel.aitake.data.api

/**
 * 设备文件 MD5 + identifier
 */
data class DeviceFileMd5Item(
    val fileMd5: String?,
    val identifier: String?
)
