/*
 * Shows a full-width padded button that calls submitKeep with an empty completion callback. The
 * button is disabled while submitting is true.
 */
package cn.evnevel.aitake.ui.duplicate

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeDuplicateGroup

@Composable
internal fun DuplicateSubmitButton(
    viewModel: DuplicateCleanViewModel,
    submitting: State<Boolean>,
    groups: State<List<HomeDuplicateGroup>>,
) {
    Button(
        onClick = { viewModel.submitKeep {} },
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        enabled = !submitting.value,
    ) {
        // The label reads the same submitting state, plus the current group list for its count.
        DuplicateSubmitLabel(submitting, groups)
    }
}
