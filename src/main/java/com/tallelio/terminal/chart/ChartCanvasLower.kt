/*
 * Draws the chart's lower indicator panes, the user's drawings with the measure card, and the
 * crosshair onto a Compose DrawScope. Every function reads the same ChartRenderContext (view
 * model, colours, price digits) and ChartLayout (visible index range l.start until l.end, x/y and
 * time/price mapping, pane rects). drawLowerPanes gives each enabled indicator the next lower rect
 * and clips to it. Each pane then computes its series with TA, maps values to y through paneY,
 * strokes them and adds a label and a right-edge scale from paneAxis. drawDrawings clips to the
 * main rect and sends every stored drawing, plus the in-progress preview, to drawOne, which
 * branches on the tool.
 */
package com.tallelio.terminal.chart

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import com.tallelio.terminal.core.Timeframe
import com.tallelio.terminal.theme.Fmt
import com.tallelio.terminal.theme.hexColor
import java.util.Locale
import kotlin.math.*

/**
 * Chart canvas — the lower indicator panes, generic pane helpers, the drawing tools with the
 * measure card, and the crosshair overlay.
 */
// MARK: - Panes
// =========================================================================================
// Divider lines above every lower pane rect, then each enabled pane in a fixed order, each one
// taking the next lower rect and drawn clipped to it.
fun DrawScope.drawLowerPanes(r: ChartRenderContext, l: ChartLayout) {
    // Series are built once over the whole candle list and shared by the panes, so series index i
    // is candle index i and matches l.x(i).
    val ind = r.vm.indicators
    val closes = r.vm.candles.map { it.c }
    val highs = r.vm.candles.map { it.h }
    val lows = r.vm.candles.map { it.l }

    // Shared counter for nextRect. Panes claim rects in the order of the if-chain below (RSI,
    // MACD, Stoch, ATR, CCI, Williams, ROC, Volume). A pane enabled after the rects run out gets
    // null and is skipped.
    var paneIndex = 0
    // Divider lines (drawn for every lower rect that exists).
    for (rect in l.lowerRects) {
        // Drawn for every rect, even one no pane claims. The line runs past rect.right by rightPad
        // so it also crosses the axis gutter.
        drawLine(r.colors.chartDivider, Offset(0f, rect.top), Offset(rect.right + l.rightPad, rect.top), 1f)
    }

    fun nextRect(): Rect? {
        if (paneIndex >= l.lowerRects.size) return null
        val rect = l.lowerRects[paneIndex]
        paneIndex += 1
        return rect
    }

    // The clip is widened by rightPad so axis labels and the value pill drawn at rect.right + 2
    // stay visible, while anything above or below the pane is cut off.
    if (ind.rsiOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawRSI(r, l, rect, closes) } }
    if (ind.macdOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawMACD(r, l, rect, closes) } }
    if (ind.stochOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawStoch(r, l, rect, highs, lows, closes) } }
    if (ind.atrOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawATR(r, l, rect, highs, lows, closes) } }
    if (ind.cciOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawCCI(r, l, rect, highs, lows, closes) } }
    if (ind.williamsOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawWilliams(r, l, rect, highs, lows, closes) } }
    if (ind.rocOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawROC(r, l, rect, closes) } }
    if (ind.volOn) nextRect()?.let { rect -> clipRect(0f, rect.top, rect.right + l.rightPad, rect.bottom) { drawVolume(r, l, rect) } }
}

// MARK: - Generic pane helpers
// =========================================================================================

// Vertical position within a pane: value 1 near top, 0 near bottom.
private fun paneY(r: ChartRenderContext, rect: Rect, id: String, frac: Double, anchorBottom: Boolean = false): Float {
    // The 7 px inset keeps lines off the pane edges. Example: top 100, bottom 200 gives 107..193,
    // and frac 0.5 gives 193 - 0.5 * 86 = 150. Fractions outside 0..1 land past the inset and are
    // cut by the pane clip. max(1f, …) keeps a positive span in panes shorter than 14 px.
    val inset = 7f
    val top = rect.top + inset
    val bottom = rect.bottom - inset
    return (bottom - frac.toFloat() * max(1f, bottom - top))
}

private fun DrawScope.strokeInPane(
    r: ChartRenderContext,
    l: ChartLayout,
    series: Array<Double?>,
    y: (Double) -> Float,
    color: Color,
    width: Float = 1.3f,
) {
    // One path covers the visible range. A null value breaks it, so warm-up gaps are never
    // bridged, and the next non-null value restarts with moveTo.
    val path = Path()
    var started = false
    for (i in l.start until l.end) {
        // Indices past the end of the series count as gaps rather than throwing.
        val value = if (i < series.size) series[i] else null
        if (value == null) {
            started = false
            continue
        }
        val point = Offset(l.x(i), y(value))
        if (started) path.lineTo(point.x, point.y) else { path.moveTo(point.x, point.y); started = true }
    }
    drawPath(path, color, style = Stroke(width = width))
}

private fun DrawScope.paneLevel(r: ChartRenderContext, rect: Rect, y: Float) {
    // Dashed horizontal reference level, such as RSI 30/70, from x 0 to rect.width.
    drawLine(r.colors.chartGrid, Offset(0f, y), Offset(rect.width, y), 1f, pathEffect = dash(3f, 3f))
}

private fun DrawScope.paneLabel(r: ChartRenderContext, rect: Rect, text: String) {
    // Pane title sits 4 px in from the left edge and 8 px below the pane top.
    chartText(r, text, 4f, rect.top + 8, 9f, r.colors.chartAxisText, FontWeight.SemiBold, 0f)
}

/**
 * Takes the last non-null entry of the whole series, not the visible range, so the pill shows the
 * latest value even when the chart is scrolled back.
 */
private fun lastValue(s: Array<Double?>): Double? = s.lastOrNull { it != null }

private fun paneNum(v: Double): String {
    // Precision follows magnitude: 1234.5 → "1235", 3.14159 → "3.14", 0.012345 → "0.0123".
    // Locale.US keeps '.' as the decimal separator.
    val a = abs(v)
    return when {
        a >= 100 -> String.format(Locale.US, "%.0f", v)
        a >= 1 -> String.format(Locale.US, "%.2f", v)
        else -> String.format(Locale.US, "%.4f", v)
    }
}

// Keep a scale label inside the pane so it can't spill over the main pane / neighbouring pane.
private fun clampToPane(rect: Rect, f: Float): Float {
    val inset = 7f
    // Uses the same 7 px inset as paneY, so values inside lo..hi are unchanged and only
    // out-of-range values are pinned to the edge.
    return min(max(f, rect.top + inset), rect.bottom - inset)
}

// Right-edge scale for a generic pane: max/min (and mid when tall enough) labels + a highlighted
// current-value pill.
private fun DrawScope.paneAxis(
    r: ChartRenderContext,
    l: ChartLayout,
    rect: Rect,
    lo: Double,
    hi: Double,
    current: Double?,
    color: Color,
    yFn: (Double) -> Float,
    fmt: (Double) -> String,
) {
    // The midpoint label is added only when the pane is at least 46 px tall. Labels are drawn in
    // the gutter 5 px right of the plot.
    val labels = if (rect.height >= 46f) listOf(hi, lo, (lo + hi) / 2) else listOf(hi, lo)
    for (v in labels) {
        chartText(r, fmt(v), rect.right + 5, clampToPane(rect, yFn(v)), 8.5f, r.colors.chartAxisText, anchorX = 0f)
    }
    // The pill is skipped when hi <= lo. It is 14 px tall, centred on the value's y, and spans the
    // gutter (rightPad - 3 wide).
    current?.let { value ->
        if (hi > lo) {
            val y = clampToPane(rect, yFn(value))
            val pill = Rect(rect.right + 2, y - 7, rect.right + 2 + (l.rightPad - 3), y + 7)
            drawRoundRectFill(pill, 4f, color)
            chartText(r, fmt(value), pill.center.x, pill.center.y, 8.5f, Color.White,
                FontWeight.Bold, 0.5f, true)
        }
    }
}

// MARK: - Volume pane (independent 0…max scale)
// =========================================================================================
private fun DrawScope.drawVolume(r: ChartRenderContext, l: ChartLayout, rect: Rect) {
    // The scale maximum comes from the visible candles only, so bars rescale as the user scrolls.
    val vols = r.vm.candles.map { it.volume }
    var maxVol = 0.0
    for (i in l.start until l.end) {
        if (i < vols.size) maxVol = max(maxVol, vols[i])
    }
    // Divides by maxVol. It is only called after the maxVol <= 0 check below, so it never divides
    // by zero.
    fun barY(vv: Double): Float = paneY(r, rect, "vol", vv / maxVol, anchorBottom = true)

    // Also covers an empty visible range, where the loop above never runs and maxVol stays 0.
    if (maxVol <= 0) {
        // No reported volume for this range — say so instead of an empty pane.
        chartText(r, "No volume data for this range", 6f, rect.center.y, 9f, r.colors.chartAxisText, anchorX = 0f)
        return
    }

    val upC = hexColor(r.vm.style.barUp)
    val downC = hexColor(r.vm.style.barDown)
    // Bars are 60% of the candle width and never thinner than 1 px.
    val w = max(1f, l.candleWidth * 0.6f)
    for (i in l.start until min(l.end, vols.size)) {
        val v = vols[i]
        // Zero or negative volumes draw no bar.
        if (v <= 0) continue
        val y = barY(v)
        val base = if (r.vm.candles[i].isUp) upC else downC
        // barY(0.0) is the pane baseline (bottom inset), so each bar grows upward from it. The
        // height is at least 1 px.
        drawRect(base.copy(alpha = 0.75f), Offset(l.x(i) - w / 2, y),
            androidx.compose.ui.geometry.Size(w, max(1f, barY(0.0) - y)))
    }
    paneLabel(r, rect, "Volume")
    // Unlike the other panes, the pill shows the volume of the last visible candle, and only when
    // that index exists in vols.
    val shown = if (l.end > l.start && l.end - 1 < vols.size) vols[l.end - 1] else null
    // Fixed 0..maxVol scale with compact volume labels.
    paneAxis(r, l, rect, 0.0, maxVol, shown, r.colors.accent, { vv -> barY(vv) }, { vv -> Fmt.compactVolume(vv) })
}

// MARK: - Oscillator helpers: visible min/max with padding
// =========================================================================================
private fun paneRange(l: ChartLayout, series: List<Array<Double?>>): Pair<Double, Double> {
    // Sentinels start reversed, so lo > hi after the loops means no visible non-null value.
    var lo = Double.MAX_VALUE
    var hi = -Double.MAX_VALUE
    for (s in series) {
        for (i in l.start until l.end) {
            if (i >= s.size) continue
            val v = s[i] ?: continue
            lo = min(lo, v)
            hi = max(hi, v)
        }
    }
    // With nothing to show, the range falls back to 0..1 so callers still get a non-zero span.
    if (lo > hi) return Pair(0.0, 1.0)
    // A flat series is widened by ±1. This keeps hi - lo non-zero for callers that divide by it.
    if (lo == hi) return Pair(lo - 1, hi + 1)
    // 8% padding on each side. Example: visible values 20..70 give pad 4 and a range of 16..74.
    val pad = (hi - lo) * 0.08
    return Pair(lo - pad, hi + pad)
}

// MARK: - RSI pane (0–100 with 30/70 levels)
// =========================================================================================
private fun DrawScope.drawRSI(r: ChartRenderContext, l: ChartLayout, rect: Rect, closes: List<Double>) {
    // RSI uses a fixed 0..100 scale, so y only divides by 100 and does not depend on visible data.
    val rs = TA.rsi(closes, r.vm.indicators.rsiPeriod)
    fun y(v: Double) = paneY(r, rect, "rsi", v / 100)
    for (lvl in listOf(30.0, 70.0)) paneLevel(r, rect, y(lvl))
    val path = Path()
    var started = false
    // Same gap-breaking path logic as strokeInPane, written inline.
    for (i in l.start until l.end) {
        val v = if (i < rs.size) rs[i] else null
        if (v == null) { started = false; continue }
        val p = Offset(l.x(i), y(v))
        if (started) path.lineTo(p.x, p.y) else { path.moveTo(p.x, p.y); started = true }
    }
    drawPath(path, hexColor(0x8E7BFF), style = Stroke(1.3f))
    paneLabel(r, rect, "RSI " + r.vm.indicators.rsiPeriod)
    // Scale labels are 100, 0 and, in tall panes, 50. The pill shows the last RSI value.
    paneAxis(r, l, rect, 0.0, 100.0, lastValue(rs), hexColor(0x8E7BFF), { vv -> y(vv) }, { vv -> String.format(Locale.US, "%.0f", vv) })
}

// MARK: - MACD pane (auto-scaled, histogram from zero)
// =========================================================================================
private fun DrawScope.drawMACD(r: ChartRenderContext, l: ChartLayout, rect: Rect, closes: List<Double>) {
    val ind = r.vm.indicators
    val mc = TA.macd(closes, ind.macdFast, ind.macdSlow, ind.macdSignal)
    // lo and hi start at 0, so zero is always in range and the histogram baseline stays inside the
    // pane.
    var lo = 0.0
    var hi = 0.0
    for (i in l.start until l.end) {
        for (v in listOf(mc.macd[i], mc.signal[i], mc.hist[i])) {
            if (v == null) continue
            lo = min(lo, v)
            hi = max(hi, v)
        }
    }
    // Floors the span so all-zero data does not divide by zero. Every value then maps to frac 0,
    // the pane bottom.
    val span = max(hi - lo, 1e-9)
    fun y(v: Double) = paneY(r, rect, "macd", (v - lo) / span)
    // Screen y of the zero line, used as the base of every histogram bar.
    val zero = y(0.0)
    val w = max(1f, l.candleWidth * 0.5f)
    for (i in l.start until l.end) {
        val v = if (i < mc.hist.size) mc.hist[i] else null
        if (v == null) continue
        val y0 = y(v)
        val base = if (v >= 0) r.colors.up else r.colors.down
        // Bars grow up or down from the zero line, since the top is the smaller of the two y
        // values. Height is at least 1 px.
        drawRect(base.copy(alpha = 0.6f), Offset(l.x(i) - w / 2, min(y0, zero)),
            androidx.compose.ui.geometry.Size(w, max(1f, abs(y0 - zero))))
    }
    strokeInPane(r, l, mc.macd, { v -> y(v) }, r.colors.accent, 1.2f)
    strokeInPane(r, l, mc.signal, { v -> y(v) }, hexColor(0xF5C542), 1.2f)
    paneLabel(r, rect, "MACD " + ind.macdFast + "," + ind.macdSlow + "," + ind.macdSignal)
    // The scale uses the unpadded lo..hi from the loop above. The pill tracks the last MACD line
    // value.
    paneAxis(r, l, rect, lo, hi, lastValue(mc.macd), r.colors.accent, { vv -> y(vv) }, { vv -> paneNum(vv) })
}

// MARK: - Stochastic pane (0–100, 20/80)
// =========================================================================================
private fun DrawScope.drawStoch(r: ChartRenderContext, l: ChartLayout, rect: Rect, highs: List<Double>, lows: List<Double>, closes: List<Double>) {
    val ind = r.vm.indicators
    val s = TA.stochastic(highs, lows, closes, ind.stochK, ind.stochD)
    // Fixed 0..100 scale, with reference levels at 20 and 80.
    fun y(v: Double) = paneY(r, rect, "stoch", v / 100)
    for (lvl in listOf(20.0, 80.0)) paneLevel(r, rect, y(lvl))
    // %K and %D lines. The pill further down reports %K.
    strokeInPane(r, l, s.k, { v -> y(v) }, hexColor(0x2F6FEB))
    strokeInPane(r, l, s.d, { v -> y(v) }, hexColor(0xF5C542))
    paneLabel(r, rect, "Stoch " + ind.stochK + "," + ind.stochD)
    paneAxis(r, l, rect, 0.0, 100.0, lastValue(s.k), hexColor(0x2F6FEB), { v -> y(v) }, { v -> String.format(Locale.US, "%.0f", v) })
}

// MARK: - ATR pane (auto-scaled)
// =========================================================================================
private fun DrawScope.drawATR(r: ChartRenderContext, l: ChartLayout, rect: Rect, highs: List<Double>, lows: List<Double>, closes: List<Double>) {
    val a = TA.atr(highs, lows, closes, r.vm.indicators.atrPeriod)
    // paneRange guarantees hi > lo, so the division in y is safe.
    val (lo, hi) = paneRange(l, listOf(a))
    fun y(v: Double) = paneY(r, rect, "atr", (v - lo) / (hi - lo))
    strokeInPane(r, l, a, { v -> y(v) }, hexColor(0x8E7BFF))
    paneLabel(r, rect, "ATR " + r.vm.indicators.atrPeriod)
    paneAxis(r, l, rect, lo, hi, lastValue(a), hexColor(0x8E7BFF), { v -> y(v) }, { v -> paneNum(v) })
}

// MARK: - CCI pane (auto-scaled, ±100 levels)
// =========================================================================================
private fun DrawScope.drawCCI(r: ChartRenderContext, l: ChartLayout, rect: Rect, highs: List<Double>, lows: List<Double>, closes: List<Double>) {
    val c = TA.cci(highs, lows, closes, r.vm.indicators.cciPeriod)
    // The padded visible range is widened so both ±100 level lines always fall inside. Example:
    // visible −40..60 pads to −48..68 and then becomes −100..100.
    val (rawLo, rawHi) = paneRange(l, listOf(c))
    val lo = min(rawLo, -100.0)
    val hi = max(rawHi, 100.0)
    fun y(v: Double) = paneY(r, rect, "cci", (v - lo) / (hi - lo))
    for (lvl in listOf(100.0, -100.0)) paneLevel(r, rect, y(lvl))
    strokeInPane(r, l, c, { v -> y(v) }, hexColor(0x2F6FEB))
    paneLabel(r, rect, "CCI " + r.vm.indicators.cciPeriod)
    paneAxis(r, l, rect, lo, hi, lastValue(c), hexColor(0x2F6FEB), { v -> y(v) }, { v -> String.format(Locale.US, "%.0f", v) })
}

// MARK: - Williams %R pane (-100…0, -20/-80)
// =========================================================================================
private fun DrawScope.drawWilliams(r: ChartRenderContext, l: ChartLayout, rect: Rect, highs: List<Double>, lows: List<Double>, closes: List<Double>) {
    val w = TA.williamsR(highs, lows, closes, r.vm.indicators.williamsPeriod)
    // Maps −100 to frac 0 (bottom) and 0 to frac 1 (top), so −20 sits at 0.8 and −80 at 0.2.
    fun y(v: Double) = paneY(r, rect, "williams", (v + 100) / 100)
    for (lvl in listOf(-20.0, -80.0)) paneLevel(r, rect, y(lvl))
    strokeInPane(r, l, w, { v -> y(v) }, hexColor(0x16C784))
    paneLabel(r, rect, "Williams %R " + r.vm.indicators.williamsPeriod)
    paneAxis(r, l, rect, -100.0, 0.0, lastValue(w), hexColor(0x16C784), { v -> y(v) }, { v -> String.format(Locale.US, "%.0f", v) })
}

// MARK: - ROC pane (auto-scaled, zero line)
// =========================================================================================
private fun DrawScope.drawROC(r: ChartRenderContext, l: ChartLayout, rect: Rect, closes: List<Double>) {
    val roc = TA.roc(closes, r.vm.indicators.rocPeriod)
    // The range is forced to include 0 so the zero line is always visible. Example: visible 2..5
    // pads to 1.76..5.24, and lo becomes 0.
    val (rawLo, rawHi) = paneRange(l, listOf(roc))
    val lo = min(rawLo, 0.0)
    val hi = max(rawHi, 0.0)
    fun y(v: Double) = paneY(r, rect, "roc", (v - lo) / (hi - lo))
    paneLevel(r, rect, y(0.0))
    strokeInPane(r, l, roc, { v -> y(v) }, hexColor(0xF5C542))
    paneLabel(r, rect, "Momentum " + r.vm.indicators.rocPeriod)
    paneAxis(r, l, rect, lo, hi, lastValue(roc), hexColor(0xF5C542), { v -> y(v) }, { v -> paneNum(v) })
}

// MARK: - Drawings overlay
// =========================================================================================

val FIB_FAN_LEVELS = listOf(0.0, 0.382, 0.5, 0.618, 1.0)
/**
 * Ratios for the fan and extension tools. The time-zone list below holds multiples of the anchor
 * time span.
 */
val FIB_EXT_LEVELS = listOf(0.0, 0.382, 0.5, 0.618, 1.0, 1.618, 2.618)
val FIB_TZ_SEQ = listOf(0, 1, 2, 3, 5, 8, 13, 21, 34)

// "100%" / "61.8%" label for a ratio.
private fun fibPct(lv: Double): String {
    // Removes a trailing ".0": 1.0 → "100%", 0.5 → "50%", 0.618 → "61.8%".
    val s = String.format(Locale.US, "%.1f", lv * 100)
    return (if (s.endsWith(".0")) s.dropLast(2) else s) + "%"
}

// Screen position of a drawing anchor.
private fun screenPointOf(dp: DataPoint, l: ChartLayout, tf: Int): Offset = l.screenPoint(dp, tf)

// Draggable-anchor handle: white dot with accent ring.
private fun DrawScope.handleDot(r: ChartRenderContext, p: Offset) {
    // Drawn on every anchor of the selected drawing so its draggable points stand out.
    drawCircle(Color.White, 4f, p)
    drawCircle(r.colors.accent, 4f, p, style = Stroke(1.5f))
}

fun DrawScope.drawDrawings(r: ChartRenderContext, l: ChartLayout) {
    val vm = r.vm
    // Clipped to the main rect so lines extended to the right edge, such as rays, fans and levels,
    // never spill into the axis gutter or the lower panes.
    clipRect(l.mainRect.left, l.mainRect.top, l.mainRect.right, l.mainRect.bottom, ClipOp.Intersect) {
        for (d in vm.drawings) drawOne(r, l, d, false)
        if (vm.pendingPoints.isNotEmpty()) {
            // The preview is a temporary Drawing built from the pending anchors with the current
            // tool's style. It is drawn after the stored drawings, so it appears on top.
            val preview = Drawing(tool = vm.tool, points = vm.pendingPoints, style = vm.styleFor(vm.tool))
            drawOne(r, l, preview, true)
        }
    }

    // Drawing-mode guide: dashed crosshair + price bubble at the latest pending anchor.
    vm.pendingPoints.lastOrNull()?.let { last -> drawDrawGuide(r, l, screenPointOf(last, l, vm.tf.minutes)) }
}

// Guide while a drawing is being placed: a dashed vertical + horizontal line through the given
// point and a price bubble on the right axis.
private fun DrawScope.drawDrawGuide(r: ChartRenderContext, l: ChartLayout, p: Offset) {
    val guide = r.colors.chartAxisText.copy(alpha = 0.5f)
    drawLine(guide, Offset(p.x, 0f), Offset(p.x, l.mainRect.height), 1f, pathEffect = dash(3f, 3f))
    drawLine(guide, Offset(0f, p.y), Offset(l.mainRect.width, p.y), 1f, pathEffect = dash(3f, 3f))
    // Converts the guide's y back to a price for the bubble.
    val priceAt = l.priceAt(p.y)
    val pill = Rect(l.mainRect.width + 2, p.y - 8, l.mainRect.width + 2 + (l.rightPad - 3), p.y + 8)
    drawRoundRectFill(pill, 4f, r.colors.accent)
    chartText(r, Fmt.price(priceAt, r.digits), pill.center.x, pill.center.y, 9f, Color.White,
        FontWeight.Bold, 0.5f, true)
}

// Filled anchor dot for multi-point tools.
private fun DrawScope.dot(p: Offset, color: Color) { drawCircle(color, 3f, p) }

private fun DrawScope.drawOne(r: ChartRenderContext, l: ChartLayout, d: Drawing, preview: Boolean) {
    val tf = r.vm.tf.minutes
    val st = d.style
    // The preview uses 85% alpha, a fixed 1.8 px width and a 5/4 dash whatever the style. Finished
    // drawings use the style's width and an optional 6/4 dash.
    val c = if (preview) st.color.copy(alpha = 0.85f) else st.color
    val lw = if (preview) 1.8f else st.lineWidth.toFloat()
    val effect = if (preview) dash(5f, 4f) else (if (d.style.dashed) dash(6f, 4f) else null)
    val stroke = Stroke(width = lw, pathEffect = effect)
    // Only a finished drawing whose id matches the selected id gets handles.
    val selected = !preview && r.vm.selectedDrawingID == d.id

    val pts = d.points.map { screenPointOf(it, l, tf) }
    // A drawing with no points draws nothing. Most tools that need two or more anchors draw a
    // single dot until the next anchor exists.
    val a = pts.firstOrNull() ?: return

    when (d.tool) {
        DrawTool.CURSOR -> Unit

        DrawTool.HORIZONTAL -> drawLine(c, Offset(0f, a.y), Offset(l.mainRect.width, a.y), stroke.width, pathEffect = stroke.pathEffect)
        DrawTool.VERTICAL -> drawLine(c, Offset(a.x, 0f), Offset(a.x, l.mainRect.height), stroke.width, pathEffect = stroke.pathEffect)

        DrawTool.TREND -> if (pts.size > 1) drawLine(c, a, pts[1], stroke.width, pathEffect = stroke.pathEffect) else dot(a, c)

        DrawTool.ARROW -> if (pts.size > 1) {
            drawLine(c, a, pts[1], stroke.width, pathEffect = stroke.pathEffect)
            arrowHead(a, pts[1], d.style.lineWidth, c)
        } else dot(a, c)

        DrawTool.RAY -> if (pts.size > 1) {
            val dx = pts[1].x - a.x
            val dy = pts[1].y - a.y
            // t is the multiple of the A→B vector that reaches the right edge. Flooring it at 1
            // means the ray is never shorter than A→B, for example when B is already past the
            // edge. Example: a.x 100, B.x 200, width 600 gives t = 5 and an end x of 600. A
            // vertical ray (dx = 0) draws just the segment.
            val t = if (dx != 0f) (l.mainRect.width - a.x) / dx else 1f
            val t1 = max(t, 1f)
            drawLine(c, a, Offset(a.x + dx * t1, a.y + dy * t1), stroke.width, pathEffect = stroke.pathEffect)
        } else dot(a, c)

        DrawTool.RECTANGLE -> if (pts.size > 1) {
            val b = pts[1]
            // Corners are normalised so a drag in any direction gives a positive width and height.
            val rect = Rect(min(a.x, b.x), min(a.y, b.y), max(a.x, b.x), max(a.y, b.y))
            // The fill is drawn before the outline so the outline stays on top. The preview fill
            // alpha is set to 0.6.
            drawRect(if (preview) st.fill.copy(alpha = 0.6f) else st.fill, Offset(rect.left, rect.top),
                androidx.compose.ui.geometry.Size(rect.width, rect.height))
            drawRect(c, Offset(rect.left, rect.top), androidx.compose.ui.geometry.Size(rect.width, rect.height), style = stroke)
        } else dot(a, c)

        DrawTool.FIB -> if (pts.size > 1) {
            val b = pts[1]
            // Retracement prices are interpolated between the two anchor prices and then mapped to
            // y. Example: 1.1000 → 1.2000 at 0.618 gives 1.1618. Lines start at the leftmost
            // anchor and run to the right edge.
            val levels = listOf(0.0, 0.236, 0.382, 0.5, 0.618, 0.786, 1.0)
            val p0 = d.points[0].price
            val p1 = d.points[1].price
            for (lv in levels) {
                val price = p0 + (p1 - p0) * lv
                val y = l.y(price)
                drawLine(c.copy(alpha = 0.6f), Offset(min(a.x, b.x), y), Offset(l.mainRect.width, y), 1f)
                chartText(r, String.format(Locale.US, "%.3f", lv), min(a.x, b.x) + 2, y - 6, 8f, c, anchorX = 0f)
            }
        } else dot(a, c)

        DrawTool.ELLIPSE -> if (pts.size > 1) {
            val b = pts[1]
            val rect = Rect(min(a.x, b.x), min(a.y, b.y), max(a.x, b.x), max(a.y, b.y))
            // An ellipse with zero width or height is skipped.
            if (rect.width > 0 && rect.height > 0) {
                drawOval(d.style.color.copy(alpha = 0.18f), Offset(rect.left, rect.top), androidx.compose.ui.geometry.Size(rect.width, rect.height))
                drawOval(c, Offset(rect.left, rect.top), androidx.compose.ui.geometry.Size(rect.width, rect.height), style = stroke)
            }
        } else dot(a, c)

        DrawTool.CHANNEL -> if (pts.size > 2) {
            val b = pts[1]
            val p1 = d.points[0]
            val p2 = d.points[1]
            val p3 = d.points[2]
            // Slope in price per time unit of A→B. It is 0 when both anchors share a time, which
            // gives a horizontal channel.
            val slope = if (p2.t != p1.t) (p2.price - p1.price) / (p2.t - p1.t) else 0.0
            val baseAtT3 = p1.price + slope * (p3.t - p1.t)
            // The third anchor sets how far the parallel line is shifted. Example: A (t 0, 100), B
            // (t 10, 110), C (t 5, 120) gives slope 1, base 105, offset 15, so the parallel runs
            // from 115 to 125 between the x of A and B.
            val off = p3.price - baseAtT3
            val y1 = l.y(p1.price + off)
            val y2 = l.y(p2.price + off)
            val a2 = Offset(a.x, y1)
            val b2 = Offset(b.x, y2)
            val fill = Path().apply {
                moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(b2.x, b2.y); lineTo(a2.x, a2.y); close()
            }
            drawPath(fill, d.style.color.copy(alpha = 0.1f))
            drawLine(c, a, b, stroke.width, pathEffect = stroke.pathEffect)
            drawLine(c, a2, b2, stroke.width, pathEffect = stroke.pathEffect)
        } else if (pts.size == 2) {
            // With two anchors placed, only the base line is shown while the third is chosen.
            drawLine(c, a, pts[1], stroke.width, pathEffect = stroke.pathEffect)
        } else dot(a, c)

        DrawTool.FIBFAN -> if (pts.size > 1) {
            val b = pts[1]
            val width = l.mainRect.width
            val p0 = d.points[0]
            val p1 = d.points[1]
            for (lv in FIB_FAN_LEVELS) {
                // Each level's price, taken between A and B, gives a point at B's x. The ray from
                // A through that point is extended to the right edge. Level 1.0 passes through B.
                val ly = l.y(p0.price + (p1.price - p0.price) * lv)
                val slope = b.x - a.x
                // If A and B are within 1e-3 px horizontally, the ray is drawn flat at A's y to
                // avoid a huge or infinite slope.
                val endY = if (abs(slope) > 1e-3f) a.y + (ly - a.y) * ((width - a.x) / slope)
                           else a.y
                drawLine(c, a, Offset(width, endY), stroke.width, pathEffect = stroke.pathEffect)
                chartText(r, fibPct(lv), width - 3, endY - 7, 9f, c, anchorX = 1f)
            }
        } else dot(a, c)

        // Needs two anchors at different times, because the time gap is the unit for every zone.
        DrawTool.FIBTZ -> if (pts.size > 1 && d.points[1].t != d.points[0].t) {
            val span = d.points[1].t - d.points[0].t
            for (seq in FIB_TZ_SEQ) {
                // Zone lines sit at start + n × span for n in the sequence 0, 1, 2, 3, 5, 8…
                val x = l.xForTime(d.points[0].t + seq * span, tf)
                // Zones more than 1 px off either side of the main rect are skipped.
                if (x < -1 || x > l.mainRect.width + 1) continue
                drawLine(c, Offset(x, 0f), Offset(x, l.mainRect.height), stroke.width, pathEffect = stroke.pathEffect)
                chartText(r, seq.toString(), x + 3, 8f, 9f, c, anchorX = 0f)
            }
        } else dot(a, c)

        DrawTool.FIBEXT -> if (pts.size > 1) {
            // Anchor leg A→B (subtle guide).
            val guide = c.copy(alpha = c.alpha * 0.55f)
            val guide2 = dash(2f, 3f)
            drawLine(guide, a, pts[1], stroke.width, pathEffect = guide2)
            if (pts.size > 2) {
                val pivot = pts[2]
                drawLine(guide, pts[1], pivot, stroke.width, pathEffect = guide2)
                // Projection C + (B − A), drawn from the pivot to the right edge.
                val lenAB = d.points[1].price - d.points[0].price
                for (lv in FIB_EXT_LEVELS) {
                    // Levels are projected from C's price by multiples of the A→B price move.
                    // Example: A 100, B 110, C 105 at 1.618 gives 121.18.
                    val price = d.points[2].price + lenAB * lv
                    val y = l.y(price)
                    // Levels more than 1 px above or below the main rect are skipped.
                    if (y < -1 || y > l.mainRect.height + 1) continue
                    drawLine(c, Offset(pivot.x, y), Offset(l.mainRect.width, y), stroke.width, pathEffect = stroke.pathEffect)
                    chartText(r, fibPct(lv) + "  " + Fmt.price(price, r.digits),
                        l.mainRect.width - 3, y - 7, 9.5f, c, anchorX = 1f)
                }
            }
        } else dot(a, c)

        DrawTool.TEXT -> {
            // An explicit font size wins. Otherwise the size comes from line width: width 1 gives
            // max(10, 11) = 11.
            val fs = st.fontSize ?: max(10.0, d.style.lineWidth * 2 + 9.0).toFloat()
            // Empty text shows the placeholder "Text" so the drawing stays visible and selectable.
            chartText(r, d.text.ifEmpty { "Text" }, a.x, a.y, fs, c, FontWeight.SemiBold, 0f)
        }

        DrawTool.MEASURE -> if (pts.size > 1) {
            drawMeasure(r, l, d, a, pts[1], preview)
        } else dot(a, c)
    }

    if (selected) for (p in pts) handleDot(r, p)

    // Preview placement aid: a white disc with a tool-coloured dot at each placed anchor, so
    // start/end points are as legible mid-draw as handleDot makes them post-draw.
    if (preview) {
        // During placement each anchor gets a white disc with a dot in the tool colour, the
        // preview's counterpart to handleDot.
        for (p in pts) {
            drawCircle(Color.White, 5f, p)
            drawCircle(d.style.color, 3.5f, p)
        }
    }
}

// Measure tool: tinted band + measurement card.
private fun DrawScope.drawMeasure(r: ChartRenderContext, l: ChartLayout, d: Drawing, a: Offset, b: Offset, preview: Boolean) {
    val start = d.points[0]
    val end = d.points[1]
    val delta = end.price - start.price
    // Direction is the end price minus the start price, so a zero move counts as up.
    val up = delta >= 0
    val tone = if (up) r.colors.up else r.colors.down
    val rect = Rect(min(a.x, b.x), min(a.y, b.y), max(a.x, b.x), max(a.y, b.y))

    drawRect(tone.copy(alpha = 0.1f), Offset(rect.left, rect.top), androidx.compose.ui.geometry.Size(rect.width, rect.height))
    drawRect(tone.copy(alpha = 0.35f), Offset(rect.left, rect.top), androidx.compose.ui.geometry.Size(rect.width, rect.height), style = Stroke(1f))
    drawLine(tone, a, b, 1.8f, pathEffect = if (preview) dash(5f, 4f) else null)

    val digits = r.digits
    // Scales the price move by 10^(digits − 1). Example: 5 digits and a 0.0025 move give 25.0
    // pips. Digits 0 clamps the exponent to 0.
    val pips = delta * 10.0.pow(max(0, digits - 1))
    // The percentage is 0 when the start price is 0, to avoid dividing by zero.
    val pct = if (start.price != 0.0) (delta / start.price) * 100.0 else 0.0
    val timeDelta = abs(end.t - start.t)
    // Times are in milliseconds, so the gap is divided by the timeframe in ms and rounded.
    // Example: a 60-minute timeframe and points 5 h apart give 5 bars. A zero timeframe gives 0
    // bars.
    val bars = if (r.vm.tf.minutes * 60_000.0 > 0) Math.round(timeDelta / (r.vm.tf.minutes * 60_000.0)).toInt() else 0
    val arrow = if (up) "▲" else "▼"
    val line1 = "$arrow ${Fmt.price(abs(delta), digits)}  ${String.format(Locale.US, "%+.1f", pips)} pips"
    // The duration is built from whole bars × timeframe minutes, not from the raw time gap.
    val duration = measureDuration(bars * r.vm.tf.minutes)
    val line2 = "$bars bars · $duration · " + String.format(Locale.US, "%+.2f%%", pct)
    // The card is centred on the midpoint of the measured segment.
    val mid = Offset((a.x + b.x) / 2, (a.y + b.y) / 2)
    drawMeasureCard(r, l, mid, line1, line2, tone)
}

// Measurement-card bubble: sheet fill + tone stroke, anchored above (or else below) the point.
private fun DrawScope.drawMeasureCard(r: ChartRenderContext, l: ChartLayout, p: Offset, line1: String, line2: String, tone: Color) {
    // Width is estimated at 6.1 px per character of the longer line plus 20, capped at the main
    // width minus 12.
    val width = min(l.mainRect.width - 12, max(line1.length, line2.length) * 6.1f + 20)
    // The card's x is clamped to keep a 6 px margin from both sides of the main rect.
    val x = min(max(p.x - width / 2, 6f), l.mainRect.width - width - 6)
    var y = p.y - 32 - 12
    // The 32 px card normally sits 12 px above the point. If its top would be above y 2, it flips
    // to 12 px below the point, capped 2 px above the bottom. Example: p.y 30 gives −14, so y
    // becomes min(42, height − 34).
    if (y < 2) y = min(p.y + 12, l.mainRect.height - 32 - 2)
    val rect = Rect(x, y, x + width, y + 32)
    drawRoundRectFill(rect, 7f, r.colors.sheetFill)
    drawRoundRectStroke(rect, 7f, tone.copy(alpha = 0.6f), 1f)
    chartText(r, line1, rect.center.x, rect.top + 10, 10.5f, tone, FontWeight.Bold, 0.5f, true)
    chartText(r, line2, rect.center.x, rect.bottom - 10, 9.5f, r.colors.chartAxisText, FontWeight.SemiBold, 0.5f, true)
}

// Duration of a candle span, as a compact string like "2d 4h" / "6h 13m" / "40m".
private fun measureDuration(minutes: Int): String {
    val mins = max(0, minutes)
    if (mins == 0) return "0m"
    // Splits into days, hours and minutes. Example: 3000 → "2d 2h", 373 → "6h 13m". Minutes are
    // dropped once days are shown, so 1501 → "1d 1h".
    val d = mins / 1440
    val h = (mins % 1440) / 60
    val m = mins % 60
    val parts = mutableListOf<String>()
    if (d > 0) parts += "${d}d"
    if (h > 0) parts += "${h}h"
    if (m > 0 && d == 0) parts += "${m}m"
    return if (parts.isEmpty()) "${mins}m" else parts.joinToString(" ")
}

private fun DrawScope.arrowHead(a: Offset, b: Offset, width: Double, color: Color) {
    // Angle of A→B. The two back corners lie size px behind B, rotated ±PI/7 from the line.
    val angle = atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())
    // The head grows with line width: width 2 gives 12 px.
    val size = 9.0 + width * 1.5
    val spread = PI / 7
    val p1 = Offset((b.x - cos(angle - spread) * size).toFloat(), (b.y - sin(angle - spread) * size).toFloat())
    val p2 = Offset((b.x - cos(angle + spread) * size).toFloat(), (b.y - sin(angle + spread) * size).toFloat())
    val path = Path().apply { moveTo(b.x, b.y); lineTo(p1.x, p1.y); lineTo(p2.x, p2.y); close() }
    drawPath(path, color)
}

// ═════════════════════════════════════════════════════════════════════════════════════════
// MARK: - Crosshair
// ═════════════════════════════════════════════════════════════════════════════════════════

fun DrawScope.drawCrosshair(r: ChartRenderContext, l: ChartLayout) {
    val c = r.vm.crosshair ?: return
    // Nothing is drawn without a crosshair or when its index is outside the visible range. This
    // bounds the candles[c.index] lookups below to visible indices.
    if (c.index !in l.start until l.end) return
    val x = l.x(c.index)
    // y comes from the crosshair price, not the candle close, so the horizontal line follows the
    // pointer.
    val y = l.y(c.price)
    val line = r.colors.chartAxisText.copy(alpha = 0.75f)
    drawLine(line, Offset(x, 0f), Offset(x, l.mainRect.height), 1f, pathEffect = dash(3f, 3f))
    drawLine(line, Offset(0f, y), Offset(l.mainRect.width, y), 1f, pathEffect = dash(3f, 3f))

    // Price pill.
    val pill = Rect(l.mainRect.width + 2, y - 8, l.mainRect.width + 2 + (l.rightPad - 3), y + 8)
    drawRoundRectFill(pill, 4f, r.colors.accent)
    chartText(r, Fmt.price(c.price, r.digits), pill.center.x, pill.center.y, 9f, Color.White,
        FontWeight.Bold, 0.5f, true)

    // Time pill.
    val intraday = r.vm.tf.minutes < Timeframe.D1.minutes
    val tw = l.timeAxisH
    // The 78 px time pill is centred on the crosshair x and clamped to stay within the main width.
    val tx = min(max(x - 78f / 2, 0f), l.mainRect.width - 78f)
    // The pill sits in the time-axis strip at the bottom of the whole canvas, with 1 px margins
    // top and bottom.
    val tp = Rect(tx, l.size.height - tw + 1, tx + 78f, l.size.height - 1f)
    drawRoundRectFill(tp, 4f, r.colors.accent)
    chartText(r, Fmt.axis(r.vm.candles[c.index].t, intraday), tp.center.x, tp.center.y, 8.5f, Color.White,
        FontWeight.SemiBold, 0.5f)

    // OHLC readout.
    val cd = r.vm.candles[c.index]
    val line1 = "O ${Fmt.price(cd.o, r.digits)}   H ${Fmt.price(cd.h, r.digits)}   " +
        "L ${Fmt.price(cd.l, r.digits)}   C ${Fmt.price(cd.c, r.digits)}"
    // Width is estimated at 6 px per character plus 18, capped at the main width minus 12. The box
    // stays fixed near the top-left, from y 44 to 66.
    val width = min(l.mainRect.width - 12, line1.length * 6f + 18)
    val box = Rect(6f, 44f, 6f + width, 66f)
    drawRoundRectFill(box, 7f, r.colors.sheetFill)
    drawRoundRectStroke(box, 7f, r.colors.cardBorder, 1f)
    // The readout text is coloured by the hovered candle's direction.
    chartText(r, line1, box.left + 9, box.center.y, 10.5f, if (cd.isUp) r.colors.up else r.colors.down,
        FontWeight.SemiBold, 0f, true)
}
