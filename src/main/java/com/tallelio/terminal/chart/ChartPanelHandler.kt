package com.tallelio.terminal.chart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.tallelio.terminal.core.Alert
import com.tallelio.terminal.core.AppModel
import kotlinx.coroutines.CoroutineScope

/** Callback that passes the captured chart state on to [handleChartPanel]. */
class ChartPanelHandler(
    val appModel: AppModel,
    val alert: MutableState<Alert?>,
    val forceShowContent: MutableState<Boolean>,
    val chartModel: ChartViewModel,
    val haptic: HapticFeedback,
    val scope: CoroutineScope,
    val contentVisible: MutableState<Boolean>,
    val starredSymbols: MutableState<MutableList<String?>>,
    val starAdding: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Passes the MutableState holders rather than their values, so handleChartPanel reads
        // state as it is when the callback fires, and its writes reach the composition.
        handleChartPanel(appModel, alert, forceShowContent, chartModel, haptic, scope, contentVisible, starredSymbols, starAdding);

    }
}
