/*
 * Suspends while showing a snackbar that asks for the content to be filled in.
 */
package cn.evnevel.aitake.ui.feedback

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMissingContentSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("请填写内容")
}
