// Stand-in for the broker's /client API, for tests and RunApp; not part of the app.
// All server state (brokers, accounts, tokens, books) and the trading rules that change it.
package com.tallelio.stub

import com.tallelio.terminal.core.AccountInfo
import com.tallelio.terminal.core.AccountState
import com.tallelio.terminal.core.Alert
import com.tallelio.terminal.core.CancelledOrder
import com.tallelio.terminal.core.CashOp
import com.tallelio.terminal.core.Deal
import com.tallelio.terminal.core.FlexibleDate
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.core.ServerInfo
import com.tallelio.terminal.core.Session
import com.tallelio.terminal.core.Snapshot
import com.tallelio.terminal.core.TpLevel
import java.util.UUID
import kotlin.math.abs

internal class Pos(
    val id: Int, val symbol: String, val buy: Boolean, var volume: Double, val openPrice: Double,
    var sl: Double?, var tp: Double?, var tps: List<TpLevel>, var trail: Double?, var commission: Double, val openedAt: Long,
)

internal class Order(
    val id: Int, val symbol: String, val buy: Boolean, val kind: String, val volume: Double,
    var price: Double, var sl: Double?, var tp: Double?, var tps: List<TpLevel>,
)

internal class Account(
    val login: String, var password: String, val name: String, val email: String?,
    val broker: BrokerDef, val server: ServerInfo, val currency: String, var leverage: Double,
) {
    var balance = 0.0
    val positions = mutableListOf<Pos>()
    val pending = mutableListOf<Order>()
    val deals = mutableListOf<Deal>()
    val cashOps = mutableListOf<CashOp>()
    val cancelled = mutableListOf<CancelledOrder>()
    val alerts = mutableListOf<Alert>()
    val pushTokens = linkedSetOf<String>()
    val isDemo: Boolean get() = server.type.equals("demo", ignoreCase = true)
}

/** Stop-loss / take-profit request values; [has*] tell "key absent" (keep) from JSON null (remove). */
internal class Stops(
    val sl: Double?, val tp: Double?, val tps: List<TpLevel>?, val trail: Double? = null,
    val hasSl: Boolean = true, val hasTp: Boolean = true, val hasTrail: Boolean = true,
)

internal class BrokerState(private val data: StubData, private val baseUrl: String, now: Long) {
    private val lock = Any()
    private var nextId = 1
    private val logos = HashMap<String, ByteArray>()
    val market = Market(data.symbols, data.seed, data.tickMs, now)
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()

    init {
        for (b in data.brokers) if (b.logo != "none") logos[slug(b.name)] = solidPng(b.logoColor)
        for (a in data.accounts) {
            val (broker, server) = serverByName(a.server) ?: error("Seed account ${a.login}: unknown server ${a.server}")
            open(Account(a.login, a.password, a.name, a.email, broker, server, a.currency, a.leverage), a.deposit, now)
        }
    }

    private fun id() = nextId++
    private fun serverByName(name: String): Pair<BrokerDef, ServerInfo>? =
        data.brokers.firstNotNullOfOrNull { b -> b.servers.firstOrNull { it.serverName.equals(name, true) }?.let { b to it } }

    private fun open(acc: Account, deposit: Double, now: Long) {
        accounts[acc.login] = acc
        acc.balance = round2(deposit)
        acc.cashOps += CashOp(id(), "deposit", acc.balance, "Initial deposit", FlexibleDate(now))
    }

    fun <T> locked(block: () -> T): T = synchronized(lock, block)

    // ── Pre-auth ─────────────────────────────────────────────────────────

    fun logoUrl(b: BrokerDef): String? = when (b.logo) {
        "base64" -> "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(logos[slug(b.name)])
        "http" -> "$baseUrl/logos/${slug(b.name)}.png"
        else -> null
    }

    fun logoPng(file: String): ByteArray? = logos[file.removeSuffix(".png")]

    fun brokers(q: String): List<BrokerDef> = data.brokers.filter { it.name.contains(q.trim(), ignoreCase = true) }

    fun servers(broker: String): List<ServerInfo> =
        data.brokers.firstOrNull { it.name.equals(broker.trim(), true) }?.servers ?: fail("Unknown broker")

    fun login(login: String, password: String, server: String?): Pair<String, Session> = locked {
        val acc = accounts[login.trim()]?.takeIf { it.password == password && (server == null || it.server.serverName.equals(server, true)) }
            ?: fail("Invalid login or password")
        issue(acc)
    }

    fun createDemo(email: String, name: String?, password: String?, deposit: Double?, leverage: Double?, now: Long): Pair<String, Session> = locked {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email.trim())) fail("Invalid email address")
        val dep = deposit ?: 10_000.0
        val lev = leverage ?: 100.0
        if (dep <= 0 || dep > 10_000_000) fail("Deposit must be between 1 and 10000000")
        if (lev < 1 || lev > 1000) fail("Leverage must be between 1 and 1000")
        val broker = data.brokers.first()
        val server = broker.servers.firstOrNull { it.type.equals("demo", true) } ?: fail("Demo accounts are not available")
        var n = 700_001
        while (accounts.containsKey(n.toString())) n++
        val pwd = password?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().take(10)
        val acc = Account(n.toString(), pwd, name?.trim()?.takeIf { it.isNotEmpty() } ?: email.substringBefore('@'),
            email.trim(), broker, server, "USD", lev)
        open(acc, dep, now)
        issue(acc)
    }

    private fun issue(acc: Account): Pair<String, Session> {
        val token = UUID.randomUUID().toString()
        tokens[token] = acc.login
        return token to Session(acc.login, acc.name, acc.broker.name, logoUrl(acc.broker), acc.server.serverName,
            acc.server.type, acc.currency, acc.leverage, acc.balance)
    }

    // ── Account calls (all take the account the bearer token maps to) ────

    fun account(login: String): Account? = locked { accounts[login] }

    fun accountFor(token: String?): Account? = locked { token?.let { tokens[it] }?.let { accounts[it] } }

    fun pushTokens(login: String): Set<String> = locked { accounts[login]?.pushTokens?.toSet() ?: emptySet() }

    fun changePassword(acc: Account, current: String, next: String) = locked {
        if (acc.password != current) fail("Current password is incorrect")
        if (next.length < 6) fail("New password must be at least 6 characters")
        if (next == current) fail("New password must differ from the current one")
        acc.password = next
    }

    fun deleteAccount(acc: Account) = locked {
        if (!acc.isDemo) fail("Only demo accounts can be deleted")
        accounts.remove(acc.login)
        tokens.values.removeIf { it == acc.login }
    }

    fun state(acc: Account, now: Long): AccountState = locked {
        val snap = snapshot(acc)
        AccountState(
            account = AccountInfo(acc.login, acc.name, acc.currency, acc.leverage, null, acc.balance,
                if (acc.isDemo) "demo\\standard" else "real\\standard", true),
            snapshot = snap,
            positions = acc.positions.map { p ->
                val s = market.get(p.symbol)!!
                Position(p.id, p.symbol, side(p.buy), p.volume, p.openPrice, p.sl, p.tp, p.tps, p.trail, p.commission,
                    p.openedAt, pnl(acc, p), 0.0, !s.def.open, s.def.contract * market.usdRate(s.def.quoteCcy))
            },
            pending = acc.pending.map { PendingOrder(it.id, it.symbol, side(it.buy), it.kind, it.volume, it.price, it.sl, it.tp, it.tps) },
            history = acc.deals.toList(),
            operations = acc.cashOps.toList(),
            orderHistory = acc.cancelled.toList(),
            quotes = market.quotes(),
            symbols = market.specs(),
            alerts = acc.alerts.toList(),
            serverTime = now.toDouble(),
        )
    }

    fun snapshot(acc: Account): Snapshot = locked {
        val floating = round2(acc.positions.sumOf { pnl(acc, it) })
        val used = round2(acc.positions.sumOf { margin(acc, it.symbol, it.volume, it.openPrice) })
        val equity = round2(acc.balance + floating)
        Snapshot(acc.balance, floating, used, equity, round2(equity - used), if (used > 0) round2(equity / used * 100) else 0.0)
    }

    private fun side(buy: Boolean) = if (buy) "buy" else "sell"

    /** Net live P/L in account currency: price move x volume x contract, converted, plus commission. */
    private fun pnl(acc: Account, p: Pos, volume: Double = p.volume): Double {
        val s = market.get(p.symbol)!!
        val close = if (p.buy) s.bid else s.ask
        val gross = (close - p.openPrice) * (if (p.buy) 1 else -1) * volume * s.def.contract * market.usdRate(s.def.quoteCcy)
        return round2(gross + p.commission * volume / p.volume)
    }

    private fun margin(acc: Account, sym: String, volume: Double, price: Double): Double {
        val s = market.get(sym)!!
        return volume * s.def.contract * price * market.usdRate(s.def.quoteCcy) / acc.leverage
    }

    // ── Trading ──────────────────────────────────────────────────────────

    private fun tradable(sym: String?): MarketSymbol {
        val s = sym?.let { market.get(it) } ?: fail("Unknown symbol")
        if (!s.def.open) fail("Market is closed")
        return s
    }

    private fun parseSide(side: String?): Boolean = when (side?.lowercase()) {
        "buy" -> true
        "sell" -> false
        else -> fail("Side must be buy or sell")
    }

    private fun checkVolume(s: MarketSymbol, v: Double?, max: Double = s.def.maxLot, what: String = "Volume") {
        if (v == null || v < s.def.minLot - 1e-9 || v > max + 1e-9) fail("$what must be between ${fmtNum(s.def.minLot)} and ${fmtNum(max)}")
        val steps = v / s.def.lotStep
        if (abs(steps - Math.round(steps)) > 1e-6) fail("$what must be a multiple of ${fmtNum(s.def.lotStep)}")
    }

    /** SL must sit on the losing side of [ref], TP and every ladder level on the winning side. */
    private fun checkStops(s: MarketSymbol, buy: Boolean, ref: Double, volume: Double, sl: Double?, tp: Double?, tps: List<TpLevel>?) {
        if (sl != null && (sl <= 0 || (buy && sl >= ref) || (!buy && sl <= ref))) fail("Invalid stop loss")
        if (tp != null && (tp <= 0 || (buy && tp <= ref) || (!buy && tp >= ref))) fail("Invalid take profit")
        tps ?: return
        for (l in tps) {
            if (l.price <= 0 || (buy && l.price <= ref) || (!buy && l.price >= ref)) fail("Invalid take-profit level price")
            checkVolume(s, l.volume, volume, "Take-profit level volume")
        }
        if (tps.sumOf { it.volume } > volume + 1e-9) fail("Take-profit volumes exceed the position volume")
    }

    private fun roundTps(s: MarketSymbol, tps: List<TpLevel>?) = tps.orEmpty().map { TpLevel(s.px(it.price), roundLot(it.volume)) }

    fun placeMarket(acc: Account, sym: String?, sideStr: String?, volume: Double?, st: Stops, now: Long) = locked {
        val s = tradable(sym)
        val buy = parseSide(sideStr)
        checkVolume(s, volume)
        val vol = roundLot(volume!!)
        checkStops(s, buy, if (buy) s.bid else s.ask, vol, st.sl, st.tp, st.tps)
        if (st.trail != null && st.trail <= 0) fail("Trailing distance must be positive")
        val price = if (buy) s.ask else s.bid
        if (margin(acc, s.def.sym, vol, price) > snapshot(acc).freeMargin) fail("Not enough free margin")
        openPosition(acc, s, buy, vol, price, st.sl?.let(s::px), st.tp?.let(s::px), roundTps(s, st.tps), st.trail, now)
    }

    private fun openPosition(acc: Account, s: MarketSymbol, buy: Boolean, vol: Double, price: Double,
                             sl: Double?, tp: Double?, tps: List<TpLevel>, trail: Double?, now: Long) {
        acc.positions += Pos(id(), s.def.sym, buy, vol, price, sl, tp, tps, trail, round2(-data.commissionPerLot * vol), now)
    }

    /** Buy limit below the ask, buy stop above it; sell limit above the bid, sell stop below it. */
    private fun checkPendingPrice(s: MarketSymbol, buy: Boolean, kind: String, price: Double?) {
        val ok = price != null && price > 0 && when (kind) {
            "limit" -> if (buy) price < s.ask else price > s.bid
            else -> if (buy) price > s.ask else price < s.bid
        }
        if (!ok) fail("Invalid price for a ${side(buy)} $kind order")
    }

    fun placePending(acc: Account, sym: String?, sideStr: String?, kindStr: String?, price: Double?, volume: Double?, st: Stops) = locked {
        val s = tradable(sym)
        val buy = parseSide(sideStr)
        val kind = kindStr?.lowercase()?.takeIf { it == "limit" || it == "stop" } ?: fail("Order type must be limit or stop")
        checkVolume(s, volume)
        checkPendingPrice(s, buy, kind, price)
        val vol = roundLot(volume!!)
        checkStops(s, buy, price!!, vol, st.sl, st.tp, st.tps)
        acc.pending += Order(id(), s.def.sym, buy, kind, vol, s.px(price), st.sl?.let(s::px), st.tp?.let(s::px), roundTps(s, st.tps))
    }

    fun closePosition(acc: Account, id: Int, volume: Double?, now: Long) = locked {
        val p = acc.positions.firstOrNull { it.id == id } ?: fail("Position not found")
        val s = tradable(p.symbol)
        if (volume != null) checkVolume(s, volume, p.volume)
        closePart(acc, p, volume?.let(::roundLot) ?: p.volume, "client", now)
    }

    fun modifyPosition(acc: Account, id: Int, st: Stops, now: Long) = locked {
        val p = acc.positions.firstOrNull { it.id == id } ?: fail("Position not found")
        val s = market.get(p.symbol)!!
        val sl = if (st.hasSl) st.sl else p.sl
        val tp = if (st.hasTp) st.tp else p.tp
        // The app sends a trailing distance of 0 for "Off" (ModifyPositionView), so 0 clears it.
        val trail = (if (st.hasTrail) st.trail else p.trail)?.takeIf { it != 0.0 }
        if (trail != null && trail < 0) fail("Trailing distance must be positive")
        checkStops(s, p.buy, if (p.buy) s.bid else s.ask, p.volume, sl.takeIf { it != p.sl }, tp.takeIf { it != p.tp }, st.tps)
        p.sl = sl?.let(s::px); p.tp = tp?.let(s::px); p.trail = trail
        if (st.tps != null) p.tps = roundTps(s, st.tps)
        trailAndExit(acc, p, now)
    }

    fun modifyPending(acc: Account, id: Int, price: Double?, st: Stops) = locked {
        val o = acc.pending.firstOrNull { it.id == id } ?: fail("Order not found")
        val s = tradable(o.symbol)
        val newPrice = price ?: o.price
        checkPendingPrice(s, o.buy, o.kind, newPrice)
        val sl = if (st.hasSl) st.sl else o.sl
        val tp = if (st.hasTp) st.tp else o.tp
        checkStops(s, o.buy, newPrice, o.volume, sl, tp, st.tps)
        o.price = s.px(newPrice); o.sl = sl?.let(s::px); o.tp = tp?.let(s::px)
        if (st.tps != null) o.tps = roundTps(s, st.tps)
    }

    fun cancelPending(acc: Account, id: Int, now: Long) = locked {
        val o = acc.pending.firstOrNull { it.id == id } ?: fail("Order not found")
        acc.pending.remove(o)
        acc.cancelled += CancelledOrder(o.id, o.symbol, side(o.buy), o.kind, o.volume, o.price, "cancelled", FlexibleDate(now))
    }

    /** Books a (partial) close at the current bid (buy) or ask (sell) into a deal and the balance. */
    private fun closePart(acc: Account, p: Pos, volume: Double, reason: String, now: Long) {
        val s = market.get(p.symbol)!!
        val vol = minOf(volume, p.volume)
        val commission = round2(p.commission * vol / p.volume)
        val net = pnl(acc, p, vol)
        val close = if (p.buy) s.bid else s.ask
        acc.deals += Deal(id(), p.symbol, side(p.buy), vol, p.openPrice, close, commission, 0.0, net, reason, now)
        acc.balance = round2(acc.balance + net)
        p.commission = round2(p.commission - commission)
        p.volume = roundLot(p.volume - vol)
        if (p.volume <= 1e-9) acc.positions.remove(p)
    }

    // ── Alerts ───────────────────────────────────────────────────────────

    fun alerts(acc: Account): List<Alert> = locked { acc.alerts.toList() }

    fun createAlert(acc: Account, sym: String?, op: String?, price: Double?, note: String?, now: Long): Alert = locked {
        val s = sym?.let { market.get(it) } ?: fail("Unknown symbol")
        if (op != "above" && op != "below") fail("Condition must be above or below")
        if (price == null || price <= 0) fail("Invalid alert price")
        Alert(id(), s.def.sym, op, s.px(price), note.orEmpty(), null, FlexibleDate(now)).also { acc.alerts += it }
    }

    fun deleteAlert(acc: Account, id: Int) = locked {
        if (!acc.alerts.removeIf { it.id == id }) fail("Alert not found")
    }

    // ── Engine: one market step, then every trigger of every account ────

    fun tick(now: Long) = locked {
        market.tick(now)
        process(now)
    }

    /** Test hook: put a symbol's bid at [bid] and run every trigger at once. */
    fun setBid(sym: String, bid: Double, now: Long) = locked {
        val s = market.get(sym) ?: fail("Unknown symbol")
        s.bid = s.px(bid)
        market.record(s, now)
        process(now)
    }

    private fun process(now: Long) {
        for (acc in accounts.values) {
            for (o in acc.pending.toList()) fillIfCrossed(acc, o, now)
            for (p in acc.positions.toList()) trailAndExit(acc, p, now)
            stopOut(acc, now)
            for ((i, a) in acc.alerts.withIndex()) {
                if (a.triggeredAt != null) continue
                val bid = market.get(a.symbol)?.bid ?: continue
                if ((a.op == "above" && bid >= a.price) || (a.op == "below" && bid <= a.price))
                    acc.alerts[i] = a.copy(triggeredAt = FlexibleDate(now))
            }
        }
    }

    private fun fillIfCrossed(acc: Account, o: Order, now: Long) {
        val s = market.get(o.symbol)!!
        if (!s.def.open) return
        val hit = when (o.kind) {
            "limit" -> if (o.buy) s.ask <= o.price else s.bid >= o.price
            else -> if (o.buy) s.ask >= o.price else s.bid <= o.price
        }
        if (!hit) return
        acc.pending.remove(o)
        val price = if (o.buy) s.ask else s.bid
        if (margin(acc, o.symbol, o.volume, price) > snapshot(acc).freeMargin) {
            acc.cancelled += CancelledOrder(o.id, o.symbol, side(o.buy), o.kind, o.volume, o.price, "no margin", FlexibleDate(now))
            return
        }
        openPosition(acc, s, o.buy, o.volume, price, o.sl, o.tp, o.tps, null, now)
    }

    private fun trailAndExit(acc: Account, p: Pos, now: Long) {
        val s = market.get(p.symbol)!!
        if (!s.def.open) return
        val px = if (p.buy) s.bid else s.ask
        p.trail?.let { d ->
            val cand = s.px(if (p.buy) px - d else px + d)
            val cur = p.sl
            if (cur == null || (p.buy && cand > cur) || (!p.buy && cand < cur)) p.sl = cand
        }
        val sl = p.sl
        if (sl != null && (if (p.buy) px <= sl else px >= sl)) { closePart(acc, p, p.volume, "sl", now); return }
        for (l in p.tps.toList()) {
            if (if (p.buy) px >= l.price else px <= l.price) {
                p.tps = p.tps - l
                closePart(acc, p, l.volume, "tp", now)
                if (p.volume <= 1e-9) return
            }
        }
        // While ladder levels remain the TP is the next level, so the ladder closes the position part by part.
        if (p.tps.isNotEmpty()) { p.tp = p.tps.first().price; return }
        val tp = p.tp
        if (tp != null && (if (p.buy) px >= tp else px <= tp)) closePart(acc, p, p.volume, "tp", now)
    }

    /** Below the stop-out level the worst position is closed, one at a time. */
    private fun stopOut(acc: Account, now: Long) {
        while (acc.positions.isNotEmpty()) {
            val snap = snapshot(acc)
            if (snap.usedMargin <= 0 || snap.level >= data.stopOutLevel) return
            closePart(acc, acc.positions.minBy { pnl(acc, it) }, Double.MAX_VALUE, "stopout", now)
        }
    }
}
