package com.tallelio.terminal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.MutableState

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.core.TpLevel
import com.tallelio.terminal.theme.TalleLioColors

internal suspend fun modifyPositionSubmit(
    model: AppModel,
    position: Position,
    levels: List<TpLevel>?,
    ui: TerminalUI,
    colors: TalleLioColors,
    onDismiss: () -> Unit,
    fail: (String) -> Unit,
    slStr: MutableState<String>,
    tpStr: MutableState<String>,
    trailStr: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Stop-loss or trail text that does not parse becomes null. A null or empty ladder falls
        // back to the typed take-profit.
        val state = model.api.modifyPosition(
            position.id,
            slStr.value.toDoubleOrNull(),
            // the first ladder level takes precedence over the typed take-profit
            levels?.firstOrNull()?.price ?: tpStr.value.toDoubleOrNull(),
            trailStr.value.toDoubleOrNull(),
            levels ?: emptyList(),
        )
        // The dialog is dismissed only after the returned state is applied.
        model.apply(state)
        ui.notify(position.symbol + " updated", colors.accent, Icons.Filled.ErrorOutline)
        onDismiss()
    } catch (e: Exception) {
        fail(e.localizedMessage)
    }
    // Clears the busy flag after both success and failure.
    busy.value = false
}
