package com.tallelio.terminal

import android.media.ToneGenerator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.tallelio.terminal.core.ApiClient
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.theme.Fmt
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToneGenerator

/** The trade ticket, the Trade tab's positions and pending orders, and trade notices, driven through MainActivity against the stub broker. */
class TradeTest : AppTest() {
    private lateinit var api: ApiClient

    @Before
    fun steadyMarket() {
        broker.marketMoving = false
        broker.setBid("EURUSD", 1.085)
        broker.setBid("XAUUSD", 2350.0)
        api = ApiClient(broker.baseUrl).also { it.token = runBlocking { it.login("100100", "demo1234", null) }.token }
    }

    private fun server() = broker.accountState("100100")!!
    private fun positions(): List<Position> = server().positions
    private fun near(a: Double?, b: Double) = a != null && abs(a - b) < 1e-9

    /** Scrolls a node of a sheet into view and clicks it; [last] picks the last node with the text. */
    private fun tap(text: String, last: Boolean = false) {
        val all = rule.onAllNodesWithText(text, useUnmergedTree = true)
        val n = if (last) all[all.fetchSemanticsNodes().size - 1] else node(text)
        // Confirmation sheets do not scroll; the ticket and the edit sheets do.
        runCatching { n.performScrollTo() }
        n.performClick()
        rule.waitForIdle()
    }

    /** The node matching [m] on the same row as [label], scrolled into view. */
    private fun onRow(m: SemanticsMatcher, label: String): SemanticsNodeInteraction {
        val y = node(label).fetchSemanticsNode().boundsInRoot.center.y
        val all = rule.onAllNodes(m, useUnmergedTree = true)
        return all[all.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index].performScrollTo()
    }

    /** Replaces the text of the input on the same row as [label]. */
    private fun fill(label: String, value: String) {
        val input = onRow(hasSetTextAction(), label)
        input.performTextClearance()
        if (value.isNotEmpty()) input.performTextInput(value)
        rule.waitForIdle()
    }

    /** Flips the switch on the same row as [label]. */
    private fun flip(label: String) {
        onRow(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState), label).performClick()
        rule.waitForIdle()
    }

    @Test
    fun marketOrderWithStopsOpensPositionWithLivePnl() {
        launchSignedIn()
        click("Trade")
        click("New Order")
        waitFor("EURUSD")
        // The instrument comes from SymbolChooser.
        click("EURUSD")
        type("Search instruments", "XAU")
        click("XAUUSD")
        waitFor("Gold vs US Dollar")
        // Volume steps on the symbol's grid and never below its minimum.
        click("Decrease volume")
        assertTrue(shown("Buy 0.01 XAUUSD"))
        click("Increase volume")
        click("Increase volume")
        fill("Stop Loss", "2340")
        fill("Take Profit", "2300")
        tap("Buy 0.03 XAUUSD")
        // A take profit below the market is refused and the ticket says why.
        waitFor("Invalid take profit")
        assertTrue(positions().isEmpty())
        fill("Take Profit", "2360")
        // A TP ladder: the typed TP is the first rung, the lots split 0.02 + 0.01.
        click("TP Ladder")
        fill("TP 2", "2370")
        fill("Trailing (pts)", "5")
        tap("Buy 0.03 XAUUSD")
        waitFor("Buy 0.03 XAUUSD opened")
        val p = positions().single()
        assertTrue(p.side == "buy" && near(p.volume, 0.03) && near(p.sl, 2340.0) && near(p.tp, 2360.0) && near(p.trailDistance, 5.0))
        assertEquals(listOf(2360.0 to 0.02, 2370.0 to 0.01), p.tps.map { it.price to it.volume })
        waitFor("2360.00 +1")
        // The price moves: the trailing stop follows and the card shows the new P/L.
        broker.setBid("XAUUSD", 2352.0)
        waitFor(Fmt.money(positions().single().pnl, "USD", signed = true))
        waitFor("2347.00")
    }

    @Test
    fun accountSummaryListsAndRiskBanner() {
        runBlocking {
            api.placeMarketOrder("EURUSD", "buy", 9.0, null, null, null)
            api.placePendingOrder("EURUSD", "sell", "limit", 1.09, 0.5, null, null)
        }
        launchSignedIn()
        click("Trade")
        val s = server().snapshot
        waitFor(Fmt.grouped(s.usedMargin))
        assertTrue(shown(Fmt.money(s.equity, "USD")) && shown(Fmt.grouped(s.freeMargin)) && shown(Fmt.grouped(s.balance)))
        // 9 lots use almost all the margin: the level is near 100 % and the banner warns.
        waitFor("Margin level is low (${"%.0f".format(Locale.US, s.level)}%)", substring = true)
        assertTrue(shown("Pending Orders") && shown("1.09000") && shown("Limit · 0.5 Lots"))
        broker.setBid("EURUSD", 1.0855)
        waitFor(Fmt.money(positions().single().pnl, "USD", signed = true))
    }

    @Test
    fun pendingLimitPlacedEditedCancelled() {
        launchSignedIn()
        click("Trade")
        click("New Order")
        click("Pending Order")
        type("0.0", "1.08")
        fill("Stop Loss", "1.07")
        fill("Take Profit", "1.09")
        // A buy stop must sit above the market: the server's refusal is shown.
        click("Stop")
        tap("Buy 0.01 EURUSD")
        waitFor("Invalid price for a buy stop order")
        click("Limit")
        tap("Buy 0.01 EURUSD")
        waitFor("Limit order placed · EURUSD")
        val o = server().pending.single()
        assertTrue(o.kind == "limit" && near(o.price, 1.08) && near(o.sl, 1.07) && near(o.tp, 1.09))
        waitFor("1.08000")

        click("Edit")
        waitFor("Edit Order")
        fill("Order Price", "1.079")
        fill("Take Profit", "1.095")
        tap("Save Order")
        waitFor("EURUSD order updated")
        server().pending.single().let { assertTrue(near(it.price, 1.079) && near(it.tp, 1.095) && near(it.sl, 1.07)) }
        waitFor("1.07900")

        click("Cancel")
        waitFor("Cancel Pending Order")
        click("Cancel Order")
        waitFor("EURUSD limit order cancelled")
        assertTrue(server().pending.isEmpty())
        assertEquals("cancelled", server().orderHistory.single().reason)
        waitUntil { !shown("Pending Orders") }
    }

    @Test
    fun partialThenFullClose() {
        runBlocking { api.placeMarketOrder("EURUSD", "buy", 0.58, null, null, null) }
        launchSignedIn()
        click("Trade")
        waitFor("Modify")
        click("Modify")
        waitFor("Partial Close")
        // The slider stops on every lot step of 0.58 lots (58 of 0.01, not 57): its middle is 0.29.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), useUnmergedTree = true)
            .performScrollTo().performTouchInput { click(center) }
        tap("Close 0.29 Lots")
        waitFor("Close 0.29 of 0.58 EURUSD?")
        tap("Close 0.29 Lots", last = true)
        waitFor("Closed 0.29 EURUSD")
        assertTrue(near(positions().single().volume, 0.29))
        assertTrue(near(server().history.single().volume, 0.29))
        waitFor("0.29 lots", substring = true)

        click("Close")
        waitFor("Close Buy 0.29 EURUSD?")
        tap("Close Position", last = true)
        waitFor("No open positions")
        assertTrue(positions().isEmpty())
        assertEquals(2, server().history.size)
    }

    @Test
    fun confirmSheetsStayWithTheirCardsWhenAnEarlierOneGoes() {
        runBlocking {
            api.placeMarketOrder("EURUSD", "buy", 0.1, null, null, null)
            api.placeMarketOrder("GBPUSD", "buy", 0.2, null, null, null)
            api.placeMarketOrder("EURUSD", "sell", 0.3, null, null, null)
            for ((i, v) in listOf(0.1, 0.2, 0.3).withIndex()) api.placePendingOrder("EURUSD", "buy", "limit", 1.08 - i * 0.01, v, null, null)
        }
        launchSignedIn()
        click("Trade")
        waitFor("Limit · 0.3 Lots")
        // The second position's close sheet is open when the first position closes elsewhere.
        rule.onAllNodesWithText("Close")[1].performScrollTo().performClick()
        waitFor("Close Buy 0.2 GBPUSD?")
        runBlocking { api.closePosition(positions()[0].id) }
        waitUntil { rule.onAllNodesWithText("Modify").fetchSemanticsNodes().size == 2 }
        tap("Close Position", last = true)
        waitUntil { positions().size == 1 }
        assertEquals("sell", positions().single().side)
        // The same for the second pending order's cancel sheet.
        rule.onAllNodesWithText("Cancel")[1].performScrollTo().performClick()
        waitFor("Cancel Buy 0.2 EURUSD?")
        runBlocking { api.cancelPending(server().pending[0].id) }
        waitUntil { !shown("Limit · 0.1 Lots") }
        tap("Cancel Order")
        waitUntil { server().pending.size == 1 }
        assertTrue(near(server().pending.single().volume, 0.3))
    }

    @Test
    fun bulkCloseClosesTheChosenSideAfterConfirmation() {
        runBlocking {
            api.placeMarketOrder("EURUSD", "buy", 0.1, null, null, null)
            api.placeMarketOrder("GBPUSD", "buy", 0.2, null, null, null)
            api.placeMarketOrder("EURUSD", "sell", 0.3, null, null, null)
        }
        launchSignedIn()
        click("Trade")
        waitFor("GBPUSD")
        click("Bulk close options")
        click("Close All Buys")
        waitFor("Close All Buys?")
        click("Close 2 Positions")
        waitUntil { positions().size == 1 }
        assertEquals("sell", positions().single().side)
        waitUntil { !shown("GBPUSD") }
        assertEquals(1, rule.onAllNodesWithText("Modify").fetchSemanticsNodes().size)
    }

    @Test
    fun modifyStopsTrailingAndLadder() {
        runBlocking { api.placeMarketOrder("EURUSD", "buy", 0.1, null, null, null) }
        launchSignedIn()
        click("Trade")
        waitFor("Modify")
        click("Modify")
        fill("Stop Loss", "1.07")
        fill("Take Profit", "1.09")
        // The ladder takes the typed TP as its first rung and splits the lots.
        click("TP Ladder")
        waitFor("TP 2")
        assertTrue(shown("0.05") && shown("0.1 of 0.1 lots"))
        fill("TP 2", "1.08")
        tap("Save Changes")
        waitFor("Take profit 2 must be above 1.085.")
        fill("TP 2", "1.095")
        fill("Trailing (pts)", "0.01")
        tap("Save Changes")
        waitFor("EURUSD updated")
        val p = positions().single()
        assertEquals(listOf(1.09 to 0.05, 1.095 to 0.05), p.tps.map { it.price to it.volume })
        // The trailing stop at 0.01 below the bid lifts the stop loss to 1.075.
        assertTrue(near(p.trailDistance, 0.01) && near(p.tp, 1.09) && near(p.sl, 1.075))
        waitFor("1.09000 +1")
        waitFor("1.07500")

        // Trailing off again: an empty field clears it on the server.
        click("Modify")
        fill("Trailing (pts)", "")
        tap("Save Changes")
        waitUntil { positions().single().trailDistance == null }
    }

    /** Lets [ms] pass on the app's clock, polls included. */
    private fun pause(ms: Long) {
        val t = System.currentTimeMillis()
        waitUntil { System.currentTimeMillis() - t >= ms }
    }

    /** Notice tones played so far (a tap's own click is shorter). */
    private fun tones() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_ACK && it.duration().toMillis() == 120L }

    @Test
    fun tradeNoticesShowOnceAndObeyTheirSwitches() {
        launchSignedIn()
        click("Trade")
        waitFor("No open positions")
        pause(200)
        val before = tones()
        runBlocking { api.placeMarketOrder("EURUSD", "buy", 0.1, 1.08, null, null) }
        waitFor("Buy 0.1 EURUSD opened")
        runBlocking { api.placePendingOrder("EURUSD", "buy", "limit", 1.084, 0.2, null, null) }
        waitFor("Pending Orders")
        broker.setBid("EURUSD", 1.0838)
        waitFor("Limit order filled - Buy 0.2 EURUSD")
        broker.setBid("EURUSD", 1.0799)
        waitFor("Stop loss hit - EURUSD closed")
        runBlocking { api.closePosition(positions().single().id) }
        waitFor("Closed 0.2 EURUSD")
        // Once each: four notices, four tones, and later polls bring none back.
        waitUntil(5_000) { !shown("Closed 0.2 EURUSD") }
        pause(300)
        assertEquals(before + 4, tones())
        assertFalse(listOf("opened", "filled", "hit", "Closed").any { shown(it, substring = true) })

        click("Account")
        flip("Stop Loss / Take Profit")
        flip("Filled Limit / Stop Orders")
        flip("Trade Opened / Closed")
        click("Trade")
        broker.setBid("EURUSD", 1.085)
        runBlocking {
            api.placeMarketOrder("EURUSD", "buy", 0.1, 1.08, null, null)
            api.placePendingOrder("EURUSD", "buy", "limit", 1.084, 0.3, null, null)
            api.placeMarketOrder("EURUSD", "sell", 0.4, null, null, null)
        }
        waitFor("0.4 lots", substring = true)
        runBlocking { api.closePosition(positions().first { it.side == "sell" }.id) }
        broker.setBid("EURUSD", 1.0838)
        waitFor("0.3 lots", substring = true)
        broker.setBid("EURUSD", 1.0799)
        waitUntil { positions().size == 1 }
        runBlocking { api.closePosition(positions().single().id) }
        waitFor("No open positions")
        assertEquals(listOf("sl", "client", "client", "sl", "client"), server().history.map { it.reason })
        pause(200)
        assertFalse(listOf("opened", "filled", "hit", "Closed").any { shown(it, substring = true) })
        assertEquals(before + 4, tones())
    }
}
