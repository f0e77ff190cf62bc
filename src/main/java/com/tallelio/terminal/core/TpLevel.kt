/*
 * Pairs a price with a volume as an immutable, kotlinx-serializable value.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class TpLevel(
    val price: Double,
    val volume: Double,
)
