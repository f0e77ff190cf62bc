/*
 * Serializable record of one tradable symbol's settings; its id property simply returns sym.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.Serializable

@Serializable
data class SymbolSpec(
    val sym: String, val name: String, val digits: Int, val group: String,
    val contract: Double, val minLot: Double, val maxLot: Double, val lotStep: Double,
    val open: Boolean
) { val id: String get() = sym }
