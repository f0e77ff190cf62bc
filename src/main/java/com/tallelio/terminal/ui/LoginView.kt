package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.tallelio.terminal.core.Broker
import com.tallelio.terminal.core.ServerInfo
import com.tallelio.terminal.theme.LocalTalleLioColors
import java.util.concurrent.ConcurrentHashMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Minimum trimmed query length before brokers are looked up.
 */
private const val MIN_BROKER_QUERY = 3

private val logoBitmapCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Only one step is rendered at a time, and error persists across switches unless cleared.
 */
private enum class LoginStep { BROKER, CREDENTIALS, DEMO }

@Composable
fun LoginView(onCancel: (() -> Unit)? = null) {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(LoginStep.BROKER) }
    var brokerQuery by remember { mutableStateOf("") }
    var brokers by remember { mutableStateOf(emptyList<Broker>()) }
    var brokersLoading by remember { mutableStateOf(false) }
    var selectedBroker by remember { mutableStateOf<Broker?>(null) }
    var servers by remember { mutableStateOf(emptyList<ServerInfo>()) }
    var selectedServer by remember { mutableStateOf("") }
    var loginId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    var demoAvailable by remember { mutableStateOf(true) }
    var demoName by remember { mutableStateOf("") }
    var demoEmail by remember { mutableStateOf("") }
    var demoDeposit by remember { mutableStateOf(10000.00) }
    var demoLeverage by remember { mutableStateOf(100.00) }

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Shows the message under the form and plays the error tone.
    val fail: (String) -> Unit = { message ->
        error = message
        TapFeedback.errorTone()
    }

    var searchJob by remember { mutableStateOf<Job?>(null) }

    // Stays true until the API answers, so the demo option is offered from the first frame.
    LaunchedEffect(Unit) { demoAvailable = model.api.demoAvailable() }

    // Starts a broker lookup for the typed query, replacing any lookup still running.
    fun scheduleSearch(query: String) {
        // Cancelled first so an earlier lookup stops instead of running alongside the one for the
        // newer query.
        searchJob?.cancel()
        val trimmed = query.trim()
        // Queries shorter than MIN_BROKER_QUERY after trimming send no request. For example, "ab "
        // trims to "ab", which clears the list and hides the spinner.
        if (trimmed.length < MIN_BROKER_QUERY) {
            brokers = emptyList()
            brokersLoading = false
            return
        }
        searchJob = scope.launch {
            brokersLoading = true
            try {
                brokers = model.api.brokers(trimmed)
            } catch (e: Exception) {
                brokers = emptyList()
            }
            brokersLoading = false
        }
    }

    fun chooseBroker(broker: Broker) {
        // Clearing the previous broker's servers before the fetch keeps a stale list out of view.
        // The step only advances on success, so a failure leaves the user on the broker step with
        // the error shown.
        selectedServer = ""; error = null; servers = emptyList()
        selectedBroker = broker
        scope.launch {
            try {
                val fetched = model.api.servers(broker.id, broker.tradeUrl)
                servers = fetched
                // The first server is preselected. An empty list leaves the selection as "", which
                // signIn rejects.
                selectedServer = fetched.firstOrNull()?.id.orEmpty()
                step = LoginStep.CREDENTIALS
            } catch (e: Exception) { fail(e.message ?: "Couldn't load servers") }
        }
    }

    fun signIn() {
        val trimmed = loginId.trim()
        // Only the account number is trimmed. The password is checked and sent exactly as typed.
        if (trimmed.isEmpty() || password.isEmpty() || selectedServer.isEmpty()) {
            fail("Enter your account number, password and select a server")
            return
        }
        error = null; busy = true
        scope.launch {
            try {
                model.login(trimmed, password, selectedServer)
                // On success the view closes through the same callback as back. When onCancel is
                // null, it simply stays up.
                onCancel?.invoke()
            } catch (e: Exception) { fail(e.message ?: "Sign-in failed") }
            // Runs after both success and failure, because fail returns normally, so the form is
            // never left disabled.
            busy = false
        }
    }

    fun createDemo() {
        val email = demoEmail.trim()
        // With no name typed, the part before "@" is used, so "abc@host" gives "abc". An email
        // that starts with "@" falls back to "Demo".
        val name = demoName.trim().ifEmpty {
            email.substringBefore("@").ifEmpty { "Demo" }
        }
        // The only email check is a non-empty value containing "@".
        if (email.isEmpty() || !email.contains("@")) {
            fail("Enter a valid email address")
            return
        }
        error = null; busy = true
        scope.launch {
            try {
                model.createDemo(name, email, demoDeposit, demoLeverage)
                onCancel?.invoke()
            } catch (e: Exception) { fail(e.message ?: "Couldn't create a demo") }
            busy = false
        }
    }

    // Scrolling together with imePadding keeps the lower fields reachable while the keyboard is
    // open.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .dismissKeyboardOnTap()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center
    ) {
        // The width is capped at 440dp so the card doesn't stretch on tablets, while filling
        // narrower screens.
        Column(
            modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth().padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(colors.cardFill)
                    .border(1.dp, colors.cardBorder, RoundedCornerShape(26.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when (step) {
                    LoginStep.BROKER -> BrokerStep(
                        model = model,
                        hasAccounts = model.accounts.isNotEmpty(),
                        onBack = onCancel,
                        brokerQuery = brokerQuery,
                        onQueryChange = { q ->
                            brokerQuery = q
                            scheduleSearch(q)
                        },
                        brokers = brokers,
                        loading = brokersLoading,
                        onSelect = ::chooseBroker,
                        demoAvailable = demoAvailable,
                        onDemo = { step = LoginStep.DEMO; error = null }
                    )
                    LoginStep.CREDENTIALS -> CredentialsStep(
                        broker = selectedBroker, servers = servers, server = selectedServer,
                        onServer = { selectedServer = it }, loginId = loginId, onLoginId = { loginId = it },
                        password = password, onPassword = { password = it }, busy = busy,
                        onBack = { step = LoginStep.BROKER },
                        onSubmit = ::signIn
                    )
                    LoginStep.DEMO -> DemoStep(
                        name = demoName, onName = { demoName = it },
                        email = demoEmail, onEmail = { demoEmail = it },
                        deposit = demoDeposit, onDeposit = { demoDeposit = it },
                        leverage = demoLeverage, onLeverage = { demoLeverage = it },
                        busy = busy, onBack = { step = LoginStep.BROKER },
                        onSubmit = ::createDemo
                    )
                }
                // Shown under whichever step is active. Going back from credentials or demo does
                // not clear it.
                error?.let { ErrorNote(it) }
            }
            Text("© 2026 Northwind Markets", color = colors.textFaint, fontSize = 12.sp)
        }
    }
}
