/*
 * Builds the home screen's scrolling column of sections inside a pull-to-refresh box, reading each
 * section's data from State holders and passing taps to navigation callbacks. The duplicate,
 * history and recommended sections are composed only when their data is non-empty, while quick
 * actions, recent photos, albums and tags are always composed. Clicks on history or recommended
 * photos do not navigate; they write a list position into historyPreviewIndex or
 * recommendedPreviewIndex. Every long press stores the media in actionMenuMedia, so the owner of
 * these MutableStates decides what happens next.
 */
package cn.evnevel.aitake.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeAlbumItem
import cn.evnevel.aitake.data.model.HomeDuplicateGroup
import cn.evnevel.aitake.data.model.HomeHistoryYearGroup
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.data.model.TagPageItem

import java.util.Calendar

/** PullToRefreshBox 的内容 */
@Composable
internal fun BoxScope.HomeViewPullToRefreshContent(
    onNavigateToAllPhotos: () -> Unit,
    onNavigateToStarred: () -> Unit,
    onNavigateToLocalPhotos: () -> Unit,
    onNavigateToTagList: () -> Unit,
    onNavigateToDuplicateClean: () -> Unit,
    onNavigateToMediaList: (String, Int?, Int?, Int?) -> Unit,
    flattenedHistoryMedia: List<HomeMediaItem>,
    onNavigateToAllPhotosWithCreateTimeDesc: () -> Unit,
    onNavigateToAlbum: (Int, String) -> Unit,
    onNavigateToCreateAlbum: () -> Unit,
    onNavigateToAlbumTab: () -> Unit,
    onNavigateToCreateTag: () -> Unit,
    onNavigateToTagDetail: (Int, String) -> Unit,
    duplicateGroupsTotal: State<Int>,
    duplicateGroups: State<List<HomeDuplicateGroup>>,
    historyPhotos: State<List<HomeHistoryYearGroup>>,
    historyPreviewIndex: MutableState<Int>,
    actionMenuMedia: MutableState<HomeMediaItem?>,
    recommendedMedia: State<List<HomeMediaItem>>,
    recommendedPreviewIndex: MutableState<Int>,
    recentPhotos: State<List<HomeMediaItem>>,
    albumList: State<List<HomeAlbumItem>>,
    tagList: State<List<TagPageItem>>
) {
    // The scroll state is remembered across recompositions; because this is a plain scrolling
    // Column and not a lazy list, every section is composed at once.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState())
    ) {
        QuickActionsSection(
            onAllPhotosClick = onNavigateToAllPhotos,
            onStarredClick = onNavigateToStarred,
            onLocalPhotosClick = onNavigateToLocalPhotos,
            onTagsClick = onNavigateToTagList
        )
        // Visibility depends on the total count, not on the duplicateGroups list, so the section
        // can appear with whatever that list holds, even when it is empty.
        if (duplicateGroupsTotal.value > 0) {
            DuplicateSection(
                duplicateGroups = duplicateGroups.value,
                totalGroups = duplicateGroupsTotal.value,
                onNavigateToClean = onNavigateToDuplicateClean
            )
        }
        if (historyPhotos.value.isNotEmpty()) {
            // The date is read when the header action fires, not during composition.
            // Calendar.MONTH is zero-based, so on 5 March it passes month 3 and day 5, with the
            // first nullable argument null. A photo click looks up its position in
            // flattenedHistoryMedia, not in its year group. indexOf matches the first equal item,
            // and a miss returns -1, which leaves the index unchanged.
            HistorySection(
                historyPhotos = historyPhotos.value,
                onNavigateToHistory = {
                    val calendar = Calendar.getInstance()
                    onNavigateToMediaList("历史的今天", null, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
                },
                onPhotoClick = { media, _ ->
                    val index = flattenedHistoryMedia.indexOf(media)
                    if (index >= 0) historyPreviewIndex.value = index
                },
                onPhotoLongClick = { actionMenuMedia.value = it }
            )
        }
        // Here the position comes from the list the section hands back, not from recommendedMedia,
        // and a missing item leaves the preview index untouched.
        if (recommendedMedia.value.isNotEmpty()) {
            RecommendedSection(
                recommendedPhotos = recommendedMedia.value,
                onPhotoClick = { media, list ->
                    val index = list.indexOf(media)
                    if (index >= 0) recommendedPreviewIndex.value = index
                },
                onPhotoLongClick = { actionMenuMedia.value = it }
            )
        }
        // A tap ignores both the tapped item and the list and always opens the same titled media
        // list with every filter null. "More" goes to a separate all-photos view sorted by
        // creation time descending.
        RecentPhotosSection(
            recentPhotos = recentPhotos.value,
            onMediaTap = { _, _ -> onNavigateToMediaList("最近添加", null, null, null) },
            onMediaLongPress = { actionMenuMedia.value = it },
            onMoreClick = onNavigateToAllPhotosWithCreateTimeDesc
        )
        // Only the first three albums are passed, or fewer if the list is shorter. The section is
        // still composed when the list is empty.
        AlbumsSection(
            albums = albumList.value.take(3),
            onNavigateToAlbum = onNavigateToAlbum,
            onNavigateToCreateAlbum = onNavigateToCreateAlbum,
            onNavigateToAllAlbums = onNavigateToAlbumTab
        )
        // The tags section shares onNavigateToTagList with the quick-action tags button and also
        // shows at most three items.
        TagSection(
            tags = tagList.value.take(3),
            onNavigateToAllTags = onNavigateToTagList,
            onNavigateToCreateTag = onNavigateToCreateTag,
            onNavigateToTagDetail = onNavigateToTagDetail
        )
        // Adds 24 dp of space below the last section.
        Spacer(modifier = Modifier.height(24.dp))
    }
}
