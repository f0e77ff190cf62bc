package com.tallelio.terminal.ui

import androidx.compose.runtime.MutableState

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.theme.TalleLioColors

import kotlinx.coroutines.CoroutineScope

/**
 * Captures every value modifyPendingAction needs, so the call can run later without arguments; the
 * state holders are shared references.
 */
class ModifyPositionViewKtExternalSyntheticLambda7(
    val ladder: TpLadderState,
    val fail: (String) -> Unit,
    val order: PendingOrder,
    val scope: CoroutineScope,
    val priceStr: MutableState<String>,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val model: AppModel,
    val ui: TerminalUI,
    val colors: TalleLioColors,
    val onDismiss: () -> Unit,
    val slStr: MutableState<String>,
    val tpStr: MutableState<String>,
) : () -> Any? {

    /**
     * Returns exactly what modifyPendingAction returns.
     */
    override fun invoke(): Any? {
        return modifyPendingAction(ladder, fail, order, scope, priceStr, error, busy, model, ui, colors, onDismiss, slStr, tpStr)
    }
}
