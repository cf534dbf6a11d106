/*
 * Stars the given ids through the API. Only when the response data is exactly true does it mark
 * the matching items in the view model's list as starred and call onSuccess.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.AddRemoveStarRequest
import cn.evnevel.aitake.data.api.ApiClient
import kotlinx.coroutines.flow.update

internal suspend fun batchAddStar(ids: List<Int>, viewModel: MediaListViewModel, onSuccess: () -> Unit) {
    try {
        val api = ApiClient.rogApi
        val resp = api.addStar(AddRemoveStarRequest(ids))
        if (resp.data == true) {
            // Item ids are strings, so an id that does not parse as Int never matches.
            viewModel._mediaList.update { list -> list.map { item -> if (item.id.toIntOrNull() in ids) item.copy(starred = true) else item } }
            onSuccess()
        } else viewModel._alertMessage.value = "收藏失败，请稍后重试"
    } catch (e: Exception) { viewModel._alertMessage.value = "收藏失败: ${e.message}" }
}
