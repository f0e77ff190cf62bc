package com.tallelio.terminal.ui

import androidx.compose.runtime.MutableState
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Quote
import com.tallelio.terminal.core.SymbolSpec
import com.tallelio.terminal.theme.TalleLioColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds nineteen captured values as fields f$0 to f$18.
 */
class `TradeTicketViewKt$$ExternalSyntheticLambda13`(
    @JvmField val `f$0`: SymbolSpec,
    @JvmField val `f$1`: Function1<*, *>,
    @JvmField val `f$2`: TpLadderState,
    @JvmField val `f$3`: Quote,
    @JvmField val `f$4`: CoroutineScope,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: AppModel,
    @JvmField val `f$15`: TerminalUI,
    @JvmField val `f$16`: TalleLioColors,
    @JvmField val `f$17`: Function0<*>,
    @JvmField val `f$18`: MutableState<*>,
) : Function0<Any?> {
    /**
     * Passes every field, in field order, to the named function. The argument order must match
     * that function's parameter list.
     */
    override fun invoke(): Any? =
        `$r8$lambda$6QQp7ivfu_RqXPng1EAYQPm1xzA`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`,
        )
}
