package com.tallelio.terminal.ui

import androidx.compose.runtime.MutableState

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.theme.TalleLioColors

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value modifyPositionAction needs, fixed at construction, so a caller can run it
 * later without passing arguments.
 */
class ModifyPositionViewKtExternalSyntheticLambda16(
    val ladder: TpLadderState,
    val fail: (String) -> Unit,
    val price: Double?,
    val position: Position,
    val scope: CoroutineScope,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val model: AppModel,
    val latestPosition: Position,
    val ui: TerminalUI,
    val colors: TalleLioColors,
    val onDismiss: () -> Unit,
    val slStr: MutableState<String>,
    val tpStr: MutableState<String>,
    val trailStr: MutableState<String>,
) : () -> Any? {

    /**
     * Returns exactly what modifyPositionAction returns.
     */
    override fun invoke(): Any? {
        return modifyPositionAction(ladder, fail, price, position, scope, error, busy, model, latestPosition, ui, colors, onDismiss, slStr, tpStr, trailStr)
    }
}
