/*
 * Serializable closed-deal record; commission and swap default to zero when absent.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class Deal(
    val id: Int,
    val symbol: String,
    val side: String,
    val volume: Double,
    val openPrice: Double,
    val closePrice: Double,
    val commission: Double = 0.0,
    val swap: Double = 0.0,
    val pnl: Double,
    val reason: String,
    val closedAt: Long
) {
    /**
     * Case-insensitive: "BUY" counts as buy; any other side value yields false.
     */
    val isBuy: Boolean get() = side.lowercase() == "buy"
}
