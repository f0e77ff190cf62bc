/*
 * Serializable list of brokers with a total, both defaulting when absent.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class BrokersResponse(
    val items: List<Broker> = emptyList(),
    val total: Int = 0,
)
