/*
 * Serializable cancelled-order record, whose reason and timestamp are optional and whose timestamp
 * is decoded through FlexibleDateSerializer.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/** An order that was cancelled. */
@Serializable
data class CancelledOrder(
    val id: Int,
    val symbol: String,
    val side: String,
    val kind: String,
    val volume: Double,
    val price: Double,
    val reason: String = "cancelled",
    @Serializable(FlexibleDateSerializer::class) val at: FlexibleDate? = null,
) {
    /**
     * The match ignores case, so "BUY" or "Buy" also count as buys.
     */
    val isBuy get() = side.lowercase() == "buy"
}
