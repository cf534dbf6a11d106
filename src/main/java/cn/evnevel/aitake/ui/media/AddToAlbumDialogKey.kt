/*
 * Turns a per-album key function into an index-based key lookup over the given album list.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.model.HomeAlbumItem

internal class AddToAlbumDialogKey(
    private val key: (HomeAlbumItem) -> Any,
    private val items: List<HomeAlbumItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
