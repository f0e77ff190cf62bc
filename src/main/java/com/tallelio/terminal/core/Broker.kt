/*
 * Serializable broker record; name doubles as id, logo and servers default.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class Broker(
    val name: String,
    val logo: String? = null,
    val servers: Int = 0,
) {
    val id: String get() = name
}
