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
        // Reading the state here makes this item recompose when the uploaded set changes.
        val set = uploadedIds.value
        // Keyed on view model and group so the same lambda instance is passed across
        // recompositions.
        val function: () -> Unit = remember(viewModel, group) { UploadDateGroupAction(viewModel, group) }
        val function1: () -> Unit = remember(viewModel, group) { CancelDateGroupWaitAction(viewModel, group) }
        val function2: (LocalPhotoItem) -> Unit = remember(viewModel) { UploadSingleItemAction(viewModel) }
        val function3: (LocalPhotoItem) -> Unit = remember(allPhotoItems) {
            PreviewIndexAction(allPhotoItems, previewInitialIndex)
        }
        DateSection(
            group,
            set,
            function,
            function1,
            function2,
            function3,
        )
    }
}
