package com.tallelio.terminal.chart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import com.tallelio.terminal.core.Alert

/** Deletes the alert on the server (failures are ignored), drops it from AppModel.alerts,
 *  and dismisses the sheet when no active alerts remain for this symbol. */
private suspend fun deleteAlertAndDismiss(
    model: com.tallelio.terminal.core.AppModel,
    ui: com.tallelio.terminal.ui.TerminalUI,
    onDismiss: () -> Unit,
    alert: Alert,
    deletingId: androidx.compose.runtime.MutableState<Int?>,
    symbol: String
) {
    // Failure is swallowed; the alert is still removed locally and reported deleted.
    runCatching { model.api.deleteAlert(alert.id) }
    model.alerts = model.alerts.filterNot { it.id == alert.id }
    ui.notify("Alert deleted", icon = Icons.Filled.NotificationsOff)
    deletingId.value = null
    // Only untriggered alerts for this symbol keep the sheet open.
    val stillActive = model.alerts.any {
        it.symbol == symbol && it.triggeredAt == null
    }
    if (!stillActive) onDismiss()
}
