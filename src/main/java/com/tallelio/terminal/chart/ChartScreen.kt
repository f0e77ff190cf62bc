package com.tallelio.terminal.chart

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Timeframe
import com.tallelio.terminal.theme.Fmt
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.ui.LocalAppModel
import com.tallelio.terminal.ui.LocalTerminalUI
import com.tallelio.terminal.ui.MButton
import com.tallelio.terminal.ui.MConfirmSheet
import com.tallelio.terminal.ui.MHeadButton
import com.tallelio.terminal.ui.SymbolChooser
import com.tallelio.terminal.ui.clickableNoRipple
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chart tab: a toolbar (symbol, chart type, indicators, drawing tools, chart style, alerts),
 * the timeframe chips, a context bar for the selection or an armed price pick, the chart itself
 * and the Sell / Buy buttons. The view model follows model.activeSymbol and the live quotes.
 */
@Composable
fun ChartScreen(vm: ChartViewModel) {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val c = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    val symbol = model.activeSymbol

    LaunchedEffect(symbol) {
        if (symbol.isEmpty()) return@LaunchedEffect
        // Coming back to the tab keeps the view, but the series went stale while no edge refresh
        // ran, so it is replaced silently.
        if (symbol == vm.symbol && vm.candles.isNotEmpty()) vm.refreshFull(model.api)
        else vm.configure(symbol, vm.tf, model.api)
    }
    val quote = model.quote(vm.symbol)
    LaunchedEffect(quote) { quote?.let { vm.onTick(it.bid, it.ask) } }
    // Once a second: redraw the candle countdown and merge the still-forming last candle.
    LaunchedEffect(vm.symbol, vm.tf) {
        while (true) {
            delay(1000)
            vm.clockBeat++
            vm.refreshEdge(model.api)
        }
    }
    // Drawings are written at once when the chart leaves composition, not after the debounce.
    DisposableEffect(vm) { onDispose { vm.flushDrawings() } }

    var showSymbols by remember { mutableStateOf(false) }
    var showTypes by remember { mutableStateOf(false) }
    var showIndicators by remember { mutableStateOf(false) }
    var showTools by remember { mutableStateOf(false) }
    var showStyle by remember { mutableStateOf(false) }
    var showAlerts by remember { mutableStateOf(false) }
    var cancelPendingId by remember { mutableStateOf<Int?>(null) }
    // Price pick: 0 off · 1 alert price · 2 pending order price · 3 pending SL · 4 pending TP.
    val armedPick = remember { mutableStateOf(0) }
    val armedPendTarget = remember { mutableStateOf<Int?>(null) }
    val pickDragPrice = remember { mutableStateOf<Double?>(null) }
    val alertDraftPrice = remember { mutableStateOf<Double?>(null) }
    val pendingDraftPrice = remember { mutableStateOf<Double?>(null) }
    // Same fallbacks as the ticket: last used volume, then the symbol's minimum lot, then 0.1.
    val volume = remember(vm.symbol) {
        mutableStateOf(if (model.lastVolume > 0) model.lastVolume else model.spec(vm.symbol)?.minLot ?: 0.1)
    }
    LaunchedEffect(ui.ticket) { if (ui.ticket == null) pendingDraftPrice.value = null }

    // The bottom padding keeps the Sell / Buy row above the floating tab bar.
    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(bottom = 80.dp)) {
        // Toolbar.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MHeadButton(symbol.ifEmpty { "Symbol" }, trailingIcon = Icons.Filled.KeyboardArrowDown) { showSymbols = true }
            Spacer(Modifier.weight(1f))
            Box {
                ToolButton("Chart type", null, showTypes, content = {
                    Image(painterResource(chartTypeDrawable(vm.chartType)), null, Modifier.size(20.dp))
                }) { showTypes = true }
                DropdownMenu(expanded = showTypes, onDismissRequest = { showTypes = false }) {
                    ChartType.entries.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.label, color = if (t == vm.chartType) c.accent else c.textPrimary) },
                            leadingIcon = { Image(painterResource(chartTypeDrawable(t)), null, Modifier.size(20.dp)) },
                            onClick = { vm.chartType = t; showTypes = false },
                        )
                    }
                }
            }
            ToolButton("Indicators", Icons.Filled.Insights, showIndicators) { showIndicators = true }
            // The drawing tools strip opens and closes under the toolbar; closing it drops the tool.
            ToolButton("Drawing tools", Icons.Filled.Draw, showTools) {
                showTools = !showTools
                if (!showTools) { vm.tool = DrawTool.CURSOR; vm.cancelPreview() }
            }
            ToolButton("Chart style", Icons.Filled.Palette, showStyle) { showStyle = true }
            ToolButton("Alerts", Icons.Filled.Notifications, showAlerts) { showAlerts = true }
        }

        // Timeframes.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Timeframe.entries.forEach { tf ->
                val on = tf == vm.tf
                Text(
                    tf.label,
                    Modifier.clip(RoundedCornerShape(9.dp))
                        .background(if (on) c.accentDim else c.tileFill)
                        .clickableNoRipple { vm.setTimeframe(tf, model.api) }
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    color = if (on) c.accent else c.textSecondary,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        if (showTools) ToolStrip(vm)
        ContextBar(vm, model, armedPick, armedPendTarget, pickDragPrice) { cancelPendingId = it }

        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 4.dp)) {
            ChartContainer(vm, armedPick, pickDragPrice, alertDraftPrice, armedPendTarget, pendingDraftPrice, volume)
        }

        // Trading from the chart: market tickets, or a pending order at a price picked on the chart.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            MButton("Sell", Modifier.weight(1f), enabled = vm.symbol.isNotEmpty(), primary = true, color = c.down) {
                ui.newOrder(vm.symbol, "sell")
            }
            MButton("Pending", Modifier.weight(0.8f), enabled = vm.symbol.isNotEmpty()) {
                armedPendTarget.value = null; armedPick.value = 2
            }
            MButton("Buy", Modifier.weight(1f), enabled = vm.symbol.isNotEmpty(), primary = true, color = c.up) {
                ui.newOrder(vm.symbol, "buy")
            }
        }
    }

    if (showSymbols) SymbolChooser(symbol, { model.activeSymbol = it }, { showSymbols = false })
    if (showIndicators) IndicatorsSheet(vm) { showIndicators = false }
    if (showStyle) ChartStyleSheet(vm.style, { vm.style = it }) { showStyle = false }
    if (showAlerts) AlertsListSheet(vm, onNewAlert = { armedPendTarget.value = null; armedPick.value = 1 }) { showAlerts = false }

    // Alert sheet: a picked price makes a new alert; a long press on an alert line opens it.
    val draft = alertDraftPrice.value
    val editAlert = vm.editAlertRequest?.let { id -> model.alerts.firstOrNull { it.id == id } }
    if (draft != null) AlertSheet(vm, null, draft) { alertDraftPrice.value = null }
    else if (editAlert != null) AlertSheet(vm, editAlert, editAlert.price) { vm.editAlertRequest = null }

    // Style of a drawing: a double tap or the Style action opens it for that drawing.
    val editDrawing = vm.editDrawingRequest?.let { id -> vm.drawings.firstOrNull { it.id == id } }
    if (editDrawing != null) {
        LaunchedEffect(editDrawing.id) { vm.select(editDrawing.id) }
        DrawStyleSheet(
            tool = editDrawing.tool, style = editDrawing.style, onChange = { vm.updateSelectedStyle(it) },
            text = editDrawing.text, onTextChange = { vm.updateSelectedText(it) },
            onDismiss = { vm.editDrawingRequest = null },
        )
    }
    // A new Text drawing asks for its label; an empty label removes it again.
    vm.pendingTextDrawingId?.let { id ->
        var label by remember(id) { mutableStateOf("") }
        DrawStyleSheet(
            tool = DrawTool.TEXT, style = vm.styleFor(DrawTool.TEXT), onChange = { vm.updateSelectedStyle(it) },
            text = label, onTextChange = { label = it },
            onDismiss = { vm.finishTextInput(id, label) },
        )
    }

    cancelPendingId?.let { id ->
        val order = model.pending.firstOrNull { it.id == id }
        MConfirmSheet(
            title = "Cancel Order",
            question = "Cancel this pending order?",
            detail = order?.let { "${Fmt.orderLabel(it.isBuy, it.kind)} ${Fmt.lots(it.volume)} ${it.symbol} at ${Fmt.price(it.price, model.digits(it.symbol))}" } ?: "",
            confirmTitle = "Confirm",
            cancelTitle = "Keep It",
            onDismiss = { cancelPendingId = null },
            onConfirm = {
                vm.selectedPendingID = null
                scope.launch { cancelPendingAndApply(model, id) }
            },
        )
    }
}

/** Square toolbar button; [label] is its content description. */
@Composable
private fun ToolButton(
    label: String, icon: ImageVector?, active: Boolean,
    content: @Composable () -> Unit = { Icon(icon!!, null, Modifier.size(19.dp), tint = LocalTalleLioColors.current.textPrimary) },
    onClick: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    Box(
        Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
            .background(if (active) c.accentDim else c.tileFill)
            .border(1.dp, c.tileBorder, RoundedCornerShape(10.dp))
            .semantics { contentDescription = label; role = Role.Button }
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Drawing tools and free move (scrolling), then undo and clear at the end. */
@Composable
private fun ToolStrip(vm: ChartViewModel) {
    val c = LocalTalleLioColors.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            DrawTool.entries.forEach { t ->
                ToolButton(t.title, null, vm.tool == t, content = {
                    Icon(drawToolIcon(t), null, Modifier.size(19.dp), tint = if (vm.tool == t) c.accent else c.textPrimary)
                }) { vm.cancelPreview(); vm.tool = t }
            }
            ToolButton("Free Move", Icons.Filled.OpenWith, vm.freeMove) { vm.toggleFreeMove() }
        }
        ToolButton("Undo", Icons.AutoMirrored.Filled.Undo, false) { vm.undoDrawing() }
        ToolButton("Clear drawings", Icons.Filled.DeleteSweep, false) { vm.clearDrawings() }
    }
}

/** One line under the toolbar for an armed price pick or the current selection. */
@Composable
private fun ContextBar(
    vm: ChartViewModel, model: AppModel,
    armedPick: MutableState<Int>,
    armedPendTarget: MutableState<Int?>,
    pickDragPrice: MutableState<Double?>,
    onCancelPending: (Int) -> Unit,
) {
    val c = LocalTalleLioColors.current
    val ui = LocalTerminalUI.current
    val scope = rememberCoroutineScope()
    val digits = model.digits(vm.symbol)
    val drawing = vm.selectedDrawing
    val pend = vm.selectedPendingID?.let { id -> model.pending.firstOrNull { it.id == id } }
    val alert = vm.selectedAlertID?.let { id -> model.alerts.firstOrNull { it.id == id } }
    val pos = vm.selectedPositionID?.let { id -> model.positions.firstOrNull { it.id == id } }

    @Composable
    fun Bar(text: String, actions: @Composable () -> Unit) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text, Modifier.weight(1f), color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            actions()
        }
    }

    when {
        armedPick.value != 0 -> {
            val what = when (armedPick.value) {
                1 -> "the alert price"; 3 -> "the stop loss"; 4 -> "the take profit"; else -> "the order price"
            }
            val live = pickDragPrice.value?.let { " · " + Fmt.price(it, digits) } ?: ""
            Bar("Drag on the chart to set $what$live") {
                MHeadButton("Cancel") { armedPick.value = 0; armedPendTarget.value = null }
            }
        }
        vm.showDrawingActions && drawing != null -> Column {
            Bar(drawing.tool.title) {
                MHeadButton("Style", Icons.Filled.Palette) { vm.editDrawingRequest = drawing.id }
                MHeadButton("Delete", Icons.Filled.Delete) { vm.deleteSelected(); vm.showDrawingActions = false }
                ToolButton("Close", Icons.Filled.Close, false) { vm.showDrawingActions = false }
            }
            if (drawing.tool == DrawTool.TEXT) {
                // Live label edit of the selected Text drawing.
                val label = remember(drawing.id) { mutableStateOf(drawing.text) }
                LaunchedEffect(label.value) { if (label.value != drawing.text) vm.updateSelectedText(label.value) }
                Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) { ChartLabelField(c, label) }
            }
        }
        pend != null -> Bar("${Fmt.orderLabel(pend.isBuy, pend.kind)} ${Fmt.lots(pend.volume)} @ ${Fmt.price(pend.price, digits)}") {
            MHeadButton("SL") { armedPendTarget.value = pend.id; armedPick.value = 3 }
            MHeadButton("TP") { armedPendTarget.value = pend.id; armedPick.value = 4 }
            MHeadButton("Edit") { ui.editPending = pend }
            MHeadButton("Cancel Order") { onCancelPending(pend.id) }
        }
        alert != null -> Bar("Alert ${if (alert.op == "above") "≥" else "≤"} ${Fmt.price(alert.price, digits)}") {
            MHeadButton("Delete", Icons.Filled.Delete) {
                vm.selectedAlertID = null
                scope.launch { deleteAlertAndNotify(model, ui, alert.id) }
            }
        }
        pos != null -> Bar("${if (pos.isBuy) "Buy" else "Sell"} ${Fmt.lots(pos.volume)} @ ${Fmt.price(pos.openPrice, digits)}") {
            MHeadButton("Modify") { ui.modifyPosition = pos }
        }
    }
}
