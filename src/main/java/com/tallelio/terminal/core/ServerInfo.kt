/*
 * Serializable server record whose id is simply its server name.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(
    val serverName: String,
    val type: String,
) {
    val id: String get() = serverName
}
