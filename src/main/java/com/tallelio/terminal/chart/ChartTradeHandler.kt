package com.tallelio.terminal.chart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.tallelio.terminal.core.AppModel
import kotlinx.coroutines.CoroutineScope

/** Callback that passes the captured chart state on to [handleChartTrade]. */
class ChartTradeHandler(
    val chartModel: ChartViewModel,
    val appModel: AppModel,
    val chartHasContent: MutableState<Boolean?>,
    val lastTradeSide: MutableState<String?>,
    val ladderDismissedSymbol: MutableState<String?>,
    val haptic: HapticFeedback,
    val scope: CoroutineScope,
    val palStrip: MutableState<Boolean?>,
    val palBuy: MutableState<Boolean?>,
    val palStar: MutableState<Boolean?>
) : Function0<Unit> {
    override fun invoke() {
        // Takes the same fields in the same order as ChartStripHandler; only the target function
        // differs, so keep both argument lists matching.
        handleChartTrade(chartModel, appModel, chartHasContent, lastTradeSide, ladderDismissedSymbol, haptic, scope, palStrip, palBuy, palStar);

    }
}
