package com.tallelio.terminal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.SecureStore
import com.tallelio.terminal.theme.TalleLioTheme
import com.tallelio.terminal.ui.LocalAppModel
import com.tallelio.terminal.ui.RootView

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = AppModel(Prefs(this), SecureStore(this))
        model.bootstrap()
        setContent {
            TalleLioTheme {
                CompositionLocalProvider(LocalAppModel provides model) { RootView() }
            }
        }
    }
}
