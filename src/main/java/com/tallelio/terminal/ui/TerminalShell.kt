/*
 * Builds the terminal's root screen: one shared TerminalUI holds the selected tab, the current
 * toast and which trade sheet is open, and every view below reads it through LocalTerminalUI.
 * Model errors and trade notices are turned into ui.notify calls, so they reach the toast overlay
 * without the views knowing about them. The body shows only the content of ui.tab, a floating
 * MTabBar whose taps write back to ui.tab, and a toast layer. Setting ui.ticket, ui.modifyPosition
 * or ui.editPending to a value opens the matching bottom sheet, and setting it back to null closes
 * it. MTabIcon draws each tab's glyph by hand on a 24x24 grid scaled to the canvas.
 */
package com.tallelio.terminal.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.chart.ChartScreen
import com.tallelio.terminal.chart.ChartViewModel
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.MSheetShape

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Root composable that owns the shell state and must sit under a provider of LocalAppModel and
 * LocalTalleLioColors, since it reads both.
 */
@Composable
fun TerminalShell() {
    val model = LocalAppModel.current
    // remember with no keys keeps one TerminalUI and one ChartViewModel for the life of this
    // composable, so tab switches keep chart state; a later change to model.prefs does not rebuild
    // chartVM.
    val ui = remember { TerminalUI() }
    val p = LocalTalleLioColors.current
    val chartVM = remember { ChartViewModel(model.prefs) }

    // Surface errors as toasts.
    LaunchedEffect(model.lastError) {
        // Clearing lastError after notifying stops a repeat toast; the null write restarts this
        // keyed effect, but let then skips it.
        model.lastError?.let { ui.notify(it, p.down, Icons.Filled.Warning, true); model.lastError = null }
    }
    // Wire trade lifecycle notices to toasts.
    LaunchedEffect(p) {
        // The callback is assigned again whenever the palette changes, so toasts take the current
        // theme's colours. Every trade notice goes through it to the toast overlay.
        model.onTradeNotify = { n ->
            when (n) {
                is AppModel.TradeNotice.Opened -> ui.notify(n.text, if (n.buy) p.up else p.down, if (n.buy) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward)
                is AppModel.TradeNotice.Filled -> ui.notify(n.text, if (n.buy) p.up else p.down, if (n.buy) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward)
                is AppModel.TradeNotice.Closed -> ui.notify(n.text, p.accent, Icons.Filled.CheckCircle)
                is AppModel.TradeNotice.SlTp -> ui.notify(n.text, if (n.win) p.up else p.down, if (n.win) Icons.Filled.CheckCircle else Icons.Filled.Warning)
            }
        }
    }

    // The provider wraps the sheets as well as the tab content, so ticket and edit views see the
    // same TerminalUI instance.
    ProvideTerminalUI(ui) {
        Box(Modifier.fillMaxSize()) {
            // Active tab content
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.displayCutout))) {
                // Only the selected tab is in composition, so leaving a tab drops any state that
                // tab remembered itself; the chart keeps its view model because chartVM is
                // remembered above this switch.
                when (ui.tab) {
                    TerminalTab.QUOTES -> WatchlistView()
                    TerminalTab.CHART -> ChartScreen(chartVM)
                    TerminalTab.TRADE -> TradeView()
                    TerminalTab.HISTORY -> HistoryView()
                    TerminalTab.SETTINGS -> SettingsView()
                }
            }

            // Floating custom tab bar
            MTabBar(
                selection = ui.tab,
                onSelect = { ui.tab = it },
                modifier = Modifier.align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.displayCutout)),
            )

            // Toast overlay sits above the tab bar
            AnimatedVisibility(
                visible = ui.toast != null,
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 20.dp, end = 20.dp, bottom = 92.dp),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) { ui.toast?.let { ToastBanner(it) } }
        }

        // Each sheet lives while its field is non-null; both a swipe or scrim dismiss and the
        // child's own onDismiss clear that field. Its state is remembered inside let, so every
        // opening starts fresh, and skipPartiallyExpanded makes it open fully.
        ui.ticket?.let { req ->
            val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(onDismissRequest = { ui.ticket = null }, sheetState = state, shape = MSheetShape, containerColor = p.sheetFill) {
                TradeTicketView(request = req, onDismiss = { ui.ticket = null })
            }
        }
        // Same pattern as the ticket sheet, keyed on the position being modified.
        ui.modifyPosition?.let { pos ->
            val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(onDismissRequest = { ui.modifyPosition = null }, sheetState = state, shape = MSheetShape, containerColor = p.sheetFill) {
                ModifyPositionView(position = pos, onDismiss = { ui.modifyPosition = null })
            }
        }
        // Same pattern again, keyed on the pending order being edited.
        ui.editPending?.let { ord ->
            val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(onDismissRequest = { ui.editPending = null }, sheetState = state, shape = MSheetShape, containerColor = p.sheetFill) {
                EditPendingView(order = ord, onDismiss = { ui.editPending = null })
            }
        }
    }
}

/** Provides [ui] as [LocalTerminalUI] to [content]. */
@Composable
private fun ProvideTerminalUI(ui: TerminalUI, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalTerminalUI provides ui, content)
}

/** Icon + label tabs with a padded hit area and no click ripple. */
@Composable
fun MTabBar(selection: TerminalTab, onSelect: (TerminalTab) -> Unit, modifier: Modifier = Modifier) {
    val p = LocalTalleLioColors.current
    // List order sets left-to-right tab order, and labels need not match enum names: SETTINGS
    // shows as Account.
    val items = listOf(
        TerminalTab.QUOTES to "Market",
        TerminalTab.CHART to "Chart",
        TerminalTab.TRADE to "Trade",
        TerminalTab.HISTORY to "History",
        TerminalTab.SETTINGS to "Account",
    )
    // Modifier order matters: the first padding is an outer margin, clip, background and border
    // share the 26dp radius, and the final 6dp padding insets the tabs inside the border.
    Row(
        modifier = modifier
            .padding(start = 12.dp, top = 6.dp, end = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(p.barFill)
            .border(1.dp, p.barBorder, RoundedCornerShape(26.dp))
            .padding(6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { (t, title) ->
            val selected = selection == t
            // With weight(1f) on all five columns they split the width equally, and because the
            // click handler comes before the vertical padding, that padding counts as part of the
            // hit area.
            Column(
                modifier = Modifier.weight(1f).clickableNoRipple { onSelect(t) }.padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Icon and label get the same colour, accent when selected and secondary text
                // otherwise.
                MTabIcon(t, selected, if (selected) p.accent else p.textSecondary)
                Text(
                    title,
                    color = if (selected) p.accent else p.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Hand-drawn tab icons on a 24x24 design grid. */
@Composable
fun MTabIcon(tab: TerminalTab, selected: Boolean, color: Color) {
    // Default stroke width in design units; every length here is scaled by s / 24 before drawing.
    val w = 2f
    Canvas(Modifier.size(24.dp)) {
        val u = size.width
        val v = size.height
        // map 24x24 design to canvas
        val s = min(u, v)
        val ox = (u - s) / 2
        val oy = (v - s) / 2
        fun P(x: Float, y: Float) = Offset(ox + x / 24f * s, oy + y / 24f * s)
        // Stroke width is given in design units too, so lines thicken with the canvas.
        fun line(a: Offset, b: Offset, width: Float = w) = drawLine(color, a, b, strokeWidth = width / 24f * s, cap = StrokeCap.Round)
        fun rect(x: Float, y: Float, wd: Float, hd: Float, filled: Boolean) {
            val p = P(x, y)
            val rp = Path().apply {
                // The corner radius of 0.0625 * s is 1.5 design units, since 0.0625 * 24 = 1.5.
                addRoundRect(RoundRect(Rect(p.x, p.y, p.x + wd / 24f * s, p.y + hd / 24f * s), CornerRadius(0.0625f * s, 0.0625f * s)))
            }
            // Outlined shapes use the same stroke as the default line width w.
            if (filled) drawPath(rp, color) else drawPath(rp, color, style = Stroke(width = w / 24f * s, join = StrokeJoin.Round))
        }
        // Dot radius defaults to 1.7 design units.
        fun dot(x: Float, y: Float, r2: Float = 1.7f) = drawCircle(color, r2 / 24f * s, P(x, y))
        // (dx, dy) is the direction the arrow travels; both barbs run back from the tip, 30
        // degrees either side of that direction.
        fun arrowhead(tip: Offset, dx: Float, dy: Float, len: Float = 5f) {
            val ang = atan2(dy, dx)
            val l = len / 24f * s
            // 30 degrees in radians
            val h = 0.5235988f
            // For dx = 1, dy = 0 and len 5.7, ang = 0 and the barbs end about 4.94 units behind
            // the tip and 2.85 units above and below it.
            line(tip, Offset(tip.x - l * cos(ang - h), tip.y - l * sin(ang - h)))
            line(tip, Offset(tip.x - l * cos(ang + h), tip.y - l * sin(ang + h)))
        }
        when (tab) {
            TerminalTab.QUOTES -> {
                // list rows
                val ys = listOf(7f, 12f, 17f)
                // Three rows 5 units apart, each a bullet dot at x 4.5 and a bar from x 9 to 20.
                ys.forEach { y ->
                    dot(4.5f, y)
                    line(P(9f, y), P(20f, y), 2f)
                }
            }
            // An L-shaped axis with its corner at (3, 21), then a rising three-segment line from
            // (7, 14) to (18, 7).
            TerminalTab.CHART -> {
                // axes + polyline
                line(P(3f, 3f), P(3f, 21f))
                line(P(3f, 21f), P(21f, 21f))
                line(P(7f, 14f), P(10f, 10f))
                line(P(10f, 10f), P(13f, 13f))
                line(P(13f, 13f), P(18f, 7f))
            }
            TerminalTab.TRADE -> {
                // two opposing arrows
                line(P(3f, 14f), P(16f, 14f))
                // The lower arrow points left, with its tip at the line's left end; the upper
                // arrow points right, with its tip at x 21.
                arrowhead(P(3f, 14f), -1f, 0f, 5.7f)
                line(P(21f, 8f), P(8f, 8f))
                arrowhead(P(21f, 8f), 1f, 0f, 5.7f)
            }
            TerminalTab.HISTORY -> {
                // clock arc + hands
                drawArc(color, startAngle = -131.8f, sweepAngle = 311.8f, useCenter = false, topLeft = P(3f, 3f), size = Size(18f / 24f * s, 18f / 24f * s), style = Stroke(width = w / 24f * s, cap = StrokeCap.Round))
                // This joins the arc's start to (3, 8); the next two lines form the corner of the
                // arrowhead at (3, 8).
                line(P(6f, 5.3f), P(3f, 8f))
                line(P(3f, 3f), P(3f, 8f))
                line(P(3f, 8f), P(8f, 8f))
                // Clock hands from the centre (12, 12): one straight up to (12, 7), one down-right
                // to (15, 14).
                line(P(12f, 7f), P(12f, 12f))
                line(P(12f, 12f), P(15f, 14f))
            }
            TerminalTab.SETTINGS -> {
                // circle + arc
                fun ring(ccx: Float, ccy: Float, r: Float, start: Float, sweep: Float) {
                    // ring turns a centre and radius in design units into the arc's top-left
                    // corner and box size.
                    drawArc(color, start, sweep, false, P(ccx - r, ccy - r), Size(2 * r / 24f * s, 2 * r / 24f * s), style = Stroke(w / 24f * s, cap = StrokeCap.Round))
                }
                // The head is a full circle of radius 4 centred at (12, 8), spanning y 4 to 12.
                ring(12f, 8f, 4f, 0f, 360f)
                // The shoulders are the top 130 degrees of a radius-7.5 circle centred low at (12,
                // 21.5); it runs from 205 to 335 degrees, so it peaks at y 14 and ends near y
                // 18.3.
                ring(12f, 21.5f, 7.5f, 205f, 130f)
            }
        }
    }
}
