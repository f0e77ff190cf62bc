/*
 * Draws a complete symbol chart into one Compose Canvas, working in density-independent logical
 * units by scaling the canvas by the screen density. The composable reads the view model's
 * observable fields and packs all inputs into a ChartRenderContext. The draw lambda then builds a
 * ChartLayout from the logical size and calls the draw helpers in a fixed order. That order is
 * background, grid and axis labels, indicator overlays and the price series, bid/ask lines,
 * position/order/alert levels, lower panes, drawings, the symbol caption and the crosshair. Every
 * helper maps candles to screen through the layout's x(index), y(price) and visible start/end
 * range, and later passes paint over earlier ones.
 */
package com.tallelio.terminal.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.core.Alert
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.core.Quote
import com.tallelio.terminal.core.Timeframe
import com.tallelio.terminal.theme.Fmt
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.hexColor

import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Graf symbolu kreslený v jednom Canvase.
 */
@Composable
fun ChartCanvas(
    vm: ChartViewModel,
    digits: Int,
    symbolName: String,
    positions: List<Position>,
    pending: List<PendingOrder>,
    alerts: List<Alert> = emptyList(),
    quote: Quote?,
    marketOpen: Boolean = true,
    serverOffsetMs: Double = 0.0,
    currency: String = "USD"
) {
    val colors = LocalTalleLioColors.current
    // Pixels per logical unit, used both to derive the logical size and as the canvas scale
    // factor.
    val density = LocalDensity.current.density
    val fontResolver = LocalFontFamilyResolver.current
    // Measures text at density 1 and font scale 1, because all drawing below runs inside a canvas
    // already scaled by the screen density. A size of 9sp therefore measures as 9 logical units,
    // and the transform turns it into 9 × density pixels. The measurer is kept across
    // recompositions and rebuilt only when the font resolver changes.
    val tm = remember(fontResolver) { TextMeasurer(fontResolver, Density(1f, 1f), LayoutDirection.Ltr) }

    // Čítaj pozorovateľný stav → reálna závislosť Compose (redraw pri zmene).
    @Suppress("UNUSED_EXPRESSION")
    vm.pendingPoints; vm.drawings; vm.candles.size; vm.barCount; vm.offset
    vm.crosshair; vm.tf; vm.indicators; vm.tool; vm.selectedDrawingID
    vm.chartType; vm.priceScale; vm.priceOffset; vm.style; vm.selectedPositionID
    vm.levelDrag; vm.liveBid; vm.liveAsk; vm.clockBeat
    vm.selectedAlertID; vm.selectedPendingID; vm.alertDrag; vm.pendingDrag

    // The context is rebuilt on every recomposition and carries the inputs shared by all draw
    // helpers, so helpers take it instead of long parameter lists.
    val r = ChartRenderContext(vm, colors, tm, digits, symbolName, positions, pending, alerts, quote, marketOpen, serverOffsetMs, currency)

    Canvas(Modifier.fillMaxSize()) {
        // Converts the pixel size into logical units; for example, 1080×1920 px at density 2.625
        // gives about 411×731.
        val logical = Size(size.width / density, size.height / density)
        // Everything inside this block uses logical coordinates, including ChartLayout and all the
        // hardcoded offsets such as 58, 64 or 17.
        withTransform({ scale(density, density, Offset.Zero) }) {
            // Pozadie štýlu
            vm.style.background?.let { drawRect(r.bgColor, Offset.Zero, logical) }
            // Fades from transparent at the top into bgColor by y = 64. Below that point the
            // default clamped gradient keeps painting solid bgColor over the whole remaining size.
            drawRect(
                brush = Brush.verticalGradient(0f to Color.Transparent, 1f to r.bgColor, startY = 0f, endY = 64f),
                topLeft = Offset.Zero, size = logical
            )

            // The layout is computed before the early exits so that the background is still drawn
            // when there is nothing to chart.
            val l = ChartLayout.make(logical, vm)
            // A chart needs at least two candles; with zero or one, only the background is shown.
            if (vm.candles.size <= 1) return@withTransform
            // An empty visible index range leaves nothing to place on the x axis.
            if (l.end <= l.start) return@withTransform

            // The grid goes first so the series and all level lines paint on top of it.
            drawGrid(r, l)
            // Overlays and series go into an offscreen layer so the DstIn fade erases only their
            // pixels, not the grid, background or axis labels underneath.
            withLayer(logical) {
                // Clipping keeps wicks and indicator lines that fall outside the visible price
                // range from spilling into the price axis or the lower panes.
                clipRect(l.mainRect.left, l.mainRect.top, l.mainRect.right, l.mainRect.bottom) {
                    drawOverlays(r, l)
                    drawSeries(r, l)
                }
                applyEdgeFade(l.mainRect)
            }
            // Drawn after the layer is restored, so the bid/ask and level lines are not faded at
            // the chart's top and bottom edges.
            drawBidAsk(r, l)
            drawPositionLevels(r, l)
            drawLowerPanes(r, l)
            drawDrawings(r, l)
            drawSymbolOverlay(r, l)
            drawCrosshair(r, l)
        }
    }
}

// MARK: - Text helper -----------------------------------------------------
fun DrawScope.chartText(
    r: ChartRenderContext,
    text: String,
    x: Float,
    y: Float,
    sizeSp: Float,
    color: Color,
    weight: FontWeight = FontWeight.Normal,
    anchorX: Float = 0f,
    mono: Boolean = false
) {
    // Monospace is requested for price readouts so the digits keep a steady width as values
    // change.
    val style = TextStyle(
        color = color,
        fontSize = sizeSp.sp,
        fontWeight = weight,
        fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default
    )
    val res = r.tm.measure(text, style)
    // The y coordinate is the vertical centre of the text, and anchorX is the fraction of the text
    // width placed left of x. For example, width 40, x = 100 and anchorX 0.5 put the left edge at
    // 80; 0 left-aligns and 1 right-aligns.
    drawText(res, topLeft = Offset(x - res.size.width * anchorX, y - res.size.height / 2f))
}

private fun DrawScope.withLayer(logical: Size, block: DrawScope.() -> Unit) {
    // The layer bounds are given in logical units because the density scale is already on the
    // canvas. Content drawn inside is composited back only at restore.
    drawContext.canvas.saveLayer(Rect(0f, 0f, logical.width, logical.height), Paint())
    block()
    // The restore must pair with the saveLayer above; blend modes used inside block act against
    // the layer, not the screen.
    drawContext.canvas.restore()
}

/**
 * Returns a tick spacing of 1, 2 or 5 times a power of ten, near range/target. For example, range
 * 0.0123 and target 7 give raw 0.001757, mag 0.001 and norm 1.757, so the step is 0.002.
 */
private fun niceStep(range: Double, target: Int): Double {
    // A zero or negative range would make log10 undefined, so a step of 1 is returned instead.
    if (range <= 0) return 1.0
    // A target below 1 is treated as 1.
    val raw = range / maxOf(1, target)
    val mag = 10.0.pow(floor(log10(raw)))
    val norm = raw / mag
    // norm lies in [1, 10), and each bucket snaps it to the nearest friendly multiplier.
    val m = when {
        norm < 1.5 -> 1.0
        norm < 3 -> 2.0
        norm < 7 -> 5.0
        else -> 10.0
    }
    return m * mag
}

/**
 * The on and off lengths are in logical units, and the dash phase is 0.
 */
fun dash(on: Float, off: Float) = PathEffect.dashPathEffect(floatArrayOf(on, off), 0f)

// MARK: - Grid ------------------------------------------------------------
private fun DrawScope.drawGrid(r: ChartRenderContext, l: ChartLayout) = with(r) {
    // Lines and labels within 58 units of the top are faded. fadeBottom is the height over which
    // the right-hand divider fades in.
    val fadeTop = 58f; val fadeBottom = 84f
    val showGrid = vm.style.showGrid
    val dashGrid = dash(1f, 4f)

    // Aims at about seven horizontal levels across the visible price range l.lo..l.hi.
    val step = niceStep(l.hi - l.lo, 7)
    if (step > 0) {
        // Starts at the first multiple of step at or above lo; for example, lo 1.0834 with step
        // 0.002 gives ceil(541.7) = 542, so 1.084.
        var v = ceil(l.lo / step) * step
        while (v <= l.hi) {
            val y = l.y(v)
            // The alpha factor is y/58 clamped to [0.28, 1]: y = 29 gives 0.5, while y = 10 gives
            // 0.17, which is raised to 0.28.
            val f = maxOf(0.28, minOf(1.0, y.toDouble() / fadeTop)).toFloat()
            if (showGrid) drawLine(
                gridColor.copy(alpha = gridColor.alpha * f), Offset(0f, y), Offset(l.mainRect.width, y),
                strokeWidth = 1f, pathEffect = dashGrid
            )
            // The price label sits 5 units right of the plot area, vertically centred on its grid
            // line.
            chartText(this, Fmt.price(v, digits), l.mainRect.width + 5, y, 9.5f,
                colors.chartAxisText.copy(alpha = colors.chartAxisText.alpha * f), mono = true)
            v += step
        }
    }

    // Dates appear on the time axis only below the daily timeframe.
    val showDate = vm.tf.minutes < Timeframe.D1.minutes
    // Spaces vertical lines so about five fall across the visible candles; for example, 120
    // visible candles give one every 24, and fewer than five visible give one per candle.
    val every = maxOf(1, (l.end - l.start) / 5)
    var i = l.start
    while (i < l.end) {
        val x = l.x(i)
        if (showGrid) drawLine(
            gridColor, Offset(x, 0f), Offset(x, l.mainRect.height), strokeWidth = 1f,
            pathEffect = dashGrid
        )
        // The time label is centred under its candle, 9 units below the top of the time axis
        // strip.
        chartText(this, Fmt.axis(vm.candles[i].t, showDate), x, l.size.height - l.timeAxisH + 9f,
            9f, colors.chartAxisText, anchorX = 0.5f)
        i += every
    }

    val d = colors.chartDivider
    // The vertical divider at the plot's right edge fades in from transparent over the first 84
    // units. It runs down to the bottom of the last lower pane, or of the main rect when there are
    // no panes.
    drawRect(
        brush = Brush.verticalGradient(listOf(Color.Transparent, d), 0f, fadeBottom),
        topLeft = Offset(l.mainRect.width, 0f),
        size = Size(1f, l.lowerRects.lastOrNull()?.bottom ?: l.mainRect.height)
    )
    // A horizontal rule closes the plot at that same bottom edge.
    drawLine(d, Offset(0f, l.lowerRects.lastOrNull()?.bottom ?: l.mainRect.height),
        Offset(l.mainRect.width, l.lowerRects.lastOrNull()?.bottom ?: l.mainRect.height), strokeWidth = 1f)
}

// MARK: - Edge fade -------------------------------------------------------
private fun DrawScope.applyEdgeFade(rect: Rect) {
    // The guard also prevents the division by rect.height in the colour stops below.
    if (rect.height <= 0 || rect.width <= 0) return
    // Fade bands are 6% and 10% of the height, capped at 18 and 26 units; for example, height 400
    // gives 18 and 26, while height 200 gives 12 and 20.
    val top = minOf(18f, rect.height * 0.06f)
    val bot = minOf(26f, rect.height * 0.10f)
    // With DstIn, existing pixels keep only as much alpha as this gradient has. The opaque middle
    // leaves content intact, and the transparent ends erase it, producing a soft fade at the top
    // and bottom. Stops are fractions of the rect height because the gradient spans rect.top to
    // rect.bottom.
    drawRect(
        brush = Brush.verticalGradient(
            colorStops = arrayOf(
                0f to Color.Transparent,
                (top / rect.height) to Color.Black,
                (1 - bot / rect.height) to Color.Black,
                1f to Color.Transparent
            ),
            startY = rect.top, endY = rect.bottom
        ),
        topLeft = Offset(rect.left, rect.top), size = Size(rect.width, rect.height),
        blendMode = BlendMode.DstIn
    )
}

// MARK: - Series ----------------------------------------------------------
private fun DrawScope.drawSeries(r: ChartRenderContext, l: ChartLayout) = with(r) {
    when (vm.chartType) {
        ChartType.CANDLES -> drawCandles(r, l)
        ChartType.HEIKIN -> drawHeikin(r, l)
        ChartType.BARS -> drawBars(r, l)
        ChartType.LINE -> drawLineSeries(r, l, false)
        ChartType.AREA -> drawLineSeries(r, l, true)
    }
}

private fun DrawScope.drawCandles(r: ChartRenderContext, l: ChartLayout) = with(r) {
    val st = vm.style
    // The body takes 66% of the candle slot width, but never less than 1 unit.
    val bodyW = maxOf(1f, l.candleWidth * 0.66f)
    for (i in l.start until l.end) {
        val c = vm.candles[i]
        val x = l.x(i); val up = c.isUp
        val body = hexColor(if (up) st.candleUpBody else st.candleDownBody)
        val wick = hexColor(if (up) st.candleUpWick else st.candleDownWick)
        // The wick is drawn first so the body rectangle covers its middle part.
        drawLine(wick, Offset(x, l.y(c.h)), Offset(x, l.y(c.l)), strokeWidth = 1f)
        val oy = l.y(c.o); val cy = l.y(c.c)
        // Screen y grows downward, so the smaller y belongs to the higher price. A minimum height
        // of 1 keeps open-equals-close candles visible.
        val (top, h) = Pair(minOf(oy, cy), maxOf(1f, abs(oy - cy)))
        val rect = Rect(x - bodyW / 2, top, x + bodyW / 2, top + h)
        // A hollow up candle is first filled with background to hide the wick behind it, then
        // outlined in the wick colour.
        if (up && st.candleHollowUp) {
            drawRect(bgColor, Offset(rect.left, rect.top), Size(rect.width, rect.height))
            drawRect(wick, Offset(rect.left, rect.top), Size(rect.width, rect.height), style = Stroke(1f))
        } else {
            drawRect(body, Offset(rect.left, rect.top), Size(rect.width, rect.height))
            // The outline is added only when the wick and body colours differ.
            if (wick != body) drawRect(wick, Offset(rect.left, rect.top), Size(rect.width, rect.height), style = Stroke(0.8f))
        }
    }
}

private fun DrawScope.drawHeikin(r: ChartRenderContext, l: ChartLayout): Unit = with(r) {
    val n = vm.candles.size
    if (n == 0) return
    // Heikin-Ashi values are computed from index 0 over all candles, not just the visible ones,
    // because each open depends on the previous candle's open and close.
    val haC = DoubleArray(n); val haO = DoubleArray(n); val haH = DoubleArray(n); val haL = DoubleArray(n)
    for (i in 0 until n) {
        val c = vm.candles[i]
        haC[i] = (c.o + c.h + c.l + c.c) / 4
        // Worked example: o 10, h 13, l 9, c 12 gives haC 11 and a first haO of 11. The next
        // candle's haO is (11 + 11) / 2 = 11.
        haO[i] = if (i == 0) (c.o + c.c) / 2 else (haO[i - 1] + haC[i - 1]) / 2
        // The high and low also include haO and haC, so the body stays within the wick.
        haH[i] = maxOf(c.h, maxOf(haO[i], haC[i]))
        haL[i] = minOf(c.l, minOf(haO[i], haC[i]))
    }
    val up = hexColor(vm.style.haUp); val dn = hexColor(vm.style.haDown)
    val bodyW = maxOf(1f, l.candleWidth * 0.66f)
    for (i in l.start until l.end) {
        // An equal open and close is coloured as up.
        val x = l.x(i); val color = if (haC[i] >= haO[i]) up else dn
        drawLine(color, Offset(x, l.y(haH[i])), Offset(x, l.y(haL[i])), strokeWidth = 1f)
        val oy = l.y(haO[i]); val cy = l.y(haC[i])
        drawRect(color, Offset(x - bodyW / 2, minOf(oy, cy)), Size(bodyW, maxOf(1f, abs(oy - cy))))
    }
}

private fun DrawScope.drawBars(r: ChartRenderContext, l: ChartLayout) = with(r) {
    val up = hexColor(vm.style.barUp); val dn = hexColor(vm.style.barDown)
    // The tick length is 32% of the slot width, but at least 2 units.
    val tickW = maxOf(2f, l.candleWidth * 0.32f)
    for (i in l.start until l.end) {
        val c = vm.candles[i]; val x = l.x(i); val color = if (c.isUp) up else dn
        drawLine(color, Offset(x, l.y(c.h)), Offset(x, l.y(c.l)), strokeWidth = 1.4f)
        // The open tick points left and the close tick points right of the high–low line.
        drawLine(color, Offset(x - tickW, l.y(c.o)), Offset(x, l.y(c.o)), strokeWidth = 1.4f)
        drawLine(color, Offset(x, l.y(c.c)), Offset(x + tickW, l.y(c.c)), strokeWidth = 1.4f)
    }
}

private fun DrawScope.drawLineSeries(r: ChartRenderContext, l: ChartLayout, filled: Boolean) = with(r) {
    val path = Path()
    // started tracks whether the first visible point has been placed with moveTo; later points
    // connect with lineTo.
    var lastX = 0f; var firstX = 0f; var started = false
    for (i in l.start until l.end) {
        val x = l.x(i); val y = l.y(vm.candles[i].c)
        if (!started) { path.moveTo(x, y); firstX = x; started = true } else path.lineTo(x, y)
        lastX = x
    }
    if (filled && started) {
        // The area closes the close-price path down to the main rect's bottom at the last x, back
        // along the bottom to the first x, and up again.
        val area = Path().apply { addPath(path); lineTo(lastX, l.mainRect.bottom); lineTo(firstX, l.mainRect.bottom); close() }
        // The fill fades from 28% alpha of the area colour to transparent at the bottom.
        drawPath(area, Brush.verticalGradient(
            listOf(hexColor(vm.style.areaColor).copy(alpha = 0.28f), Color.Transparent),
            l.mainRect.top, l.mainRect.bottom
        ))
    }
    // The outline is stroked after the fill so it stays on top.
    drawPath(path, if (filled) hexColor(vm.style.areaColor) else hexColor(vm.style.lineColor), style = Stroke(1.8f))
}

// MARK: - Overlays / indikátory -------------------------------------------
fun DrawScope.strokeSeries(r: ChartRenderContext, l: ChartLayout, series: Array<Double?>, color: Color, width: Float = 1.4f) {
    // penDown starts false, so the first non-null value begins a subpath with moveTo.
    val path = Path(); var penDown = false
    for (i in l.start until l.end) {
        // Indices past the series end are treated like null values, creating a gap instead of an
        // out-of-range read.
        val v: Double? = if (i < series.size) series[i] else null
        // A null lifts the pen, so the next value starts a new subpath and gaps stay unjoined.
        if (v == null) { penDown = false; continue }
        val p = Offset(l.x(i), l.y(v))
        if (!penDown) { path.moveTo(p.x, p.y); penDown = true } else path.lineTo(p.x, p.y)
    }
    drawPath(path, color, style = Stroke(width))
}

private fun DrawScope.drawOverlays(r: ChartRenderContext, l: ChartLayout) = with(r) {
    val ind = vm.indicators; val c = colors
    // Input lists are built from all candles each frame. Each indicator series is then read by
    // candle index, so it is treated as aligned with vm.candles.
    val closes = vm.candles.map { it.c }

    if (ind.bbOn) {
        val bb = TA.bollinger(closes, ind.bbPeriod, ind.bbMult)
        strokeSeries(r, l, bb.upper, c.accent.copy(alpha = 0.55f))
        strokeSeries(r, l, bb.mid, c.accent.copy(alpha = 0.35f))
        strokeSeries(r, l, bb.lower, c.accent.copy(alpha = 0.55f))
    }
    if (ind.smaOn) strokeSeries(r, l, TA.sma(closes, ind.smaPeriod), hexColor(0xF5C542))
    if (ind.emaOn) strokeSeries(r, l, TA.ema(closes, ind.emaPeriod), hexColor(0x8E7BFF))

    val hi = vm.candles.map { it.h }; val lo = vm.candles.map { it.l }

    if (ind.psarOn) {
        val dots = TA.psar(hi, lo, ind.psarStep, ind.psarMax)
        for (i in l.start until l.end) {
            if (i >= dots.size) continue
            // PSAR is drawn as separate 1.5-unit dots; null entries are skipped.
            dots[i]?.let { drawCircle(hexColor(0xE6B23A), 1.5f, Offset(l.x(i), l.y(it))) }
        }
    }
    if (ind.donchianOn) {
        val d = TA.donchian(hi, lo, ind.donchianPeriod)
        strokeSeries(r, l, d.upper, hexColor(0x16C784).copy(alpha = 0.7f))
        strokeSeries(r, l, d.mid, hexColor(0x16C784).copy(alpha = 0.4f))
        strokeSeries(r, l, d.lower, hexColor(0xF6465D).copy(alpha = 0.7f))
    }
    if (ind.envOn) {
        val e = TA.envelopes(closes, ind.envPeriod, ind.envPct)
        strokeSeries(r, l, e.upper, hexColor(0xE6B23A).copy(alpha = 0.7f))
        strokeSeries(r, l, e.mid, hexColor(0xE6B23A).copy(alpha = 0.4f))
        strokeSeries(r, l, e.lower, hexColor(0xE6B23A).copy(alpha = 0.7f))
    }
    if (ind.keltnerOn) {
        val k = TA.keltner(hi, lo, closes, ind.keltnerPeriod, ind.keltnerAtr, ind.keltnerMult)
        strokeSeries(r, l, k.upper, hexColor(0x8E7BFF).copy(alpha = 0.7f))
        strokeSeries(r, l, k.mid, hexColor(0x8E7BFF).copy(alpha = 0.4f))
        strokeSeries(r, l, k.lower, hexColor(0x8E7BFF).copy(alpha = 0.7f))
    }
    if (ind.superOn) {
        val st = TA.supertrend(hi, lo, closes, ind.superAtr, ind.superMult)
        // The line is split into separate paths whenever the trend direction changes, and each
        // path is stroked in its direction's colour.
        var path = Path(); var drawing = false; var dir = true
        for (i in l.start until l.end) {
            val v: Double? = if (i < st.line.size) st.line[i] else null
            if (v == null) { drawing = false; continue }
            val p = Offset(l.x(i), l.y(v))
            // On a flip, the finished path is drawn and a new one starts at the current point, so
            // no segment joins the two directions. st.up is read at the same index as st.line.
            if (!drawing || st.up[i] != dir) {
                if (drawing) drawPath(path, if (dir) c.up else c.down, style = Stroke(1.8f))
                path = Path(); path.moveTo(p.x, p.y); drawing = true; dir = st.up[i]
            } else path.lineTo(p.x, p.y)
        }
        if (drawing) drawPath(path, if (dir) c.up else c.down, style = Stroke(1.8f))
    }
    if (ind.ichimokuOn) {
        val ik = TA.ichimoku(hi, lo)
        for (i in l.start until l.end) {
            // Each cloud quad spans candles i−1 and i, so the first visible index is skipped. The
            // size check covers senkouA, and senkouB is read with the same index.
            if (i <= l.start || i >= ik.senkouA.size) continue
            val prev = i - 1
            val sa0 = ik.senkouA[prev]; val sb0 = ik.senkouB[prev]
            val sa1 = ik.senkouA[i]; val sb1 = ik.senkouB[i]
            if (sa0 == null || sb0 == null || sa1 == null || sb1 == null) continue
            val fill = Path().apply {
                moveTo(l.x(prev), l.y(sa0)); lineTo(l.x(i), l.y(sa1)); lineTo(l.x(i), l.y(sb1))
                lineTo(l.x(prev), l.y(sb0)); close()
            }
            // Each quad is tinted by whether span A is at or above span B at its right edge.
            drawPath(fill, (if (sa1 >= sb1) c.up else c.down).copy(alpha = 0.12f))
        }
        strokeSeries(r, l, ik.tenkan, hexColor(0x2F6FEB))
        strokeSeries(r, l, ik.kijun, hexColor(0xF6465D))
        strokeSeries(r, l, ik.senkouA, c.up.copy(alpha = 0.5f))
        strokeSeries(r, l, ik.senkouB, c.down.copy(alpha = 0.5f))
    }
}

// MARK: - Levels (pozície, čakajúce objednávky, alerty) ---------------------
private fun DrawScope.drawPositionLevels(r: ChartRenderContext, l: ChartLayout) = with(r) {
    val c = colors
    for (pos in positions) {
        // Selection comes from the view model's ID; a selected position gets thicker lines with
        // drag handles.
        val isSelected = vm.selectedPositionID != null && pos.id == vm.selectedPositionID
        val color = if (pos.isBuy) c.up else c.down
        // The open price is the only solid line; SL and TP lines are dashed.
        priceLine(r, l, pos.openPrice, color, false,
            (if (pos.isBuy) "Buy" else "Sell") + " " + Fmt.lots(pos.volume), isSelected, axisTag = true)
        // While this position's SL is being dragged, the drag price replaces the stored one, so
        // the line and its readout follow the finger.
        val sl = (vm.levelDrag?.takeIf { it.posID == pos.id && it.kind == ChartViewModel.LevelKind.SL }?.price) ?: pos.sl
        val singleTP = (vm.levelDrag?.takeIf { it.posID == pos.id && it.kind == ChartViewModel.LevelKind.TP }?.price) ?: pos.tp
        sl?.let { priceLine(r, l, it, c.down.copy(alpha = 0.95f), true, slLabel(r, pos, it), isSelected, axisTag = true) }
        val tps = pos.tps
        // With more than one take-profit, each is drawn separately and labelled with its 1-based
        // number and volume. Its drag override is matched by position ID and tpIndex.
        if (tps != null && tps.size > 1) {
            tps.forEachIndexed { idx, tp ->
                val display = vm.levelDrag?.takeIf { it.posID == pos.id && it.tpIndex == idx }?.price ?: tp.price
                priceLine(r, l, display, c.up.copy(alpha = 0.95f), true,
                    "TP ${idx + 1}  ${Fmt.lots(tp.volume)} Lots", isSelected, axisTag = true)
            }
        } else singleTP?.let { priceLine(r, l, it, c.up.copy(alpha = 0.95f), true, tpLabel(r, pos, it), isSelected, axisTag = true) }
    }
    for (pend in pending) {
        val sel = vm.selectedPendingID != null && pend.id == vm.selectedPendingID
        // A pending order follows its drag price while a drag on that order is active.
        val dragPrice = vm.pendingDrag?.takeIf { it.id == pend.id }?.price ?: pend.price
        priceLine(r, l, dragPrice, if (pend.isBuy) c.up else c.down, true,
            Fmt.orderLabel(pend.isBuy, pend.kind) + " " + Fmt.lots(pend.volume), sel, axisTag = true)
        // Pending SL and TP lines get no handle.
        pend.sl?.let { priceLine(r, l, it, c.down.copy(alpha = 0.95f), true, "SL", false, axisTag = true) }
        val tps = pend.tps
        if (tps != null && tps.size > 1) {
            // n gives a 1-based number in each TP label.
            var n = 0
            for (tp in tps) {
                n++
                priceLine(r, l, tp.price, c.up.copy(alpha = 0.95f), true, "TP $n  ${Fmt.lots(tp.volume)} Lots", false, axisTag = true)
            }
        } else pend.tp?.let { priceLine(r, l, it, c.up.copy(alpha = 0.95f), true, "TP", false, axisTag = true) }
    }
    // Alerty — akcentovaná čiara (splnené sa nekreslia)
    for (al in alerts) {
        // Alerts that have already triggered are skipped.
        if (al.triggeredAt != null) continue
        val sel = vm.selectedAlertID != null && al.id == vm.selectedAlertID
        val dragPrice = vm.alertDrag?.takeIf { it.id == al.id }?.price ?: al.price
        priceLine(r, l, dragPrice, c.accent.copy(alpha = 0.9f), true,
            "Alert " + (if (al.op == "above") "≥" else "≤"), sel, axisTag = true)
    }
}

private fun slLabel(r: ChartRenderContext, pos: Position, price: Double): String {
    val readout = levelReadout(r, pos, price)
    return "SL  $readout"
}

private fun tpLabel(r: ChartRenderContext, pos: Position, price: Double): String {
    val readout = levelReadout(r, pos, price)
    return "TP  $readout"
}

private fun levelReadout(r: ChartRenderContext, pos: Position, level: Double): String {
    // The value is the price distance in the position's favour: positive above the open price for
    // a buy, and positive below it for a sell.
    val value = (level - pos.openPrice) * (if (pos.isBuy) 1.0 else -1.0)
    // Scales by 10^(digits−1); for example, with 5 digits, 0.0012 becomes 12.0, labelled "+12.0
    // pips". Digits of 0 or 1 use a factor of 1.
    val pips = value * 10.0.pow(maxOf(0, r.digits - 1))
    // Locale.US keeps a dot as the decimal separator whatever the device locale.
    var s = String.format(Locale.US, "%+.1f pips", pips)
    // A money amount is appended only when the position provides moneyPerUnit, computed as price
    // distance × moneyPerUnit.
    pos.moneyPerUnit?.let { s += "  " + Fmt.money(value * it, r.currency, signed = true) }
    return s
}

private fun DrawScope.priceLine(
    r: ChartRenderContext, l: ChartLayout, price: Double, color: Color, dashed: Boolean,
    label: String, handle: Boolean, axisTag: Boolean = false
): Unit = with(r) {
    // Prices outside the visible range draw nothing, including their axis tag.
    if (price < l.lo || price > l.hi) return
    val y = l.y(price)
    drawLine(color.copy(alpha = 0.85f), Offset(0f, y), Offset(l.mainRect.width, y),
        strokeWidth = if (handle) 1.6f else 1.0f,
        pathEffect = if (dashed) dash(4f, 3f) else null)

    // The pill width is estimated at 5 units per character plus 10 instead of being measured; for
    // example, "SL" gives 20.
    val pillW = label.length * 5f + 10
    drawRoundRectFill(Rect(2f, y - 7f, 2f + pillW, y + 7f), 3f, color)
    chartText(this, label, 2f + pillW / 2, y, 8f, Color.White, FontWeight.Bold, anchorX = 0.5f)

    if (axisTag) {
        // The axis tag spans from just right of the plot to 1 unit before the view's right edge.
        val axisX = l.mainRect.width + 2
        drawRoundRectFill(Rect(axisX, y - 8f, l.size.width - 1, y + 8f), 4f, color)
        chartText(this, Fmt.price(price, digits), (axisX + l.size.width - 1) / 2,
            y, 9f, Color.White, FontWeight.Bold, anchorX = 0.5f)
    }

    // The handle flag also thickens the line to 1.6. The grip sits at the plot's right end with a
    // white outline.
    if (handle) {
        val hr = Rect(l.mainRect.width - 12f, y - 6f, l.mainRect.width, y + 6f)
        drawRoundRectFill(hr, 3f, color)
        drawRoundRectStroke(hr, 3f, Color.White.copy(alpha = 0.9f), 1f)
    }
}

// MARK: - Bid / Ask --------------------------------------------------------
private fun DrawScope.drawBidAsk(r: ChartRenderContext, l: ChartLayout): Unit = with(r) {
    // Without a quote, no bid or ask line is drawn.
    val q = quote ?: return
    val askY = l.y(q.ask); val bidY = l.y(q.bid)
    // Tags are 16 units high, so when the bid is less than 17 units below the ask, the ask tag is
    // lifted to 17 units above the bid. For example, askY 100 and bidY 108 put the ask tag at 91.
    // The bid tag stays on its own line.
    val askTagY = if (bidY - askY < 17f) bidY - 17f else null

    // The style may override the line colours; otherwise both use the accent colour.
    val askColor = vm.style.askLine?.let { hexColor(it) } ?: colors.accent
    val bidColor = vm.style.bidLine?.let { hexColor(it) } ?: colors.accent

    axisPriceLine(r, l, q.ask, askColor, null, askTagY)
    // Odpočet do konca sviečky; trh zatvorený → bez odpočtu
    val interval = vm.tf.seconds * 1000
    // Current time shifted by the server offset, so the countdown follows server bar boundaries.
    val now = System.currentTimeMillis().toDouble() + serverOffsetMs
    // The default remaining time assumes bars aligned to multiples of the interval; for example,
    // with a 300000 ms interval and now mod interval = 120000, 180000 ms remain.
    var ms = interval - (now % interval)
    vm.candles.lastOrNull()?.let {
        // When the last candle's start plus one interval lies between now and one interval ahead,
        // that remaining time is used instead.
        val cand = it.t + interval - now
        if (cand in 0.0..interval) ms = cand
    }
    axisPriceLine(r, l, q.bid, bidColor,
        if (marketOpen) Fmt.countdown((ms / 1000).toInt(), vm.tf.seconds.toInt()) else null)
}

private fun DrawScope.axisPriceLine(r: ChartRenderContext, l: ChartLayout, price: Double, color: Color, countdown: String?, tagY: Float? = null): Unit = with(r) {
    // Out-of-range prices skip both the line and the tag.
    if (price < l.lo || price > l.hi) return
    val y = l.y(price)
    drawLine(color.copy(alpha = 0.9f), Offset(0f, y), Offset(l.mainRect.width, y),
        strokeWidth = 1f, pathEffect = dash(2f, 3f))

    // The tag may be offset from its line when tagY is given; the dashed line still marks the true
    // price.
    val ty = tagY ?: y
    val axisX = l.mainRect.width + 2
    // The tag width is the layout's right padding minus 3.
    val r1 = Rect(axisX, ty - 8f, axisX + (l.rightPad - 3), ty + 8f)
    drawRoundRectFill(r1, 4f, color)
    chartText(this, Fmt.price(price, digits), r1.center.x, r1.center.y, 9f, Color.White,
        FontWeight.Bold, anchorX = 0.5f, mono = true)

    countdown?.let { cd ->
        val r2 = Rect(axisX, ty + 9f, axisX + (l.rightPad - 3), ty + 23f)
        drawRoundRectFill(r2, 4f, color.copy(alpha = 0.8f))
        chartText(this, cd, r2.center.x, r2.center.y, 8.5f, Color.White,
            FontWeight.SemiBold, anchorX = 0.5f, mono = true)
    }
}

// MARK: - Symbol overlay ---------------------------------------------------
private fun DrawScope.drawSymbolOverlay(r: ChartRenderContext, l: ChartLayout) = with(r) {
    // Symbol and timeframe label at the top-left of the plot.
    chartText(this, vm.symbol + "  " + vm.tf.label, 12f, 18f, 13f,
        colors.textPrimary, FontWeight.Bold, anchorX = 0f)
    // A second line shows symbolName only when it is non-empty and differs from vm.symbol.
    if (symbolName.isNotEmpty() && symbolName != vm.symbol) {
        chartText(this, symbolName, 12f, 34f, 11f, colors.chartAxisText.copy(alpha = 0.9f), anchorX = 0f)
    }
}

// MARK: - Helpery kreslenia --------------------------------------------------
fun DrawScope.drawRoundRectFill(rect: Rect, radius: Float, color: Color) {
    // Converts a Rect into the offset and size form that drawRoundRect takes, with equal x and y
    // corner radii.
    drawRoundRect(color, Offset(rect.left, rect.top), Size(rect.width, rect.height), CornerRadius(radius, radius))
}

fun DrawScope.drawRoundRectStroke(rect: Rect, radius: Float, color: Color, width: Float) {
    // Same conversion as the fill helper, but strokes the outline at the given width.
    drawRoundRect(color, Offset(rect.left, rect.top), Size(rect.width, rect.height),
        CornerRadius(radius, radius), style = Stroke(width))
}
