/*
 * Deletes a price alert on the server, then removes it from the local list and notifies the user.
 */
package com.tallelio.terminal.chart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Warning

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.ui.TerminalUI

internal suspend fun deleteAlertAndNotify(model: AppModel, ui: TerminalUI, id: Int) {
    // A failed server delete keeps the alert and reports the failure.
    try { model.api.deleteAlert(id) } catch (e: Exception) {
        ui.notify(e.localizedMessage ?: "Alert not deleted", icon = Icons.Filled.Warning, error = true); return
    }
    // Runs only after the server call returns without throwing; filtering by id leaves the list
    // unchanged if no entry matches.
    model.alerts = model.alerts.filter { it.id != id }
    ui.notify("Alert deleted", icon = Icons.Filled.NotificationsOff)
}
