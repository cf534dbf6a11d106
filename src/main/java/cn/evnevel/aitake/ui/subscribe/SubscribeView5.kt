package cn.evnevel.aitake.ui.subscribe

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.model.VipPlanDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pay button whose state holders are shared with the caller; clicking reads and writes them
 * directly.
 */
class SubscribeView5(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigateToPayWeb: (url: String, title: String) -> Unit,
    private val selectedPlan: MutableState<VipPlanDto?>,
    private val selectedPayMethod: MutableState<PayMethod?>,
    private val snackbarHostState: SnackbarHostState,
    private val showPayDialog: MutableState<Boolean>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                onPlanClick(
                    scope,
                    selectedPlan,
                    selectedPayMethod,
                    snackbarHostState,
                    showPayDialog,
                    context,
                    onNavigateToPayWeb,
                    loading
                )
            },
            content = `ComposableSingletons$SubscribeViewKt`.lambda_1
        )
    }

    private fun onPlanClick(
        scope: CoroutineScope,
        selectedPlan: MutableState<VipPlanDto?>,
        selectedPayMethod: MutableState<PayMethod?>,
        snackbarHostState: SnackbarHostState,
        showPayDialog: MutableState<Boolean>,
        context: Context,
        onNavigateToPayWeb: (url: String, title: String) -> Unit,
        loading: MutableState<Boolean>
    ) {
        // With no plan or no pay method selected, the click does nothing and shows no message.
        val plan = selectedPlan.value ?: return
        val method = selectedPayMethod.value ?: return
        // A plan without a usable code only produces a snackbar message
        val planCode = plan.planCode?.takeIf { it.isNotBlank() } ?: run {
            scope.launch {
                showPlanMissing(snackbarHostState)
            }
            return
        }

        // The dialog closes synchronously before payment starts, so it is dismissed even while
        // payWithPlan is still running.
        showPayDialog.value = false
        // Payment runs in the caller's scope, so it outlives this click handler but is cancelled
        // with that scope.
        scope.launch {
            payWithPlan(
                planCode = planCode,
                snackbarHostState = snackbarHostState,
                method = method,
                context = context,
                onNavigateToPayWeb = onNavigateToPayWeb,
                loading = loading
            )
        }

    }
}
