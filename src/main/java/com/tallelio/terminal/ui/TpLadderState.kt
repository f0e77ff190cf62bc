package com.tallelio.terminal.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import com.tallelio.terminal.core.TpLevel
import com.tallelio.terminal.theme.Fmt

/**
 * Editable state behind the take-profit ladder builder. [read] turns it into a `List<TpLevel>`:
 * each take-profit's own price, and how many lots that rung closes.
 *
 * The ladder starts off unless it is created with levels.
 */
internal class TpLadderState(levels: List<TpLevel> = emptyList()) {
    /**
     * The ladder is on exactly when it starts with at least one level.
     */
    var on by mutableStateOf(levels.isNotEmpty())

    /** (price text, lots text), in rung order. */
    val rows = mutableStateListOf<Pair<String, String>>().also { rs ->
        levels.forEach { rs += trimNum(it.price) to Fmt.lots(it.volume) }
    }

    /** Seed a two-rung ladder from the typed TP and a lot split, only on an empty ladder. */
    fun enable(total: Double, typedTp: String) {
        on = true
        // Re-enabling keeps rungs already entered instead of reseeding them.
        if (rows.isNotEmpty()) return
        val split = splitLots(total, 2)
        // The typed TP becomes the first rung's price. If the split yields fewer than two shares,
        // the missing rung's lots stay blank.
        rows += typedTp to (split.getOrNull(0)?.let { Fmt.lots(it) } ?: "")
        rows += "" to (split.getOrNull(1)?.let { Fmt.lots(it) } ?: "")
    }

    fun add(total: Double) {
        // Adding beyond MAX_ROWS is silently ignored.
        if (rows.size >= MAX_ROWS) return
        rows += "" to ""
        resplit(total)
    }

    fun remove(index: Int, total: Double) {
        // At least one rung always remains. An out-of-range index does nothing.
        if (rows.size <= 1 || index !in rows.indices) return
        rows.removeAt(index)
        resplit(total)
    }

    /** Re-split the total lots across the rungs, keeping each rung's price. */
    private fun resplit(total: Double) {
        val split = splitLots(total, rows.size)
        // With no split, the existing lot texts are left unchanged.
        if (split.isEmpty()) return
        // This overwrites any lots typed by hand.
        rows.indices.forEach { rows[it] = rows[it].let { (p, _) -> p to Fmt.lots(split[it]) } }
    }

    /** Lots currently allocated across the rungs (unparseable/blank/non-positive → 0). */
    fun allocated(): Double = round2(
        rows.sumOf { (_, s) -> s.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: 0.0 },
    )

    /** True if any rung still has a blank price or a blank/zero lot count. */
    fun hasBlank(): Boolean =
        rows.any { (p, s) -> p.isBlank() || (s.replace(',', '.').toDoubleOrNull() ?: 0.0) <= 0 }

    /**
     * The ladder to ship: null when off or when every rung is blank; otherwise every filled rung
     * in order (fully blank rows are skipped). Throws [TpLadderError] naming the rung when its
     * price or lots are missing or not positive.
     */
    @Throws(TpLadderError::class)
    fun read(): List<TpLevel>? {
        if (!on) return null
        val out = mutableListOf<TpLevel>()
        rows.forEachIndexed { i, (pRaw, vRaw) ->
            if (pRaw.isBlank() && vRaw.isBlank()) return@forEachIndexed
            val price = pRaw.replace(',', '.').toDoubleOrNull()
            val vol = vRaw.replace(',', '.').toDoubleOrNull()
            if (price == null || price <= 0) {
                throw TpLadderError("Enter a price for take profit ${i + 1}.")
            }
            if (vol == null || vol <= 0) {
                throw TpLadderError("Enter how many lots take profit ${i + 1} should close.")
            }
            out += TpLevel(price, round2(vol))
        }
        // A ladder with every rung blank reads as null, not an empty list.
        return out.takeIf { it.isNotEmpty() }
    }

    companion object {
        const val MAX_ROWS = 4
        /**
         * Flattened as an on-flag, then price/lots pairs. For example, on with ("1.1","0.5") and
         * ("","") gives ["1","1.1","0.5","",""].
         */
        val Saver = Saver<TpLadderState, List<String>>(
            save = { s ->
                listOf(if (s.on) "1" else "0") +
                    s.rows.flatMap { (p, v) -> listOf(p, v) }
            },
            restore = { flat ->
                TpLadderState().apply {
                    // An empty list or any flag other than "1" restores the ladder as off.
                    on = flat.firstOrNull() == "1"
                    // An odd trailing entry restores with blank lots.
                    flat.drop(1).chunked(2).forEach { rows += (it.getOrNull(0).orEmpty() to it.getOrNull(1).orEmpty()) }
                }
            },
        )
    }
}

/** Rounds to two decimals, the lot grid of the ladder. */
internal fun round2(v: Double): Double = Math.round(v * 100) / 100.0

/**
 * Splits [total] lots into [n] shares on the 0.01 lot grid; the first rungs take the remainder.
 * Empty when the total cannot give every rung at least 0.01, e.g. 0.10 into 3 gives
 * [0.04, 0.03, 0.03] and 0.01 into 2 gives [].
 */
internal fun splitLots(total: Double, n: Int): List<Double> {
    val units = Math.round(total * 100)
    if (n <= 0 || units < n) return emptyList()
    val base = units / n
    val extra = units % n
    return List(n) { i -> round2((base + if (i < extra) 1 else 0) / 100.0) }
}

/** Shortest plain text of a number without trailing zeros: 1.10 → "1.1", 50.0 → "50". */
internal fun trimNum(v: Double): String = java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
