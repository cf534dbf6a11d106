package cn.evnevel.aitake.ui.group

import androidx.compose.material3.DropdownMenuItem

class GroupMediaViewMenuItems(
    private val media: cn.evnevel.aitake.data.model.HomeMediaItem,
    private val viewModel: GroupMediaViewModel,
    private val longPressMenuMedia: androidx.compose.runtime.MutableState<cn.evnevel.aitake.data.model.HomeMediaItem?>,
    private val copyTargetIds: androidx.compose.runtime.MutableState<List<String>>,
    private val showCopyTagDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showDetailForMediaId: androidx.compose.runtime.MutableState<Int>,
    private val singleRemoveConfirmMedia: androidx.compose.runtime.MutableState<cn.evnevel.aitake.data.model.HomeMediaItem?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(columnScope: androidx.compose.foundation.layout.ColumnScope) {
        // Each item clears longPressMenuMedia before setting the state for its own follow-up.
        DropdownMenuItem(
            text = { GroupMediaViewCopyTagMenuText() },
            onClick = {
                longPressMenuMedia.value = null
                copyTargetIds.value = listOf(media.id)
                showCopyTagDialog.value = true
            }
        )
        DropdownMenuItem(
            text = { GroupMediaViewDetailMenuText() },
            onClick = {
                longPressMenuMedia.value = null
                media.id.toIntOrNull()?.let { showDetailForMediaId.value = it }
            }
        )
        // Remove exists only inside an album, and goes through a confirmation state instead of
        // removing at once.
        if (viewModel.albumId != null) {
            DropdownMenuItem(
                text = { GroupMediaViewRemoveMenuText() },
                onClick = {
                    longPressMenuMedia.value = null
                    singleRemoveConfirmMedia.value = media
                }
            )
        }
    }
}
