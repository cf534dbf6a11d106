/*
 * Renders the full-height body of a sheet for picking media to add to an album: a top bar, then a
 * spinner, an empty message or a lazy list, with a floating action bar while anything is selected.
 * Every piece of state arrives as a MutableState owned by the caller, so reading it here
 * recomposes the sheet when it changes. The child contents get the same holders and write
 * selection, view mode and filter visibility back through them. The list either chunks mediaList
 * into rows of three (COMPACT) or shows a header plus rows of three for each entry of
 * groupedSections. Footers follow the loading and hasMore flags.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the sheet's dependencies so Content can take no parameters; Content is an extension on
 * ColumnScope so it can be called directly inside the sheet's column body.
 */
internal class CloudSelectToAlbumSheetBottomSheetContent(
    private val listState: LazyListState,
    private val groupedSections: List<Pair<String, List<HomeMediaItem>>>,
    private val onDismiss: () -> Unit,
    private val viewMode: MutableState<MediaListViewMode>,
    private val mediaList: MutableState<List<HomeMediaItem>>,
    private val isSelectAllMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val showFilterSheet: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val onConfirmSelected: ((List<Int>) -> Unit)?,
    private val scope: CoroutineScope,
    private val albumId: Int,
    private val onAdded: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val alertMessage: MutableState<String?>,
    private val submittingText: String,
) {

    /** Content of the modal bottom sheet. */
    @Composable
    fun ColumnScope.Content() {
        // A Box is used so the selection Surface below can be stacked over the list instead of
        // taking its own space in the column.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(aitakePageBg)
        ) {
            Column(Modifier.fillMaxSize()) {
                TopAppBar(
                    title = { CloudSelectTitle() },
                    navigationIcon = { CloudSelectNavigationIcon(onDismiss) },
                    actions = {
                        with(ActionsRowContent(viewMode, mediaList, isSelectAllMode, selectedIds, showFilterSheet)) { invoke() }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = aitakeSectionBg),
                )
                // The full spinner appears only while the first page loads with nothing shown yet;
                // once items exist, loading is signalled by a footer so the visible list stays on
                // screen.
                if (loading.value && mediaList.value.isEmpty()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                } else if (mediaList.value.isEmpty()) {
                    // Reached when not loading and the list is empty.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("\u6682\u65e0\u7167\u7247", color = aitakeTextTertiary)
                    }
                } else {
                    // weight(1f) lets the list take whatever height remains under the top bar
                    // inside the inner Column.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            // leave room for the bottom bar while something is selected
                            .padding(bottom = if (selectedIds.value.isNotEmpty()) 96.dp else 16.dp),
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(
                            if (viewMode.value == MediaListViewMode.COMPACT) 8.dp else 24.dp
                        ),
                    ) {
                        if (viewMode.value == MediaListViewMode.COMPACT) {
                            // Rows are keyed by index, so keys stay stable as pages are appended;
                            // for example 7 items become rows of 3, 3 and 1 keyed c-0, c-1 and
                            // c-2.
                            val rows = mediaList.value.chunked(3)
                            items(rows.size, key = { index -> "c-$index" }) { index ->
                                with(GridRowContent(rows, selectedIds, isSelectAllMode)) { invoke(index) }
                            }
                        } else {
                            // This layout draws from groupedSections, not mediaList.value, so it
                            // shows the grouping given when this object was built.
                            for ((title, sectionItems) in groupedSections) {
                                // Keys embed the section title, so titles must be unique within
                                // groupedSections, because LazyColumn rejects duplicate keys.
                                item(key = "h-$title") {
                                    SectionHeaderItem(title, sectionItems)
                                }
                                val rows = sectionItems.chunked(3)
                                items(rows.size, key = { index -> "r-$title-$index" }) { index ->
                                    MediaItemsRowContent(rows, selectedIds, isSelectAllMode).invoke(this, index)
                                }
                            }
                        }
                        // Footers are chosen from the two flags: loading gives a spinner, more
                        // pages while idle gives a load-more footer, and no more pages gives an
                        // end footer. When loading is true and hasMore is false, both the spinner
                        // and the end footer appear.
                        if (loading.value && mediaList.value.isNotEmpty()) {
                            item { CloudSelectLoadingFooter() }
                        }
                        if (hasMore.value && !loading.value && mediaList.value.isNotEmpty()) {
                            item { CloudSelectLoadMoreFooter() }
                        }
                        if (!hasMore.value && mediaList.value.isNotEmpty()) {
                            item { CloudSelectNoMoreFooter() }
                        }
                    }
                }
            }
            // Shown while at least one id is selected, aligned to the bottom of the outer Box over
            // the list, which is why the list adds bottom padding in the same case.
            if (selectedIds.value.isNotEmpty()) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 8.dp,
                ) {
                    // Receives the selection, the target albumId, the optional confirm callback
                    // and the caller's scope, and reports progress and errors through the
                    // submitting and alertMessage holders shared with the caller.
                    CloudSelectToAlbumSheetContent(
                        selectedIds,
                        onDismiss,
                        onConfirmSelected,
                        scope,
                        albumId,
                        onAdded,
                        submitting,
                        alertMessage,
                        submittingText,
                    )
                }
            }
        }
    }
}
