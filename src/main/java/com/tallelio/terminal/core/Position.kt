package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/**
 * A live position in the client's book.
 *
 * [pnl] is the live net P&L for display. [moneyPerUnit] is the symbol's
 * account-currency net P&L per 1.0 price move per whole lot, or null when unknown.
 */
@Serializable
data class Position(
    val id: Int,
    val symbol: String,
    val side: String,                       // "buy"/"sell"
    val volume: Double,
    val openPrice: Double,
    val sl: Double? = null,                 // current (possibly trailed) stop
    val tp: Double? = null,
    // Partial-exit ladder: remaining TP levels.
    val tps: List<TpLevel> = emptyList(),
    // Trailing-stop distance, price units.
    val trailDistance: Double? = null,
    // Commission charged at fill.
    val commission: Double = 0.0,
    val openedAt: Long,
    val pnl: Double,
    val swap: Double = 0.0,
    val stale: Boolean = false,
    val moneyPerUnit: Double? = null,       // account-ccy net P&L per 1.0 move per whole lot
) {
    /**
     * Case-insensitive, so "BUY" or "Buy" also count as buy. Any other value, including a
     * misspelled side or an empty string, reads as false, the same as "sell".
     */
    val isBuy get() = side.lowercase() == "buy"

}
