/*
 * Renders a history screen that merges closed deals, deposits and withdrawals, and cancelled
 * pending orders from the app model into one newest-first list, filtered by a selectable period.
 * HistoryView reads its lists from LocalAppModel and keeps the period and the custom From/To
 * bounds in remembered state. Each list goes through inPeriod; deals go through filterDeals, which
 * also sorts them and keeps at most 200. The chosen period is saved to model.prefs under
 * "tallelio.historyRange" by enum name and read back on first composition. CustomRangeCard and
 * DateField change the bounds only through callbacks, and the summary card totals the filtered
 * amounts.
 */
package com.tallelio.terminal.ui

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.core.CancelledOrder
import com.tallelio.terminal.core.CashOp
import com.tallelio.terminal.core.Deal
import com.tallelio.terminal.theme.Fmt
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.mCard

import java.util.Calendar

// ── History ──────────────────────────────────────────────────────────────

@Composable
fun HistoryView() {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    // Period filter — defaults to ALL, persisted.
    val range = remember {
        // A stored name that no longer matches an HRange entry makes valueOf throw, and
        // runCatching turns that into ALL; a missing pref also becomes ALL.
        mutableStateOf(
            runCatching { HRange.valueOf(model.prefs.getString("tallelio.historyRange") ?: "ALL") }
                .getOrDefault(HRange.ALL),
        )
    }
    // Custom From/To — epoch millis of local midnight (picked dates are applied at local midnight).
    // Default yesterday→tomorrow (exclusive end → today's deals).
    val from = remember { mutableStateOf(startOfDay(daysFromNow(-1))) }
    // Plain remember, not rememberSaveable, so both bounds go back to these defaults whenever
    // HistoryView leaves composition. With the inclusive end-day rule in inPeriod, the defaults
    // cover yesterday, today and tomorrow.
    val to = remember { mutableStateOf(startOfDay(daysFromNow(1))) }
    // Null hides the calendar. CustomRangeCard's toggle callback sets it to the tapped index, or
    // back to null when that same field is tapped again.
    val openField = remember { mutableStateOf<Int?>(null) } // 0 = From, 1 = To

    // Read once so the remember key and the filter work on the same list instance.
    val history = model.history
    // Recomputed only when a key changes. The clock is read inside filterDeals, so TODAY, WEEK and
    // MONTH reflect the time of the last recompute.
    val deals = remember(range.value, from.value, to.value, history) {
        filterDeals(history, range.value, from.value, to.value)
    }
    // Sums only the filtered deals that survive the 200-deal cap, so older matching deals beyond
    // the cap are left out of Net P/L.
    val pnlTotal = deals.sumOf { it.pnl }

    // Deposits / withdrawals in the same period.
    val ops = remember(range.value, from.value, to.value, model.operations) {
        // Operations without a timestamp count only under ALL. Unlike deals, they are not capped.
        model.operations.filter { inPeriod(it.at?.epochMillis, range.value, from.value, to.value) }
    }
    // Positive amounts only. Zero amounts count as neither a deposit nor a withdrawal.
    val deposits = ops.filter { it.amount > 0 }.sumOf { it.amount }
    // Stays negative; for example ops of +500, −200 and −50 give deposits 500 and withdrawals
    // −250, which the summary shows as 250.
    val withdrawals = ops.filter { it.amount < 0 }.sumOf { it.amount }

    // Cancelled (unexecuted) pendings in the same period.
    val orders = remember(range.value, from.value, to.value, model.orderHistory) {
        // Same period rule as the cash operations: a cancelled order without a timestamp appears
        // only under ALL.
        model.orderHistory.filter { inPeriod(it.at?.epochMillis, range.value, from.value, to.value) }
    }

    // Unified reverse-chron feed: exits (deals) + cash ops + cancellations.
    val entries = remember(deals, ops, orders) {
        (deals.map<Deal, HistEntry> { HistEntry.DealE(it) } +
            ops.map<CashOp, HistEntry> { HistEntry.OpE(it) } +
            orders.map<CancelledOrder, HistEntry> { HistEntry.OrderE(it) })
            .sortedByDescending { it.t }
    }

    // The header stays outside the scrolling column, so it remains fixed while rows scroll.
    Column(Modifier.fillMaxSize()) {
        MHead("History")
        // Every row is composed inside this one scrolling Column, with no lazy list. The 200-deal
        // cap bounds only the deal part.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Top: period segment only.
            MSegment(HRange.entries.map { it.label }, range.value.label, onSelect = {
                HRange.entries.firstOrNull { r -> r.label == it }?.let { picked ->
                    range.value = picked
                    // Saved by enum name so the valueOf restore can find it. Tabs are matched by
                    // label, so if two entries shared a label the first would win.
                    model.prefs.setString("tallelio.historyRange", picked.name)
                }
            })
            // Custom range: From → To + inline calendar when editing.
            if (range.value == HRange.CUSTOM) {
                // Only shown for CUSTOM. The bounds it edits survive switching to another period
                // and back.
                CustomRangeCard(
                    from.value, to.value, openField.value,
                    { openField.value = if (openField.value == it) null else it },
                    { from.value = it },
                    { to.value = it },
                )
            }
            // Summary: balance, deposits, withdrawals, net P/L.
            Column(Modifier.fillMaxWidth().mCard(13.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Balance comes from model.snapshot and ignores the period, unlike the three rows
                // below.
                SumRow("Balance", Fmt.money(model.snapshot.balance, model.currency), colors.textPrimary)
                SumRow("Deposits", Fmt.money(deposits, model.currency), colors.textPrimary)
                SumRow("Withdrawals", Fmt.money(kotlin.math.abs(withdrawals), model.currency), colors.textPrimary)
                // Signed formatting, with pnlColor picking the tint from the sign of the total.
                SumRow("Net P/L", Fmt.money(pnlTotal, model.currency, signed = true), colors.pnlColor(pnlTotal))
            }
            when {
                // Mixed deals + deposits + withdrawals + cancellations, newest first.
                entries.isNotEmpty() -> entries.forEach {
                    // Each merged entry is drawn by the row composable for the type it wraps.
                    when (it) {
                        is HistEntry.DealE -> DealRow(it.deal)
                        is HistEntry.OpE -> CashOpRow(it.op)
                        is HistEntry.OrderE -> CancelledOrderRow(it.order)
                    }
                }
                else -> EmptyRow("No history in this period")
            }
            // Extra scroll room after the last row.
            Spacer(Modifier.height(128.dp))
        }
    }
}

/** From → To fields plus an inline calendar for the field being edited. */
@Composable
private fun CustomRangeCard(
    fromDate: Long,
    toDate: Long,
    openField: Int?,
    onToggle: (Int) -> Unit,
    onFrom: (Long) -> Unit,
    onTo: (Long) -> Unit,
) {
    val colors = LocalTalleLioColors.current
    // The two fields share the row width equally through weight(1f).
    Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Indexes 0 and 1 match the openField convention used by the parent.
            DateField("From", 0, fromDate, openField == 0, Modifier.weight(1f), onToggle)
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.padding(top = 16.dp).size(14.dp), tint = colors.textFaint)
            DateField("To", 1, toDate, openField == 1, Modifier.weight(1f), onToggle)
        }
        // While the exit animation runs, openField is already null, so idx falls back to 0.
        AnimatedVisibility(visible = openField != null) {
            val idx = openField ?: 0
            // A fresh picker state per edited field.
            val state = key(idx) {
                // key(idx) drops the old state when the user switches fields, so the calendar
                // starts on the newly edited field's date.
                rememberDatePickerState(initialSelectedDateMillis = pickerDate(if (idx == 0) fromDate else toDate))
            }
            // This also fires when the picker first opens, re-applying the field's current value.
            // A later tap writes the chosen date, at local midnight, to the edited field.
            LaunchedEffect(state.selectedDateMillis) { // auto-apply on tap
                applyPickedDate(state, idx, onFrom, onTo)
            }
            // Without a title, headline or mode toggle, only the calendar grid is shown, with no
            // switch to text entry.
            DatePicker(state = state, title = null, headline = null, showModeToggle = false)
        }
    }
}

/**
 * Shows one labelled date. A tap sends this field's index to onClick so the parent can toggle the
 * calendar, and selected turns the border and icon to the accent colour.
 */
@Composable
private fun DateField(label: String, index: Int, dateMillis: Long, selected: Boolean, modifier: Modifier, onClick: (Int) -> Unit) {
    val colors = LocalTalleLioColors.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = colors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                .background(colors.tileFill)
                .border(1.dp, if (selected) colors.accent else colors.tileBorder, RoundedCornerShape(11.dp))
                .clickableNoRipple { onClick(index) }.padding(horizontal = 11.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // weight(1f) lets the date take the free space, which pushes the icon to the end of
            // the row.
            Text(Fmt.date(dateMillis), color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.CalendarMonth, null, Modifier.size(14.dp), tint = if (selected) colors.accent else colors.textFaint)
        }
    }
}

/**
 * Label on the left and value on the right, split by a weighted spacer; only the value's colour is
 * set by the caller.
 */
@Composable
private fun SumRow(label: String, value: String, color: Color) {
    val colors = LocalTalleLioColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textSecondary, fontSize = 13.5.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = color, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
    }
}

/** History segmented control: inert card-fill track with an accent pill on the active tab. */
@Composable
fun MSegment(items: List<String>, selected: String, onSelect: (String) -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(colors.tileFill)
            .border(1.dp, colors.tileBorder, RoundedCornerShape(14.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs get equal widths. Selection is matched by string, so duplicate labels would all be
        // highlighted.
        items.forEach { item ->
            val sel = item == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .then(if (sel) Modifier.background(colors.accent) else Modifier)
                    .clickableNoRipple { onSelect(item) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(item, color = if (sel) Color.White else colors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws one closed deal. Prices use the symbol's digit count from the model, and the footer shows
 * the capitalised close reason and the closing time.
 */
@Composable
fun DealRow(deal: Deal) {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    val d = model.digits(deal.symbol)
    val pnl = deal.pnl
    Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SideBadge(deal.isBuy)
            Text(deal.symbol, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(Fmt.lots(deal.volume), color = colors.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text(Fmt.money(pnl, model.currency, signed = true), color = colors.pnlColor(pnl), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${Fmt.price(deal.openPrice, d)} → ${Fmt.price(deal.closePrice, d)}", color = colors.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // Only the first character is upper-cased; an empty reason stays empty.
            val reason = deal.reason.replaceFirstChar { c -> c.uppercase() }
            Text("$reason · ${Fmt.stamp(deal.closedAt)}", color = colors.textFaint, fontSize = 11.sp)
        }
    }
}

/** A pending order that was cancelled. */
@Composable
fun CancelledOrderRow(order: CancelledOrder) {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passes colors.gold to SideBadge, whereas DealRow passes only the side.
            SideBadge(order.isBuy, colors.gold)
            Text(order.symbol, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "${order.kind.replaceFirstChar { it.uppercase() }} · ${Fmt.lots(order.volume)}",
                color = colors.textSecondary, fontSize = 11.sp,
            )
            Spacer(Modifier.weight(1f))
            // The order's price is formatted with the same per-symbol digit count as deal prices.
            Text(Fmt.price(order.price, model.digits(order.symbol)), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the exact reason "margin" gets the specific text; any other value, including an
            // empty one, shows plain "Cancelled".
            val reason = if (order.reason == "margin") "Cancelled · Insufficient Margin" else "Cancelled"
            Text(reason, color = colors.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // The timestamp is shown only when present; orders without one are listed only under
            // ALL.
            order.at?.let { Text(Fmt.stamp(it.epochMillis), color = colors.textFaint, fontSize = 11.sp) }
        }
    }
}

/** A deposit or withdrawal (cash op). */
@Composable
fun CashOpRow(op: CashOp) {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A zero amount is labelled Deposit, because the test is >= 0.
            Text(
                if (op.amount >= 0) "Deposit" else "Withdraw",
                color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(colors.accent.copy(alpha = 0.15f))
                    .padding(horizontal = 9.dp, vertical = 3.dp),
            )
            Spacer(Modifier.weight(1f))
            // Signed amount in the primary colour, not the P/L colours.
            Text(Fmt.money(op.amount, model.currency, signed = true), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null note becomes an empty single-line text, which keeps the row layout stable.
            Text(op.note ?: "", color = colors.textSecondary, fontSize = 11.sp, maxLines = 1)
            Spacer(Modifier.weight(1f))
            op.at?.let { Text(Fmt.stamp(it.epochMillis), color = colors.textFaint, fontSize = 11.sp) }
        }
    }
}

/**
 * The clock is read once so every deal is tested against the same now. Matches are then sorted
 * newest-first by closedAt and cut to the 200 most recent.
 */
private fun filterDeals(history: List<Deal>, range: HRange, from: Long, to: Long): List<Deal> {
    val now = System.currentTimeMillis()
    return history.filter { inPeriod(it.closedAt, range, from, to, now) }.sortedByDescending { it.closedAt }.take(200)
}

/** Timestamp within the selected period; a missing timestamp only matches ALL. */
private fun inPeriod(at: Long?, range: HRange, from: Long, to: Long, now: Long = System.currentTimeMillis()): Boolean {
    // WEEK is a rolling 7×24-hour window that is strictly after now, not a calendar week. MONTH
    // goes back one calendar month through Calendar.add, which clamps the day: for example, from
    // March 31 it goes back to the last day of February. Future timestamps pass both tests.
    return if (at == null) range == HRange.ALL else when (range) {
        HRange.ALL -> true
        HRange.TODAY -> isSameDay(at, now)
        HRange.WEEK -> at > now - 7 * 86400000L
        HRange.MONTH -> at > monthAgo(now)
        // Reversed bounds are swapped, and the end is midnight of the later day plus 24 hours,
        // exclusive, so both end days are included. For example, from=Mar 3 and to=Mar 5 give
        // s=Mar 3 00:00 and e=Mar 6 00:00, which covers Mar 3–5.
        HRange.CUSTOM -> { val s = startOfDay(minOf(from, to)); val e = startOfDay(maxOf(from, to)) + 86400000L; at in s until e }
    }
}

/** Epoch millis → local midnight of that day (for the Custom From/To bounds). */
internal fun startOfDay(ms: Long): Long = Calendar.getInstance().run {
    // Uses Calendar.getInstance(), so "midnight" is in the device's default time zone.
    timeInMillis = ms; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); timeInMillis
}

/**
 * Moves in fixed 24-hour steps from the current instant; startOfDay then snaps the result to
 * midnight.
 */
private fun daysFromNow(d: Int): Long = System.currentTimeMillis() + d * 86400000L

private fun monthAgo(now: Long): Long = Calendar.getInstance().run { timeInMillis = now; add(Calendar.MONTH, -1); timeInMillis }

/**
 * Two instants count as the same day when year and day-of-year match in the default time zone.
 */
private fun isSameDay(a: Long, b: Long): Boolean {
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}
