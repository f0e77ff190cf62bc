/*
 * Serializable account snapshot: status, leverage, currency and two balance figures.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val status: String, val leverage: Double,
    val currency: String, val balance: Double, val liveBalance: Double
)
