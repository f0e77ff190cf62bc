package com.tallelio.terminal.chart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.ui.TerminalUI

internal suspend fun deleteAlertAndNotify(model: AppModel, ui: TerminalUI, id: Int) {
    // A failed server delete is ignored; the alert is still removed locally and reported.
    runCatching { model.api.deleteAlert(id) }
    model.alerts = model.alerts.filter { it.id != id }
    ui.notify("Alert deleted", icon = Icons.Filled.NotificationsOff)
}
