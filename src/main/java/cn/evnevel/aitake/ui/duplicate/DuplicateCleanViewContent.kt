/*
 * Renders the duplicate-clean screen body from observed state as one of four views: a centered
 * spinner, a completed section, an empty section, or the scrollable list of duplicate groups. The
 * class keeps the State handles its caller passes in and reads their values only inside invoke, so
 * the shown view follows those states as they change. Each list row is drawn by
 * DuplicateItemContent, which gets the view model, the selection map and the mutable preview group
 * and index. The completed and empty sections both take onBack as their click handler.
 */
package cn.evnevel.aitake.ui.duplicate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeDuplicateGroup
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary

internal class DuplicateCleanViewContent(
    private val onBack: () -> Unit,
    private val loading: State<Boolean>,
    private val groups: State<List<HomeDuplicateGroup>>,
    private val isCompleted: State<Boolean>,
    private val selectedMap: State<Map<Int, List<Int>>>,
    private val viewModel: DuplicateCleanViewModel,
    private val total: State<Int>,
    private val previewGroup: MutableState<HomeDuplicateGroup?>,
    private val previewIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied once on this outer box, so every branch below sits
        // inside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Branch order matters. A reload that still has groups skips the spinner and keeps the
            // list, because the first case needs an empty list. The completed section outranks
            // both the empty view and the list. For example, loading true with 3 groups falls
            // through to the list.
            when {
                loading.value && groups.value.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown only while the first load runs and no group has arrived yet.
                    CircularProgressIndicator()
                }

                isCompleted.value -> CompletedSection(onClick = onBack)
                // Reached only after the spinner case failed, so an empty list here means loading
                // has finished.
                groups.value.isEmpty() && !loading.value -> EmptySection(onClick = onBack)
                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = if (groups.value.isNotEmpty()) 80.dp else 0.dp)
                ) {
                    // ProgressSection always gets 1 as its first argument, followed by the current
                    // group count and the total count.
                    ProgressSection(1, groups.value.size, total.value)

                    // This heading stays fixed above the list and does not scroll with it.
                    Text(
                        text = "选择要保留的照片",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = aitakeTextSecondary
                    )

                    // The key and content-type helpers receive the same groups.value list that
                    // DuplicateItemContent indexes into. This keeps each index mapped to the same
                    // group across all three.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Keying by groupId keeps each item's state with its group when the list
                        // changes.
                        items(
                            groups.value.size,
                            key = DuplicateItemKey({ it.groupId }, groups.value),
                            contentType = DuplicateItemContentType(DuplicateNoContentType, groups.value)
                        ) { index ->
                            DuplicateItemContent(
                                index = index,
                                items = groups.value,
                                viewModel = viewModel,
                                selectedMap = selectedMap,
                                previewGroup = previewGroup,
                                previewIndex = previewIndex
                            )
                        }
                    }
                }
            }
        }
    }
}
