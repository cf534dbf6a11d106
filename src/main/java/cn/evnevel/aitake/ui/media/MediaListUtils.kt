/*
 * Splits media items into date-labelled sections, keeping labels in the order first seen and items
 * in input order within each section.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.model.HomeMediaItem

fun groupByDateSections(
    list: List<HomeMediaItem>,
    sortField: String,
    sortOrder: String
): List<Pair<String, List<HomeMediaItem>>> {
    // sortOrder does not affect grouping.
    val grouped = LinkedHashMap<String, MutableList<HomeMediaItem>>()
    list.forEach { item ->
        val label = if (sortField == "createTime") item.createTimeLabel else item.fileCreateTimeLabel
        // Null or blank labels all share one fallback section.
        val key = label?.takeIf { it.isNotBlank() } ?: "未知"
        grouped.getOrPut(key) { mutableListOf() }.add(item)
    }
    return grouped.map { it.key to it.value }
}
