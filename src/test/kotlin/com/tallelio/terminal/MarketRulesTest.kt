package com.tallelio.terminal

import com.tallelio.terminal.core.AccountState
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.Quote
import com.tallelio.terminal.core.SecureStore
import com.tallelio.terminal.core.SymbolSpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** AppModel rules of the Market tab: seedWatchlist, moveWatchlist, the quotes merge. */
class MarketRulesTest : AppTest() {
    private val model by lazy { AppModel(Prefs(context), SecureStore(context)) }

    /** Signs [login] in and returns its state as the server sends it. */
    private fun signIn(login: String, password: String): AccountState {
        val r = runBlocking { model.api.login(login, password, null) }
        model.completeLogin(r.session, r.token)
        return runBlocking { model.api.state() }
    }

    private fun spec(sym: String) = SymbolSpec(sym, sym, 5, "Forex", 100_000.0, 0.01, 50.0, 0.01, true)
    private fun saved(login: String) = Prefs(context).getStringList("tallelio.watchlist.$login")

    @Test
    fun seedWatchlistPerAccount() {
        val st = signIn("100100", "demo1234")
        // No symbols yet: nothing to seed, the next state retries.
        model.apply(st.copy(symbols = emptyList()))
        assertEquals(emptyList<String>(), model.watchlist)
        // The fixed seed in its own order, keeping only symbols the server offers.
        model.apply(st.copy(symbols = listOf("ETHUSD", "XAUUSD", "GBPUSD", "EURUSD").map(::spec)))
        assertEquals(listOf("EURUSD", "GBPUSD", "XAUUSD"), model.watchlist)
        assertEquals(model.watchlist, saved("100100"))
        // A seeded list is not seeded again.
        model.apply(st)
        assertEquals(listOf("EURUSD", "GBPUSD", "XAUUSD"), model.watchlist)

        // Another account whose server offers none of the seed: its first 8 symbols, kept apart.
        val other = signIn("300300", "north1234")
        val own = (1..10).map { "SYM$it" }
        model.apply(other.copy(symbols = own.map(::spec)))
        assertEquals(own.take(8), model.watchlist)
        model.switchTo("100100")
        assertEquals(listOf("EURUSD", "GBPUSD", "XAUUSD"), model.watchlist)
        assertEquals(own.take(8), saved("300300"))
    }

    @Test
    fun moveWatchlistClamps() {
        model.apply(signIn("100100", "demo1234"))
        val seed = listOf("EURUSD", "GBPUSD", "USDJPY", "XAUUSD", "BTCUSD", "US500", "USDCHF", "AUDUSD")
        assertEquals(seed, model.watchlist)
        model.moveWatchlist(1, 10) // past the end: appended
        assertEquals(seed - "GBPUSD" + "GBPUSD", model.watchlist)
        model.moveWatchlist(7, -3) // before the start: first
        val first = listOf("GBPUSD") + (seed - "GBPUSD")
        assertEquals(first, model.watchlist)
        model.moveWatchlist(8, 0) // no such row: unchanged
        model.moveWatchlist(-1, 0)
        assertEquals(first, model.watchlist)
        model.moveWatchlist(0, 2)
        val moved = listOf("EURUSD", "USDJPY", "GBPUSD") + seed.drop(3)
        assertEquals(moved, model.watchlist)
        assertEquals(moved, saved("100100"))
    }

    @Test
    fun quotesMerge() {
        val st = signIn("100100", "demo1234")
        model.apply(st.copy(quotes = mapOf("EURUSD" to Quote(1.1, 1.2))))
        model.apply(st.copy(quotes = mapOf("GBPUSD" to Quote(1.3, 1.4))))
        // Symbols missing from a state keep their last quote; an empty map changes nothing.
        model.apply(st.copy(quotes = emptyMap()))
        assertEquals(mapOf("EURUSD" to Quote(1.1, 1.2), "GBPUSD" to Quote(1.3, 1.4)), model.quotes)
        model.apply(st.copy(quotes = mapOf("EURUSD" to Quote(1.15, 1.25))))
        assertEquals(Quote(1.15, 1.25), model.quote("EURUSD"))
        assertEquals(Quote(1.3, 1.4), model.quote("GBPUSD"))
    }
}
