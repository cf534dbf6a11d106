/*
 * Shows the date group at a given lazy-list index by building remembered callbacks for group
 * upload, cancelling a wait, single-item upload and preview. It then hands them, with the current
 * uploaded-id set, to DateSection.
 */
package cn.evnevel.aitake.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.evnevel.aitake.data.model.DateGroup
import cn.evnevel.aitake.data.model.LocalPhotoItem

// Renders one date group section.
class DateSectionItem(
    private val items: List<DateGroup>,
    private val viewModel: LocalPhotoLibraryViewModel,
    private val allPhotoItems: List<LocalPhotoItem>,
    private val uploadedIds: State<Set<String>>,
    private val previewInitialIndex: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Reading the state value here makes this item recompose whenever the uploaded-id set
        // changes.
        val currentUploadedIds = uploadedIds.value
        // Keyed on viewModel and group, so the same lambda instance survives recompositions until
        // either key changes.
        val onUploadGroup: () -> Unit = remember(viewModel, group) { UploadDateGroupAction(viewModel, group) }
        val onCancelWaiting: () -> Unit = remember(viewModel, group) { CancelDateGroupWaitAction(viewModel, group) }
        val onUploadItem: (LocalPhotoItem) -> Unit = remember(viewModel) { UploadSingleItemAction(viewModel) }
        val onPreview: (LocalPhotoItem) -> Unit = remember(allPhotoItems) {
            PreviewIndexAction(allPhotoItems, previewInitialIndex)
        }
        DateSection(
            group,
            currentUploadedIds,
            onUploadGroup,
            onCancelWaiting,
            onUploadItem,
            onPreview,
        )
    }
}
