/*
 * Serializable client settings; missing fields decode as deletion disallowed and no email.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class ClientSettings(
    val canDeleteAccount: Boolean = false,
    val email: String? = null
)
