/*
 * Binds one date group into a no-argument callback that cancels that group's waiting uploads.
 */
package cn.evnevel.aitake.ui.local

import cn.evnevel.aitake.data.model.DateGroup

internal class CancelDateGroupWaitAction(
  private val viewModel: LocalPhotoLibraryViewModel,
  private val group: DateGroup,
) : () -> Unit {
  override fun invoke() { viewModel.cancelWaitingForGroup(group) }
}
