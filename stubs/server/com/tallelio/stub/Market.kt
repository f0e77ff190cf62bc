// Stand-in for the broker's /client API, for tests and RunApp; not part of the app.
// Quotes (a seeded random walk) and the candles built from a generated history plus the live ticks.
package com.tallelio.stub

import com.tallelio.terminal.core.Candle
import com.tallelio.terminal.core.Quote
import com.tallelio.terminal.core.SymbolSpec
import java.util.Random
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** One bar; t is the bar's open time in epoch milliseconds (the same unit the app's chart uses). */
internal class Bar(val t: Long, var o: Double, var h: Double, var l: Double, var c: Double, var v: Double) {
    fun toCandle() = Candle(t, o, h, l, c, v)
}

internal class MarketSymbol(val def: SymbolDef) {
    val spec = SymbolSpec(def.sym, def.name, def.digits, def.group, def.contract, def.minLot, def.maxLot, def.lotStep, def.open)
    var bid: Double = px(def.price)
    val ask: Double get() = px(bid + def.spread)
    val bars = HashMap<Int, ArrayDeque<Bar>>()

    fun px(x: Double) = roundTo(x, def.digits)
}

internal class Market(defs: List<SymbolDef>, seed: Long, private val tickMs: Long, now: Long) {
    private val rnd = Random(seed)
    val symbols = LinkedHashMap<String, MarketSymbol>()

    init {
        for (d in defs) symbols[d.sym] = MarketSymbol(d).also { seedHistory(it, now) }
    }

    fun get(sym: String): MarketSymbol? = symbols[sym]

    fun quotes(): Map<String, Quote> = symbols.mapValues { (_, s) -> Quote(s.bid, s.ask) }

    fun specs(): List<SymbolSpec> = symbols.values.map { it.spec }

    /** One step of every open symbol's walk, with a weak pull back to its start price. */
    fun tick(now: Long) {
        val perTick = sqrt(tickMs / 86_400_000.0)
        for (s in symbols.values) {
            if (!s.def.open) continue
            val sigma = s.def.dailyVol * perTick
            val pull = -ln(s.bid / s.def.price) * 2e-4
            val next = s.px(s.bid * (1 + sigma * rnd.nextGaussian() + pull))
            if (next > 0) s.bid = next
            record(s, now)
        }
    }

    /** Folds the current bid into the last bar of every timeframe, opening new bars as time moves on. */
    fun record(s: MarketSymbol, now: Long) {
        for ((tf, deque) in s.bars) {
            val t = now / (tf * 60_000L) * (tf * 60_000L)
            val last = deque.last()
            if (t > last.t) {
                deque.addLast(Bar(t, last.c, max(last.c, s.bid), min(last.c, s.bid), s.bid, 1.0))
                if (deque.size > MAX_BARS) deque.removeFirst()
            } else {
                last.h = max(last.h, s.bid); last.l = min(last.l, s.bid); last.c = s.bid; last.v += 1
            }
        }
    }

    /** Up to [PAGE] candles oldest first; [since] (epoch ms, seconds accepted too) keeps bars opening at or after it. */
    fun candles(sym: String, tf: Int, since: Long?): List<Candle> {
        val s = symbols[sym] ?: fail("Unknown symbol")
        val deque = s.bars[tf] ?: fail("Unsupported timeframe")
        val from = since?.let { if (it < 1_000_000_000_000L) it * 1000 else it }
        val list = if (from == null) deque.toList() else deque.filter { it.t >= from }
        return list.takeLast(PAGE).map { it.toCandle() }
    }

    /** Account-currency (USD) value of one unit of [ccy], from the USD pairs in the list; 1 if none matches. */
    fun usdRate(ccy: String): Double {
        if (ccy == "USD") return 1.0
        symbols[ccy + "USD"]?.let { return it.bid }
        symbols["USD$ccy"]?.let { return 1.0 / it.bid }
        return 1.0
    }

    /** A history walked backwards from the start price, so the newest bar ends where live quotes begin. */
    private fun seedHistory(s: MarketSymbol, now: Long) {
        for (tf in TIMEFRAMES) {
            val ms = tf * 60_000L
            val cur = now / ms * ms
            val sigma = s.def.dailyVol * sqrt(tf / 1440.0)
            val deque = ArrayDeque<Bar>()
            deque.addFirst(Bar(cur, s.bid, s.bid, s.bid, s.bid, 0.0))
            var close = s.bid
            for (i in 1..HISTORY) {
                val open = s.px(close * (1 - sigma * rnd.nextGaussian() * 0.8))
                val hi = s.px(max(open, close) * (1 + abs(rnd.nextGaussian()) * sigma * 0.4))
                val lo = s.px(min(open, close) * (1 - abs(rnd.nextGaussian()) * sigma * 0.4))
                deque.addFirst(Bar(cur - i * ms, open, hi, lo, close, (50 + rnd.nextInt(tf * 40 + 50)).toDouble()))
                close = open
            }
            s.bars[tf] = deque
        }
    }

    companion object {
        val TIMEFRAMES = listOf(1, 5, 15, 30, 60, 240, 1440)
        const val HISTORY = 299
        const val PAGE = 300
        const val MAX_BARS = 1000
    }
}
