package com.tallelio.terminal

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tallelio.stub.StubBroker
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Not a test: starts the app for a person. `mvn test -Dtest=RunApp [-Dsteps="..."] [-Dsettle=800]`
 * starts the stub broker server (stubs/server), points the app at it (prefs key tallelio.baseURL),
 * launches MainActivity, prints every window's semantics tree after each step and, with native graphics
 * (`-Drobolectric.graphicsMode=NATIVE`, x86-64 only), writes target/screenshots/run-NN.png. Steps are
 * separated by ';': `click:Text` (a node's text, or else its content description),
 * `type:Placeholder=value` (the input nearest that placeholder text), `wait:Text`.
 * Surefire's default includes skip this class in a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    /** A screen's coroutines resume on the main thread after an API call, as on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(effectContext = Dispatchers.Main)
    private var step = 0

    /**
     * The paused main looper's clock and the compose clock (a screen's delay(), such as the broker
     * search's) move on with the real time, so polling and timers run.
     */
    private fun pause(ms: Long) {
        Thread.sleep(ms)
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        rule.mainClock.advanceTimeBy(ms)
    }

    private fun show(label: String) {
        pause(System.getProperty("settle", "800").toLong())
        rule.waitForIdle()
        val name = "run-%02d".format(step++)
        println("=== $name: $label")
        val roots = rule.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString(maxDepth = Int.MAX_VALUE)) }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) Screenshots.capture(name)
    }

    @Test
    fun run() {
        val broker = StubBroker.start()
        try {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tallelio.prefs", Context.MODE_PRIVATE)
                .edit().putString("tallelio.baseURL", broker.baseUrl).commit()
            ActivityScenario.launch(MainActivity::class.java).use {
                show("started")
                System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { s ->
                    val arg = s.substringAfter(':')
                    when (s.substringBefore(':')) {
                        "click" -> {
                            val byText = rule.onAllNodesWithText(arg, useUnmergedTree = true)
                            (if (byText.fetchSemanticsNodes().isNotEmpty()) byText else rule.onAllNodesWithContentDescription(arg))[0].performClick()
                        }
                        "type" -> rule.inputNear(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                        "wait" -> repeat(150) {
                            if (rule.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isEmpty()) {
                                pause(100)
                            }
                        }
                    }
                    show(s)
                }
            }
        } finally {
            broker.stop()
        }
    }
}
