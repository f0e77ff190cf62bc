package com.tallelio.terminal

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.tallelio.terminal.core.ApiClient
import com.tallelio.terminal.core.ApiError
import com.tallelio.terminal.core.SavedAccount
import com.tallelio.terminal.core.SecureStore
import com.tallelio.terminal.theme.Fmt
import com.tallelio.terminal.ui.startOfDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** History, the Account tab and push registration, driven through MainActivity. */
class AccountTest : AppTest() {
    private val day = 86_400_000L

    /** A zone off UTC, where the date picker's UTC midnights and the range's local midnights differ. */
    @Before
    fun offUtc() = TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))

    /** Invokes the click of the first clickable node showing [text] (also when it lies under the tab bar). */
    private fun tap(text: String, substring: Boolean = false, idle: Boolean = true) {
        waitUntil { rule.onAllNodes(hasText(text, substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text, substring) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        if (idle) rule.waitForIdle()
    }

    /**
     * Under the test rule's unconfined dispatcher a screen's coroutine goes on after its IO call on the
     * IO thread, where on a device it is back on the main one: until [done] (the vault shows the account
     * change that coroutine makes) and a moment after, for the activation that follows the vault write,
     * the main looper is left still, so the polling there can't race it.
     */
    private fun awaitOffMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
    }

    /** Runs only the main-thread work already due until [cond]: the looper's clock stands, so the 70 ms poll waits. */
    private fun runDueUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
    }

    /** The sign-out icon of a saved account's row: the clickable after the row's text. */
    private fun signOutIcon(login: String) =
        rule.onAllNodes(hasText("$login · ", substring = true) and hasClickAction())[0].onChildren().filterToOne(hasClickAction())

    private fun installToken() = context.getSharedPreferences("firebase.messaging.stand-in", Context.MODE_PRIVATE).getString("token", null)

    private fun vaultLogins() = SecureStore(context).get("tallelio.accounts")
        ?.let { Json.decodeFromString<List<SavedAccount>>(it).map { a -> a.login } } ?: emptyList()

    /** The login flow (LoginView), on the start screen or in the Connect Another Account sheet. */
    private fun signInThroughUi(query: String, brokerName: String, server: String, login: String, password: String) {
        type("Search broker…", query)
        tap(brokerName)
        tap("Select a Server")
        tap(server)
        type("Account number", login)
        type("Password", password)
        tap("Sign In", idle = false)
        awaitOffMain { login in vaultLogins() }
    }

    @Test
    fun historyByPeriodAndCustomRange() {
        val acct = savedAccount("100100", "demo1234")
        val api = ApiClient(broker.baseUrl, acct.token)
        runBlocking {
            api.closePosition(api.placeMarketOrder("EURUSD", "buy", 1.0, null, null, null).positions.first().id)
            api.cancelPending(api.placePendingOrder("EURUSD", "buy", "limit", 1.0, 0.5, null, null).pending.first().id)
        }
        val server = broker.accountState("100100")!!
        val netPl = Fmt.money(server.history.sumOf { it.pnl }, "USD", signed = true)
        launch()
        waitFor("Market")
        click("History")
        waitFor("Limit · 0.5")
        // The deal, the cancelled order and the initial deposit, with the server's sums.
        assertTrue(shown("Cancelled") && shown("Initial deposit") && shown(netPl))
        assertTrue(shown(Fmt.money(server.operations.sumOf { it.amount }, "USD")))
        tap("Today")
        assertTrue(shown(netPl) && shown("Limit · 0.5"))
        // Custom: To moved back to yesterday with the calendar leaves nothing from today.
        tap("Custom")
        val now = System.currentTimeMillis()
        tap(Fmt.date(startOfDay(now + day)))
        val cal = Calendar.getInstance()
        val tomorrowMonth = cal.apply { timeInMillis = now + day }.get(Calendar.MONTH)
        if (cal.apply { timeInMillis = now - day }.get(Calendar.MONTH) != tomorrowMonth) click("Change to previous month")
        tap(SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(now - day), substring = true)
        waitFor("No history in this period")
        assertFalse(shown(netPl) || shown("Limit · 0.5"))
        assertEquals(2, rule.onAllNodes(hasText(Fmt.date(startOfDay(now - day)))).fetchSemanticsNodes().size) // From and To
        assertEquals(3, rule.onAllNodes(hasText("0.00 USD")).fetchSemanticsNodes().size)
        // The chosen range is kept.
        assertEquals("CUSTOM", prefs.getString("tallelio.historyRange", null))
        launch()
        waitFor("Market")
        click("History")
        waitFor("From")
    }

    @Test
    fun accountCardShowsLiveNumbersAndLogo() {
        val acct = savedAccount("300300", "north1234")
        // The vault still holds an older leverage: the card shows the live one.
        SecureStore(context).set("tallelio.accounts", Json.encodeToString(listOf(acct.copy(leverage = 1.0))))
        launch()
        waitFor("Market")
        click("Account")
        waitFor("1:200")
        for (t in listOf("300300", "Nora North", "USD", "NorthwindFX-Demo", "Demo")) assertTrue(t, shown(t))
        // The broker's name with its logo (the stub serves it over http), in the card and the accounts row.
        assertTrue(shown("Northwind FX"))
        waitUntil { rule.onAllNodes(hasContentDescription("Northwind FX")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun switchConnectAndSignOutAccounts() {
        savedAccount("100100", "demo1234")
        savedAccount("200200", "live1234")
        launch()
        waitFor("Market")
        click("Account")
        waitFor("Leo Live")
        // Switch: the card and the remembered active login follow; the activation registers push.
        tap("100100 · Dana Demo", substring = true)
        waitFor("Dana Demo")
        assertEquals("100100", prefs.getString("tallelio.activeLogin", null))
        waitUntil { broker.pushTokens("100100").isNotEmpty() }
        // Connect another account through the login flow in a sheet.
        tap("Connect Another Account")
        signInThroughUi("North", "Northwind FX", "NorthwindFX-Demo", "300300", "north1234")
        waitFor("Nora North")
        assertEquals(listOf("100100", "200200", "300300"), vaultLogins())
        // Sign out another account: confirm sheet, the row goes, the active one stays.
        assertTrue(broker.pushTokens("200200").isNotEmpty())
        signOutIcon("200200").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Sign out of 200200?")
        tap("Sign Out")
        waitUntil { !shown("200200 · Leo Live", substring = true) }
        assertTrue(shown("Nora North"))
        assertEquals(listOf("100100", "300300"), vaultLogins())
        waitUntil { broker.pushTokens("200200").isEmpty() }
        // Sign out the active account: the next saved one opens.
        signOutIcon("300300").performSemanticsAction(SemanticsActions.OnClick)
        tap("Sign Out")
        waitFor("Dana Demo")
        assertEquals("100100", prefs.getString("tallelio.activeLogin", null))
        waitUntil { broker.pushTokens("300300").isEmpty() }
    }

    @Test
    fun notificationSwitchKeptAndObeyed() {
        val acct = savedAccount("100100", "demo1234")
        val api = ApiClient(broker.baseUrl, acct.token)
        launch()
        waitFor("Market")
        click("Account")
        waitFor("Trade Opened / Closed")
        rule.onAllNodes(isToggleable())[2].performSemanticsAction(SemanticsActions.OnClick)
        assertFalse(prefs.getBoolean("tallelio.notif.openClose", true))
        // Kept across a relaunch.
        launch()
        waitFor("Market")
        click("Account")
        waitFor("Trade Opened / Closed")
        rule.onAllNodes(isToggleable())[2].assertIsOff()
        // Obeyed: a position opened on the server shows no toast while the switch is off...
        runBlocking { api.placeMarketOrder("EURUSD", "buy", 1.0, null, null, null) }
        click("Trade")
        waitFor("Modify")
        assertFalse(shown("EURUSD opened", substring = true))
        // ...and shows one once it is on again.
        click("Account")
        rule.onAllNodes(isToggleable())[2].performSemanticsAction(SemanticsActions.OnClick)
        runBlocking { api.placeMarketOrder("EURUSD", "buy", 2.0, null, null, null) }
        waitFor("Buy 2.00 EURUSD opened")
    }

    @Test
    fun changePasswordMismatchServerErrorThenSuccess() {
        launchSignedIn("100100", "demo1234")
        click("Account")
        tap("Change Password")
        waitFor("Update Password")
        val field = { i: Int -> rule.onAllNodes(hasSetTextAction())[i] }
        field(0).performTextReplacement("wrong-password")
        field(1).performTextReplacement("brand-new-pass-1")
        field(2).performTextReplacement("brand-new-pass-2")
        // A mismatched confirmation keeps the button disabled.
        val button = { rule.onAllNodes(hasText("Update Password") and hasClickAction())[0] }
        button().assertIsNotEnabled()
        field(2).performTextReplacement("brand-new-pass-1")
        button().assertIsEnabled()
        // The server refuses a wrong current password, and its message is shown.
        tap("Update Password")
        waitFor("Current password is incorrect")
        field(0).performTextReplacement("demo1234")
        tap("Update Password")
        waitFor("Password changed.")
        // The server now refuses the old password and accepts the new one.
        val err = runCatching { runBlocking { ApiClient(broker.baseUrl).login("100100", "demo1234", null) } }.exceptionOrNull()
        assertEquals("Invalid login or password", (err as ApiError.Server).msg)
        runBlocking { ApiClient(broker.baseUrl).login("100100", "brand-new-pass-1", null) }
    }

    @Test
    fun deleteDemoAccountLeadsToNextAccountThenLogin() {
        savedAccount("100100", "demo1234")
        savedAccount("300300", "north1234")
        launch()
        waitFor("Market")
        click("Account")
        tap("Delete This Demo Account")
        waitFor("Delete demo account 300300?")
        tap("Delete Permanently", idle = false)
        // The server no longer knows the deleted account, and the next saved one opens.
        runDueUntil { broker.accountState("300300") == null }
        awaitOffMain { vaultLogins() == listOf("100100") }
        waitFor("Dana Demo")
        assertNull(broker.accountState("300300"))
        assertEquals(listOf("100100"), vaultLogins())
        tap("Delete This Demo Account")
        tap("Delete Permanently", idle = false)
        runDueUntil { broker.accountState("100100") == null }
        awaitOffMain { vaultLogins().isEmpty() }
        waitFor("Choose your broker to continue")
        assertNull(broker.accountState("100100"))
        assertTrue(vaultLogins().isEmpty())
    }

    @Test
    fun aboutCardShowsManifestVersion() {
        launchSignedIn()
        click("Account")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        assertEquals("1.0", version)
        waitFor("Version $version")
    }

    @Test
    fun pushTokenRegisteredOnLoginUnregisteredOnLogout() {
        launch()
        signInThroughUi("Tall", "Tallelio Markets", "TallelioMarkets-Demo", "100100", "demo1234")
        waitFor("Market")
        waitUntil { broker.pushTokens("100100").isNotEmpty() }
        assertEquals(setOf(installToken()), broker.pushTokens("100100"))
        // Signing out of the last account shows the login screen and unregisters the token.
        click("Account")
        signOutIcon("100100").performSemanticsAction(SemanticsActions.OnClick)
        tap("Sign Out")
        waitFor("Choose your broker to continue")
        waitUntil { broker.pushTokens("100100").isEmpty() }
    }
}
