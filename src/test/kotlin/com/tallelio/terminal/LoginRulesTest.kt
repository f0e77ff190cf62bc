package com.tallelio.terminal

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.SecureStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The vault rules sign-in rests on: completeLogin keeps the account, bootstrap restores it on relaunch. */
class LoginRulesTest : AppTest() {
    private fun relaunched() = AppModel(Prefs(context), SecureStore(context)).also { it.bootstrap() }

    private fun AppModel.signIn(login: String, password: String) {
        val r = runBlocking { api.login(login, password, null) }
        completeLogin(r.session, r.token)
    }

    @Test
    fun vaultRestoreOnRelaunch() {
        // Nothing saved: the sign-in screen.
        assertEquals(AppModel.Phase.LOGGED_OUT, relaunched().phase)

        val first = AppModel(Prefs(context), SecureStore(context))
        first.signIn("100100", "demo1234")
        first.signIn("300300", "north1234")
        first.signIn("100100", "demo1234") // signing in again replaces the saved entry
        assertEquals(listOf("100100", "300300"), first.accounts.map { it.login })

        // Relaunch reopens the account signed in last, with its token.
        val again = relaunched()
        assertEquals(AppModel.Phase.LOGGED_IN, again.phase)
        assertEquals("100100", again.session?.login)
        assertEquals(first.accounts[0].token, again.api.token)
        assertEquals(2, again.accounts.size)
        // A switch is remembered too.
        again.switchTo("300300")
        assertEquals("300300", relaunched().session?.login)

        // An active login that is no longer in the vault falls back to the first saved account.
        prefs.edit().putString("tallelio.activeLogin", "999999").commit()
        assertEquals("100100", relaunched().session?.login)

        // An unreadable vault yields no accounts.
        SecureStore(context).set("tallelio.accounts", "{not json")
        val broken = relaunched()
        assertEquals(AppModel.Phase.LOGGED_OUT, broken.phase)
        assertNull(broken.session)
    }
}
