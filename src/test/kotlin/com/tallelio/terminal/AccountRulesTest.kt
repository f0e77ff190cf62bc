package com.tallelio.terminal

import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.tallelio.terminal.core.ApiClient
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.CancelledOrder
import com.tallelio.terminal.core.CashOp
import com.tallelio.terminal.core.Deal
import com.tallelio.terminal.core.FlexibleDate
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.SavedAccount
import com.tallelio.terminal.core.SecureStore
import com.tallelio.terminal.theme.TalleLioTheme
import com.tallelio.terminal.ui.HistoryView
import com.tallelio.terminal.ui.LocalAppModel
import kotlin.math.abs
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** The rules under History and the account vault: period bounds and sums, signOut, 401 expiry. */
class AccountRulesTest : AppTest() {
    private val day = 86_400_000L

    private fun model() = AppModel(Prefs(context), SecureStore(context))

    /** Runs what AppModel posted to the main thread (HTTP answers come back there) until [done]. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Lets what a model still has posted or in flight finish inside its own test (and its broker's life). */
    @After
    fun drain() = repeat(25) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

    private fun vault(accounts: List<SavedAccount>) = SecureStore(context).set("tallelio.accounts", Json.encodeToString(accounts))
    private fun vaultLogins() = SecureStore(context).get("tallelio.accounts")?.let { Json.decodeFromString<List<SavedAccount>>(it).map { a -> a.login } }

    /** The value shown beside a History sum label. */
    private fun sum(label: String): String {
        val texts = rule.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty() to it.boundsInRoot }
        val y = texts.first { it.first == label }.second.center.y
        return texts.filter { it.first != label && abs(it.second.center.y - y) < 4f }.minBy { it.second.left }.first
    }

    @Test
    fun historyPeriodBoundsAndSums() {
        val now = System.currentTimeMillis()
        val m = model()
        fun deal(id: Int, sym: String, pnl: Double, at: Long) = Deal(id, sym, "buy", 1.0, 1.0, 1.1, pnl = pnl, reason = "client", closedAt = at)
        m.history = listOf(deal(1, "EURUSD", 1.0, now), deal(2, "GBPUSD", 20.0, now - 3 * day),
            deal(3, "USDJPY", 300.0, now - 10 * day), deal(4, "XAUUSD", 4000.0, now - 40 * day))
        m.operations = listOf(CashOp(1, "deposit", 500.0, "Top-up", FlexibleDate(now)),
            CashOp(2, "withdrawal", -50.0, "Payout", FlexibleDate(now - 3 * day)), CashOp(3, "deposit", 7.0, "Undated bonus", null))
        m.orderHistory = listOf(CancelledOrder(9, "AUDUSD", "sell", "stop", 0.5, 0.65, at = FlexibleDate(now - 10 * day)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var round = 0
            fun show() = scenario.onActivity {
                val r = ++round
                it.setContent { TalleLioTheme { CompositionLocalProvider(LocalAppModel provides m) { key(r) { HistoryView() } } } }
            }
            fun pick(chip: String) { rule.onAllNodesWithText(chip)[0].performClick(); rule.waitForIdle() }
            fun check(net: String, deposits: String, withdrawals: String, visible: List<String>) {
                assertEquals(listOf(net, deposits, withdrawals), listOf(sum("Net P/L"), sum("Deposits"), sum("Withdrawals")))
                for (t in listOf("EURUSD", "GBPUSD", "USDJPY", "XAUUSD", "AUDUSD", "Undated bonus")) assertEquals(t, t in visible, shown(t))
            }
            show()
            waitFor("Net P/L")
            // All: everything, undated rows included.
            check("+4,321.00 USD", "507.00 USD", "50.00 USD", listOf("EURUSD", "GBPUSD", "USDJPY", "XAUUSD", "AUDUSD", "Undated bonus"))
            pick("Today")
            check("+1.00 USD", "500.00 USD", "0.00 USD", listOf("EURUSD"))
            // Week: the last 7 x 24 h; Month: since the same date a month back.
            pick("Week")
            check("+21.00 USD", "500.00 USD", "50.00 USD", listOf("EURUSD", "GBPUSD"))
            pick("Month")
            check("+321.00 USD", "500.00 USD", "50.00 USD", listOf("EURUSD", "GBPUSD", "USDJPY", "AUDUSD"))
            // Custom starts at yesterday -> tomorrow: three whole days.
            pick("Custom")
            check("+1.00 USD", "500.00 USD", "0.00 USD", listOf("EURUSD"))
            // The stored range is read back; an unknown stored name falls back to All.
            prefs.edit().putString("tallelio.historyRange", "WEEK").commit()
            show()
            check("+21.00 USD", "500.00 USD", "50.00 USD", listOf("EURUSD", "GBPUSD"))
            prefs.edit().putString("tallelio.historyRange", "YEAR").commit()
            show()
            assertEquals("+4,321.00 USD", sum("Net P/L"))
        }
    }

    @Test
    fun signOutOfAnotherThenTheActiveThenTheLastAccount() {
        savedAccount("100100", "demo1234")
        savedAccount("200200", "live1234")
        savedAccount("300300", "north1234")
        val m = model()
        m.bootstrap()
        assertEquals("300300", m.activeLogin)
        settle { broker.pushTokens("300300").isNotEmpty() }
        m.switchTo("100100")
        settle { broker.pushTokens("100100").isNotEmpty() }
        m.switchTo("300300")
        // Another account: it leaves the vault and drops its push registration; the active one stays.
        m.signOut("100100")
        assertEquals(listOf("200200", "300300"), vaultLogins())
        assertEquals("300300", m.session?.login)
        settle { broker.pushTokens("100100").isEmpty() }
        // The active account: the first remaining one opens and is remembered.
        m.signOut("300300")
        assertEquals("200200", m.session?.login)
        assertEquals("200200", prefs.getString("tallelio.activeLogin", null))
        settle { broker.pushTokens("300300").isEmpty() && broker.pushTokens("200200").isNotEmpty() }
        // The last account: everything is signed out.
        m.signOut("200200")
        assertEquals(AppModel.Phase.LOGGED_OUT, m.phase)
        assertNull(vaultLogins())
        assertNull(prefs.getString("tallelio.activeLogin", null))
        settle { broker.pushTokens("200200").isEmpty() }
    }

    @Test
    fun only401ExpiresTheActiveAccount() {
        val live = savedAccount("300300", "north1234")
        val stale = savedAccount("100100", "demo1234").copy(token = "expired")
        vault(listOf(live, stale))
        val m = model()
        m.bootstrap()
        assertEquals("100100", m.activeLogin)
        // 401: the expired account is signed out and the next one opens.
        runBlocking { m.refreshState() }
        assertEquals("300300", m.activeLogin)
        assertEquals(listOf("300300"), vaultLogins())
        // Any other failure only marks the connection down.
        m.baseUrl = "http://127.0.0.1:1"
        runBlocking { m.refreshState() }
        assertFalse(m.connected)
        assertEquals(AppModel.Phase.LOGGED_IN, m.phase)
        m.baseUrl = broker.baseUrl
        runBlocking { m.refreshState() }
        assertTrue(m.connected)
        // The last account expiring (deleted on the server) leads to the login screen.
        runBlocking { ApiClient(broker.baseUrl, live.token).deleteAccount() }
        runBlocking { m.refreshState() }
        assertEquals(AppModel.Phase.LOGGED_OUT, m.phase)
        assertNull(vaultLogins())
    }

    @Test
    fun switchAndLogoutLeaveNothingOfThePreviousAccount() {
        val dana = savedAccount("100100", "demo1234")
        savedAccount("300300", "north1234")
        val api = ApiClient(broker.baseUrl, dana.token)
        runBlocking { api.cancelPending(api.placePendingOrder("EURUSD", "buy", "limit", 1.0, 0.5, null, null).pending.first().id) }
        prefs.edit().putString("tallelio.lastSymbol.100100", "GBPUSD").putString("tallelio.lastSymbol.300300", "XAUUSD")
            .putString("tallelio.activeLogin", "100100").commit()
        val m = model()
        m.bootstrap()
        settle { m.activeSymbol == "GBPUSD" && m.orderHistory.isNotEmpty() }
        // A refresh of 100100 still in flight when 300300 opens is not applied to 300300.
        runBlocking { launch { m.refreshState() }; yield(); m.switchTo("300300") }
        assertEquals(200.0, m.accounts.first { it.login == "300300" }.leverage, 0.0)
        // 300300 opens on its own remembered pair.
        settle { m.account?.login == "300300" }
        assertEquals("XAUUSD", m.activeSymbol)
        // Signing out of all leaves no order history behind.
        m.switchTo("100100")
        settle { m.orderHistory.isNotEmpty() }
        m.logoutAll()
        assertTrue(m.orderHistory.isEmpty())
    }
}
