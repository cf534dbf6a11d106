/*
 * Binds the photo list and a preview-index state into a tap callback that opens the preview at the
 * tapped photo.
 */
package cn.evnevel.aitake.ui.local

import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.model.LocalPhotoItem

internal class PreviewIndexAction(
  private val allPhotoItems: List<LocalPhotoItem>,
  private val previewInitialIndex: MutableState<Int?>,
) : (LocalPhotoItem) -> Unit {
  override fun invoke(item: LocalPhotoItem) {
    val index = allPhotoItems.indexOfFirst { it.id == item.id }
    // Photos are matched by id; if none matches, the index is -1 and the preview state stays
    // unchanged.
    if (index >= 0) previewInitialIndex.value = index
  }
}
