/*
 * Fetches the profile and copies its id onto the view model; a failed request, a nonzero code or
 * null data leaves currentUserId unchanged.
 */
package cn.evnevel.aitake.ui.share

import cn.evnevel.aitake.data.api.ApiClient

suspend fun loadCurrentUserId(viewModel: MediaShareDetailViewModel) {
    val result = try {
        ApiClient.rogApi.getProfile()
    } catch (_: Exception) {
        return
    }

    try {
        if (result.code == 0 && result.data != null) {
            // A null id sets currentUserId to null.
            viewModel.currentUserId = result.data.id?.toInt()
        }
    } catch (_: Exception) {
    }
}
