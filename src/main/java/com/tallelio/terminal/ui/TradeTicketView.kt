/*
 * Builds the New Order ticket as a scrollable Compose form and turns its inputs into a market or
 * pending order sent through the app model's API. All form state lives in remembered values inside
 * TradeTicketView, seeded once from the TicketRequest, the quote and the last used volume. Local
 * functions clamp volume, build the pending-price hint and run submit, which checks the market,
 * the volume and the TP ladder before launching the API call and dismissing on success. The TP
 * ladder state comes from rememberTpLadder, is edited by TpLadderCard, and is read and checked
 * against the entry price by validateTpLadder at submit time.
 */
package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.core.TpLevel
import com.tallelio.terminal.theme.Fmt
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.mCard
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// A price on the far side of the quote makes a stop order, otherwise a limit order.
internal fun pendingKindFor(side: String, price: Double, bid: Double?, ask: Double?): String =
    if (side == "buy") {
        // A buy goes stop at or above a positive ask: with ask 1.1000, price 1.1020 gives "stop"
        // and 1.0980 gives "limit". A null or non-positive ask always gives "limit", and the !! is
        // reached only after the ask has proved non-null.
        if ((ask ?: 0.0) > 0 && price >= ask!!) "stop" else "limit"
    } else {
        // The mirror case for a sell: with bid 1.0998, price 1.0990 gives "stop" and 1.1005 gives
        // "limit".
        if ((bid ?: 0.0) > 0 && price <= bid!!) "stop" else "limit"
    }

/**
 * New Order ticket — side, volume, pending order, stop loss, take profit and TP ladder.
 */
@Composable
fun TradeTicketView(request: TicketRequest, onDismiss: () -> Unit) {
    val model = LocalAppModel.current
    val ui = LocalTerminalUI.current
    val c = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()

    // The symbol falls back from the request to the first watchlist entry, then to the first known
    // symbol, then to "". An empty symbol keeps canSubmit false.
    val symbol = remember {
        mutableStateOf(
            request.symbol.ifEmpty { model.watchlist.firstOrNull() ?: model.symbols.firstOrNull()?.sym ?: "" },
        )
    }
    // Spec and quote are looked up again on every composition from the symbol state, so picking
    // another symbol refreshes them. Either can be null, and every later use guards for that.
    val spec = model.spec(symbol.value)
    val quote = model.quote(symbol.value)
    val seedPrice = request.price?.takeIf { it > 0 }
    // With no side in the request, a seed price above the ask defaults to sell. For example, seed
    // 1.1050 against ask 1.1000 gives "sell". Otherwise, or with no quote, the default is buy.
    val seedSide = request.side
        ?: if (seedPrice != null && quote != null && quote.ask > 0 && seedPrice > quote.ask) "sell" else "buy"

    val side = remember { mutableStateOf(seedSide) }
    // The volume is seeded in order: the request's volume, then the last traded volume if it is
    // positive, then the spec's minimum lot, then 0.1.
    val volume = remember { mutableStateOf(request.volume ?: if (model.lastVolume > 0) model.lastVolume else spec?.minLot ?: 0.1) }
    val volumeText = remember { mutableStateOf(Fmt.lots(volume.value)) }
    val pending = remember { mutableStateOf(request.pending) }
    // The limit/stop kind is inferred from the quote only when a pending ticket arrives with a
    // price; otherwise it starts as limit.
    val pendKind = remember {
        mutableStateOf(
            if (request.pending && seedPrice != null) pendingKindFor(seedSide, seedPrice, quote?.bid, quote?.ask) else "limit",
        )
    }
    val pendPrice = remember { mutableStateOf(seedPrice?.let { Fmt.price(it, model.digits(symbol.value)) } ?: "") }
    val stopLoss = remember { mutableStateOf("") }
    val takeProfit = remember { mutableStateOf("") }
    val trailing = remember { mutableStateOf("") }
    val tpLadder = rememberTpLadder(emptyList())
    val busy = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val showPicker = remember { mutableStateOf(false) }

    // The message may be null, as with an exception that has no localized message. The banner then
    // clears, but the error tone still plays.
    fun fail(message: String?) {
        errorMsg.value = message
        TapFeedback.errorTone()
    }

    // Moves by whole lot steps, snaps to a multiple of the step, then clamps into the spec's
    // range. For example, with step 0.1 and volume 0.13, +1 gives raw 0.23, which rounds to 2
    // steps, so 0.2. Both the number and its text are updated so the field matches.
    fun adjustVolume(steps: Double) {
        val step = spec?.lotStep ?: 0.01
        val minLot = spec?.minLot ?: 0.01
        val maxLot = spec?.maxLot ?: 100.0
        val raw = volume.value + steps * step
        val snapped = (raw / step).roundToInt() * step
        val clamped = min(max(snapped, minLot), maxLot)
        volume.value = clamped
        volumeText.value = Fmt.lots(clamped)
    }

    // The hint only describes the rule for the chosen side and kind, measured against the ask for
    // buys and the bid for sells. It returns null while there is no quote.
    fun hint(): String? {
        val q = quote ?: return null
        val px = if (side.value == "buy") q.ask else q.bid
        val fmt = Fmt.price(px, model.digits(symbol.value))
        return when (side.value to pendKind.value) {
            "buy" to "limit" -> "A buy limit must sit below the current ask ($fmt)."
            "buy" to "stop" -> "A buy stop must sit above the current ask ($fmt)."
            "sell" to "limit" -> "A sell limit must sit above the current bid ($fmt)."
            "sell" to "stop" -> "A sell stop must sit below the current bid ($fmt)."
            else -> null
        }
    }

    // Checks run in a fixed order: market open, volume clamp, ladder read, ladder validation. Only
    // after all of them pass does the network call start.
    fun submit() {
        spec?.let {
            if (!it.open) {
                fail("Market is closed for ${symbol.value}.")
                return
            }
        }
        // The volume is clamped before the ladder is validated, so the rung lots are compared with
        // the volume that will actually be sent.
        spec?.let { volume.value = min(max(volume.value, it.minLot), it.maxLot) }

        // A malformed ladder surfaces as a TpLadderError whose message is shown, and submission
        // stops there.
        val ladder: List<TpLevel>? = try {
            tpLadder.read()
        } catch (e: TpLadderError) {
            fail(e.message)
            return
        }
        val sl = stopLoss.value.toDoubleOrNull()
        // When the ladder yields rungs, the first rung's price is sent as the take profit and the
        // typed Take Profit value is ignored.
        val tp = ladder?.firstOrNull()?.price ?: takeProfit.value.toDoubleOrNull()
        // This is the price the ladder is measured from: the typed order price for pending orders,
        // or the ask for a buy and the bid for a sell at market. If it is null, ladder validation
        // is skipped.
        val entryPrice = if (pending.value) {
            pendPrice.value.toDoubleOrNull()
        } else {
            if (side.value == "buy") quote?.ask else quote?.bid
        }
        if (ladder != null && entryPrice != null) {
            validateTpLadder(side.value, ladder, entryPrice, volume.value)?.let {
                fail(it)
                return
            }
        }

        // The previous error is cleared and the busy flag is raised before launch. The finally
        // block lowers the flag again on success, failure and the early return alike.
        errorMsg.value = null
        busy.value = true
        scope.launch {
            try {
                val api = model.api
                if (pending.value) {
                    // The pending price is parsed again here, so an unparseable price fails inside
                    // the coroutine with its own message.
                    val price = pendPrice.value.toDoubleOrNull()
                    if (price == null) {
                        fail("Enter an order price.")
                        return@launch
                    }
                    model.apply(
                        api.placePendingOrder(
                            symbol.value, side.value, pendKind.value, price, volume.value,
                            sl, tp, ladder,
                        ),
                    )
                } else {
                    model.apply(
                        api.placeMarketOrder(symbol.value, side.value, volume.value, sl, tp, trailing.value.toDoubleOrNull(), ladder),
                    )
                }
                // The volume is remembered only after the order has been applied, and it seeds the
                // next ticket's volume.
                model.lastVolume = volume.value
                if (pending.value) {
                    // Only pending orders raise a notification, with the kind capitalized, e.g.
                    // "Stop order placed · " plus the symbol.
                    ui.notify("${pendKind.value.replaceFirstChar { it.uppercase() }} order placed · ${symbol.value}", c.gold, Icons.Filled.Bedtime)
                }
                // The ticket closes only on success. Any exception from the API or apply leaves it
                // open with the error shown.
                onDismiss()
            } catch (e: Exception) {
                fail(e.localizedMessage)
            } finally {
                busy.value = false
            }
        }
    }

    // A pending order also needs a positive parsed price. An empty or "0" price field disables the
    // button.
    val canSubmit = symbol.value.isNotEmpty() && volume.value > 0 &&
        (if (pending.value) (pendPrice.value.toDoubleOrNull() ?: 0.0) > 0 else true)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .dismissKeyboardOnTap()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "New Order",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = c.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )

        // Tapping the instrument card opens the symbol chooser, which is drawn after this column.
        Row(
            modifier = Modifier
                .fillMaxWidth().mCard()
                .clickableNoRipple { showPicker.value = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    symbol.value.ifEmpty { "Select Instrument" },
                    color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
                spec?.name?.let { Text(it, color = c.textSecondary, fontSize = 12.sp) }
            }
            Icon(Icons.Filled.KeyboardArrowDown, null, modifier = Modifier.size(20.dp), tint = c.textFaint)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The side buttons show the bid on Sell and the ask on Buy. Tapping one only changes
            // the side; the pending kind is not re-inferred.
            DealButton("Sell", quote?.bid, model.digits(symbol.value), c.down, side.value == "sell", Modifier.weight(1f)) { side.value = "sell" }
            DealButton("Buy", quote?.ask, model.digits(symbol.value), c.up, side.value == "buy", Modifier.weight(1f)) { side.value = "buy" }
        }

        // The closed-market banner warns early, and submit refuses the order with the same text.
        if (spec != null && !spec.open) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.Bedtime, null, modifier = Modifier.size(15.dp), tint = c.gold)
                Text("Market is closed for ${symbol.value}.", color = c.gold, fontSize = 12.sp)
            }
        }

        // Volume
        Column(modifier = Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Volume", color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                spec?.let {
                    Text(
                        "Min ${Fmt.lots(it.minLot)} · Max ${Fmt.lots(it.maxLot)} · Step ${Fmt.lots(it.lotStep)}",
                        color = c.textFaint, fontSize = 11.sp,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StepButton(Icons.Filled.Remove, "Decrease volume") { adjustVolume(-1.0) }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Typed text goes through Fmt.lotInput and accepts a comma as the decimal
                    // mark. Values above the maximum snap to it, while values below the minimum
                    // are kept until submit clamps them.
                    PlainField(
                        value = volumeText.value,
                        onValueChange = { raw ->
                            val cleaned = Fmt.lotInput(raw)
                            volumeText.value = cleaned
                            cleaned.replace(",", ".").toDoubleOrNull()?.let { v ->
                                val max = spec?.maxLot ?: v
                                // The text is reformatted only when the value exceeds the maximum;
                                // other edits keep exactly what the user typed.
                                if (v > max) {
                                    volume.value = max
                                    volumeText.value = Fmt.lots(max)
                                } else volume.value = v
                            }
                        },
                        fontSize = 22.sp,
                        weight = FontWeight.Bold,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        textAlign = TextAlign.Center,
                    )
                }
                StepButton(Icons.Filled.Add, "Increase volume") { adjustVolume(1.0) }
            }
        }

        // Pending Order
        Column(modifier = Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier.clickableNoRipple { pending.value = !pending.value },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Pending Order", color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Switch(
                    checked = pending.value,
                    onCheckedChange = { pending.value = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
                )
            }
            // The kind, the price and the hint are shown only while the pending switch is on.
            // Their state survives switching it off and on again.
            if (pending.value) {
                MSegment(
                    items = listOf("Limit", "Stop"),
                    selected = if (pendKind.value == "limit") "Limit" else "Stop",
                    onSelect = { pendKind.value = it.lowercase() },
                )
                NumericField("Order Price", pendPrice.value, { pendPrice.value = it }, placeholder = "0.0")
                hint()?.let { Text(it, color = c.textFaint, fontSize = 11.sp) }
            }
        }

        Column(modifier = Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            NumericField("Stop Loss", stopLoss.value, { stopLoss.value = it }, placeholder = "None")
            // The single take-profit field is hidden while the ladder is on. Its typed value is
            // still passed down to seed the ladder's first rung.
            if (!tpLadder.on) {
                NumericField("Take Profit", takeProfit.value, { takeProfit.value = it }, placeholder = "None")
            }
            // Given the current volume, the card can show how many lots the rungs have allocated.
            TpLadderCard(tpLadder, volume.value, takeProfit.value)
            // Pending orders carry no trailing stop (placePendingOrder has none).
            if (!pending.value) {
                NumericField("Trailing (pts)", trailing.value, { trailing.value = it }, placeholder = "Off")
            }
        }

        errorMsg.value?.let {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.ErrorOutline, null, modifier = Modifier.size(15.dp), tint = c.down)
                Text(it, color = c.down, fontSize = 13.sp)
            }
        }

        val sideColor = if (side.value == "buy") c.up else c.down
        MButton(
            title = "${if (side.value == "buy") "Buy" else "Sell"} ${Fmt.lots(volume.value)} ${symbol.value}",
            loading = busy.value,
            enabled = canSubmit,
            primary = true,
            color = sideColor,
            onClick = { submit() },
        )

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The "fills now" estimate uses the same bid/ask choice as the market entry price in
            // submit.
            if (!pending.value && quote != null) {
                val fill = if (side.value == "buy") quote.ask else quote.bid
                Text("Fills now at about ${Fmt.price(fill, model.digits(symbol.value))}", color = c.textFaint, fontSize = 11.sp)
            }
            Text("Trading leveraged products carries a high risk of loss.", color = c.textFaint, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
    }

    // The chooser overlays the form. Selecting a symbol reformats the volume text, but the volume
    // is re-clamped to the new spec only at submit.
    if (showPicker.value) {
        SymbolChooser(symbol.value, {
            symbol.value = it
            volumeText.value = Fmt.lots(volume.value)
        }, { showPicker.value = false })
    }
}

@Composable
private fun DealButton(
    title: String,
    value: Double?,
    digits: Int,
    tone: Color,
    selected: Boolean,
    modifier: Modifier,
    action: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    val shape = RoundedCornerShape(12.dp)
    // The selected button is filled with its tone; the unselected one uses the card background
    // with a half-transparent tone border. Clipping comes first so both backgrounds follow the
    // rounded shape.
    Column(
        modifier = modifier
            .clip(shape)
            .then(if (selected) Modifier.background(tone.copy(alpha = 0.9f)) else Modifier.background(c.card)
                .then(Modifier.border(1.dp, tone.copy(alpha = 0.5f), shape)))
            .clickableNoRipple(action)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Selected buttons use white text over the fill; unselected ones use the tone colour.
        Text(title, color = if (selected) Color.White else tone, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            value?.let { Fmt.price(it, digits) } ?: "—",
            color = if (selected) Color.White else tone,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
private fun StepButton(icon: ImageVector, description: String, action: () -> Unit) {
    val c = LocalTalleLioColors.current
    // A fixed 52×44 dp tap target with the icon centred.
    Box(
        modifier = Modifier
            .size(width = 52.dp, height = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(c.cardHi)
            .clickableNoRipple(action),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, modifier = Modifier.size(20.dp), tint = c.textPrimary)
    }
}

@Composable
fun NumericField(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
) {
    val c = LocalTalleLioColors.current
    // The label sits on the left and a fixed 160 dp decimal field on the right, with right-aligned
    // text.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = c.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Box(Modifier.width(160.dp), contentAlignment = Alignment.TopStart) {
            PlainField(
                value = value,
                onValueChange = onValueChange,
                placeholder = placeholder,
                fontSize = 15.sp,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textAlign = TextAlign.End,
            )
        }
    }
}

/** Ladder state that survives recomposition and configuration changes, seeded from [levels]. */
@Composable
internal fun rememberTpLadder(levels: List<TpLevel>): TpLadderState =
    rememberSaveable(saver = TpLadderState.Saver) { TpLadderState(levels) }

/**
 * Checks a read ladder against the price it is measured from ([ref]: the entry of a new order, the
 * close price of an open position) and the lots it may close. Returns the message to show, or null.
 */
internal fun validateTpLadder(side: String, ladder: List<TpLevel>, ref: Double, volume: Double): String? {
    // The side comparison ignores case, so "Buy" and "buy" are treated alike.
    val buy = side.lowercase() == "buy"
    // The first rung on the wrong side of ref decides the message, numbered from 1. For example, a
    // buy with ref 1.1000 and a first rung at 1.0990 fails as "Take profit 1 must be above …". A
    // rung equal to ref also fails.
    ladder.forEachIndexed { i, l ->
        if (buy && l.price <= ref) return "Take profit ${i + 1} must be above ${trimNum(ref)}."
        if (!buy && l.price >= ref) return "Take profit ${i + 1} must be below ${trimNum(ref)}."
    }
    // The rung lots are summed and compared with the trade volume after round2 on both sides. The
    // ladder may close less than the full volume, but not more.
    val lots = round2(ladder.sumOf { it.volume })
    if (lots > round2(volume)) {
        return "The take profits close ${Fmt.lots(lots)} lots, more than the ${Fmt.lots(volume)} lots of the trade."
    }
    return null
}

/**
 * TP ladder switch and, while on, one row per rung (price, lots) with add/remove. [total] is the
 * trade's volume the rungs split; [typedTp] seeds the first rung when the ladder is switched on.
 */
@Composable
internal fun TpLadderCard(state: TpLadderState, total: Double, typedTp: String) {
    val c = LocalTalleLioColors.current
    // Switching on goes through enable with the trade volume and the typed take profit. Switching
    // off only clears the flag, so the rows stay for the next time the ladder is switched on.
    fun toggle(on: Boolean) {
        if (on) state.enable(total, typedTp) else state.on = false
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth().clickableNoRipple { toggle(!state.on) }, verticalAlignment = Alignment.CenterVertically) {
            Text("TP Ladder", color = c.textSecondary, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            Switch(
                checked = state.on,
                onCheckedChange = { toggle(it) },
                colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
            )
        }
        if (state.on) {
            // Each row is a (price text, lots text) pair. An edit replaces the pair at its index
            // and keeps the other half unchanged.
            state.rows.forEachIndexed { i, (price, lots) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("TP ${i + 1}", color = c.textSecondary, fontSize = 13.sp, modifier = Modifier.width(40.dp))
                    LadderField(price, "Price", Modifier.weight(1f)) { state.rows[i] = it to state.rows[i].second }
                    // Lots input is filtered through Fmt.lotInput, just like the main volume
                    // field. Price text is stored as typed.
                    LadderField(lots, "Lots", Modifier.width(76.dp)) { state.rows[i] = state.rows[i].first to Fmt.lotInput(it) }
                    // The remove icon appears only while more than one rung exists, so the ladder
                    // always keeps at least one row.
                    if (state.rows.size > 1) {
                        Icon(
                            Icons.Filled.Close, "Remove TP ${i + 1}", tint = c.textFaint,
                            modifier = Modifier.size(20.dp).clickableNoRipple { state.remove(i, total) },
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // "Add TP" disappears once the row count reaches TpLadderState.MAX_ROWS.
                if (state.rows.size < TpLadderState.MAX_ROWS) {
                    Text("Add TP", color = c.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickableNoRipple { state.add(total) })
                }
                Spacer(Modifier.weight(1f))
                // The allocation turns the down colour when it exceeds the rounded trade volume,
                // the same condition that validateTpLadder rejects at submit.
                val allocated = state.allocated()
                Text(
                    "${Fmt.lots(allocated)} of ${Fmt.lots(total)} lots",
                    color = if (allocated > round2(total)) c.down else c.textFaint, fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun LadderField(value: String, placeholder: String, modifier: Modifier, onValueChange: (String) -> Unit) {
    val c = LocalTalleLioColors.current
    val shape = RoundedCornerShape(10.dp)
    // The modifier order clips first, then fills and borders, then pads, so the padding sits
    // inside the rounded border.
    PlainField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        fontSize = 14.sp,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        textAlign = TextAlign.End,
        modifier = modifier.clip(shape).background(c.tileFill).border(1.dp, c.tileBorder, shape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}
