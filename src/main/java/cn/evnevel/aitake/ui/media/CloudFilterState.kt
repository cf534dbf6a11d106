/*
 * Holds one immutable snapshot of cloud media sort and filter choices.
 */
package cn.evnevel.aitake.ui.media

/**
 * As a data class, two states with equal fields compare equal.
 */
internal data class CloudFilterState(
    val sortField: String,
    val sortOrder: String,
    val fileType: String?,
    val filterYear: Int?,
    val filterMonth: Int?,
    val filterDay: Int?,
    val includeTagIds: List<Int>,
    val excludeTagIds: List<Int>,
    val includeAlbumIds: List<Int>,
    val excludeAlbumIds: List<Int>
)
