package com.tallelio.terminal.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.tallelio.terminal.core.AppModel

/** The app's root state, provided by MainActivity. */
val LocalAppModel = staticCompositionLocalOf<AppModel> { error("No AppModel provided") }

/** The terminal's UI state (tab, sheets, toasts), provided by TerminalShell. */
val LocalTerminalUI = staticCompositionLocalOf<TerminalUI> { error("No TerminalUI provided") }
