package cn.evnevel.aitake.data.api

/**
 * 设备文件 MD5 列表响应
 */
data class DeviceFileMd5ListResponse(
    val files: List<DeviceFileMd5Item>?
)
