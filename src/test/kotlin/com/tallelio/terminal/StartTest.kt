package com.tallelio.terminal

import org.junit.Assert.assertTrue
import org.junit.Test

/** A fresh install shows the sign-in screen; a relaunch with a saved account reopens it. */
class StartTest : AppTest() {
    @Test
    fun freshInstallShowsLogin() {
        launch()
        waitFor("Choose your broker to continue")
    }

    @Test
    fun relaunchReopensSavedAccount() {
        savedAccount("100100", "demo1234")
        launch()
        waitFor("Market")
        // The terminal shows the account's live quotes from the server.
        waitUntil { shown("EURUSD") }
        launch()
        waitFor("Market")
        click("Account")
        waitFor("Dana Demo", substring = true)
        assertTrue(shown("100100", substring = true))
    }
}
