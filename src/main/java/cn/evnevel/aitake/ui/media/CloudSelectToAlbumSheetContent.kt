/*
 * Renders a sheet body that shows the count of selected items with a cancel button and a confirm
 * button. On confirm, the selected string ids become ints and are either passed to
 * onConfirmSelected in the same call or handed to copyMediaToAlbum in a coroutine launched in
 * scope. The caller owns selectedIds, submitting and errorMessage. submitting disables both
 * buttons and blocks repeat confirms while work is running.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 已选张数 + 取消 + 确定（同步或异步 `onConfirmSelected`）。
 */
@Composable
internal fun CloudSelectToAlbumSheetContent(
    selectedIds: MutableState<Set<String>>,
    onDismiss: () -> Unit,
    onConfirmSelected: ((selectedIntIds: List<Int>) -> Unit)?,
    scope: CoroutineScope,
    albumId: Int,
    onAdded: () -> Unit,
    submitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    sheetBusyLabel: String,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "已选 ${selectedIds.value.size} 张",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is disabled while submitting, so this button cannot dismiss the sheet during
            // a submit.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                enabled = !submitting.value,
            ) { CloudSelectToolbarCloseLabel() }
            // The lambda reads selectedIds.value and submitting.value only when clicked, so a
            // change in the selection does not require a new lambda.
            val confirmClick = remember(onConfirmSelected, scope, albumId, onAdded, onDismiss) {
                {
                    // Repeats the button's enabled condition, so a second click that arrives
                    // before recomposition disables the button does nothing.
                    if (selectedIds.value.isNotEmpty() && !submitting.value) {
                        submitting.value = true
                        // Ids that are not integers are dropped silently. For example,
                        // {"3","x","7"} yields [3,7]. If every id fails to parse, the list is
                        // empty, but the call still goes ahead.
                        val selectedIntIds = selectedIds.value.mapNotNull { it.toIntOrNull() }
                        if (onConfirmSelected != null) {
                            try {
                                // This path treats the return of onConfirmSelected as completion.
                                // Any work it starts without waiting on does not keep submitting
                                // set.
                                onConfirmSelected(selectedIntIds)
                            } catch (e: Exception) {
                                // e.message can be null, which shows as "null" in the text.
                                errorMessage.value = "操作失败: ${e.message}"
                            } finally {
                                // Runs after both success and failure, so the buttons are enabled
                                // again in either case.
                                submitting.value = false
                            }
                        } else {
                            // Here submitting stays true when the click returns; the state is
                            // handed to copyMediaToAlbum along with errorMessage.
                            scope.launch {
                                copyMediaToAlbum(
                                    ids = selectedIntIds,
                                    targetAlbumId = albumId,
                                    onSuccess = onAdded,
                                    onDismissDialog = onDismiss,
                                    alertMessageState = errorMessage,
                                    isSubmittingState = submitting,
                                )
                            }
                        }
                    }
                }
            }
            Button(
                onClick = confirmClick,
                modifier = Modifier.weight(1f),
                enabled = selectedIds.value.isNotEmpty() && !submitting.value,
            ) {
                // The busy label replaces "确定" for as long as submitting stays true.
                Text(if (submitting.value) sheetBusyLabel else "确定")
            }
        }
    }
}
