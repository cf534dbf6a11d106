/*
 * Binds the tapped item and the whole recent list, both fixed at construction, to the tap callback
 * as a no-argument click action.
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

/** 最近添加项的点击回调。 */
internal class RecentPhotosMediaTapAction(
    private val onMediaTap: (HomeMediaItem, List<HomeMediaItem>) -> Unit,
    private val item: HomeMediaItem,
    private val recentPhotos: List<HomeMediaItem>
) : () -> Unit {
    override fun invoke() { onMediaTap(item, recentPhotos) }
}
