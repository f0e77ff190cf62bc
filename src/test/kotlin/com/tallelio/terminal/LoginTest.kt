package com.tallelio.terminal

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import coil.imageLoader
import com.tallelio.terminal.core.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-in screen driven through MainActivity against the stub broker. */
class LoginTest : AppTest() {
    private fun imageShown(description: String) =
        rule.onAllNodesWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun search(query: String) {
        rule.onNode(hasSetTextAction(), useUnmergedTree = true).performTextReplacement(query)
        rule.waitForIdle()
    }

    /** 3+ characters list the matching brokers with their logo kind; fewer clear the list. */
    @Test
    fun brokerSearch() {
        launch()
        waitFor("Choose your broker to continue")
        search("Tal")
        waitFor("Tallelio Markets")
        assertTrue(shown("2 servers"))
        // The Base64 logo is decoded into an image carrying the broker's name.
        assertTrue(imageShown("Tallelio Markets"))

        search("Ta")
        assertTrue(shown("Type at least 3 characters of the broker or server name"))
        assertFalse(shown("Tallelio Markets"))

        search("North")
        waitFor("Northwind FX")
        // The http logo is fetched from the stub by coil; its success state replaces the initial.
        // Coil keeps only successful loads in its memory cache, so this is the success state, not the
        // empty one (which draws the image slot too).
        val logo = runBlocking { ApiClient(broker.baseUrl).brokers("North").items[0].logo }
        waitUntil { imageShown("Northwind FX") && context.imageLoader.memoryCache!!.keys.any { it.key == logo } }
        assertFalse(shown("N"))

        search("Harbor")
        waitFor("Harbor Capital")
        // No logo: the initial on a tinted square.
        assertTrue(shown("H"))
        assertFalse(imageShown("Harbor Capital"))
    }

    /** Choosing a broker loads its servers; the form checks, the server rejects, then signs in. */
    @Test
    fun chooseBrokerAndSignIn() {
        launch()
        waitFor("Choose your broker to continue")
        search("Tallelio")
        waitFor("Tallelio Markets")
        click("Tallelio Markets")
        waitFor("Select a Server")

        type("Account number", "100100")
        type("Password", "wrong")
        click("Sign In")
        waitFor("Enter your account number, password and select a server")

        click("Select a Server")
        waitFor("TallelioMarkets-Live")
        assertTrue(shown("TallelioMarkets-Demo"))
        click("TallelioMarkets-Demo")
        click("Sign In")
        waitFor("Invalid login or password")

        rule.inputNear("Password").performTextReplacement("demo1234")
        click("Sign In")
        waitFor("Market")
        waitFor("EURUSD")
        assertEquals("100100", prefs.getString("tallelio.activeLogin", null))
        // The new session registered this install's push token with the server.
        waitUntil { broker.pushTokens("100100").isNotEmpty() }
    }

    /** An email without "@" keeps the button off; the server's refusal shows; a valid form opens the account. */
    @Test
    fun openDemoAccount() {
        launch()
        waitFor("Open a Free talleLio Demo Account →")
        click("Open a Free talleLio Demo Account →")
        waitFor("Create Demo Account")
        type("e.g. Alex Morgan", "Alex Morgan")
        type("you@email.com", "alex.example.com")
        rule.onNodeWithText("Create Demo Account").assertIsNotEnabled()

        rule.inputNear("Email").performTextReplacement("alex@example")
        click("Create Demo Account")
        waitFor("Invalid email address")

        rule.inputNear("Email").performTextReplacement("alex@example.com")
        click("$10,000")
        click("$50,000")
        click("1:100")
        click("1:200")
        click("Create Demo Account")
        waitFor("Market")
        val login = prefs.getString("tallelio.activeLogin", null)!!
        val account = broker.accountState(login)!!.account
        assertEquals("Alex Morgan", account.name)
        assertEquals(50_000.0, account.balance, 0.0)
        assertEquals(200.0, account.leverage, 0.0)
        click("Account")
        waitFor("Alex Morgan", substring = true)
    }
}
