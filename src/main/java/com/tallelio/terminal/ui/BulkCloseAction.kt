/*
 * Each constant pairs a menu label with a filter deciding whether a position falls under that bulk
 * close.
 */
package com.tallelio.terminal.ui

import com.tallelio.terminal.core.Position

/** Какие позиции затрагивает массовое закрытие. */
enum class BulkCloseAction(val label: String) {
    All("Close All Trades"),
    Buys("Close All Buys"),
    Sells("Close All Sells"),
    InProfit("Close All in Profit"),
    InLoss("Close All in Loss");

    fun matches(p: Position): Boolean = when (this) {
        All -> true
        Buys -> p.isBuy
        Sells -> !p.isBuy
        // A position with pnl exactly 0 matches neither InProfit nor InLoss, so only All, Buys or
        // Sells can close it.
        InProfit -> p.pnl > 0
        InLoss -> p.pnl < 0
    }
}
