package com.tallelio.terminal.chart

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.ui.LocalAppModel
import com.tallelio.terminal.ui.LocalTerminalUI
import com.tallelio.terminal.ui.TerminalUI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow

/** Draws the candle canvas over [vm]'s current data with the symbol's positions, pending orders and
 *  alerts. Shows a spinner while the first load runs and a message when there is too little data.
 *  While a price pick is armed ([armedPick] not 0) a press-and-drag picks a price instead. */
@Composable
fun ChartContainer(
    vm: ChartViewModel,
    armedPick: MutableState<Int>,
    pickDragPrice: MutableState<Double?>,
    alertDraftPrice: MutableState<Double?>,
    armedPendTarget: MutableState<Int?>,
    pendingDraftPrice: MutableState<Double?>,
    volume: MutableState<Double>,
) {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val colors = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Tap timing state read and written by the gesture handler.
    val lastTapAt = remember { mutableStateOf(0.0) }
    val lastDrawTapAt = remember { mutableStateOf(0L) }
    val lastDrawTapId = remember { mutableStateOf<Long?>(null) }

    Box(
        modifier = Modifier.fillMaxSize().pointerInput(vm.symbol, armedPick.value) {
            // Handles each pointer gesture on the chart; keyed on the symbol and the armed pick so
            // it restarts when either changes, and the next gesture goes to the right handler.
            val density = this.density
            awaitEachGesture {
                // Tap state is passed as MutableState holders so the long-lived gesture loop
                // reads and writes the current values, not copies taken when it started.
                if (armedPick.value != 0) chartPickDrag(
                    density, vm, model, ui, pickDragPrice, armedPick,
                    alertDraftPrice, armedPendTarget, scope, pendingDraftPrice, volume,
                ) else handleChartPointer(
                    density, vm, model, view, ui, scope,
                    lastDrawTapAt, lastDrawTapId, lastTapAt,
                )
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        // The spinner shows only while nothing is loaded yet, so a reload keeps the old chart on
        // screen.
        if (vm.loading && vm.candles.isEmpty()) {
            CircularProgressIndicator(color = colors.accent)
        } else if (vm.candles.size < 2) {
            Text(vm.error ?: "No chart data", color = colors.textFaint, fontSize = 13.sp)
        } else {
            ChartCanvas(
                vm,
                // Per-instrument decimal places.
                model.digits(vm.symbol),
                model.spec(vm.symbol)?.name ?: "",
                model.positions.filter { it.symbol == vm.symbol },
                model.pending.filter { it.symbol == vm.symbol },
                model.alerts.filter { it.symbol == vm.symbol },
                model.quote(vm.symbol),
                // No spec ⇒ treat the market as open.
                model.spec(vm.symbol)?.open ?: true,
                model.serverClockOffsetMs,
                model.currency,
            )
        }
    }
}

// ── Hit-testing and drag commits ──────────────────────────────────────

/** Converts a screen location to a data point: the time of the candle under x and the price at y. */
internal fun dataPoint(loc: Offset, l: ChartLayout): DataPoint {
    val idx = l.indexAt(loc.x)
    // An x outside the candle range maps to time 0.0.
    val t = if (idx in l.candles.indices) l.candles[idx].t.toDouble() else 0.0
    return DataPoint(t, l.priceAt(loc.y))
}

private fun dist(a: Offset, b: Offset): Float = hypot(a.x - b.x, a.y - b.y)

/** Shortest distance from point [p] to the line segment [a]-[b]. */
private fun distToSegment(p: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val len2 = dx * dx + dy * dy
    // A zero-length segment would divide by zero, so it is measured as a point.
    if (len2 == 0f) return dist(p, a)
    // Projection of p onto a→b, clamped so points past either end measure to that endpoint. For
    // a=(0,0), b=(10,0) and p=(15,3), t clamps to 1 and the distance is about 5.83.
    val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0f, 1f)
    return dist(p, Offset(a.x + t * dx, a.y + t * dy))
}

/** Distance in pixels from screen point [p] to the nearest part of drawing [d]; Float.MAX_VALUE when it
 *  has no points. */
internal fun distanceToDrawing(d: Drawing, p: Offset, l: ChartLayout, tfMinutes: Int): Float {
    val s = d.points.map { l.screenPoint(it, tfMinutes) }
    // A drawing with no points is never hit.
    val a = s.firstOrNull() ?: return Float.MAX_VALUE
    return when (d.tool) {
        // Not a drawing — nothing to hit-test.
        DrawTool.CURSOR -> Float.MAX_VALUE
        DrawTool.HORIZONTAL -> abs(p.y - a.y)
        DrawTool.VERTICAL -> abs(p.x - a.x)
        // 2-point line tools: a single point has no segment to test yet.
        DrawTool.TREND, DrawTool.MEASURE, DrawTool.ARROW ->
            if (s.size > 1) distToSegment(p, a, s[1]) else dist(p, a)
        // Open-ended at the right edge — include the visible extension.
        DrawTool.RAY -> if (s.size > 1) {
            val b = s[1]
            val dx = b.x - a.x; val dy = b.y - a.y
            // Stretches a→b out to the right edge. max(scale, 1) keeps the extension at least as
            // long as a→b, and a vertical ray (dx 0) is not extended.
            val scale = if (dx == 0f) 1f else (l.mainRect.width - a.x) / dx
            val extended = Offset(a.x + dx * max(scale, 1f), a.y + dy * max(scale, 1f))
            minOf(distToSegment(p, a, b), distToSegment(p, a, extended))
        } else dist(p, a)
        DrawTool.RECTANGLE -> if (s.size > 1) {
            val c = s[1]
            val minX = minOf(a.x, c.x); val maxX = maxOf(a.x, c.x)
            val minY = minOf(a.y, c.y); val maxY = maxOf(a.y, c.y)
            val tl = Offset(minX, minY); val tr = Offset(maxX, minY)
            val br = Offset(maxX, maxY); val bl = Offset(minX, maxY)
            listOf(
                distToSegment(p, tl, tr), distToSegment(p, tr, br),
                distToSegment(p, br, bl), distToSegment(p, bl, tl),
            ).min()
        } else dist(p, a)
        // Fib retracement: distance to the nearest level line, each a fixed fraction between the two
        // anchor prices.
        DrawTool.FIB -> {
            if (d.points.size > 1) {
                val p0 = d.points[0].price
                val p1 = d.points[1].price
                // Level lines span the width, so only vertical distance counts. With prices
                // 100→200, the 0.5 level sits at 150.
                listOf(0.0, 0.236, 0.382, 0.5, 0.618, 0.786, 1.0).minOf { f -> abs(p.y - l.y(p0 + (p1 - p0) * f)) }
            } else dist(p, a)
        }
        // Ellipse inscribed in the two-corner bounding box: hit on the ring (min-axis-normalized
        // radial distance). 1-point: distance to the anchor.
        DrawTool.ELLIPSE -> if (s.size > 1) {
            val b = s[1]
            val cx = (a.x + b.x) / 2f
            val cy = (a.y + b.y) / 2f
            // Radii have a floor of 1 px, which avoids division by zero for a flat box.
            val rx = max(1f, abs(b.x - a.x) / 2f)
            val ry = max(1f, abs(b.y - a.y) / 2f)
            val z = hypot((p.x - cx) / rx, (p.y - cy) / ry)
            // z is 1 on the ring and 0 at the centre. Scaling by the smaller radius turns this
            // into approximate pixels, e.g. rx 20 and ry 10 give 10 at the centre.
            abs(z - 1f) * minOf(rx, ry)
        } else dist(p, a)
        // Parallel channel: upper + lower trendlines (same slope); hit either. 2-point: base segment.
        DrawTool.CHANNEL -> when {
            s.size > 2 -> {
                val b = s[1]
                val p0 = d.points[0]; val p1 = d.points[1]; val p2 = d.points[2]
                // Price per unit of time. Equal anchor times give a flat channel.
                val slope = if (p1.t != p0.t) (p1.price - p0.price) / (p1.t - p0.t) else 0.0
                // The third point's price minus the base line's price at its time. For a base from
                // 100 to 110 with the third point at 105 where the base is 108, the width is -3.
                val width = p2.price - (p0.price + slope * (p2.t - p0.t))
                val a2 = Offset(a.x, l.y(p0.price + width))
                val b2 = Offset(b.x, l.y(p1.price + width))
                minOf(distToSegment(p, a, b), distToSegment(p, a2, b2))
            }
            s.size == 2 -> distToSegment(p, a, s[1])
            else -> dist(p, a)
        }
        // Fan from the anchor sweeping to the visible right edge; hit the nearest fan ray.
        DrawTool.FIBFAN -> if (s.size > 1) {
            val end = s[1]
            val xr = l.mainRect.width
            val p0 = d.points[0].price; val p1 = d.points[1].price
            FIB_FAN_LEVELS.minOf { f ->
                val target = l.y(p0 + (p1 - p0) * f)
                val dx = end.x - a.x
                // Follows the fan ray from a through the level's y at end.x until it reaches the
                // right edge. A near-zero dx makes the ray horizontal.
                val ey = if (abs(dx) > 1e-3f) a.y + (target - a.y) * ((xr - a.x) / dx) else a.y
                distToSegment(p, a, Offset(xr, ey))
            }
        } else dist(p, a)
        // Fib time zones: vertical lines at Fibonacci multiples of the a → b time span; hit the nearest
        // visible one.
        DrawTool.FIBTZ -> if (s.size > 1 && d.points[1].t != d.points[0].t) {
            val unit = d.points[1].t - d.points[0].t
            FIB_TZ_SEQ.minOf { i ->
                val x = l.xForTime(d.points[0].t + unit * i, tfMinutes)
                // Lines more than 1 px outside the visible area cannot be hit.
                if (x < -1f || x > l.mainRect.width + 1f) Float.MAX_VALUE else abs(p.x - x)
            }
        } else dist(p, a)
        // Trend-based extension from a → b → c; hit the a→b→c path + each extension level.
        DrawTool.FIBEXT -> if (s.size > 2) {
            val c = s[2]
            val move = d.points[1].price - d.points[0].price
            val path = listOf(distToSegment(p, a, s[1]), distToSegment(p, s[1], c))
            val levels = FIB_EXT_LEVELS.map { f ->
                val y = l.y(d.points[2].price + move * f)
                distToSegment(p, Offset(c.x, y), Offset(l.mainRect.width, y))
            }
            (path + levels).min()
        } else if (s.size == 2) distToSegment(p, a, s[1]) else dist(p, a)
        // Text note anchored at a (top-left): hit its label box, sized from the line width, with a 4px
        // pad. An empty note measures as "Text".
        DrawTool.TEXT -> {
            // The em size has a floor of 10, e.g. line width 2 gives 13. Label width is taken as
            // 0.6 em per character.
            val em = max(10.0, d.style.lineWidth * 2 + 9.0).toFloat()
            val label = d.text.ifEmpty { "Text" }
            val h = em / 2f
            val pad = 4f
            val rect = Rect(
                a.x - pad, a.y - h - pad, a.x + label.length * em * 0.6f + pad, a.y + h + pad,
            )
            // Clamping p into the box makes the distance 0 inside the label.
            dist(p, Offset(p.x.coerceIn(rect.left, rect.right), p.y.coerceIn(rect.top, rect.bottom)))
        }
    }
}

/** Top-most drawing whose line passes near [loc] (most recently drawn takes priority). */
internal fun hitTest(loc: Offset, l: ChartLayout, vm: ChartViewModel): Long? {
    val tf = vm.tf.minutes
    // Reversed so the latest drawing wins when several are within 14 px.
    return vm.drawings.reversed().firstOrNull { distanceToDrawing(it, loc, l, tf) <= 14f }?.id
}

/** An open position on [vm]'s symbol whose entry, SL, TP or any TP rung level lies within tap range of
 *  [loc]. */
internal fun positionHit(loc: Offset, l: ChartLayout, model: AppModel, vm: ChartViewModel): Position? =
    model.positions.firstOrNull { p ->
        p.symbol == vm.symbol && listOfNotNull(p.openPrice, p.sl, p.tp).plus(p.tps?.map { t -> t.price } ?: emptyList()).any { lvl ->
            abs(loc.y - l.y(lvl)) < 14f
        }
    }

/** Drag commit: send the rounded price to the server, re-sending the other levels unchanged, and apply
 *  the returned account state. A TP-rung drag (tpIndex != null) instead replaces that rung in the full
 *  ladder and sends no single TP.
 */
internal fun commitLevel(
    vm: ChartViewModel,
    model: AppModel,
    ui: TerminalUI,
    scope: CoroutineScope,
    ld: ChartViewModel.LevelDrag,
) {
    val p = model.positions.firstOrNull { it.id == ld.posID } ?: return
    val digits = model.digits(p.symbol)
    val factor = 10.0.pow(digits)
    // Rounds to the symbol's digits, e.g. digits 5 and 1.234567 give 123456.7, which rounds to
    // 123457 and then becomes 1.23457.
    val price = Math.round(ld.price * factor) / factor
    val tpIndex = ld.tpIndex
    val ladder = p.tps
    // A rung index outside the current ladder, for example after the ladder shrank, falls through
    // to the single-level path below.
    if (tpIndex != null && ladder != null && tpIndex < ladder.size) {
        // Re-assemble the FULL ladder (other rungs untouched).
        val tps = ladder.toMutableList()
        tps[tpIndex] = tps[tpIndex].copy(price = price)
        scope.launch {
            try {
                // The TP argument is null because the ladder carries the moved rung. SL and trail
                // are re-sent as they stand.
                val snap = model.api.modifyPosition(p.id, p.sl, null, p.trailDistance, tps)
                model.apply(snap)
            } catch (e: Exception) {
                ui.notify(e.localizedMessage ?: "Update failed", icon = Icons.Filled.Warning, error = true)
            }
        }
        return
    }
    // The server call sets every level at once, so the undragged levels are passed through
    // unchanged.
    val sl = if (ld.kind == ChartViewModel.LevelKind.SL) price else p.sl
    val tp = if (ld.kind == ChartViewModel.LevelKind.TP) price else p.tp
    var mtps = p.tps
    // Keeps the first rung equal to the single TP when a plain TP line is dragged on a laddered
    // position.
    if (ld.kind == ChartViewModel.LevelKind.TP && !mtps.isNullOrEmpty()) {
        mtps = mtps.toMutableList().also { it[0] = it[0].copy(price = price) }
    }
    scope.launch {
        try {
            val snap = model.api.modifyPosition(p.id, sl, tp, p.trailDistance, mtps)
            model.apply(snap)
        } catch (e: Exception) {
            ui.notify(e.localizedMessage ?: "Update failed", icon = Icons.Filled.Warning, error = true)
        }
    }
}

/** Release commit for a dragged pending order: round the price to the symbol's digits, send it with the
 *  order's other levels and apply the returned account state. Clears the pending drag when done. */
internal fun commitPendingMove(
    vm: ChartViewModel,
    model: AppModel,
    ui: TerminalUI,
    scope: CoroutineScope,
    pd: ChartViewModel.PriceLineDrag,
) {
    val order = model.pending.firstOrNull { it.id == pd.id } ?: run { vm.pendingDrag = null; return }
    val digits = model.digits(order.symbol); val factor = 10.0.pow(digits)
    val price = Math.round(pd.price * factor) / factor

    scope.launch {
        try {
            val snap = model.api.modifyPending(order.id, price, order.sl, order.tp, order.tps)
            model.apply(snap)
        } catch (e: Exception) {
            ui.notify(e.localizedMessage ?: "Order not moved", icon = Icons.Filled.Warning, error = true)
        }
        // Cleared after the request finishes, whether it succeeded or failed.
        vm.pendingDrag = null
    }
}

/** Pick commit for a pending order's stop loss ([isSl]) or take profit: send the order with that level
 *  at [price] and its other levels unchanged, and apply the returned account state. */
internal fun AppModel.commitPendLevelSet(
    scope: CoroutineScope,
    vm: ChartViewModel,
    ui: TerminalUI,
    id: Int,
    price: Double,
    isSl: Boolean,
) {
    val order = pending.firstOrNull { it.id == id && it.symbol == vm.symbol } ?: return
    // As for a position, the first ladder rung follows a new single TP.
    val tps = if (!isSl && order.tps.isNotEmpty()) order.tps.toMutableList().also { it[0] = it[0].copy(price = price) } else order.tps
    scope.launch {
        try {
            val snap = api.modifyPending(order.id, order.price, if (isSl) price else order.sl, if (isSl) order.tp else price, tps)
            apply(snap)
            vm.selectedPendingID = order.id
        } catch (e: Exception) {
            ui.notify(e.localizedMessage ?: "Order not updated", icon = Icons.Filled.Warning, error = true)
        }
    }
}

/** Release commit for a dragged alert: recreate it at the rounded price (direction from the live bid),
 *  drop the old one and select the new one. Clears the alert drag when done, or at once if the alert is
 *  gone. */
internal fun commitAlertMove(
    vm: ChartViewModel,
    model: AppModel,
    ui: TerminalUI,
    scope: CoroutineScope,
    ad: ChartViewModel.PriceLineDrag,
) {
    // The alert vanished before release, so the drag is cleared at once without a request.
    val original = model.alerts.firstOrNull { it.id == ad.id } ?: run { vm.alertDrag = null; return }
    val digits = model.digits(original.symbol); val factor = 10.0.pow(digits)
    val price = Math.round(ad.price * factor) / factor
    // The alert fires "above" when the new price is at or over the live bid, otherwise "below".
    // With no quote it keeps the old direction.
    val op = model.quote(original.symbol)?.let { q -> if (price >= q.bid) "above" else "below" } ?: original.op

    scope.launch {
        // Moving = create the alert at the new level, then delete the old one.
        try {
            val created = model.api.createAlert(original.symbol, op, price, original.note.takeIf { it.isNotEmpty() })
            // The new alert is kept either way. The old one is dropped locally only once the server
            // has deleted it; a failed delete keeps both and is reported below.
            model.alerts = model.alerts + created
            vm.selectedAlertID = created.id
            model.api.deleteAlert(original.id)
            model.alerts = model.alerts.filter { it.id != original.id }
        } catch (e: Exception) {
            ui.notify(e.localizedMessage ?: "Alert not moved", icon = Icons.Filled.Warning, error = true)
        }
        // Cleared only after the server round trip, whether it succeeded or failed.
        vm.alertDrag = null
    }
}
