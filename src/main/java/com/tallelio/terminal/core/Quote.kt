package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/** Latest bid/ask of one symbol, as carried in AccountState.quotes. */
@Serializable
data class Quote(val bid: Double, val ask: Double)
