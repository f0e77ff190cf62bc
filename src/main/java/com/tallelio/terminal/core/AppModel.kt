package com.tallelio.terminal.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tallelio.terminal.theme.Fmt
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Root app state: owns the multi-account vault (credentials JSON kept in
 * [SecureStore]) and the live view of the trader's state, polled from the
 * server every 70 ms and applied one snapshot at a time.
 */
class AppModel(val prefs: Prefs, private val secure: SecureStore) {

    /**
     * ignoreUnknownKeys lets a stored vault carrying extra fields still decode; encodeDefaults
     * writes every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Main keeps Compose state
     * writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── App phase ────────────────────────────────────────────────────────
    enum class Phase { LAUNCHING, LOGGED_OUT, LOGGED_IN }
    var phase by mutableStateOf(Phase.LAUNCHING)

    // ── Active session ───────────────────────────────────────────────────
    var session: Session? by mutableStateOf(null)
    var baseUrl: String = "https://backend.example"
        set(value) { field = value; prefs.setString(Keys.BASE_URL, value); api.baseUrl = value }

    val api = ApiClient()

    // ── Live account state ───────────────────────────────────────────────
    var account: AccountInfo? by mutableStateOf(null)
    var snapshot: Snapshot by mutableStateOf(Snapshot.zero)
    var positions: List<Position> by mutableStateOf(emptyList())
    var pending: List<PendingOrder> by mutableStateOf(emptyList())
    var history: List<Deal> by mutableStateOf(emptyList())
    var operations: List<CashOp> by mutableStateOf(emptyList())
    var orderHistory: List<CancelledOrder> by mutableStateOf(emptyList())
    var symbols: List<SymbolSpec> by mutableStateOf(emptyList())
    var alerts: List<Alert> by mutableStateOf(emptyList())
    /** serverTime − device clock (ms). */
    var serverClockOffsetMs by mutableStateOf(0.0)

    /** symbol → latest quote, merged from state snapshots. */
    var quotes: Map<String, Quote> by mutableStateOf(emptyMap())

    var connected by mutableStateOf(false)
    var lastError: String? by mutableStateOf(null)
    var lastVolume: Double = 0.0
        set(value) { field = value; prefs.setDouble("tallelio.lastVolume", value) }

    // ── Watchlist & symbol UI state ──────────────────────────────────────
    var watchlist: List<String> by mutableStateOf(emptyList())
    private var _activeSymbol by mutableStateOf("")
    var activeSymbol: String
        get() = _activeSymbol
        set(value) {
            _activeSymbol = value
            // Remembered per account so the last pair reopens on login.
            val l = activeLogin
            // Empty values are not stored, so clearState() does not erase the remembered pair.
            if (value.isNotEmpty() && l != null) prefs.setString(Keys.LAST_SYMBOL + l, value)
        }

    // ── Local trade notifications (derived from state deltas) ────────────
    sealed class TradeNotice {
        data class Filled(val text: String, val buy: Boolean) : TradeNotice()
        data class Opened(val text: String, val buy: Boolean) : TradeNotice()
        data class Closed(val text: String) : TradeNotice()
        data class SlTp(val text: String, val win: Boolean) : TradeNotice()
    }

    /** Set by the UI shell; invoked once per detected trade event. */
    var onTradeNotify: ((TradeNotice) -> Unit)? = null

    /**
     * Each notification category is on unless the user turned it off.
     */
    private fun wantSLTP() = prefs.getBool("tallelio.notif.slTp", true)
    private fun wantFills() = prefs.getBool("tallelio.notif.fills", true)
    private fun wantOpenClose() = prefs.getBool("tallelio.notif.openClose", true)
    private var seenDealIds = mutableSetOf<Int>()
    private var notifSeeded = false

    // ── Multi-account vault ──────────────────────────────────────────────
    var accounts: List<SavedAccount> by mutableStateOf(emptyList())
    var activeLogin: String? by mutableStateOf(null)

    // ── Polling ──────────────────────────────────────────────────────────
    private var pollJob: Job? = null

    init {
        // Goes through the setter, so the stored value is written back unchanged.
        lastVolume = prefs.getDouble("tallelio.lastVolume", 0.0)
        val saved = prefs.getString(Keys.BASE_URL)
        // Assigning through the setter persists the value and pushes it to api. The default from
        // the initializer never passes the setter, so it is copied to api directly.
        if (saved != null) baseUrl = saved
        else api.baseUrl = baseUrl
    }

    // ════════════════════════════ Startup ════════════════════════════

    fun bootstrap() {
        loadAccounts()
        val current = activeLogin?.let { l -> accounts.firstOrNull { it.login == l } }
        when {
            current != null -> activate(current)
            accounts.isNotEmpty() -> activate(accounts.first())
            else -> phase = Phase.LOGGED_OUT
        }
    }

    /** Fresh sign-in: upsert the account into the vault and activate it. */
    fun completeLogin(session: Session, token: String) {
        val acct = SavedAccount(
            login = session.login,
            name = session.name,
            brokerName = session.brokerName,
            brokerLogo = session.brokerLogo,
            serverName = session.serverName,
            serverType = session.serverType,
            currency = session.currency,
            leverage = session.leverage,
            balance = session.balance,
            token = token,
        )
        upsertAccount(acct)
        activeLogin = acct.login
        persistAccounts()
        activate(acct)
    }

    private fun activate(acct: SavedAccount) {
        stopFeeds()                      // kill any poller of the previous account first
        clearState()                     // nothing of the previous account's state carries over
        notifSeeded = false              // new account → no false notifications
        session = acct.toSession()
        activeLogin = acct.login
        api.token = acct.token
        loadWatchlist(acct.login)
        phase = Phase.LOGGED_IN
        startFeeds()
        scope.launch { refreshState() }  // immediate state, don't wait a tick
        syncPushRegistration()           // (re-)register this install for push
    }

    /** Instant switch between saved accounts (watchlist swaps per account). */
    fun switchTo(login: String) {
        val acct = accounts.firstOrNull { it.login == login } ?: return
        // activate() sets activeLogin too; this call also writes it to prefs so bootstrap()
        // reopens this account.
        persistActiveLogin(login)
        activate(acct)
    }

    fun signOut(login: String) {
        val leaving = accounts.firstOrNull { it.login == login }
        accounts = accounts.filter { it.login != login }
        persistAccounts()
        if (activeLogin == login) {
            val next = accounts.firstOrNull()
            // Signing out the active account moves to the first remaining one. Signing out another
            // account leaves the current session running.
            // Either way this account's push registration is dropped: the active one's first, while
            // api.token is still its own (logoutAll does that itself), another one's with its saved
            // token.
            if (next != null) { unregisterPushBeforeLogout(); persistActiveLogin(next.login); activate(next) }
            else logoutAll()
        } else if (leaving != null) unregisterPushBeforeLogout(leaving.token)
    }

    /** Sign out of every saved account. */
    fun logoutAll() {
        // Runs while api.token is still set, because it returns early once the token is null.
        unregisterPushBeforeLogout()
        stopFeeds()
        accounts = emptyList()
        activeLogin = null
        session = null
        api.token = null
        clearState()
        prefs.remove(Keys.ACTIVE_LOGIN)
        // The whole vault entry is removed, not just rewritten empty.
        secure.remove(Keys.ACCOUNTS)
        phase = Phase.LOGGED_OUT
    }

    // ════════════════════════ FCM push registration ══════════════════════
    //
    // Failures here never escape: if Firebase isn't initialized, fcmToken()
    // simply returns null.

    /** (Re-)register this install's FCM token for the active broker account.
     *  Called after activate(); no-op without a token or an API session. */
    fun syncPushRegistration() {
        scope.launch {
            // Without an FCM token nothing is stored or registered. The token is stored even
            // without an API session so a later logout can unregister it.
            val token = fcmToken() ?: return@launch
            prefs.setString(Keys.PUSH_TOKEN, token)
            if (api.token == null) return@launch
            runCatching { api.registerPush(token) }
        }
    }

    /** Register a refreshed FCM token and remember it for an unregister on
     *  logout. */
    @Suppress("unused")
    fun onPushTokenRefreshed(token: String) {
        prefs.setString(Keys.PUSH_TOKEN, token)
        scope.launch {
            if (api.token == null) return@launch
            runCatching { api.registerPush(token) }
        }
    }

    /** Fire-and-forget server unregister for the active account (or the account
     *  of [authToken]) right before the token is cleared on logout (preserves
     *  api.token). The returned job lets a caller wait for it. */
    fun unregisterPushBeforeLogout(authToken: String? = api.token): Job? {
        val tok = prefs.getString(Keys.PUSH_TOKEN) ?: return null
        // The request runs only after the caller has cleared or swapped api.token, so it goes
        // through its own client holding the signed-out account's token.
        val client = ApiClient(api.baseUrl, authToken ?: return null)
        // Best-effort; failures are ignored.
        return scope.launch { runCatching { client.unregisterPush(tok) } }
    }

    /** Current FCM device token, or null when it can't be obtained. */
    private suspend fun fcmToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            // getInstance() throws synchronously when Firebase isn't initialized; the catch turns
            // that into null.
            FirebaseMessaging.getInstance()
                .token
                .addOnCompleteListener { t ->
                    cont.resume(if (t.isSuccessful) t.result else null)
                }
        } catch (_: Throwable) {
            // Firebase not initialized.
            cont.resume(null)
        }
    }

    // ════════════════════════ Feed lifecycle ════════════════════════

    private fun startFeeds() {
        // Cancels any running poller first, so only one loop polls at a time.
        pollJob?.cancel()
        pollJob = scope.launch {
            // The first refresh runs before any delay.
            while (isActive) { refreshState(); delay(70) }
        }
    }

    private fun stopFeeds() {
        pollJob?.cancel(); pollJob = null
        connected = false
    }

    /** One poll cycle. Errors other than cancellation never escape; 401 →
     *  expire the active account. */
    suspend fun refreshState() {
        try {
            val login = activeLogin
            val st = api.state()
            // A payload that comes back after a switch belongs to the previous account.
            if (login != activeLogin) return
            apply(st)
            connected = true
            return
        } catch (ce: CancellationException) {
            // Rethrown so cancelling pollJob ends the loop; the generic Exception catch below
            // would otherwise swallow it and polling would continue after stopFeeds().
            throw ce
        } catch (e: ApiError) {
            val was = connected; connected = false
            // A 401 signs out the active account, which activates the next saved account or logs
            // out completely.
            if (e is ApiError.Unauthorized) { handleExpiry(); return }
            // lastError is set only on the transition from connected to failed, so an outage
            // reports once instead of on every 70 ms retry.
            if (was) lastError = e.errorDescription
        } catch (e: Exception) {
            val was = connected; connected = false
            if (was) lastError = e.localizedMessage
        }
    }

    /** Apply one /client/state payload onto every view at once. */
    fun apply(st: AccountState) {
        // Example: serverTime 1000500 with a device clock of 1000000 gives an offset of 500.
        st.serverTime?.let { serverClockOffsetMs = it - System.currentTimeMillis() }
        // Must run before the fields below are overwritten, because it diffs the previous
        // positions, pending and deal ids against the new payload.
        detectTradeEvents(st)
        account = st.account
        snapshot = st.snapshot
        positions = st.positions
        pending = st.pending
        history = st.history
        operations = st.operations
        orderHistory = st.orderHistory
        symbols = st.symbols
        alerts = st.alerts

        // Merged, not replaced: symbols missing from this payload keep their last quote, and an
        // empty map leaves quotes unchanged.
        if (st.quotes.isNotEmpty()) quotes = quotes + st.quotes

        // Keep the switcher's leverage/balance fresh for this account.
        val idx = accounts.indexOfFirst { it.login == activeLogin }
        if (idx >= 0) {
            accounts = accounts.toMutableList().also {
                it[idx] = it[idx].copy(
                    leverage = st.account.leverage,
                    balance = st.account.balance,
                )
            }
            // Runs on every applied payload, so the vault is rewritten about every 70 ms while
            // polling succeeds.
            persistAccounts()
        }

        // Watchlist seeding (first state after account switch).
        if (watchlist.isEmpty()) seedWatchlist()
        // Restore the last-used pair on login before defaulting.
        if (activeSymbol.isEmpty()) {
            // The remembered pair is used only if the server still lists it; otherwise the
            // fallbacks are the first watchlist entry, then the first symbol, then "".
            activeSymbol = activeLogin?.let { prefs.getString(Keys.LAST_SYMBOL + it) }
                ?.takeIf { it.isNotEmpty() && symbols.any { s -> s.sym == it } }
                ?: watchlist.firstOrNull()
                ?: symbols.firstOrNull()?.sym
                ?: ""
        }
    }

    /** Detect fills/opens/closes/SL-TP from the state deltas. */
    private fun detectTradeEvents(st: AccountState) {
        // With no listener nothing is tracked and notifSeeded stays false, so seeding happens on
        // the first payload after a listener is set.
        if (onTradeNotify == null) return
        // The first payload after activation or clearState only records the deal ids already in
        // history, so existing deals never raise notices.
        if (!notifSeeded) {
            notifSeeded = true
            seenDealIds = st.history.map { it.id }.toMutableSet()
            return
        }
        val oldPosIds = positions.map { it.id }.toSet()
        // Pending orders missing from the new payload are fill candidates. Each new position
        // consumes at most one match (same symbol, side, volume within 1e-9), so two equal orders
        // are not both reported for one position.
        val filledPends = pending.filterNot { o -> st.pending.any { it.id == o.id } }.toMutableList()
        for (pos in st.positions) {
            if (pos.id in oldPosIds) continue
            val buy = pos.side == "buy"
            val pi = filledPends.indexOfFirst {
                it.symbol == pos.symbol && it.side == pos.side &&
                    kotlin.math.abs(it.volume - pos.volume) < 1e-9
            }
            if (pi >= 0) {
                val kind = if (filledPends[pi].kind == "stop") "Stop" else "Limit"
                filledPends.removeAt(pi)
                if (wantFills()) onTradeNotify?.invoke(TradeNotice.Filled(
                    "$kind order filled - ${if (buy) "Buy" else "Sell"} ${Fmt.lots(pos.volume)} ${pos.symbol}", buy))
            } else if (wantOpenClose())
                onTradeNotify?.invoke(TradeNotice.Opened(
                    "${if (buy) "Buy" else "Sell"} ${Fmt.lots(pos.volume)} ${pos.symbol} opened", buy))
        }
        for (d in st.history) {
            if (d.id in seenDealIds) continue
            when (d.reason) {
                "sl", "stopout" -> if (wantSLTP()) onTradeNotify?.invoke(TradeNotice.SlTp(
                    "${if (d.reason == "sl") "Stop loss hit" else "Stopped out"} - ${d.symbol} closed", win = false))
                "tp" -> if (wantSLTP()) onTradeNotify?.invoke(TradeNotice.SlTp(
                    "Take profit hit - ${d.symbol} closed", win = true))
                else -> if (wantOpenClose())
                    onTradeNotify?.invoke(TradeNotice.Closed("Closed ${Fmt.lots(d.volume)} ${d.symbol}"))
            }
        }
        seenDealIds.addAll(st.history.map { it.id })
        // Past 4000 ids the set is rebuilt from the current history alone; ids that already
        // dropped out of history are forgotten.
        if (seenDealIds.size > 4000) seenDealIds = st.history.map { it.id }.toMutableSet()
    }

    private fun handleExpiry() {
        // With no active login there is nothing to sign out selectively, so everything is cleared.
        val l = activeLogin ?: run { logoutAll(); return }
        signOut(l)
    }

    private fun clearState() {
        account = null; snapshot = Snapshot.zero
        positions = emptyList(); pending = emptyList(); history = emptyList()
        operations = emptyList(); orderHistory = emptyList(); symbols = emptyList()
        alerts = emptyList(); quotes = emptyMap()
        watchlist = emptyList(); activeSymbol = ""
        notifSeeded = false; seenDealIds = mutableSetOf()
    }

    // ════════════════════════ Derived helpers ════════════════════════

    fun quote(sym: String): Quote? = quotes[sym]
    fun spec(sym: String): SymbolSpec? = symbols.firstOrNull { it.sym == sym }
    /**
     * Unknown symbols default to 5 decimal digits.
     */
    fun digits(sym: String): Int = spec(sym)?.digits ?: 5
    /**
     * Live account data wins over the saved session; "USD" applies when neither is present.
     */
    val currency: String get() = account?.currency ?: session?.currency ?: "USD"
    /** Floating P/L summed from live positions. */
    val liveFloating: Double get() = positions.sumOf { it.pnl }

    // ════════════════════════ Watchlist ═══════════════════════════════

    private fun seedWatchlist() {
        val seed = listOf("EURUSD", "GBPUSD", "USDJPY", "XAUUSD", "BTCUSD", "US500", "USDCHF", "AUDUSD")
        val have = symbols.map { it.sym }.toSet()
        // The seed keeps only symbols the server offers. If none match, the first 8 server symbols
        // are used. If symbols is empty, the watchlist stays empty and seeding retries on the next
        // payload.
        watchlist = seed.filter { have.contains(it) }
            .ifEmpty { symbols.take(8).map { it.sym } }
        saveWatchlist()
    }
    fun addToWatchlist(sym: String) {
        if (sym !in watchlist) { watchlist = watchlist + sym; saveWatchlist() }
    }
    fun removeFromWatchlist(sym: String) {
        watchlist = watchlist.filter { it != sym }; saveWatchlist()
    }

    /** Moves an item to a new index, clamping the target into range. */
    fun moveWatchlist(from: Int, to: Int) {
        val l = watchlist.toMutableList()
        // An out-of-range source index leaves the list unchanged.
        if (from !in l.indices) return
        val item = l.removeAt(from)
        // The bound uses the size after removal, so an oversized target appends. Example: 5 items,
        // from 1, to 10 inserts at index 4.
        l.add(to.coerceIn(0, l.size), item)
        watchlist = l
        saveWatchlist()
    }
    private fun loadWatchlist(login: String) { watchlist = prefs.getStringList(Keys.WATCHLIST + login) ?: emptyList() }
    private fun saveWatchlist() { activeLogin?.let { prefs.setStringList(Keys.WATCHLIST + it, watchlist) } }

    // ════════════════════════ Secure persistence ═════════════════════

    private fun loadAccounts() {
        activeLogin = prefs.getString(Keys.ACTIVE_LOGIN)
        val data = secure.get(Keys.ACCOUNTS) ?: return
        // An unreadable vault yields no accounts, and the next persistAccounts() overwrites it.
        accounts = try { json.decodeFromString(ListSerializer(SavedAccount.serializer()), data) }
        catch (_: Exception) { emptyList() }
    }
    private fun upsertAccount(acct: SavedAccount) {
        val idx = accounts.indexOfFirst { it.login == acct.login }
        if (idx >= 0) accounts = accounts.toMutableList().also { it[idx] = acct }
        else accounts = accounts + acct
    }
    /** Writes the vault to the secure store; failures are swallowed. */
    private fun persistAccounts() {
        runCatching {
            secure.set(Keys.ACCOUNTS, json.encodeToString(ListSerializer(SavedAccount.serializer()), accounts))
        }
        // Also writes the active-login marker, or removes it when activeLogin is null.
        persistActiveLogin(activeLogin) // re-write unchanged marker too
    }
    private fun persistActiveLogin(login: String?) {
        activeLogin = login
        if (login != null) prefs.setString(Keys.ACTIVE_LOGIN, login)
        else prefs.remove(Keys.ACTIVE_LOGIN)
    }

    private object Keys {
        const val ACCOUNTS = "tallelio.accounts"
        const val ACTIVE_LOGIN = "tallelio.activeLogin"
        const val BASE_URL = "tallelio.baseURL"
        const val WATCHLIST = "tallelio.watchlist."
        const val LAST_SYMBOL = "tallelio.lastSymbol."
        // Last FCM device token sent to the server — lets logoutAll()
        // unregister this install before the token is cleared.
        const val PUSH_TOKEN = "tallelio.pushToken"
    }
}
