package cn.evnevel.aitake.data.api

/**
 * 设备文件 MD5 列表请求体
 */
data class DeviceFileMd5ListRequest(
    val deviceName: String,
    val platform: String
)
