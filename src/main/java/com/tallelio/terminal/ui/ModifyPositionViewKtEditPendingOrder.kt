package com.tallelio.terminal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.MutableState

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.core.TpLevel
import com.tallelio.terminal.theme.TalleLioColors

internal suspend fun editPendingOrder(
    model: AppModel,
    order: PendingOrder,
    price: Double,
    levels: List<TpLevel>?,
    ui: TerminalUI,
    colors: TalleLioColors,
    onDismiss: () -> Unit,
    fail: (String) -> Unit,
    slStr: MutableState<String>,
    tpStr: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Stop-loss text that does not parse becomes null. A null ladder is sent as an empty list,
        // and the typed take-profit is used instead.
        val state = model.api.modifyPending(
            order.id,
            price,
            slStr.value.toDoubleOrNull(),
            // the first ladder level takes precedence over the typed take-profit
            levels?.firstOrNull()?.price ?: tpStr.value.toDoubleOrNull(),
            levels ?: emptyList(),
        )
        // The new state is applied before the notice and dismiss, so the dialog closes only after
        // a successful update.
        model.apply(state)
        ui.notify(order.symbol + " order updated", colors.gold, Icons.Filled.ErrorOutline)
        onDismiss()
    } catch (e: Exception) {
        fail(e.localizedMessage)
    }
    // Clears the busy flag after both success and failure.
    busy.value = false
}
