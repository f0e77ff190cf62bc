/*
 * Holds one alert as a serializable record; note defaults to empty, and both timestamps default to
 * null and decode through FlexibleDateSerializer.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class Alert(
    val id: Int,
    val symbol: String,
    val op: String,
    val price: Double,
    val note: String = "",
    @Serializable(with = FlexibleDateSerializer::class) val triggeredAt: FlexibleDate? = null,
    @Serializable(with = FlexibleDateSerializer::class) val createdAt: FlexibleDate? = null,
)
