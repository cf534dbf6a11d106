/*
 * Bundles a group media list's sort field, view mode and filters into one value, so changes
 * compare by equality.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.ui.media.MediaListViewMode

internal data class GroupFilterState(
    val sortField: String,
    val viewMode: MediaListViewMode,
    val fileType: String?,
    val filterYear: Int?,
    val filterMonth: Int?,
    val filterDay: Int?,
    val onlyMyUploads: Boolean
)
