/*
 * Binds one media item to the long-press callback, turning it into a no-argument action.
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

/** 最近添加项的长按回调。 */
internal class RecentPhotosLongPressAction(
    private val onMediaLongPress: (HomeMediaItem) -> Unit,
    private val item: HomeMediaItem
) : () -> Unit {
    override fun invoke() { onMediaLongPress(item) }
}
