/*
 * Holds the toast content; the nanoTime default id keeps messages distinct even when text, icon
 * and tint repeat.
 */
package com.tallelio.terminal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ToastMessage(
    val text: String,
    val icon: ImageVector = Icons.Filled.CheckCircle,
    val tint: Color? = null,
    val id: Long = System.nanoTime(),
)
