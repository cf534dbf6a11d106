/*
 * Fetches the user profile and copies its id into the view model's currentUserId.
 */
package cn.evnevel.aitake.ui

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.ui.group.GroupMediaViewModel

suspend fun loadCurrentUserId(viewModel: GroupMediaViewModel) {
    // Any exception or a nonzero code leaves currentUserId as it was.
    try {
        val result = ApiClient.rogApi.getProfile()
        if (result.code == 0 && result.data != null) {
            viewModel.currentUserId =
                result.data.id?.toInt()
        }
    } catch (_: Exception) {
    }
}
