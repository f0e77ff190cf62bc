/*
 * Turns one pointer gesture on the chart into view-model and app-model changes: pan, pinch zoom,
 * price-axis zoom, crosshair scrubbing, drawing placement and editing, and drags of position
 * levels, alerts and pending orders. The single function waits for a down, then loops over pointer
 * events, choosing a mode once the finger leaves an 8 dp deadzone or is held still. While moving,
 * each mode writes live preview state into the view model. When every finger lifts, the mode
 * decides whether to commit the drag or treat the gesture as a tap or double tap. Only the three
 * MutableState tap timestamps carry over to the next gesture.
 */
package com.tallelio.terminal.chart

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.ui.TerminalUI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope

/**
 * Pointer handling for one chart gesture: tap, long press, pan, pinch,
 * drawing, handle / level / alert / pending-order drags and price-axis
 * zoom. The tap-timing values are passed as `MutableState` so they
 * survive from one gesture to the next for double-tap detection.
 *
 * Mode + drag tokens are local to each gesture so they live as
 * `var` here, not state.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod", "LoopWithTooManyJumpStatements",
    "ComplexMethod", "CognitiveComplexMethod", "NestedBlockDepth")
/**
 * Each call handles exactly one gesture and returns at the first break; the caller is expected to
 * call it again for the next one. Drags are committed through commitLevel, commitAlertMove and
 * commitPendingMove, with the scope passed along to them.
 */
internal suspend fun AwaitPointerEventScope.handleChartPointer(
    density: Float,
    vm: ChartViewModel,
    model: AppModel,
    haptic: View,
    ui: TerminalUI,
    scope: CoroutineScope,
    lastDrawTapAt: MutableState<Long>,
    lastDrawTapId: MutableState<Long?>,
    lastTapAt: MutableState<Double>,
) {
        // Passing requireUnconsumed = false lets the gesture start even when another handler
        // already consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Dividing by density puts every pixel threshold below (6, 8, 12, 14, 16, 18, 20) in dp rather
        // than raw pixels. Read after the down: the size is that of the latest pointer event, and
        // the chart may have changed size since the last gesture (a context bar came or went).
        val chartSize: Size = Size(size.width / density, size.height / density)
        val downPos: Offset = down.position / density
        // Uptime of the down is the reference for both long-press timers: the 230 ms idle timeout
        // and the 180 ms check on the move path.
        val downTime: Long = down.uptimeMillis
        // The last single-pointer position in dp; the lift handling measures its distance from
        // downPos, so a drag that ends back near its start can still be handled as a tap.
        var current = downPos
        var mode = 0                                 // 0 undecided · 1 pan · 2 draw · 3 move-shape · 4 vertex · 5 priceZoom · 6 level · 7 scrub · 8 pinch · 9 alert-drag · 11 pending-drag · 12 long-press handled
        var dragLastX = 0f                                   // pan: last absolute total x
        var dragLastY = 0f
        // Price-zoom origin: the down Y and the price scale at that moment, so each zoom step is
        // computed from the start rather than added up.
        var vStartY = 0f
        var vStartScale = 1.0
        // Snapshot of the selected drawing's points at grab time; shape and vertex edits are
        // always rebuilt from this snapshot, never from the last preview.
        var movePts: List<DataPoint> = emptyList()
        var moveIdx = 0
        // Zero means no two-finger distance has been recorded yet, so the first pinch event only
        // stores a distance.
        var pinchDist = 0f
        // Copy of vm.pendingPoints taken when drawing starts; two entries mean a three-point tool
        // already has two staged points.
        var pendingLocal: List<DataPoint> = emptyList()
        // Rebuilt from the chart size and view model on every event, because pan, zoom and scale
        // change the mapping between prices, bars and screen positions.
        var l: ChartLayout

        // Set only when the grab starts on the selected position's SL, TP, a multi-TP row or its
        // entry line (mode 6).
        var levelTargetPos: Position? = null       // live-editing a position level
        var levelTargetKind: ChartViewModel.LevelKind? = null   // null = assign TP/SL by the side of the entry
        // Index into the position's tps list, set only when that list has more than one entry;
        // while it is set, the side-based TP/SL choice is skipped.
        var levelTargetTP: Int? = null

        // True when the entry line was grabbed for a position missing an SL or a TP; the level
        // kind is then chosen from the side of the entry on each move.
        var levelFlank = false

        // First staged point of a multi-point tool, taken from pendingLocal when drawing starts;
        // null means the gesture itself supplies the first point.
        var firstTwoPt: DataPoint? = null
        while (true) {
            // While undecided with the CURSOR tool, wait only until 230 ms after
            // the down; no event by then counts as a long press.
            val idle = (mode == 0) && (vm.tool == DrawTool.CURSOR)
            // Remaining time is measured from the down, so a gesture already older than 230 ms
            // gets a null event at once instead of waiting. A null event therefore means the
            // finger has not moved since the down.
            val event = if (idle) { val remaining = 230L - (SystemClock.uptimeMillis() - downTime); if (remaining <= 0L) null else withTimeoutOrNull(remaining) { awaitPointerEvent() } } else awaitPointerEvent()
            // Long press from the timeout: same hit order as the move-path long press below (position,
            // pending, alert, drawing, else scrub). Setting mode to 12 or 7 ends the idle wait, so
            // this fires at most once per gesture.
            if (event == null) { l = ChartLayout.make(chartSize, vm); val posHit0 = positionHit(downPos, l, model, vm); val pendHit0 = model.pending.firstOrNull { it.symbol == vm.symbol && abs(downPos.y - l.y(it.price)) < 12f }; val alertHit0 = model.alerts.firstOrNull { it.symbol == vm.symbol && it.triggeredAt == null && abs(downPos.y - l.y(it.price)) < 12f }; val hit0 = vm.drawings.firstOrNull { distanceToDrawing(it, downPos, l, vm.tf.minutes) <= 14f }; when { posHit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); ui.modifyPosition = posHit0 }; pendHit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); ui.editPending = pendHit0 }; alertHit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); vm.editAlertRequest = alertHit0.id }; hit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); vm.select(hit0.id); vm.showDrawingActions = true }; else -> { mode = 7; vm.crosshair = CrosshairInfo(l.indexAt(current.x), l.priceAt(current.y)) } }; continue }
            // Only pointers still pressed count; an empty list means the last finger has just
            // lifted.
            val pressedPointers = event.changes.filter { it.pressed }
            if (pressedPointers.isEmpty()) {
                // All fingers lifted: finish the gesture according to its mode.
                val total = hypot(current.x - downPos.x, current.y - downPos.y)
                // Fresh layout for the lift, so hit tests and price conversions use the current
                // view.
                l = ChartLayout.make(chartSize, vm)
                // Scrubbing only clears the crosshair; it never selects anything or counts as a
                // tap.
                if (mode == 7) { vm.crosshair = null; break }
                // A long press already acted, and a pinch is never a tap.
                if (mode == 12 || mode == 8) break
                // The 6 dp threshold is measured from the down to the last position, so a drag
                // that returns near its start is dropped rather than committed.
                if (mode == 9) {
                    // A real drag persists the new alert price; a tap drops the drag.
                    if (total > 6f) { vm.alertDrag?.let { commitAlertMove(vm, model, ui, scope, it) } }
                    else vm.alertDrag = null; break
                }
                // Same rule for pending orders: past 6 dp the drag price is committed, otherwise
                // the preview is cleared and nothing changes.
                if (mode == 11) { if (total > 6f) { vm.pendingDrag?.let { commitPendingMove(vm, model, ui, scope, it) } } else { vm.pendingDrag = null }; break }
                when (mode) {
                    // DOUBLE-TAP → edit: a second tap on the SAME shape within
                    // 400 ms opens the edit panel.
                    3, 4 -> { if (total < 12f) { vm.setSelectedPoints(movePts)
                        // The setSelectedPoints(movePts) call above restores the grab-time points,
                        // so a jitter under 12 dp does not move the shape. The time and id stored
                        // here let the next tap on the same drawing within 400 ms count as a
                        // double tap.
                        val nowMs = SystemClock.uptimeMillis()
                        if (nowMs - lastDrawTapAt.value < 400L && vm.selectedDrawingID == lastDrawTapId.value) { haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); vm.editDrawingRequest = vm.selectedDrawingID }; vm.showDrawingActions = true; lastDrawTapAt.value = nowMs; lastDrawTapId.value = vm.selectedDrawingID }; break }
                    // Point-count cases: one-point tools commit at the lift position. Three-point
                    // tools commit once two points are staged, stage the second point if one
                    // exists, preview the down point on a tap under 8 dp, or stage down and lift
                    // from a drag. Two-point tools commit the staged point with the lift, preview
                    // on a tap, or commit down and lift.
                    2 -> { val anchor = dataPoint(current, l); val firstPoint = firstTwoPt; if (vm.tool.pointCount == 1) { vm.commitOnePoint(anchor) } else if (vm.tool.pointCount == 3) { if (pendingLocal.size >= 2) vm.commitThreePoint(pendingLocal[0], pendingLocal[1], anchor) else if (firstPoint != null) vm.stageTwoPoint(firstPoint, anchor) else if (total < 8f) vm.previewPoints(listOf(dataPoint(downPos, l))) else vm.stageTwoPoint(dataPoint(downPos, l), anchor) } else if (firstPoint != null) vm.commitTwoPoint(firstPoint, anchor) else if (total < 8f) vm.previewPoints(listOf(dataPoint(downPos, l))) else vm.commitTwoPoint(dataPoint(downPos, l), anchor) }
                    else -> {
                        // A level drag past the deadzone is committed; a smaller nudge
                        // drops it and is treated like a tap below.
                        if (mode == 6) { val fired = total > 6f; if (fired) { vm.levelDrag?.let { commitLevel(vm, model, ui, scope, it) } }; vm.levelDrag = null; levelTargetPos = null; levelTargetKind = null; if (fired) break }
                        // A tap with a drawing tool places a point under the finger.
                        if (vm.tool != DrawTool.CURSOR && mode == 0 && total < 8f) { vm.handleTap(dataPoint(current, l)); break }
                        // Reached by an undecided cursor gesture, a pan that ended near its start,
                        // a price-zoom tap, or a level nudge of 6 dp or less. Shape modes never
                        // reach it because they always break above.
                        if (vm.tool == DrawTool.CURSOR && total < 6f && mode != 3 && mode != 4) {
                            // Wall-clock seconds, unlike the uptime milliseconds used for drawing
                            // double taps. The price-axis double-tap window is 0.35 s.
                            val nowSec = System.currentTimeMillis() / 1000.0
                            // Double tap on the price axis resets the view.
                            val inLabelZone = current.x >= l.mainRect.width - 14
                            // Setting the stored tap time to 0.0 after a reset means a third quick
                            // tap starts a new pair instead of resetting again.
                            if (inLabelZone && (nowSec - lastTapAt.value < 0.35)) { vm.resetView(); vm.select(null); lastTapAt.value = 0.0 } else {
                                lastTapAt.value = nowSec
                                // A tap in the price-zoom strip only records the tap time; it
                                // leaves all selections as they are.
                                if (mode != 5) {
                                    vm.selectedAlertID = null
                                    vm.selectedPendingID = null
                                    // Hit order is position, then pending order, then untriggered
                                    // alert, then drawing. Pending and alert rows match within 12
                                    // dp vertically, on the active symbol only.
                                    val posHit = positionHit(current, l, model, vm)
                                    val pendHit = model.pending.firstOrNull { it.symbol == vm.symbol && abs(current.y - l.y(it.price)) < 12f }
                                    val alertHit = model.alerts.firstOrNull { it.symbol == vm.symbol && it.triggeredAt == null && abs(current.y - l.y(it.price)) < 12f }
                                    when {
                                        // Each hit branch clears the drawing selection, so at most
                                        // one kind of chart object stays selected after a tap.
                                        posHit != null -> { vm.selectedPositionID = posHit.id; vm.select(null) }
                                        pendHit != null -> { vm.selectedPositionID = null; vm.selectedPendingID = pendHit.id; vm.select(null) }
                                        alertHit != null -> { vm.selectedPositionID = null; vm.selectedAlertID = alertHit.id; vm.select(null) }
                                        else -> {
                                            // When no trading object is hit, hitTest picks a
                                            // drawing id. A null result clears the selection
                                            // through vm.select(null) below.
                                            vm.selectedPositionID = null; val hit = hitTest(current, l, vm)
                                            val nowMs = SystemClock.uptimeMillis()
                                            // Open the edit panel only on a double tap;
                                            // a single drawing tap selects.
                                            if (hit != null && hit == lastDrawTapId.value && nowMs - lastDrawTapAt.value < 400L) { haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); vm.showDrawingActions = true; vm.editDrawingRequest = hit } else vm.showDrawingActions = hit != null
                                            // The time is recorded only when a drawing was hit, so
                                            // a tap on empty chart leaves the last drawing tap in
                                            // place for the double-tap check.
                                            if (hit != null) { lastDrawTapAt.value = nowMs; lastDrawTapId.value = hit }
                                            vm.select(hit)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Every lift path ends the loop here or earlier, which ends the function.
                break
            }
            // Once two fingers are down, the gesture stays a pinch until all fingers lift, even if
            // one finger lifts first, because the single-pointer branch below is skipped in mode
            // 8.
            if (pressedPointers.size >= 2) {
                mode = 8                     // pinch — never a pan/scrub/draw
                val d2 = (pressedPointers[0].position - pressedPointers[1].position).getDistance()
                // Zoom uses the ratio of successive finger distances, clamped per event. Example:
                // going from 100 dp to 120 dp calls zoom(1.2); a jump from 100 to 300 is capped at
                // 2.0.
                if (pinchDist > 0f) { vm.crosshair = null; vm.zoom((d2 / pinchDist).coerceIn(0.5f, 2f).toDouble()) }
                pressedPointers.forEach { it.consume() }
                pinchDist = d2; continue
            }
            // Only the first pressed pointer drives single-finger modes.
            val change = pressedPointers[0]
            val pos = change.position / density
            current = pos
            val dx = pos.x - downPos.x; val dy = pos.y - downPos.y
            val total = hypot(dx, dy)
            l = ChartLayout.make(chartSize, vm)
            if (mode != 8) {
                if (mode == 0) {
                    // This is the move-path long press: a finger still within 8 dp after 180 ms
                    // triggers it on its next event, before the 230 ms idle timeout would. Its hit
                    // order matches the timeout branch, with drawings matched within 14 dp of the
                    // down point.
                    if (vm.tool == DrawTool.CURSOR && total < 8f && change.uptimeMillis - downTime > 180L) {
                        // Long press: open the editor of whatever lies under the down point, else scrub.
                        val posHit0 = positionHit(downPos, l, model, vm)
                        val pendHit0 = model.pending.firstOrNull { it.symbol == vm.symbol && abs(downPos.y - l.y(it.price)) < 12f }
                        val alertHit0 = model.alerts.firstOrNull { it.symbol == vm.symbol && it.triggeredAt == null && abs(downPos.y - l.y(it.price)) < 12f }
                        val hit0 = vm.drawings.firstOrNull { distanceToDrawing(it, downPos, l, vm.tf.minutes) <= 14f }
                        when {
                            posHit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); ui.modifyPosition = posHit0 }
                            pendHit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); ui.editPending = pendHit0 }
                            alertHit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); vm.editAlertRequest = alertHit0.id }
                            hit0 != null -> { mode = 12; haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); vm.select(hit0.id); vm.showDrawingActions = true }
                            else -> { mode = 7; vm.crosshair = CrosshairInfo(l.indexAt(pos.x), l.priceAt(pos.y)) }
                        }
                        // Mode 12 or 7 ends the idle wait, and mode 0 is never reached again, so
                        // the long press fires at most once.
                        change.consume(); continue
                    }
                    // Still inside the deadzone: nothing decided yet.
                    if (!(total > 8f)) { change.consume(); continue }
                    // Any tool other than the cursor turns a drag into drawing. The staged points
                    // are read once here, so view-model changes during the drag do not alter them.
                    if (vm.tool != DrawTool.CURSOR) {
                        mode = 2
                        pendingLocal = vm.pendingPoints
                        firstTwoPt = pendingLocal.firstOrNull()
                    } else {
                        // Selections are looked up by id and filtered to the current symbol, so a
                        // selection left over from another symbol never starts a drag.
                        val selPos = vm.selectedPositionID?.let { id -> model.positions.firstOrNull { it.id == id && it.symbol == vm.symbol } }
                        val selPend = vm.selectedPendingID?.let { id -> model.pending.firstOrNull { it.id == id && it.symbol == vm.symbol } }
                        val selAlert = vm.selectedAlertID?.let { id -> model.alerts.firstOrNull { it.id == id && it.symbol == vm.symbol } }
                        // Pending orders are checked before alerts, and both before position
                        // levels; each uses a 16 dp band around the down Y.
                        if (selPend != null && abs(downPos.y - l.y(selPend.price)) < 16f) {
                            mode = 11
                            vm.pendingDrag = ChartViewModel.PriceLineDrag(selPend.id, selPend.price)
                        } else if (selAlert != null && abs(downPos.y - l.y(selAlert.price)) < 16f) {
                            mode = 9
                            vm.alertDrag = ChartViewModel.PriceLineDrag(selAlert.id, selAlert.price)
                        } else {
                            if (selPos != null) {
                                val sl = selPos.sl
                                val tp = selPos.tp
                                val tps = selPos.tps
                                // Multi-TP rows are grabbed only when a position has more than one
                                // TP entry; otherwise the single tp field is tried after SL.
                                val tpIdx = if (tps != null && tps.size > 1) tps.indexOfFirst { abs(downPos.y - l.y(it.price)) < 16f } else -1
                                if (tpIdx >= 0) {
                                    mode = 6; levelTargetPos = selPos; levelTargetKind = ChartViewModel.LevelKind.TP; levelTargetTP = tpIdx
                                } else if (sl != null && abs(downPos.y - l.y(sl)) < 16f) {
                                    mode = 6; levelTargetPos = selPos; levelTargetKind = ChartViewModel.LevelKind.SL
                                } else if (tp != null && abs(downPos.y - l.y(tp)) < 16f) {
                                    mode = 6; levelTargetPos = selPos; levelTargetKind = ChartViewModel.LevelKind.TP
                                } else if (abs(downPos.y - l.y(selPos.openPrice)) < 20f && (sl == null || tp == null)) {
                                    mode = 6; levelTargetPos = selPos; levelTargetKind = null; levelFlank = true
                                }
                            }
                            // No position level grabbed: price-axis zoom, shape edit or pan.
                            if (mode == 0) {
                                // A 6 dp strip at the right edge zooms price; the double-tap reset
                                // zone (inLabelZone) is wider at 14 dp.
                                if (downPos.x >= l.mainRect.width - 6) {
                                    mode = 5
                                    vStartY = downPos.y
                                    vStartScale = vm.priceScale
                                } else {
                                    val selected = vm.selectedDrawing
                                    if (selected != null) {
                                        // Each handle is mapped to screen space and the first one
                                        // within 18 dp of the down point wins.
                                        val handleIdx = selected.points.map { l.screenPoint(it, vm.tf.minutes) }
                                            .indexOfFirst { hypot(it.x - downPos.x, it.y - downPos.y) < 18f }
                                        if (handleIdx >= 0) {
                                            mode = 4; movePts = selected.points; moveIdx = handleIdx
                                        } else if (distanceToDrawing(selected, downPos, l, vm.tf.minutes) <= 14f) {
                                            mode = 3; movePts = selected.points
                                        } else {
                                            // dragLastX and dragLastY start at the current offset,
                                            // so the 8 dp deadzone already crossed is not applied
                                            // as a pan jump.
                                            mode = 1; dragLastX = dx; dragLastY = dy
                                        }
                                    } else {
                                        mode = 1; dragLastX = dx; dragLastY = dy
                                    }
                                }
                            }
                        }
                    }
                }
                when (mode) {
                    // A pan only moves the chart while no crosshair is shown.
                    1 -> if (vm.crosshair == null) {
                        val stepX = dx - dragLastX
                        // The horizontal step is converted to bars. Example: a 30 dp step with 10
                        // dp candles calls panBars(3.0).
                        if (l.candleWidth > 0f) vm.panBars((stepX / l.candleWidth).toDouble())
                        if (vm.freeMove) {
                            val stepY = dy - dragLastY
                            if (l.mainRect.height > 0f) vm.panPrice((stepY / l.mainRect.height).toDouble())
                            // Without free move only X is tracked, so vertical motion never pans
                            // price.
                            dragLastX = dx; dragLastY = dy
                        } else dragLastX = dx
                    }
                    2 -> {
                        val point = dataPoint(pos, l)
                        if (vm.tool.pointCount == 1) vm.previewPoints(listOf(point))
                        else if (pendingLocal.size >= 2) vm.previewPoints(listOf(pendingLocal[0], pendingLocal[1], point))
                        else vm.previewPoints(listOf(firstTwoPt ?: dataPoint(downPos, l), point))
                    }
                    3 -> {
                        // The offset is measured from the down point to the current point and
                        // added to the snapshot, so repeated move events do not add up.
                        val from = dataPoint(downPos, l)
                        val to = dataPoint(pos, l)
                        val dt = to.t - from.t
                        val dPrice = to.price - from.price
                        vm.setSelectedPoints(movePts.map { DataPoint(it.t + dt, it.price + dPrice) })
                    }
                    4 -> {
                        val pts = movePts.toMutableList()
                        // The index check keeps the update in range if the snapshot is shorter
                        // than the grabbed handle index.
                        if (moveIdx < pts.size) pts[moveIdx] = dataPoint(pos, l)
                        vm.setSelectedPoints(pts)
                    }
                    // Dragging up enlarges the scale exponentially. Example: 160 dp up from scale
                    // 1.0 gives about 2.72, 160 dp down gives about 0.37, and the result is
                    // clamped to 0.3 through 6.0.
                    5 -> vm.priceScale = min(max(exp((vStartY - pos.y) / 160.0) * vStartScale, 0.3), 6.0)
                    6 -> {
                        val target = levelTargetPos
                        // Movement of 6 dp or less leaves levelDrag untouched, which matches the
                        // lift rule that treats such a nudge as a tap.
                        if (target != null && total > 6f) {
                            val price = l.priceAt(pos.y)
                            // For a buy position, a price at or above the entry becomes TP and a
                            // lower one becomes SL; for a sell position this is reversed. It is
                            // recomputed on every move, so crossing the entry flips the kind.
                            if ((levelFlank || levelTargetKind == null) && levelTargetTP == null) {
                                val above = price >= target.openPrice
                                levelTargetKind = if (target.isBuy) {
                                    if (above) ChartViewModel.LevelKind.TP else ChartViewModel.LevelKind.SL
                                } else {
                                    if (above) ChartViewModel.LevelKind.SL else ChartViewModel.LevelKind.TP
                                }
                            }
                            // The kind is non-null here: grabs through SL, TP or multi-TP set it
                            // directly, and entry-line grabs set it in the block above.
                            vm.levelDrag = ChartViewModel.LevelDrag(target.id, levelTargetKind!!, price, levelTargetTP)
                        }
                    }
                    7 -> vm.crosshair = CrosshairInfo(l.indexAt(pos.x), l.priceAt(pos.y))
                    9 -> {
                        val id = vm.alertDrag?.id
                        val price = l.priceAt(pos.y)
                        // Only finite, positive prices replace the drag; otherwise the previous
                        // preview price stays.
                        if (id != null && price.isFinite() && price > 0.0) vm.alertDrag = ChartViewModel.PriceLineDrag(id, price)
                    }
                    11 -> {
                        val id = vm.pendingDrag?.id
                        val price = l.priceAt(pos.y)
                        if (id != null && price.isFinite() && price > 0.0) vm.pendingDrag = ChartViewModel.PriceLineDrag(id, price)
                    }
                }
            }
            // Consuming the change keeps other pointer handlers from acting on an event this
            // gesture has used.
            change.consume()
        }
}
