/*
 * Turns a per-album content-type function into an index lookup over the given album list.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.model.HomeAlbumItem

internal class AddToAlbumDialogContentType(
    private val contentType: (HomeAlbumItem) -> Any?,
    private val items: List<HomeAlbumItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
