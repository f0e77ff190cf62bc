/*
 * Serializable account session holding login, broker, server, currency, leverage and balance, and
 * deriving a demo flag from the server type.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val login: String,
    val name: String,
    val brokerName: String,
    val brokerLogo: String? = null,
    val serverName: String,
    val serverType: String? = null,
    val currency: String,
    val leverage: Double,
    val balance: Double,
) {
    /**
     * A null serverType becomes empty and yields false, while "Demo" or "DEMO" match after
     * lowercasing.
     */
    val isDemo: Boolean get() = (serverType ?: "").lowercase() == "demo"
}
