package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.model.HomeMediaItem

/**
 * Orders media items newest first by creation time.
 */
internal class MediaItemCreateTimeComparator : Comparator<HomeMediaItem> {
    override fun compare(o1: HomeMediaItem, o2: HomeMediaItem): Int {
        // Missing creation times count as 0, so those items sort last.
        return (o2.fileCreateTime ?: 0L).compareTo(o1.fileCreateTime ?: 0L)
    }
}
