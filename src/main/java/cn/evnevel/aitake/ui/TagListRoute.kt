package cn.evnevel.aitake.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.tag.TagListView
import cn.evnevel.aitake.ui.tag.TagListViewModel

class TagListRoute(
    private val tagListViewModel: TagListViewModel,
    private val navController: NavHostController,
    private val openCreateTagWhenOnTags: MutableState<Boolean>
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onTagClick = remember(navController) {
            { id: Int, tagName: String ->
                // A slash in the tag name would split the route path, and a "?", "#" or "%" would
                // cut or garble it, so the name is also encoded (navigation decodes it again).
                val safeTagName = Uri.encode(tagName.replace("/", "_"))
                // For example, id 3 and name "a/b?" give "media/tag/3/a_b%3F", which keeps the
                // route at four path segments.
                navController.navigate("media/tag/$id/$safeTagName") { launchSingleTop = true }
            }
        }
        // The shared flag must be reset once the view has handled it. Otherwise true would be
        // passed again on later recompositions.
        val onCreateTagHandled = remember { { openCreateTagWhenOnTags.value = false } }
        TagListView(tagListViewModel, onBack, onTagClick, openCreateTagWhenOnTags.value, onCreateTagHandled)
    }
}
