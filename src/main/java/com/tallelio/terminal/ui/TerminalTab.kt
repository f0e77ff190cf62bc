/*
 * Lists the five terminal tabs in their declared order.
 */
package com.tallelio.terminal.ui

enum class TerminalTab { QUOTES, CHART, TRADE, HISTORY, SETTINGS }
