package com.tallelio.terminal.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView

/**
 * `clickable` without a ripple indication. Plays the [TapFeedback] click sound and a
 * haptic confirmation before calling [onClick].
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    val view = LocalView.current
    // composed gives each use site its own remembered source.
    val interactionSource = remember { MutableInteractionSource() }
    // Rebuilt only when view or onClick changes, so clickable gets the same lambda across
    // recompositions.
    val wrapped = remember(view, onClick) {
        {
            // Sound and haptic come first, so they still play if onClick throws.
            TapFeedback.click()
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onClick()
        }
    }
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = wrapped,
    )
}

/**
 * Same as [clickableNoRipple], but the click can be turned off through [enabled].
 */
fun Modifier.clickableEnabled(enabled: Boolean, onClick: () -> Unit): Modifier = composed {
    val view = LocalView.current
    val interactionSource = remember { MutableInteractionSource() }
    val wrapped = remember(view, onClick) {
        {
            TapFeedback.click()
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onClick()
        }
    }
    // With enabled false, clickable ignores taps, so neither sound nor haptic plays.
    clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = wrapped,
    )
}

/**
 * Listens for taps on this area and clears the current focus, which closes the
 * soft keyboard of a focused text field.
 */
fun Modifier.dismissKeyboardOnTap(): Modifier = composed {
    val focus = LocalFocusManager.current
    val onTap: suspend PointerInputScope.() -> Unit = remember(focus) {
        {
            detectTapGestures(onTap = { focus.clearFocus() })
        }
    }
    // Keyed on Unit, so the tap detector keeps running across recompositions instead of
    // restarting.
    pointerInput(Unit, onTap)
}
