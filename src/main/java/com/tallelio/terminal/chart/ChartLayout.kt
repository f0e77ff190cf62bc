/*
 * Turns a canvas size and a chart view model into a fixed geometry, then maps between candle
 * indices, times, prices and pixels. make reads the visible range, splits the height into a main
 * pane and equal lower panes, and finds the price span from visible highs and lows, Bollinger
 * bands and live quotes, then pads, scales and shifts it. The instance holds only the values
 * passed in, so x, y, indexAt and priceAt are pure functions of them.
 */
package com.tallelio.terminal.chart

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.tallelio.terminal.core.Candle
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** The stateless price↔pixel math for the chart. */
class ChartLayout(
    val size: Size,
    val start: Int,
    val end: Int,
    val candles: List<Candle>,
    val mainRect: Rect,
    val lowerRects: List<Rect>,
    val lo: Double,
    val hi: Double,
    val rightPad: Float,
    val timeAxisH: Float,
    val rightGap: Float,
) {
    /**
     * At least 1, so candleWidth never divides by zero on an empty range.
     */
    val n: Int get() = (end - start).coerceAtLeast(1)
    /**
     * For example, a 600 px main rect, an 18 px gap and 58 bars give 10 px per candle; the width
     * never drops below 0.5 px.
     */
    val candleWidth: Float get() = maxOf(0.5f, (mainRect.width - rightGap) / n)

    /**
     * Returns the slot centre, so index start lands half a candle right of the left edge.
     */
    fun x(i: Int): Float = mainRect.left + (i - start + 0.5f) * candleWidth
    /**
     * Clamped to the candle list; with no candles the result is -1.
     */
    fun indexAt(px: Float): Int =
        min(max(start + floor((px - mainRect.left) / candleWidth).toInt(), 0), candles.size - 1)
    fun y(price: Double): Float {
        // A flat or inverted span puts every price on the vertical centre.
        if (hi <= lo) return mainRect.center.y
        // Inverted axis: lo maps to the bottom edge and hi to the top.
        return (mainRect.bottom - ((price - lo) / (hi - lo)) * mainRect.height).toFloat()
    }
    fun priceAt(py: Float): Double {
        // Inverse of y; a collapsed pane returns lo.
        if (mainRect.height <= 0) return lo
        return lo + ((mainRect.bottom - py) / mainRect.height).toDouble() * (hi - lo)
    }
    fun timeAt(i: Int): Double = if (i in candles.indices) candles[i].t.toDouble() else 0.0

    fun xForTime(t: Double, tfMinutes: Int): Float {
        // Candle duration in milliseconds, e.g. 5 minutes gives 300000.
        val step = tfMinutes * 60000.0
        val lastCandle = candles.lastOrNull() ?: return 0f
        val firstCandle = candles.firstOrNull() ?: return 0f
        // Past the last candle it extrapolates, so 600000 ms later at 5 minutes sits two candle
        // widths right.
        if (t >= lastCandle.t) return x(candles.size - 1) + (((t - lastCandle.t) / step).toFloat() * candleWidth)
        if (t <= firstCandle.t) return x(0) - (((firstCandle.t - t) / step).toFloat() * candleWidth)
        // Between the ends it snaps to the nearest candle time by a linear scan.
        var bestIdx = 0
        var bestD = Double.MAX_VALUE
        candles.forEachIndexed { i, c ->
            val d = Math.abs(c.t - t)
            if (d < bestD) { bestD = d; bestIdx = i }
        }
        return x(bestIdx)
    }
    fun screenPoint(dp: DataPoint, tfMinutes: Int): Offset = Offset(xForTime(dp.t, tfMinutes), y(dp.price))

    companion object {
        fun make(size: Size, vm: ChartViewModel): ChartLayout {
            val n = vm.visibleRange()
            val start = n.first
            val end = n.second

            val rightPad = 58f
            val timeAxisH = 20f
            val width = size.width - rightPad
            val height = size.height - timeAxisH

            val paneIds = vm.indicators.lowerPaneIDs
            // Each lower pane takes 24% of the height, capped at 120 px, and the main pane gets
            // the rest.
            val lowerH = if (paneIds.isEmpty()) 0f else minOf(120f, height * 0.24f)
            val mainH = height - lowerH * paneIds.size
            val mainRect = Rect(0f, 0f, width, mainH)
            val lowerRects = paneIds.indices.map { i ->
                val top = mainH + i * lowerH
                Rect(0f, top, width, top + lowerH)
            }

            var lo = Double.MAX_VALUE
            var hi = -Double.MAX_VALUE
            if (end > start) {
                // Bands use the whole close series so their arrays line up with candle indices.
                val pv = vm.candles.map { it.c }
                for (i in start until end) { val c = vm.candles[i]; lo = minOf(lo, c.l); hi = maxOf(hi, c.h) }
                if (vm.indicators.bbOn) {
                    val bb = TA.bollinger(pv, vm.indicators.bbPeriod, vm.indicators.bbMult)
                    for (i in start until end) {
                        bb.upper[i]?.let { hi = maxOf(hi, it) }
                        bb.lower[i]?.let { lo = minOf(lo, it) }
                    }
                }
                // The range reaches the last candle, so live bid and ask widen the span.
                if (end >= vm.candles.size) { // forming candle in view
                    if (vm.liveBid > 0) { lo = minOf(lo, vm.liveBid); hi = maxOf(hi, vm.liveBid) }
                    if (vm.liveAsk > 0) { lo = minOf(lo, vm.liveAsk); hi = maxOf(hi, vm.liveAsk) }
                }
            }
            if (lo > hi) { lo = 0.0; hi = 1.0 }

            // Adds 6% margin on each side, e.g. 100..110 becomes 99.4..110.6.
            val pad = (hi - lo) * 0.06
            var loP = lo - pad
            var hiP = hi + pad
            if (vm.priceScale != 1.0 && hiP > loP) {
                // A scale of 2 halves the span around its midpoint.
                val mid = (loP + hiP) / 2; val half = (hiP - loP) / 2 / vm.priceScale
                loP = mid - half; hiP = mid + half
            }
            val range = hiP - loP
            if (vm.priceOffset != 0.0 && hiP > loP) {
                // Shifts both bounds by a fraction of the padded span.
                loP += range * vm.priceOffset; hiP += range * vm.priceOffset
            }

            val visibleBars = maxOf(1, end - start)
            val candleW = width / visibleBars
            // An 18 px right gap that shrinks as offset grows and stops at zero.
            val scaledRight = maxOf(0f, 18f - (vm.offset * candleW).toFloat())

            return ChartLayout(size, start, end, vm.candles, mainRect, lowerRects, loP, hiP, rightPad, timeAxisH, scaledRight)
        }
    }
}
