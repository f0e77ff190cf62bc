package com.tallelio.terminal.chart

import com.tallelio.terminal.core.Alert
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.ui.TerminalUI
import kotlinx.coroutines.CoroutineScope

/** Callback that passes the captured alert and chart state on to [handleAlertAction]. */
class AlertActionHandler(
    val alert: Alert?,
    val chartModel: ChartViewModel,
    val scope: CoroutineScope,
    val appModel: AppModel,
    val ui: TerminalUI
) : Function0<Unit> {
    /**
     * The alert may be null; it is forwarded unchanged, so handleAlertAction decides what null
     * means.
     */
    override fun invoke() {
        handleAlertAction(alert, chartModel, scope, appModel, ui);

    }
}
