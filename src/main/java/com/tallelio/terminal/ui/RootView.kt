/*
 * Top-level screen that fills the window with the mobile background, then cross-fades over 250 ms
 * between a centered 84 dp logo, the login view and the terminal shell according to the app
 * model's phase; taps reaching the outer box clear keyboard focus.
 */
package com.tallelio.terminal.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tallelio.terminal.R
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.theme.MobileBackground

@Composable
fun RootView() {
    val model = LocalAppModel.current
    val focus = LocalFocusManager.current
    // Keyed on Unit, so the tap detector is installed once and survives recompositions.
    Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {
        detectTapGestures { focus.clearFocus() }
    }, contentAlignment = Alignment.TopStart) {
        MobileBackground()
        // Each change of model.phase fades out the old screen while the new one fades in.
        Crossfade(targetState = model.phase, animationSpec = tween(250), label = "phase") { phase ->
            when (phase) {
                AppModel.Phase.LAUNCHING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LogoMark(84.dp) }
                AppModel.Phase.LOGGED_OUT -> LoginView()
                AppModel.Phase.LOGGED_IN -> TerminalShell()
            }
        }
    }
}

/** علامت talleLio با گوشه‌های گرد */
@Composable
fun LogoMark(size: Dp = 54.dp) {
    // Corner radius is 22% of the size, so 84 dp gives about 18.5 dp and rounding scales with the
    // mark.
    Image(painter = painterResource(R.drawable.logo), contentDescription = "talleLio",
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.22f)),
        contentScale = ContentScale.Fit)
}
