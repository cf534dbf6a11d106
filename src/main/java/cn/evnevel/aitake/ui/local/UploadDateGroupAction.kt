/*
 * Binds one date group into a no-argument callback that starts that group's upload.
 */
package cn.evnevel.aitake.ui.local

import cn.evnevel.aitake.data.model.DateGroup

internal class UploadDateGroupAction(
  private val viewModel: LocalPhotoLibraryViewModel,
  private val group: DateGroup,
) : () -> Unit {
  override fun invoke() { viewModel.uploadDateGroup(group) }
}
