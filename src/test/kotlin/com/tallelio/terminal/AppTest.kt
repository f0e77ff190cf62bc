package com.tallelio.terminal

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.tallelio.stub.StubBroker
import com.tallelio.terminal.core.ApiClient
import com.tallelio.terminal.core.SavedAccount
import com.tallelio.terminal.core.SecureStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Config

/**
 * Base of the app's tests: a fresh stub broker (stubs/server) per test, the app pointed at it through
 * the prefs key tallelio.baseURL, and MainActivity launched the way its users start it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()
    lateinit var broker: StubBroker
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("tallelio.prefs", Context.MODE_PRIVATE)

    /**
     * Applies the global snapshot's pending writes at each of Espresso's idle checks, as Compose's snapshot
     * manager does on a device's main looper: the app writes its state from main-looper tasks (the 70 ms
     * poll), and a write left unapplied keeps Compose from ever reporting idle. It is registered by a rule
     * outside the compose rule, so that it also serves the compose rule's idle check before a test's body.
     */
    private val snapshotApplier = object : IdlingResource {
        override fun getName() = "snapshot-apply"
        override fun isIdleNow(): Boolean { Snapshot.sendApplyNotifications(); return true }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    @get:Rule(order = 0)
    val snapshotApplying = object : ExternalResource() {
        override fun before() { IdlingRegistry.getInstance().register(snapshotApplier) }
        override fun after() { IdlingRegistry.getInstance().unregister(snapshotApplier) }
    }

    @Before
    fun startBroker() {
        broker = StubBroker.start()
        prefs.edit().putString("tallelio.baseURL", broker.baseUrl).commit()
    }

    @After
    fun stopAll() {
        scenario?.close()
        broker.stop()
    }

    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Signs in through the API and keeps the account in the vault, as a past sign-in would have. */
    fun savedAccount(login: String, password: String): SavedAccount {
        val r = runBlocking { ApiClient(broker.baseUrl).login(login, password, null) }
        val s = r.session
        val acct = SavedAccount(s.login, s.name, s.brokerName, s.brokerLogo, s.serverName, s.serverType, s.currency, s.leverage, s.balance, r.token)
        val vault = SecureStore(context)
        val old = vault.get("tallelio.accounts")?.let { Json.decodeFromString<List<SavedAccount>>(it) } ?: emptyList()
        vault.set("tallelio.accounts", Json.encodeToString(old + acct))
        prefs.edit().putString("tallelio.activeLogin", login).commit()
        return acct
    }

    /** Launches signed in to [login] and waits for its first state. */
    fun launchSignedIn(login: String = "100100", password: String = "demo1234") {
        savedAccount(login, password)
        launch()
        waitFor("Market")
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        waitUntil(timeout) { rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Robolectric's paused main looper has a clock of its own that stands still unless moved, so a
     * delay() on Dispatchers.Main (the 70 ms state poll, the toast timer) would never end: each check
     * first moves that clock on by the real time since the last check and runs what came due.
     */
    fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) {
        var last = System.nanoTime()
        rule.waitUntil(timeout) {
            val ms = (System.nanoTime() - last) / 1_000_000
            last += ms * 1_000_000
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
            condition()
        }
    }

    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The first node with this text, or else with this content description. */
    fun node(text: String): SemanticsNodeInteraction {
        val byText = rule.onAllNodesWithText(text, useUnmergedTree = true)
        return if (byText.fetchSemanticsNodes().isNotEmpty()) byText[0] else rule.onAllNodesWithContentDescription(text)[0]
    }

    fun click(text: String) { node(text).performClick(); rule.waitForIdle() }

    /** Types into the input drawn nearest to the given placeholder (or label) text. */
    fun type(placeholder: String, value: String) {
        rule.inputNear(placeholder).performTextInput(value)
        rule.waitForIdle()
    }
}

/** The text input whose centre lies nearest to a node showing [text] (its placeholder or label). */
fun ComposeTestRule.inputNear(text: String): SemanticsNodeInteraction {
    val inputs = onAllNodes(hasSetTextAction(), useUnmergedTree = true)
    val labels = onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot.center }
    val best = inputs.fetchSemanticsNodes().withIndex().minBy { (_, n) -> labels.minOf { (it - n.boundsInRoot.center).getDistance() } }
    return inputs[best.index]
}
