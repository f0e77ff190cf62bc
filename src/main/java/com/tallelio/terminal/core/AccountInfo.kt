/*
 * Carries one trading account's identity, currency, leverage and balance as an immutable
 * serializable value.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/**
 * The four fields defaulting to null may be absent from decoded input.
 */
@Serializable
data class AccountInfo(
    val login: String,
    val name: String,
    val currency: String,
    val leverage: Double,
    val chosenLeverage: Double? = null,
    val balance: Double,
    val group: String? = null,
    val swapFree: Boolean? = null,
)
