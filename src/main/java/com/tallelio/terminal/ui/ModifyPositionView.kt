/*
 * Compose sheets for changing an open position and editing a pending order. Each view keeps its
 * inputs as strings in remembered state, seeded once from the object passed in. On save it reads
 * and checks the multi-TP ladder locally, sets `saving`, and launches a coroutine into one of the
 * suspend submit helpers. Each helper calls `model.api`, applies the returned state to the model
 * and dismisses the sheet, or sends the caught exception's message to `fail`; then it runs `done`
 * to clear `saving`. A partial close first needs the confirm sheet, then goes through
 * `closePositionPartial`.
 */
package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Edit SL / TP / trailing and partial close of an open position, with a
 * confirm sheet for the partial close.
 */

@Composable
fun ModifyPositionView(position: Position, onDismiss: () -> Unit) {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val c = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    // While true, the confirm sheet at the bottom of this view is shown; only the "Close … Lots"
    // button sets it.
    var confirmClose by remember { mutableStateOf(false) }
    val digits = model.digits(position.symbol)
    // Re-reads the position from the model by id on each recomposition, so the header, P/L and
    // current price follow updates. It falls back to the passed snapshot if the id is no longer
    // listed. The form seeds, the slider range and the break-even link still use the snapshot
    // `position`.
    val live = model.positions.firstOrNull { it.id == position.id } ?: position
    // `remember` has no keys, so these seeds apply only on first composition and later model
    // changes never overwrite typed text. A missing SL or TP starts as an empty string, which the
    // submit helper parses to null.
    var sl by remember { mutableStateOf(position.sl?.let { Fmt.price(it, digits) } ?: "") }
    var tp by remember { mutableStateOf(position.tp?.let { Fmt.price(it, digits) } ?: "") }
    // Multi-TP ladder.
    val tpLadder = rememberTpLadder(position.tps)
    // Seeded through `trimG`, so a trail distance of 15.0 shows as "15" rather than "15.0000".
    var trail by remember { mutableStateOf(position.trailDistance?.let { trimG(it) } ?: "") }
    // 0f means no partial close. Any positive value reveals the close button below.
    var partialLots by remember { mutableStateOf(0f) }
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Shared by the save path and both submit helpers, so every failure lands in the same error
    // row above the save button and plays the error tone.
    val fail: (String?) -> Unit = { err = it; TapFeedback.errorTone() }
    // With no quote, `close` is null: the strip shows "—" and the ladder check on save is skipped.
    val quote = model.quote(live.symbol)
    // Live execution price for the side (buy closes at the bid, sell at the ask).
    val close = quote?.let { if (live.isBuy) it.bid else it.ask }

    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .dismissKeyboardOnTap()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Modify", color = c.textPrimary, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally))

        // -- Position header --
        Row(Modifier.fillMaxWidth().mCard(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SideBadge(live.isBuy)
            Text(live.symbol, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${Fmt.lots(live.volume)} lots", color = c.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Signed money text, coloured by the sign of the P/L.
            Text(Fmt.money(live.pnl, model.currency, signed = true), color = c.pnlColor(live.pnl),
                fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }

        // -- Live price strip --
        Row(Modifier.fillMaxWidth().mCard(12.dp), verticalAlignment = Alignment.CenterVertically) {
            PriceMini("Open", Fmt.price(live.openPrice, digits), c.textPrimary, Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(30.dp).background(c.line))
            PriceMini(if (live.isBuy) "Current (bid)" else "Current (ask)",
                close?.let { Fmt.price(it, digits) } ?: "—", c.accent, Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(30.dp).background(c.line))
            // Spread is ask minus bid at the symbol's digits. For example, bid 1.10000 and ask
            // 1.10012 with 5 digits shows "0.00012".
            PriceMini("Spread", quote?.let { Fmt.price(it.ask - it.bid, digits) } ?: "—",
                c.textSecondary, Modifier.weight(1f))
        }

        // -- Stop Loss / Take Profit / Trailing card --
        Column(Modifier.fillMaxWidth().mCard(),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // The break-even link below copies the snapshot's open price into this field as
            // formatted text. It only sets the field; nothing is sent until Save.
            NumericField("Stop Loss", sl, { sl = it }, "None")
            // Set SL to break-even (entry price).
            Text("Set SL to Entry Price", color = c.accent, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth().clickableNoRipple { sl = Fmt.price(position.openPrice, digits) })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.stroke))
            // Multi-TP ladder replaces the single TP field when on.
            if (!tpLadder.on) {
                NumericField("Take Profit", tp, { tp = it }, "None")
            }
            // Always shown, whether or not the ladder is on. It gets the live volume and the
            // current single take-profit text.
            TpLadderCard(tpLadder, live.volume, tp)
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.stroke))

            NumericField("Trailing (pts)", trail, { trail = it }, "Off")
        }

        // -- Partial close --
        Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Partial Close", color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // For example, "0.50 of 1.00 lots"; at zero the label reads "Off".
            Text(
                if (partialLots <= 0f) "Off" else "${Fmt.lots(partialLots.toDouble())} of ${Fmt.lots(position.volume)} lots",
                color = c.textSecondary, fontSize = 12.sp)
            // With a 1.0 lot position and a 0.01 lot step, sliderSteps gives 100 - 1 = 99 interior
            // steps, so the thumb stops at 0, 0.01 … 1.00. A symbol without a spec falls back to a
            // 0.01 step.
            Slider(
                value = partialLots,
                onValueChange = { partialLots = it },
                valueRange = 0f..position.volume.toFloat(),
                steps = sliderSteps(position.volume, model.spec(position.symbol)?.lotStep ?: 0.01),
                colors = SliderDefaults.colors(thumbColor = c.down, activeTrackColor = c.down)
            )
            // This button only opens the confirm sheet; nothing is closed until the sheet is
            // confirmed.
            if (partialLots > 0f) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(c.down.copy(alpha = 0.9f))
                        .clickableNoRipple { confirmClose = true }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Close ${Fmt.lots(partialLots.toDouble())} Lots", color = Color.White,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // The error row exists only while `err` is non-null. Each new save attempt clears it.
        err?.let {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.ErrorOutline, null, tint = c.down, modifier = Modifier.size(15.dp))
                Text(it, color = c.down, fontSize = 13.sp)
            }
        }
        // Order matters here. A ladder that cannot be read shows its message and sends nothing. A
        // readable ladder is checked against the live close price. Only then is `saving` set and
        // the request launched.
        MButton("Save Changes", loading = saving) {
            val ladder = try {
                tpLadder.read()
            } catch (e: TpLadderError) {
                fail(e.message)
                return@MButton
            }
            // Client-side check of the ladder against the live close price.
            if (ladder != null && close != null) {
                // The validator returns an error text, or null when the ladder passes.
                validateTpLadder(live.side, ladder, close, live.volume)?.let {
                    fail(it)
                    return@MButton
                }
            }
            // `saving` is raised before launching and lowered only by the `done` lambda, which the
            // helper calls after either outcome.
            saving = true; err = null
            // The SL, TP and trail strings are captured as they are at tap time and parsed inside
            // the helper.
            scope.launch { modifyPositionSubmit(model, position, ladder, ui, c, onDismiss, fail, sl, tp, trail) { saving = false } }
        }
        Spacer(Modifier.height(8.dp))
    }

    // Dismissing the sheet resets `confirmClose`. Confirming does not reset it here; on success
    // the whole view is dismissed.
    if (confirmClose) {
        MConfirmSheet(
            title = "Partial Close",
            question = "Close ${Fmt.lots(partialLots.toDouble())} of ${Fmt.lots(position.volume)} ${position.symbol}?",
            detail = "This books part of the position at the current price. The rest stays open.",
            confirmTitle = "Close ${Fmt.lots(partialLots.toDouble())} Lots",
            onDismiss = { confirmClose = false }
        ) {
            // The guard stops a second request from starting while a save or close is still in
            // flight.
            if (!saving) {
                saving = true; err = null
                scope.launch {
                    // partialLots is read when the coroutine runs, which is the slider value at
                    // confirm time, and put back on the 0.01 lot grid the slider's Float leaves.
                    closePositionPartial(model, position, onDismiss, fail, round2(partialLots.toDouble())) { saving = false }
                }
            }
        }
    }

}

/**
 * Stacks a small secondary label over a bold value, centred in the weight slot it is given. The
 * caller picks the value colour.
 */
@Composable
private fun PriceMini(label: String, value: String, color: Color, modifier: Modifier) {
    val c = LocalTalleLioColors.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = c.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Edit a pending order: change the trigger price and clear/set SL / TP.
 *
 * @param order the pending to edit (seed values come from it)
 */

@Composable
fun EditPendingView(order: PendingOrder, onDismiss: () -> Unit) {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val c = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    val digits = model.digits(order.symbol)
    // The trigger price is always pre-filled, so the save button starts enabled for any order with
    // a positive price.
    var price by remember { mutableStateOf(Fmt.price(order.price, digits)) }
    var sl by remember { mutableStateOf(order.sl?.let { Fmt.price(it, digits) } ?: "") }
    var tp by remember { mutableStateOf(order.tp?.let { Fmt.price(it, digits) } ?: "") }
    // Multi-TP ladder.
    val tpLadder = rememberTpLadder(order.tps)
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val fail: (String?) -> Unit = { err = it; TapFeedback.errorTone() }

    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 560.dp)
            .dismissKeyboardOnTap()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Edit Order", color = c.textPrimary, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally))

        // Header
        Row(Modifier.fillMaxWidth().mCard(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The gold tint marks a pending order rather than an open position.
            SideBadge(order.isBuy, c.gold)
            // Only the first character of the kind is upper-cased; for example, "limit" shows as
            // "Limit".
            Text("${order.symbol} ${order.kind.replaceFirstChar { it.uppercase() }}",
                color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("${Fmt.lots(order.volume)} lots", color = c.textSecondary, fontSize = 12.sp)
        }

        Column(Modifier.fillMaxWidth().mCard(),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Editing this to blank, zero or non-numeric text disables Save through the `enabled`
            // check below.
            NumericField("Order Price", price, { price = it }, "0.0")
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.stroke))
            NumericField("Stop Loss", sl, { sl = it }, "None")
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.stroke))
            // Multi-TP ladder replaces the single TP field when on.
            if (!tpLadder.on) {
                NumericField("Take Profit", tp, { tp = it }, "None")
            }
            TpLadderCard(tpLadder, order.volume, tp)
        }

        err?.let {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.ErrorOutline, null, tint = c.down, modifier = Modifier.size(15.dp))
                Text(it, color = c.down, fontSize = 13.sp)
            }
        }

        // Enabled only when the price text parses to a number above zero: "0", "-1" and "abc" all
        // disable it.
        MButton(
            "Save Order",
            loading = saving,
            enabled = price.toDoubleOrNull()?.let { it > 0 } == true,
        ) {
            // Repeats the parse so the handler has a non-null Double even if it runs without the
            // enabled check.
            val trig = price.toDoubleOrNull() ?: return@MButton
            val ladder = try {
                tpLadder.read()
            } catch (e: TpLadderError) {
                fail(e.message)
                return@MButton
            }
            // Ladder levels are checked against the pending trigger price (the future entry).
            if (ladder != null) {
                // No live quote is involved here, so a non-null ladder is always validated, unlike
                // the position view.
                validateTpLadder(order.side, ladder, trig, order.volume)?.let {
                    fail(it)
                    return@MButton
                }
            }
            saving = true; err = null
            // Pending orders carry no trailing distance, so no trail is passed to the helper.
            scope.launch { editPendingOrder(model, order, trig, ladder, ui, c, onDismiss, fail, sl, tp) { saving = false } }
        }
        Spacer(Modifier.height(8.dp))
    }

}

/** Sends the edited SL / TP / trailing / ladder of a position; [done] runs after success and failure. */
private suspend fun modifyPositionSubmit(
    model: AppModel,
    position: Position,
    levels: List<TpLevel>?,
    ui: TerminalUI,
    colors: TalleLioColors,
    onDismiss: () -> Unit,
    fail: (String?) -> Unit,
    sl: String,
    tp: String,
    trail: String,
    done: () -> Unit,
) {
    // The try block covers the API call, `apply`, the notification and the dismissal. An exception
    // from any of them reports its possibly null `localizedMessage` through `fail`.
    try {
        // Stop-loss text that does not parse becomes null (no stop loss); a blank or unparseable
        // trail is sent as 0.0 (off). A null or empty ladder falls back to the typed take-profit.
        val state = model.api.modifyPosition(
            position.id,
            sl.toDoubleOrNull(),
            // the first ladder level takes precedence over the typed take-profit
            levels?.firstOrNull()?.price ?: tp.toDoubleOrNull(),
            trail.toDoubleOrNull() ?: 0.0,
            levels ?: emptyList(),
        )
        // Writing the returned state into the model refreshes `model.positions`, which the live
        // lookup in the view reads.
        model.apply(state)
        ui.notify(position.symbol + " updated", colors.accent, Icons.Filled.ErrorOutline)
        // Dismissal happens only on success. On failure the sheet stays open with the typed values
        // kept and the error shown.
        onDismiss()
    } catch (e: Exception) {
        fail(e.localizedMessage)
    }
    // Runs after both success and a caught exception, so the loading state is cleared either way.
    done()
}

/** Closes [volume] lots of a position; [done] runs after success and failure. */
private suspend fun closePositionPartial(
    model: AppModel,
    position: Position,
    onDismiss: () -> Unit,
    fail: (String?) -> Unit,
    volume: Double,
    done: () -> Unit,
) {
    try {
        // `volume` arrives already rounded by the caller. Unlike the other helpers, this one posts
        // no notification on success.
        val state = model.api.closePosition(position.id, volume)
        model.apply(state)
        onDismiss()
    } catch (e: Exception) {
        fail(e.localizedMessage)
    }
    done()
}

/** Sends the edited price / SL / TP / ladder of a pending order; [done] runs after success and failure. */
private suspend fun editPendingOrder(
    model: AppModel,
    order: PendingOrder,
    price: Double,
    levels: List<TpLevel>?,
    ui: TerminalUI,
    colors: TalleLioColors,
    onDismiss: () -> Unit,
    fail: (String?) -> Unit,
    sl: String,
    tp: String,
    done: () -> Unit,
) {
    try {
        // `price` is already parsed and known to be above zero from the view's checks.
        val state = model.api.modifyPending(
            order.id,
            price,
            sl.toDoubleOrNull(),
            // the first ladder level takes precedence over the typed take-profit
            levels?.firstOrNull()?.price ?: tp.toDoubleOrNull(),
            levels ?: emptyList(),
        )
        // The order is the same as in the position helper: apply state, notify, dismiss; any
        // exception skips the remaining steps.
        model.apply(state)
        ui.notify(order.symbol + " order updated", colors.gold, Icons.Filled.ErrorOutline)
        onDismiss()
    } catch (e: Exception) {
        fail(e.localizedMessage)
    }
    done()
}

// Number of slider steps between 0 and the volume at the symbol's lot step.
private fun sliderSteps(volume: Double, step: Double): Int =
    ((volume / maxOf(0.01, step)).roundToInt() - 1).coerceAtLeast(0)

// Compact "%g" rendering with trailing zeros (and a bare dot) removed.
private fun trimG(v: Double): String {
    // `%.6g` keeps six significant digits, and `Locale.US` makes the decimal separator a dot. For
    // example, 15.0 gives "15.0000", 0.5 gives "0.500000" and 0.00001 gives "1.00000e-05".
    val s = String.format(Locale.US, "%.6g", v)
    // Trimming is done only when there is a dot and no exponent: "15.0000" becomes "15" and
    // "0.500000" becomes "0.5". "100000" has no dot, so it is kept rather than being cut to "1".
    // Exponent forms are returned unchanged.
    return if ('.' in s && 'e' !in s && 'E' !in s) s.trimEnd('0').trimEnd('.') else s
}
