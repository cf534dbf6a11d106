/*
 * Holds optional gallery action callbacks, each null by default. showRemoveFromAlbum is a per-item
 * Boolean predicate; the other callbacks are handlers that take an item, an Int, or both.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.model.HomeMediaItem

data class MediaGalleryActionsConfig(
    val onSimilar: ((Int) -> Unit)? = null,
    val onDetail: ((Int) -> Unit)? = null,
    val onRemoveFromAlbum: ((HomeMediaItem) -> Unit)? = null,
    val showRemoveFromAlbum: ((HomeMediaItem) -> Boolean)? = null,
    val onDeleted: ((HomeMediaItem) -> Unit)? = null,
    val onStar: ((HomeMediaItem) -> Unit)? = null,
    val onSetPrivate: ((HomeMediaItem, Int) -> Unit)? = null,
    val onTag: ((HomeMediaItem) -> Unit)? = null
)
