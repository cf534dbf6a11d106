/*
 * Shows the group list and turns a picked group, with an optional album, into a navigation to the
 * group media screen. The route carries the ids, cleaned names and an admin flag.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.group.GroupListView
import cn.evnevel.aitake.ui.group.GroupListViewModel

internal class GroupListRoute(
    private val groupListViewModel: GroupListViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        GroupListView(groupListViewModel) { groupId, groupName, albumId, albumName, isAdmin ->
            val safeGroupName = groupName.replace("/", "_").replace(" ", "_")
            val safeAlbumName = albumName?.replace("/", "_")?.replace(" ", "_") ?: ""
            // GroupMediaRoute treats only "1" as admin.
            val admin = if (isAdmin) "1" else "0"
            // The album form is used only when both album id and name are present.
            if (albumId != null && albumName != null)
                navController.navigate("group_media/$groupId/$safeGroupName/$albumId/$safeAlbumName/$admin") {
                    // Avoids stacking a duplicate when the same destination is already on top.
                    launchSingleTop = true
                }
            else
                navController.navigate("group_media/$groupId/$safeGroupName/$admin") {
                    launchSingleTop = true
                }
        }
    }
}
