/*
 * Checks the trade rules apart from the UI and the broker: splitLots and TpLadderState for the
 * take-profit ladder, validateTpLadder, pendingKindFor and BulkCloseAction's filters. It then
 * checks the notices AppModel.apply raises by comparing each AccountState with the one before. The
 * notice test feeds one model hand-built states from the helpers below and turns notice kinds off
 * through Prefs between calls, so its steps only hold in this order.
 */
package com.tallelio.terminal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tallelio.terminal.core.AccountInfo
import com.tallelio.terminal.core.AccountState
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.AppModel.TradeNotice
import com.tallelio.terminal.core.Deal
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.SecureStore
import com.tallelio.terminal.core.Snapshot
import com.tallelio.terminal.core.TpLevel
import com.tallelio.terminal.ui.BulkCloseAction
import com.tallelio.terminal.ui.TpLadderError
import com.tallelio.terminal.ui.TpLadderState
import com.tallelio.terminal.ui.pendingKindFor
import com.tallelio.terminal.ui.splitLots
import com.tallelio.terminal.ui.validateTpLadder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the trade jobs: TP ladder, pending kind, and the trade notices AppModel derives. */
@RunWith(RobolectricTestRunner::class)
class TradeRulesTest {
    @Test
    fun ladderSplitsLotsAndValidates() {
        // 0.10 lots in 3 rungs is 10 steps of 0.01, split 4, 3, 3, with the extra step going to
        // the first rung.
        assertEquals(listOf(0.04, 0.03, 0.03), splitLots(0.10, 3))
        // 0.01 lots cannot give two rungs a step each, so there is no split.
        assertEquals(emptyList<Double>(), splitLots(0.01, 2))

        val s = TpLadderState()
        assertNull(s.read())
        // Enabling makes the typed TP rung 1 beside a blank rung, and halves 0.10 between them.
        s.enable(0.10, "1.09")
        assertEquals(listOf("1.09" to "0.05", "" to "0.05"), s.rows.toList())
        s.add(0.10)
        assertEquals(listOf("0.04", "0.03", "0.03"), s.rows.map { it.second })
        // Removing rung 1 re-splits 0.10 over the two rows left, which both had blank prices.
        s.remove(0, 0.10)
        assertEquals(listOf("" to "0.05", "" to "0.05"), s.rows.toList())
        // A rung with lots but no price is named in the error; fully blank rungs are skipped.
        try { s.read(); fail() } catch (e: TpLadderError) { assertEquals("Enter a price for take profit 1.", e.message) }
        s.rows[0] = "1.1" to "0.06"
        // Rung 2, with neither price nor lots, is skipped, so read returns rung 1 alone.
        s.rows[1] = "" to ""
        assertEquals(listOf(TpLevel(1.1, 0.06)), s.read())
        s.rows[1] = "1.2" to "0"
        try { s.read(); fail() } catch (e: TpLadderError) { assertEquals("Enter how many lots take profit 2 should close.", e.message) }

        val ladder = listOf(TpLevel(1.09, 0.05), TpLevel(1.1, 0.05))
        // Buy rungs at 1.09 and 1.1 sit above the 1.085 entry, and their 0.1 lots fit the 0.1
        // volume.
        assertNull(validateTpLadder("buy", ladder, 1.085, 0.1))
        assertEquals("Take profit 1 must be above 1.09.", validateTpLadder("buy", ladder, 1.09, 0.1))
        // For a sell each rung must be below the entry, and rung 2 at 1.1 is not below 1.095.
        assertEquals("Take profit 2 must be below 1.095.", validateTpLadder("sell", listOf(TpLevel(1.08, 0.05), TpLevel(1.1, 0.05)), 1.095, 0.1))
        // The prices pass with an entry of 1.0, but 0.05 + 0.05 lots exceed the trade's 0.08.
        assertEquals("The take profits close 0.1 lots, more than the 0.08 lots of the trade.", validateTpLadder("buy", ladder, 1.0, 0.08))
    }

    @Test
    fun pendingKindFollowsThePriceAgainstTheQuote() {
        // With bid 1.0998 and ask 1.1, a buy price above the quote is a stop and one below it a
        // limit; for a sell it is the reverse.
        assertEquals("stop", pendingKindFor("buy", 1.105, 1.0998, 1.1))
        assertEquals("limit", pendingKindFor("buy", 1.095, 1.0998, 1.1))
        assertEquals("stop", pendingKindFor("sell", 1.095, 1.1, 1.1002))
        assertEquals("limit", pendingKindFor("sell", 1.105, 1.1, 1.1002))
        // Without a quote nothing can be compared: a limit.
        assertEquals("limit", pendingKindFor("buy", 1.105, null, null))
    }

    @Test
    fun bulkCloseActionsPickTheirPositions() {
        // pos 3 keeps the 0.0 pnl that pos() gives.
        val ps = listOf(pos(1).copy(pnl = 5.0), pos(2, "sell").copy(pnl = -3.0), pos(3))
        val picked = BulkCloseAction.entries.associateWith { a -> ps.filter { a.matches(it) }.map { it.id } }
        // A position at exactly 0 is neither in profit nor in loss.
        assertEquals(mapOf(BulkCloseAction.All to listOf(1, 2, 3), BulkCloseAction.Buys to listOf(1, 3), BulkCloseAction.Sells to listOf(2),
            BulkCloseAction.InProfit to listOf(1), BulkCloseAction.InLoss to listOf(2)), picked)
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Orders and deals are all buy EURUSD, so notices differ only by kind, volume and reason.
     */
    private fun pos(id: Int, side: String = "buy", vol: Double = 0.1) = Position(id, "EURUSD", side, vol, 1.085, openedAt = 0L, pnl = 0.0)
    private fun pend(id: Int, kind: String, vol: Double = 0.1) = PendingOrder(id, "EURUSD", "buy", kind, vol, 1.08)
    private fun deal(id: Int, reason: String, vol: Double = 0.1) = Deal(id, "EURUSD", "buy", vol, 1.085, 1.08, pnl = -5.0, reason = reason, closedAt = 0L)
    /**
     * A fixed account and Snapshot.zero leave only the three lists to change between states.
     */
    private fun state(positions: List<Position> = emptyList(), pending: List<PendingOrder> = emptyList(), history: List<Deal> = emptyList()) =
        AccountState(AccountInfo("100100", "Dana", "USD", 100.0, balance = 10_000.0), Snapshot.zero, positions, pending, history)

    @Test
    fun tradeNoticesMatchStateChangesOnceAndObeyTheSwitches() {
        val prefs = Prefs(context)
        val model = AppModel(prefs, SecureStore(context))
        val seen = mutableListOf<TradeNotice>()
        model.onTradeNotify = { seen += it }

        // The first state only seeds: deals already in history raise nothing.
        model.apply(state(listOf(pos(1)), listOf(pend(5, "stop"), pend(6, "limit", 0.2), pend(7, "limit", 0.2)), listOf(deal(100, "client"))))
        assertTrue(seen.isEmpty())
        // Two equal limit orders gone and one matching position: one fill, the other order is only gone.
        // The stop order gone with no position of its volume, and a new position matching none: opened.
        val s2 = state(listOf(pos(1), pos(2, vol = 0.2), pos(3, "sell", 0.3)), emptyList(), listOf(deal(100, "client")))
        model.apply(s2)
        assertEquals(listOf<TradeNotice>(
            TradeNotice.Filled("Limit order filled - Buy 0.2 EURUSD", true),
            TradeNotice.Opened("Sell 0.3 EURUSD opened", false),
        ), seen)
        // An unchanged state raises nothing against the last one, so seen stays at 2.
        model.apply(s2)
        assertEquals(2, seen.size)

        seen.clear()
        // Deal 100 was already known, while 101 to 104 each raise one notice by reason: sl, tp and
        // stopout as SlTp, and client as Closed with its volume.
        val deals = listOf(deal(100, "client"), deal(101, "sl"), deal(102, "tp"), deal(103, "stopout"), deal(104, "client", 0.2))
        val s3 = state(emptyList(), emptyList(), deals)
        model.apply(s3)
        model.apply(s3)
        assertEquals(listOf<TradeNotice>(
            TradeNotice.SlTp("Stop loss hit - EURUSD closed", false),
            TradeNotice.SlTp("Take profit hit - EURUSD closed", true),
            TradeNotice.SlTp("Stopped out - EURUSD closed", false),
            TradeNotice.Closed("Closed 0.2 EURUSD"),
        ), seen)

        // Each switch silences its own kind only.
        seen.clear()
        prefs.setBool("tallelio.notif.openClose", false)
        // New pos 8 and client deal 105 fall under the silenced switch, pend 9 only appears, and
        // the tp of deal 106 still notifies.
        model.apply(state(listOf(pos(8)), listOf(pend(9, "stop")), deals + deal(105, "client") + deal(106, "tp")))
        assertEquals(listOf<TradeNotice>(TradeNotice.SlTp("Take profit hit - EURUSD closed", true)), seen)
        prefs.setBool("tallelio.notif.slTp", false)
        prefs.setBool("tallelio.notif.fills", false)
        // Here pend 9 (stop, 0.1) goes as pos 10 of 0.1 arrives, which is a fill, and deal 107 is
        // an sl; with all three switches off, neither adds to seen.
        model.apply(state(listOf(pos(8), pos(10)), emptyList(), deals + deal(105, "client") + deal(106, "tp") + deal(107, "sl")))
        assertEquals(1, seen.size)
    }
}
