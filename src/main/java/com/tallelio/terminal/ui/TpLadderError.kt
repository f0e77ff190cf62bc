/*
 * Plain exception that carries only a message string.
 */
package com.tallelio.terminal.ui

class TpLadderError(message: String) : Exception(message)
