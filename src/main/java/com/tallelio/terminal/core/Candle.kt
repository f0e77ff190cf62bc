/*
 * Holds one serializable OHLC candle whose identity is its timestamp, with derived direction and
 * non-negative volume.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/** Свеча OHLC. */
@Serializable
data class Candle(
    val t: Long,
    val o: Double,
    val h: Double,
    val l: Double,
    val c: Double,
    val v: Double? = null,
) {
    val id: Long get() = t
    /**
     * A flat candle, where c equals o, counts as up.
     */
    val isUp: Boolean get() = c >= o
    /**
     * A missing or negative volume reads as 0.0, so v = -5.0 gives 0.0.
     */
    val volume: Double get() = (v ?: 0.0).coerceAtLeast(0.0)
}
