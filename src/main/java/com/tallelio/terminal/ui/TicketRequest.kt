/*
 * Holds order ticket parameters; each instance takes a new id from a process-wide counter, so
 * otherwise identical requests compare unequal.
 */
package com.tallelio.terminal.ui

data class TicketRequest(
    val symbol: String,
    val side: String? = null,
    val pending: Boolean = false,
    val volume: Double? = null,
    val price: Double? = null,
    val id: Long = nextId(),
) {
    companion object {
        private var counter = 0L
        private fun nextId(): Long {
            counter += 1
            return counter
        }
    }
}
