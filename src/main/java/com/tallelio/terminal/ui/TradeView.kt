/*
 * Draws the trading screen: an account summary, a low-margin warning, one card per open position,
 * one card per pending order, and a menu that closes several positions at once. Every screen reads
 * AppModel, TerminalUI and the colour set from composition locals. Modify and Edit taps only hand
 * the item to TerminalUI. Close, bulk close and cancel first pass through a confirm sheet, then
 * launch a suspend helper in a composition-bound scope. That helper calls model.api, feeds the
 * returned state to model.apply, and reports failures through model.lastError or ui.notify. Busy
 * flags are set before launch and cleared in a finally block, so buttons show a spinner and ignore
 * repeat confirms.
 */
package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.core.TpLevel
import com.tallelio.terminal.theme.Fmt
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.TalleLioColors
import com.tallelio.terminal.theme.mCard
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun TradeView() {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val colors = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    // Picks the symbol offered to New Order: the active symbol, else the first watchlist entry,
    // else the first known symbol. With no active symbol and a watchlist starting with a given
    // entry, that entry is used and the symbol list is never read.
    val defaultSymbol = model.activeSymbol.ifEmpty {
        model.watchlist.firstOrNull() ?: model.symbols.firstOrNull()?.sym ?: ""
    }
    // Controls whether the bulk-close dropdown is expanded; it is set by the options icon and
    // cleared by dismiss or by picking an item.
    var bulkCloseMenu by remember { mutableStateOf(false) }
    // Holds the bulk action picked from the menu but not yet confirmed; while it is non-null the
    // confirm sheet below is composed.
    var pendingBulkClose by remember { mutableStateOf<BulkCloseAction?>(null) }
    // True from the moment a bulk close is confirmed until closeBulk finishes; it swaps the
    // options icon for a spinner and makes the confirm handler ignore further taps.
    var isClosingBulk by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        MHead("Trade") {
            MHeadButton("New Order", Icons.Filled.Add) { ui.newOrder(defaultSymbol) }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            AccountStrip()
            RiskWarningBanner()

            // The bulk-close control is passed as the header's trailing content, so it sits at the
            // right edge of the section header and only exists while there is something to close.
            MSec(title = "Open Positions", count = model.positions.size) {
                if (model.positions.isNotEmpty()) {
                    Box(contentAlignment = Alignment.TopStart) {
                        if (isClosingBulk) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = colors.textSecondary,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                Icons.Filled.MoreHoriz,
                                contentDescription = "Bulk close options",
                                tint = colors.textSecondary,
                                modifier = Modifier
                                    .size(24.dp)
                                    .clickableNoRipple { bulkCloseMenu = true }
                            )
                        }
                        // The menu is anchored to the enclosing Box, so it opens from the icon or
                        // spinner position.
                        DropdownMenu(
                            expanded = bulkCloseMenu,
                            onDismissRequest = { bulkCloseMenu = false }
                        ) {
                            // Receives setters rather than state, so the menu can close itself and
                            // stage an action without owning TradeView's variables.
                            BulkCloseMenu(model, colors, bulkCloseMenu, { bulkCloseMenu = it }, { pendingBulkClose = it })
                        }
                    }
                }
            }
            if (model.positions.isEmpty()) EmptyRow("No open positions")
            // Keyed by id, so a card's confirm sheet and spinner stay with its own position when
            // an earlier one leaves the list.
            else model.positions.forEach { key(it.id) { PositionCard(it) } }

            // Unlike open positions, pending orders get no empty placeholder; the whole section is
            // omitted when there are none.
            if (model.pending.isNotEmpty()) {
                MSec(title = "Pending Orders", count = model.pending.size)
                model.pending.forEach { key(it.id) { PendingCard(it) } }
            }
            Spacer(Modifier.height(128.dp))
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null inside the
    // if.
    val bulkAction = pendingBulkClose
    if (bulkAction != null) {
        // Targets are recomputed on every recomposition from the live positions list, so the count
        // in the sheet follows positions opening or closing while it is shown, and onConfirm
        // closes over the latest list.
        val targets = model.positions.filter { bulkAction.matches(it) }
        MConfirmSheet(
            title = "Close Positions",
            question = "${bulkAction.label}?",
            detail = "This closes ${targets.size} open position${if (targets.size == 1) "" else "s"} at the current market price.",
            confirmTitle = "Close ${targets.size} Position${if (targets.size == 1) "" else "s"}",
            cancelTitle = "Cancel",
            onDismiss = { pendingBulkClose = null },
            onConfirm = {
                if (targets.isNotEmpty() && !isClosingBulk) {
                    // Set before launching so that a second confirm tap before the coroutine
                    // starts already fails the !isClosingBulk guard.
                    isClosingBulk = true
                    // The scope comes from rememberCoroutineScope and is cancelled when TradeView
                    // leaves composition; closeBulk still resets the flag in its finally block.
                    scope.launch { closeBulk(targets, model, ui) { isClosingBulk = it } }
                }
            },
        )
    }
}

/**
 * Section header row: bold title, a pill with the count, a weighted spacer, then optional trailing
 * content pushed to the right edge.
 */
@Composable
fun MSec(title: String, count: Int, content: @Composable () -> Unit = {}) {
    val colors = LocalTalleLioColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .padding(top = 12.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Text(title, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            count.toString(),
            color = colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(CircleShape)
                .background(colors.tileFill)
                .padding(horizontal = 9.dp, vertical = 1.dp)
        )
        // Takes all leftover width, which is what right-aligns content regardless of title length.
        Spacer(Modifier.weight(1f))
        content()
    }
}

/**
 * Centred faint message inside a standard card, used where a list would otherwise be blank.
 */
@Composable
fun EmptyRow(text: String) {
    val colors = LocalTalleLioColors.current
    Box(
        Modifier.fillMaxWidth().mCard().padding(vertical = 22.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = colors.textFaint, fontSize = 13.sp) }
}

/**
 * Amber banner warning that positions may be liquidated; composes nothing unless the margin level
 * is in the low band checked below.
 */
@Composable
private fun RiskWarningBanner() {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    val lvl = model.snapshot.level
    // Shown only while margin is in use and the margin level is below 120%.
    if (model.snapshot.usedMargin <= 0 || lvl <= 0 || lvl >= 120) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.warn.copy(alpha = 0.12f))
            .border(1.dp, colors.warn.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
            .padding(11.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Warning, null, tint = colors.warn, modifier = Modifier.size(16.dp))
        // The level is rounded to a whole percent, so a level of 87.6 reads "88%"; Locale.US fixes
        // the digit formatting regardless of device locale.
        Text(
            "Margin level is low (${String.format(Locale.US, "%.0f%%", lvl)}). Positions may be liquidated if equity falls further.",
            color = colors.warn,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Card for one open position: side, symbol, lots and open time, signed P/L, open/current/SL/TP
 * prices, and Modify and Close buttons. Close goes through a confirm sheet, then closePosition,
 * with isClosing driving a spinner and disabling the button until the request ends.
 */
@Composable
fun PositionCard(position: Position) {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val colors = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    // True while this card's close request runs; reset by closePosition's finally block.
    var isClosing by remember { mutableStateOf(false) }
    // Whether this card's close confirmation sheet is composed.
    var confirmClose by remember { mutableStateOf(false) }
    val digits = model.digits(position.symbol)
    val q = model.quote(position.symbol)
    // A buy is valued at the bid and a sell at the ask, the side it would be closed against; with
    // no quote this is null and the cell shows a dash.
    val current = if (position.isBuy) q?.bid else q?.ask
    Column(
        Modifier.fillMaxWidth().mCard(),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SideBadge(position.isBuy)
                    Text(position.symbol, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    "${Fmt.lots(position.volume)} lots · ${Fmt.stamp(position.openedAt)}",
                    color = colors.textSecondary,
                    fontSize = 10.5.sp
                )
            }
            // Sign and colour both come from the P/L value, so a loss shows with a minus in the
            // loss colour.
            Text(
                Fmt.money(position.pnl, model.currency, signed = true),
                color = colors.pnlColor(position.pnl),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Spacer(Modifier.height(11.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
        Spacer(Modifier.height(11.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            MiniStat("Open", Fmt.price(position.openPrice, digits), Modifier.weight(1f))
            MiniStat("Current", current?.let { Fmt.price(it, digits) } ?: "—", Modifier.weight(1f))
            MiniStat("SL", position.sl?.let { Fmt.price(it, digits) } ?: "—", Modifier.weight(1f))
            // Shows either the single TP or the first ladder rung plus how many more exist.
            MiniStat("TP", tpSummary(position.tp, position.tps, digits), Modifier.weight(1f))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Modify only assigns this position to ui.modifyPosition; nothing here changes the
            // position itself.
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.tileFill)
                    .border(1.dp, colors.tileBorder, RoundedCornerShape(12.dp))
                    .clickableNoRipple { ui.modifyPosition = position }
                    .padding(vertical = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Tune, null, tint = colors.textPrimary, modifier = Modifier.size(16.dp))
                Text("Modify", color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
            }
            // clickableEnabled(!isClosing) stops new confirm sheets from opening while a close for
            // this card is in flight.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.down)
                    .clickableEnabled(!isClosing) { confirmClose = true }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center
            ) {
                if (isClosing)
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else
                    Text("Close", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // The sheet quotes the P/L from the current composition, which can differ from the amount the
    // server books at execution.
    if (confirmClose) {
        MConfirmSheet(
            title = "Close Position",
            question = "Close ${if (position.isBuy) "Buy" else "Sell"} ${Fmt.lots(position.volume)} ${position.symbol}?",
            detail = "This books ${Fmt.money(position.pnl, model.currency, signed = true)} at the current price.",
            confirmTitle = "Close Position",
            onDismiss = { confirmClose = false },
            onConfirm = {
                if (!isClosing) {
                    // Set before launching so repeated confirm taps are ignored while the request
                    // runs.
                    isClosing = true
                    scope.launch { closePosition(model, position) { isClosing = it } }
                }
            },
        )
    }
}

@Composable
private fun MiniStat(label: String, value: String, modifier: Modifier = Modifier) {
    val colors = LocalTalleLioColors.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = colors.textFaint, fontSize = 10.sp)
        Text(value, color = colors.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Card for one pending order: side badge in gold, symbol, kind and lots, trigger price, and Edit
 * and Cancel chips. Cancel goes through a confirm sheet and then cancelPendingOrder; there is no
 * busy flag, so the card looks the same while the request runs.
 */
@Composable
fun PendingCard(order: PendingOrder) {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val colors = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    val digits = model.digits(order.symbol)
    var confirmCancel by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().mCard(),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Gold badge colour distinguishes a waiting order from an open position's
                    // badge.
                    SideBadge(order.isBuy, colors.gold)
                    Text(order.symbol, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // Only the first character is capitalised, so a kind of "buy limit" displays as
                // "Buy limit".
                Text(
                    "${order.kind.replaceFirstChar { it.uppercase() }} · ${Fmt.lots(order.volume)} Lots",
                    color = colors.textSecondary,
                    fontSize = 11.sp
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    Fmt.price(order.price, digits),
                    color = colors.gold,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("Waiting", color = colors.textSecondary, fontSize = 11.sp)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Edit only assigns the order to ui.editPending for another part of the UI to act on.
            OutlineChip("Edit", colors.textPrimary, Modifier.weight(1f)) { ui.editPending = order }
            OutlineChip(text = "Cancel", color = colors.down, Modifier.weight(1f)) { confirmCancel = true }
        }
    }

    // onConfirm clears confirmCancel before launching, so the sheet closes immediately and the
    // toast reports the outcome.
    if (confirmCancel) {
        MConfirmSheet(
            title = "Cancel Pending Order",
            question = "Cancel ${if (order.isBuy) "Buy" else "Sell"} ${Fmt.lots(order.volume)} ${order.symbol}?",
            detail = "The ${order.kind.replaceFirstChar { it.uppercase() }} order at ${Fmt.price(order.price, digits)} will be removed.",
            confirmTitle = "Cancel Order",
            onDismiss = { confirmCancel = false },
            onConfirm = {
                confirmCancel = false
                scope.launch { cancelPendingOrder(model, order, ui, colors) }
            },
        )
    }
}

/**
 * Bordered tile-coloured button with centred bold text; the caller sets its width through modifier
 * and its text colour through color.
 */
@Composable
private fun OutlineChip(text: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = LocalTalleLioColors.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.tileFill)
            .border(1.dp, colors.tileBorder, RoundedCornerShape(12.dp))
            .clickableNoRipple(onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

/** Account numbers: equity and live floating P/L, then balance, margin, free margin and level. */
@Composable
private fun AccountStrip() {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    val s = model.snapshot
    // Floating P/L comes from liveFloating rather than the snapshot, while every other figure in
    // this strip comes from the snapshot.
    val floating = model.liveFloating
    Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Equity", color = colors.textFaint, fontSize = 10.sp)
                Text(Fmt.money(s.equity, model.currency), color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Floating P/L", color = colors.textFaint, fontSize = 10.sp)
                Text(Fmt.money(floating, model.currency, signed = true), color = colors.pnlColor(floating), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // These figures use Fmt.grouped without the currency, unlike equity above.
            MiniStat("Balance", Fmt.grouped(s.balance), Modifier.weight(1f))
            MiniStat("Margin", Fmt.grouped(s.usedMargin), Modifier.weight(1f))
            MiniStat("Free Margin", Fmt.grouped(s.freeMargin), Modifier.weight(1f))
            // Without margin in use the level is undefined.
            MiniStat("Level", if (s.usedMargin > 0) String.format(Locale.US, "%.0f%%", s.level) else "—", Modifier.weight(1f))
        }
    }
}

/** The bulk-close menu items; picking one closes the menu and stages the action for confirmation. */
@Composable
private fun BulkCloseMenu(
    model: AppModel,
    colors: TalleLioColors,
    open: Boolean,
    setOpen: (Boolean) -> Unit,
    stage: (BulkCloseAction) -> Unit,
) {
    // When the menu is closed nothing is composed, so per-action counts are only computed while it
    // is open.
    if (!open) return
    // One item per BulkCloseAction entry in declaration order, each showing how many current
    // positions it would close.
    BulkCloseAction.entries.forEach { action ->
        val count = model.positions.count { action.matches(it) }
        DropdownMenuItem(
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(action.label, color = colors.textPrimary, fontSize = 14.sp)
                    Text(count.toString(), color = colors.textFaint, fontSize = 12.sp)
                }
            },
            onClick = {
                setOpen(false)
                stage(action)
            },
        )
    }
}

/** TP cell: the single TP, or the first ladder rung and how many more follow. */
private fun tpSummary(tp: Double?, tps: List<TpLevel>, digits: Int): String = when {
    // With three rungs the cell reads the first rung's price followed by "+2". With one rung that
    // rung's price is used, with no rungs the plain tp, and with neither a dash.
    tps.size > 1 -> "${Fmt.price(tps.first().price, digits)} +${tps.size - 1}"
    else -> (tps.firstOrNull()?.price ?: tp)?.let { Fmt.price(it, digits) } ?: "—"
}

/** Closes a whole position and applies the returned state; a failure goes to the error toast. */
private suspend fun closePosition(model: AppModel, position: Position, setClosing: (Boolean) -> Unit) {
    // The API result is passed straight to model.apply, so the positions list and account figures
    // update from the server's reply, not from a local removal.
    try {
        model.apply(model.api.closePosition(position.id))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a request error.
        throw e
    } catch (e: Exception) {
        // A failure is only recorded in model.lastError; the card stays and can be closed again.
        model.lastError = e.localizedMessage ?: "Request failed."
    } finally {
        // Runs on success, failure and cancellation, so the Close button never stays stuck on its
        // spinner.
        setClosing(false)
    }
}

/** Closes the targets one after another, applying each returned state; failures are summed up in one toast. */
private suspend fun closeBulk(targets: List<Position>, model: AppModel, ui: TerminalUI, setClosing: (Boolean) -> Unit) {
    // Closes sequentially, each close applied before the next request, so the list shrinks step by
    // step. One failure does not stop the loop.
    var failed = 0
    // Keeps the text of the most recent failure only, and can be null if that exception had no
    // message.
    var message: String? = null
    try {
        for (p in targets) {
            try {
                model.apply(model.api.closePosition(p.id))
            } catch (e: CancellationException) {
                // Cancellation leaves the loop at once; the finally block still resets the flag,
                // and no failure toast is shown.
                throw e
            } catch (e: Exception) {
                failed++
                message = e.localizedMessage
            }
        }
    } finally {
        // Clears isClosingBulk before the toast, so the spinner disappears even if notify throws.
        setClosing(false)
    }
    // With five targets and two failures the toast reads "Could not close 2 of 5 positions:" plus
    // the last error text or the fallback.
    if (failed > 0) {
        ui.notify("Could not close $failed of ${targets.size} positions: ${message ?: "Request failed."}", icon = Icons.Filled.Warning, error = true)
    }
}

/** Cancels a pending order and applies the returned state, with a toast either way. */
private suspend fun cancelPendingOrder(model: AppModel, order: PendingOrder, ui: TerminalUI, colors: TalleLioColors) {
    try {
        // The toast is shown only after apply returns, so a thrown apply is reported as a failure.
        model.apply(model.api.cancelPending(order.id))
        ui.notify("${order.symbol} ${order.kind} order cancelled", colors.gold)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failure toast uses the loss colour and warning icon, falling back to a generic text when
        // the exception has no message.
        ui.notify(e.localizedMessage ?: "Request failed.", colors.down, Icons.Filled.Warning, error = true)
    }
}
