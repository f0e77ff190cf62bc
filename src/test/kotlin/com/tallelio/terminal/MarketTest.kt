package com.tallelio.terminal

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import com.tallelio.terminal.core.ApiError
import com.tallelio.terminal.core.SecureStore
import com.tallelio.terminal.theme.Fmt
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Market tab and the live state through MainActivity against the stub broker. */
class MarketTest : AppTest() {
    private val seeded = listOf("EURUSD", "GBPUSD", "USDJPY", "XAUUSD", "BTCUSD", "US500", "USDCHF", "AUDUSD")

    private fun savedWatchlist(login: String = "100100") =
        prefs.getString("tallelio.watchlist.$login", null)?.let { Json.decodeFromString<List<String>>(it) }

    /** The watchlist symbols in the order they are drawn. */
    private fun shownOrder(symbols: List<String>) = symbols.sortedBy { node(it).fetchSemanticsNode().boundsInRoot.top }

    /** Seeded watchlist with the server's live bid/ask; a symbol opens its chart, Buy opens the ticket. */
    @Test
    fun watchlistQuotesChartAndTicket() {
        broker.marketMoving = false
        launchSignedIn()
        waitUntil { seeded.all { shown(it) } }
        assertFalse(shown("ETHUSD"))
        assertEquals(seeded, savedWatchlist())
        waitFor(Fmt.price(broker.quote("EURUSD")!!.bid, 5))

        // The server moves the price; the row follows (ask = bid + 0.00012 spread).
        broker.setBid("EURUSD", 1.23456)
        waitFor("1.23456")
        waitFor("1.23468")
        broker.setBid("EURUSD", 1.20001)
        waitFor("1.20001")

        click("EURUSD")
        waitUntil { rule.onAllNodesWithContentDescription("Chart type").fetchSemanticsNodes().isNotEmpty() }
        click("Market")
        waitFor("Watchlist")
        click("Buy GBPUSD")
        waitFor("New Order")
    }

    /** The picker searches by group, adds and removes symbols; a reorder is kept across relaunch. */
    @Test
    fun pickerAndReorder() {
        launchSignedIn()
        waitFor("AUDUSD")
        click("Symbols")
        waitFor("Instruments")
        type("Search instruments", "USD")
        waitFor("Crypto")
        assertTrue(shown("Forex") && shown("Metals"))
        assertFalse(shown("Indices"))
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextClearance()
        click("Add ETHUSD to watchlist")
        click("Remove EURUSD from watchlist")
        node("Remove ETHUSD from watchlist")
        node("Add EURUSD to watchlist")
        click("Done")
        waitFor("ETHUSD")
        assertFalse(shown("EURUSD"))
        val list = seeded - "EURUSD" + "ETHUSD"
        assertEquals(list, savedWatchlist())

        click("Reorder")
        rule.onNodeWithContentDescription("Move GBPUSD up").assertIsNotEnabled()
        click("Move ETHUSD up")
        click("Move GBPUSD down")
        click("Done")
        val moved = listOf("USDJPY", "GBPUSD", "XAUUSD", "BTCUSD", "US500", "USDCHF", "ETHUSD", "AUDUSD")
        assertEquals(moved, shownOrder(moved))
        assertEquals(moved, savedWatchlist())

        launch()
        waitFor("ETHUSD")
        assertEquals(moved, shownOrder(moved))
    }

    /** An outage shows one error toast, not one per failed poll. */
    @Test
    fun outageShowsOneErrorToast() {
        launchSignedIn()
        waitFor(Fmt.price(broker.quote("EURUSD")!!.bid, 5))
        broker.stop()
        // The app words a failed request as ApiClient does: ApiError.Transport of the connection's failure.
        val refused = runCatching { (URL("${broker.baseUrl}/client/state").openConnection() as HttpURLConnection).responseCode }
        val message = ApiError.Transport(refused.exceptionOrNull()!!).errorDescription
        waitFor(message)
        waitUntil(8_000) { !shown(message) }
        // Polls keep failing, but the toast does not come back.
        val end = System.currentTimeMillis() + 1_500
        waitUntil { System.currentTimeMillis() > end }
        assertFalse(shown(message))
        // The last quotes stay on screen.
        assertTrue(shown("EURUSD"))
    }

    /** A 401 for the saved token signs the account out. */
    @Test
    fun unknownTokenSignsOut() {
        val acct = savedAccount("100100", "demo1234")
        SecureStore(context).set("tallelio.accounts", Json.encodeToString(listOf(acct.copy(token = "expired-token"))))
        launch()
        waitFor("Choose your broker to continue")
        assertNull(SecureStore(context).get("tallelio.accounts"))
        assertNull(prefs.getString("tallelio.activeLogin", null))
    }
}
