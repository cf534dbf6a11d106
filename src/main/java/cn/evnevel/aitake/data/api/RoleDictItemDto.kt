package cn.evnevel.aitake.data.api

// ====================================================================
// 角色管理
// ====================================================================
data class RoleDictItemDto(
    val id: Int?,
    val sort: Int?,
    val label: String?,
    val value: String?,
    val dictType: String?,
    val status: Int?,
    val colorType: String?,
    val cssClass: String?
)
