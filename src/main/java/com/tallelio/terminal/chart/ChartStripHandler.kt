package com.tallelio.terminal.chart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.tallelio.terminal.core.AppModel
import kotlinx.coroutines.CoroutineScope

/** Callback that passes the captured chart state on to [handleChartStrip]. */
class ChartStripHandler(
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
        // Holders are forwarded, not values, so handleChartStrip sees state as of when the
        // callback fires, not when this handler was built.
        handleChartStrip(chartModel, appModel, chartHasContent, lastTradeSide, ladderDismissedSymbol, haptic, scope, palStrip, palBuy, palStar);

    }
}
