/*
 * Bundles an account's info and snapshot with its positions, orders, deals, cash operations,
 * quotes, symbols, alerts and server time into one serializable value.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/**
 * Only account and snapshot are required; every other field defaults to empty or null, so input
 * that omits them still decodes.
 */
@Serializable
data class AccountState(
    val account: AccountInfo,
    val snapshot: Snapshot,
    val positions: List<Position> = emptyList(),
    val pending: List<PendingOrder> = emptyList(),
    val history: List<Deal> = emptyList(),
    val operations: List<CashOp> = emptyList(),
    val orderHistory: List<CancelledOrder> = emptyList(),
    val quotes: Map<String, Quote> = emptyMap(),
    val symbols: List<SymbolSpec> = emptyList(),
    val alerts: List<Alert> = emptyList(),
    val serverTime: Double? = null,
)
