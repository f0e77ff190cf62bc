package com.tallelio.terminal.chart

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.ui.TerminalUI
import com.tallelio.terminal.ui.TicketRequest

import kotlin.math.pow
import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope

/**
 * Handles one press-and-drag on the chart: shows a live price while pressed, then on release
 * applies the last valid price according to the armed pick mode.
 */
internal suspend fun AwaitPointerEventScope.chartPickDrag(
    density: Float, vm: ChartViewModel, model: AppModel, ui: TerminalUI,
    pickDragPrice: MutableState<Double?>, armedPick: MutableState<Int>,
    alertDraftPrice: MutableState<Double?>, armedPendTarget: MutableState<Int?>,
    scope: CoroutineScope, pendingDraftPrice: MutableState<Double?>,
    volume: MutableState<Double>,
) {
    val pDown = awaitFirstDown()
    // chart size in dp, taken once at the down: the size of the latest pointer event, so the
    // context bar that arming the pick brought is already accounted for
    val chartSize = Size(size.width / density, size.height / density)
    pDown.consume()
    fun priceOf(size: Size, y: Float): Double {
        val l = ChartLayout.make(size, vm)
        // Pointer positions are in pixels; dividing by density matches them to the dp chart size.
        return l.priceAt(y / density)
    }
    val p0 = priceOf(chartSize, pDown.position.y)
    var lastDragPrice = p0
    try {
        if (p0.isFinite() && p0 > 0.0) {
            pickDragPrice.value = p0
        }
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.pressed } ?: break
            val p = priceOf(chartSize, change.position.y)
            if (p.isFinite() && p > 0.0) {
                pickDragPrice.value = p; lastDragPrice = p
            }
            change.consume()
        }
    } finally {
        // Clears the preview even if the gesture is cancelled mid-drag.
        pickDragPrice.value = null
    }
    val mode = armedPick.value
    // Disarmed on every release, even when no usable price was picked.
    armedPick.value = 0
    if (lastDragPrice.isFinite() && lastDragPrice > 0.0) {
        val digits = model.digits(vm.symbol)
        val factor = 10.0.pow(digits)
        // Snaps to the symbol's digits, e.g. 5 digits: 1.234567 becomes 1.23457.
        val rounded = (lastDragPrice * factor).roundToLong() / factor
        when (mode) {
            1 -> {
                alertDraftPrice.value = rounded
            }
            3,
            4 -> {
                armedPendTarget.value?.let { ticket ->
                    model.commitPendLevelSet(scope, vm, ui, ticket, rounded, mode == 3)
                }
            }
            else -> {
                pendingDraftPrice.value = rounded
                // No side: the ticket takes it from the picked price against the market.
                ui.ticket = TicketRequest(symbol = vm.symbol, pending = true,
                    volume = volume.value, price = rounded)
            }
        }
        armedPendTarget.value = null
    }
}
