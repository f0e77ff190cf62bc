package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

// ── Кошелёк ──────────────────────────────────────────────────────────────────

@Serializable
data class CashOp(
    val id: Int,
    val type: String,
    val amount: Double,
    val note: String? = null,
    @Serializable(with = FlexibleDateSerializer::class) val at: FlexibleDate? = null,
)
