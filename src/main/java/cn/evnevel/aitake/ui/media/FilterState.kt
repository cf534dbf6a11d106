/*
 * Holds one snapshot of the media list's view mode, sort field and filters.
 */
package cn.evnevel.aitake.ui.media

/**
 * Unlike CloudFilterState, it carries a view mode but no sort order.
 */
internal data class FilterState(
    val viewMode: MediaListViewMode,
    val sortField: String,
    val fileType: String?,
    val filterYear: Int?,
    val filterMonth: Int?,
    val filterDay: Int?,
    val includeTagIds: List<Int>,
    val excludeTagIds: List<Int>,
    val includeAlbumIds: List<Int>,
    val excludeAlbumIds: List<Int>
)
