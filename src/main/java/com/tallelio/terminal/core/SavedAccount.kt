/*
 * Holds one saved account as serializable data and turns it into a Session, which gets every field
 * except the token.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/**
 * Persisted account record with the token needed to restore its session.
 */
@Serializable
data class SavedAccount(
    val login: String,
    val name: String,
    val brokerName: String,
    val brokerLogo: String? = null,
    val serverName: String,
    val serverType: String? = null,
    val currency: String,
    var leverage: Double,
    var balance: Double,
    var token: String
) {
    val id: String get() = login
    /**
     * A null serverType counts as not demo, and the match ignores case, so "Demo" and "DEMO" both
     * give true.
     */
    val isDemo: Boolean get() = (serverType ?: "").lowercase() == "demo"

    fun toSession(): Session = Session(
        login,
        name,
        brokerName,
        brokerLogo,
        serverName,
        serverType,
        currency,
        leverage,
        balance
    )
}
