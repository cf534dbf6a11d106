package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.group.GroupMediaView
import cn.evnevel.aitake.ui.group.GroupMediaViewModel

private class GroupMediaRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing or non-numeric groupId falls back to 0.
        val groupId = backStackEntry.arguments?.getString("groupId")?.toIntOrNull() ?: 0
        val groupName = backStackEntry.arguments?.getString("groupName")
        val isAdmin = backStackEntry.arguments?.getString("isAdmin") == "1"
        // This instance lives only while this composable stays in composition, and the assignments
        // below run again on every recomposition.
        val groupMediaViewModel =
            androidx.compose.runtime.remember { GroupMediaViewModel() }
        groupMediaViewModel.groupId = groupId
        groupMediaViewModel.albumId = null
        groupMediaViewModel.groupAdmin = isAdmin
        // 加载当前用户 ID
        androidx.compose.runtime.LaunchedEffect(Unit) {
            try {
                val result = cn.evnevel.aitake.data.api.ApiClient.rogApi.getProfile()
                if (result.code == 0 && result.data != null) {
                    groupMediaViewModel.currentUserId =
                        (result.data as cn.evnevel.aitake.data.model.UserProfileDto).id?.toInt()
                }
            } catch (_: Exception) {
            }
        }
        GroupMediaView(
            groupMediaViewModel,
            "群组",
            { navController.popBackStack() },
            true
        )
    }
}
