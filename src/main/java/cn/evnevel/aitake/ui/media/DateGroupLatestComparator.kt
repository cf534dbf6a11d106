/*
 * Orders date groups newest first by the latest creation time in each group; empty groups and
 * missing times count as 0, so they sort after groups with positive times.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.model.HomeMediaDateGroup

internal class DateGroupLatestComparator : Comparator<HomeMediaDateGroup> {
    override fun compare(o1: HomeMediaDateGroup, o2: HomeMediaDateGroup): Int {
        val t1 = o1.mediaList.maxOfOrNull { it.fileCreateTime ?: 0L } ?: 0L
        val t2 = o2.mediaList.maxOfOrNull { it.fileCreateTime ?: 0L } ?: 0L
        return t2.compareTo(t1)
    }
}
