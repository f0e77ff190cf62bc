package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/**
 * Decoding lets sl, tp and tps be absent, falling back to their defaults.
 */
@Serializable
data class PendingOrder(
    val id: Int,
    val symbol: String,
    val side: String,
    val kind: String,
    val volume: Double,
    val price: Double,
    val sl: Double? = null,
    val tp: Double? = null,
    val tps: List<TpLevel> = emptyList(),
) {
    /**
     * Matches "buy" in any letter case, so "BUY" gives true; any other side, even misspelled,
     * counts as not buy.
     */
    val isBuy: Boolean get() = side.lowercase() == "buy"
}
