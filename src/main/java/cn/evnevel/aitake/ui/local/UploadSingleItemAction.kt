/*
 * Adapts the view model's single-item upload into a callback that takes the photo to upload.
 */
package cn.evnevel.aitake.ui.local

import cn.evnevel.aitake.data.model.LocalPhotoItem

internal class UploadSingleItemAction(private val viewModel: LocalPhotoLibraryViewModel) :
  (LocalPhotoItem) -> Unit {
  override fun invoke(item: LocalPhotoItem) { viewModel.uploadSingle(item) }
}
