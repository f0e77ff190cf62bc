package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

/**
 * A date carried as epoch milliseconds on the wire, accepting several shapes:
 *   - epoch seconds    (1_700_000_000)
 *   - epoch millis     (1_700_000_000_000)
 *   - sub-second seconds (1700000000.123)
 *   - ISO-8601 instant ("2026-06-04T18:35:00Z")
 */
@Serializable(with = FlexibleDateSerializer::class)
data class FlexibleDate(val epochMillis: Long)
