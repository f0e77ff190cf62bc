/*
 * Carries aggregate portfolio figures as a serializable value, with every field defaulting to
 * zero.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/// Aggregate portfolio numbers.
@Serializable
data class Snapshot(
    val balance: Double = 0.0,
    val floating: Double = 0.0,
    val usedMargin: Double = 0.0,
    val equity: Double = 0.0,
    val freeMargin: Double = 0.0,
    val level: Double = 0.0,
) {
    /**
     * Shared all-zero instance, equal to Snapshot() because data-class equality compares fields.
     */
    companion object { val zero = Snapshot() }
}
