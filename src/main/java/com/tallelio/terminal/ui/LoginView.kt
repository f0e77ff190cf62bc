/*
 * Renders a login screen that moves through three steps (broker search, account credentials, demo
 * sign-up), chosen by a LoginStep value held in LoginView. LoginView owns all form and progress
 * state as remembered MutableStates and passes plain values and callbacks down to the step
 * composables. The private helper functions receive those states, launch coroutines in the view's
 * scope to search brokers, load servers, sign in or create a demo, and write the results back.
 * Both sign-in paths end by setting the API client's token, passing session and token to
 * completeLogin, then invoking onCancel. BrokerLogo draws a logo from a data URI, an http(s) URL
 * or a relative path, caching decoded data-URI bitmaps for the whole process.
 */
package com.tallelio.terminal.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Broker
import com.tallelio.terminal.core.ServerInfo
import com.tallelio.terminal.theme.LocalTalleLioColors
import java.text.DecimalFormat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Minimum trimmed query length before a broker search runs; scheduleSearch and the empty-state
 * hint both compare against it, though the hint text spells out the number 3 itself.
 */
private const val MIN_BROKER_QUERY = 3

// Decoded data-URI logos, keyed by the full URI.
private val logoBitmapCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Which card LoginView shows: BROKER is the entry step, CREDENTIALS follows choosing a broker, and
 * DEMO is reached from the broker step's demo link.
 */
private enum class LoginStep { BROKER, CREDENTIALS, DEMO }

/**
 * Holds every piece of login state so that switching steps keeps what was typed: going back from
 * credentials to the broker list and choosing a broker again keeps the account number and
 * password, because only the server fields are reset.
 */
@Composable
fun LoginView(onCancel: (() -> Unit)? = null) {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    // Starts on BROKER each time the view enters composition, since the state is remembered rather
    // than saved.
    val step = remember { mutableStateOf(LoginStep.BROKER) }
    var brokerQuery by remember { mutableStateOf("") }
    val brokers = remember { mutableStateOf(emptyList<Broker>()) }
    val brokersLoading = remember { mutableStateOf(false) }
    val selectedBroker = remember { mutableStateOf<Broker?>(null) }
    val servers = remember { mutableStateOf(emptyList<ServerInfo>()) }
    // Holds a ServerInfo.serverName; the empty string means no server is chosen, which signIn
    // rejects.
    val selectedServer = remember { mutableStateOf("") }
    val loginId = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    // Starts true, so the demo link shows until demoAvailable() returns false.
    var demoAvailable by remember { mutableStateOf(true) }
    val demoName = remember { mutableStateOf("") }
    val demoEmail = remember { mutableStateOf("") }
    // The defaults 10000 and 100 match entries in DemoStep's balance and leverage menus, so the
    // fields open on a listed choice.
    val demoDeposit = remember { mutableStateOf(10000.00) }
    val demoLeverage = remember { mutableStateOf(100.00) }

    // Shared by the credentials and demo steps; it drives the button spinner while a request runs
    // and is reset after success or failure.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Shows the message under the form and plays the error tone.
    val fail: (String) -> Unit = { message ->
        error.value = message
        TapFeedback.errorTone()
    }

    // Keeps the pending debounced search so the next keystroke can cancel it; held in state so it
    // survives recomposition.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    // Keyed on Unit, so availability is checked once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { demoAvailable = model.api.demoAvailable() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .dismissKeyboardOnTap()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center
    ) {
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
                // Only the current step's composable is shown; the error note below it is shared,
                // so a message set in one step stays visible after switching until something
                // clears it.
                when (step.value) {
                    // The cancel bar needs both an existing account and a non-null onCancel; on a
                    // first login with no accounts it is hidden. Each query change updates the
                    // text right away and then reschedules the search.
                    LoginStep.BROKER -> BrokerStep(
                        model = model,
                        showCancel = model.accounts.isNotEmpty(),
                        onBack = onCancel,
                        brokerQuery = brokerQuery,
                        onQueryChange = { q ->
                            brokerQuery = q
                            scheduleSearch(scope, searchJob, brokers, brokersLoading, model, q)
                        },
                        brokers = brokers.value,
                        searching = brokersLoading.value,
                        onSelect = { b -> chooseBroker(scope, selectedBroker, selectedServer, servers, error, step, model, fail, b) },
                        showDemo = demoAvailable,
                        onOpenDemo = { step.value = LoginStep.DEMO; error.value = null }
                    )
                    // Going back only changes the step: it does not clear the error, the selected
                    // broker or the typed credentials.
                    LoginStep.CREDENTIALS -> CredentialsStep(
                        broker = selectedBroker.value, servers = servers.value, server = selectedServer.value,
                        onServer = { selectedServer.value = it }, account = loginId.value, onAccount = { loginId.value = it },
                        password = password.value, onPassword = { password.value = it }, loading = busy.value,
                        onBack = { step.value = LoginStep.BROKER },
                        onSignIn = { signIn(scope, error, busy, model, onCancel, fail, loginId, password, selectedServer) }
                    )
                    // Opening this step clears any error, but leaving it with Back keeps the
                    // entered name, email, deposit and leverage.
                    LoginStep.DEMO -> DemoStep(
                        name = demoName.value, onNameChange = { demoName.value = it },
                        email = demoEmail.value, onEmailChange = { demoEmail.value = it },
                        deposit = demoDeposit.value, onDeposit = { demoDeposit.value = it },
                        leverage = demoLeverage.value, onLeverage = { demoLeverage.value = it },
                        loading = busy.value, onBack = { step.value = LoginStep.BROKER },
                        onCreate = { createDemo(scope, error, busy, model, onCancel, fail, demoName, demoEmail, demoDeposit, demoLeverage) }
                    )
                }
                // Placed inside the card, after whichever step is shown.
                error.value?.let { ErrorNote(it) }
            }
            Text("© 2026 Northwind Markets", color = colors.textFaint, fontSize = 12.sp)
        }
    }
}

/**
 * Debounces the broker search: each call cancels the previous job, and only a query that stays
 * unchanged for 250 ms reaches the API. For example, typing "abc" and then "abcd" within 250 ms
 * cancels the "abc" job, so only "abcd" is sent.
 */
private fun scheduleSearch(
    scope: CoroutineScope,
    searchJobState: MutableState<Job?>,
    brokers: MutableState<List<Broker>>,
    searching: MutableState<Boolean>,
    model: AppModel,
    query: String
) {
    // Cancelled even when the new query is too short, so a pending search cannot fill the list
    // after the field was cleared.
    searchJobState.value?.cancel()
    val q = query.trim()
    // The length check uses the trimmed text: "  ab " trims to "ab", which has length 2, so the
    // list is emptied and no request is made.
    if (q.length < MIN_BROKER_QUERY) {
        brokers.value = emptyList()
        searching.value = false
        return
    }
    // Set before the delay, so the spinner shows during the debounce wait as well as the request;
    // earlier results stay visible meanwhile.
    searching.value = true
    searchJobState.value = scope.launch {
        delay(250)
        // A failed request leaves the previous list unchanged; only a successful reply replaces
        // it.
        try { brokers.value = model.api.brokers(q).items } catch (e: Exception) {}
        // Runs after both success and failure, so the spinner stops either way.
        searching.value = false
    }
}

/**
 * After a broker is chosen, move to the credentials step and fetch its server list. When there is
 * exactly one server, it is selected automatically.
 */
private fun chooseBroker(
    scope: CoroutineScope,
    selectedBroker: MutableState<Broker?>,
    selectedServer: MutableState<String>,
    servers: MutableState<List<ServerInfo>>,
    error: MutableState<String?>,
    step: MutableState<LoginStep>,
    model: AppModel,
    fail: (String) -> Unit,
    broker: Broker
) {
    // Clearing the previous server choice and list first means a server from an earlier broker can
    // never be sent with this one.
    selectedBroker.value = broker
    selectedServer.value = ""
    servers.value = emptyList()
    error.value = null
    // The step changes before the server list arrives; until it does, CredentialsStep hides the
    // server picker because the list is empty.
    step.value = LoginStep.CREDENTIALS
    scope.launch {
        try {
            // Servers are looked up by the broker's name.
            val list = model.api.servers(broker.name)
            servers.value = list
            // With two or more servers the selection stays empty, and with zero the picker stays
            // hidden and signIn will reject the empty server.
            if (list.size == 1) {
                selectedServer.value = list[0].serverName
            }
        } catch (e: Exception) {
            // A failure keeps the user on the credentials step, with the error shown under the
            // form.
            fail(e.localizedMessage ?: "Couldn't load servers")
        }
    }
}

/**
 * Validates the three inputs on the calling thread, then logs in from a coroutine; the server
 * value must be one picked in CredentialsStep or chosen automatically by chooseBroker.
 */
private fun signIn(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    model: AppModel,
    onCancel: (() -> Unit)?,
    fail: (String) -> Unit,
    loginId: MutableState<String>,
    password: MutableState<String>,
    selectedServer: MutableState<String>
) {
    // An account of only spaces enables the button (which tests the raw text) but trims to empty
    // here and is rejected.
    val trimmed = loginId.value.trim()
    // Only the account number is trimmed. The password is checked and sent exactly as typed.
    // With several servers none is preselected, so an empty selection is rejected here.
    if (trimmed.isEmpty() || password.value.isEmpty() || selectedServer.value.isEmpty()) {
        fail("Enter your account number, password and select a server")
        return
    }
    // An earlier message is cleared only after validation passes; a failed validation replaces it
    // instead.
    error.value = null
    // busy is set before the coroutine starts, so the button shows loading at once.
    busy.value = true
    scope.launch {
        try {
            // Values are read from the states when the request is built, after validation.
            val r = model.api.login(
                trimmed,
                password.value,
                selectedServer.value
            )
            model.api.token = r.token
            model.completeLogin(r.session, r.token)
            // On success the view closes through the same callback as back. When onCancel is
            // null, completeLogin's phase change replaces it with the terminal.
            onCancel?.invoke()
        } catch (e: Exception) {
            fail(e.localizedMessage ?: "Sign-in failed")
        }
        // Reached after success and after a caught failure, so the button never stays in its
        // loading state after either.
        busy.value = false
    }
}

// Creates a demo account from the entered form values and logs in with it.
private fun createDemo(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    model: AppModel,
    onCancel: (() -> Unit)?,
    fail: (String) -> Unit,
    demoName: MutableState<String>,
    demoEmail: MutableState<String>,
    demoDeposit: MutableState<Double>,
    demoLeverage: MutableState<Double>,
) {
    val email = demoEmail.value.trim()
    val name = demoName.value.trim().ifEmpty {
        email.substringBefore("@").ifEmpty { "Demo" }
    }
    // This only checks for an "@" in the trimmed email; DemoStep's button tests the untrimmed text
    // the same way.
    if (email.isEmpty() || !email.contains("@")) {
        fail("Enter a valid email address")
        return
    }
    error.value = null
    busy.value = true
    scope.launch {
        try {
            // Deposit and leverage are sent as the Doubles picked from DemoStep's menus, such as
            // 10000.0 and 100.0.
            val response = model.api.createDemo(
                name,
                email,
                null,
                demoDeposit.value,
                demoLeverage.value,
            )
            model.api.token = response.token
            model.completeLogin(response.session, response.token)
            onCancel?.invoke()
        } catch (e: Exception) {
            fail(e.localizedMessage ?: "Couldn't create a demo")
        }
        // Cleared after both success and caught failure, matching signIn.
        busy.value = false
    }
}

// Broker picker step: optional cancel bar, logo and title, the broker search field,
// then either the matching brokers or an empty-state hint, followed by the optional
// demo-account link and the disclaimer.
@Composable
private fun BrokerStep(
    model: AppModel,
    showCancel: Boolean, onBack: (() -> Unit)?,
    brokerQuery: String, onQueryChange: (String) -> Unit,
    brokers: List<Broker>, searching: Boolean,
    onSelect: (Broker) -> Unit, showDemo: Boolean, onOpenDemo: () -> Unit,
) {
    val c = LocalTalleLioColors.current

    // Both conditions are needed: showCancel alone cannot show the bar without a callback to run.
    if (showCancel && onBack != null) {
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.clickableNoRipple(onBack), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, modifier = Modifier.size(18.dp), tint = c.textSecondary)
                Text("Cancel", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textSecondary)
            }
            Spacer(Modifier.weight(1f))
        }
    }

    LogoMark(54.dp)
    Spacer(Modifier.height(16.dp))
    Text("Sign In to talleLio", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp, color = c.textPrimary)
    Spacer(Modifier.height(5.dp))
    Text("Choose your broker to continue", fontSize = 13.sp, color = c.textSecondary)

    Spacer(Modifier.height(20.dp))
    // A 48 dp rounded tile holding the search icon, a field that takes the remaining width, and a
    // spinner only while searching.
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(c.tileFill)
            .border(1.dp, c.tileBorder, RoundedCornerShape(14.dp)).padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = c.textSecondary)
        Box(Modifier.weight(1f)) {
            PlainField(
                value = brokerQuery, onValueChange = onQueryChange,
                placeholder = "Search broker…", fontSize = 16.sp, singleLine = true,
            )
        }
        if (searching) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = c.accent, strokeWidth = 2.dp)
    }

    // The empty state covers three cases; the result list is shown only when brokers is non-empty,
    // even if the current query is short.
    if (brokers.isEmpty()) {
        Column(
            Modifier.padding(top = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(18.dp)).background(c.tileFill.copy(alpha = 0.5f))
                .border(1.dp, c.tileBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 20.dp, vertical = 34.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.Search, null, modifier = Modifier.size(26.dp), tint = c.textFaint)
            // Trimmed the same way as in scheduleSearch, so the hint agrees with whether a search
            // was started.
            val query = brokerQuery.trim()
            Text(
                when {
                    // Order matters: a short query shows the typing hint even while searching, and
                    // "No broker matches" appears only after a search for a long enough query has
                    // finished with no items.
                    query.length < MIN_BROKER_QUERY -> "Type at least 3 characters of the broker or server name"
                    searching -> "Searching…"
                    else -> "No broker matches \"$query\""
                },
                fontSize = 14.sp, color = c.textSecondary, textAlign = TextAlign.Center,
            )
        }
    } else {
        Column(
            Modifier.padding(top = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(c.tileFill)
                .border(1.dp, c.tileBorder, RoundedCornerShape(14.dp)),
        ) {
            // Each row is clickable as a whole and passes its own Broker to onSelect.
            brokers.forEachIndexed { i, b ->
                Row(Modifier.fillMaxWidth().clickableNoRipple { onSelect(b) }
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BrokerLogo(b.logo, b.name, 34.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(b.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
                        // Singular only for exactly one: 1 gives "1 server", while 0 and 2 give "0
                        // servers" and "2 servers".
                        Text("${b.servers} server${if (b.servers == 1) "" else "s"}", fontSize = 11.sp, color = c.textSecondary)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(16.dp), tint = c.textFaint)
                }
                // Separators go only between rows. The 46 dp start padding is applied before the
                // background, so the line begins at the logo's right edge (12 dp row padding plus
                // 34 dp logo).
                if (i < brokers.size - 1)
                    Box(Modifier.fillMaxWidth().height(1.dp).padding(start = 46.dp).background(c.line))
            }
        }
    }

    // When the demo is unavailable the else branch keeps the same 18 dp gap before the disclaimer,
    // so the layout spacing does not change.
    if (showDemo) {
        Spacer(Modifier.height(18.dp))
        OrDivider()
        Spacer(Modifier.height(18.dp))
        Text("Open a Free talleLio Demo Account →",
            fontSize = 16.sp, fontWeight = FontWeight.Bold, color = c.accent,
            modifier = Modifier.clickableNoRipple(onOpenDemo))
        Spacer(Modifier.height(18.dp))
    } else Spacer(Modifier.height(18.dp))
    Disclaimer()
}

/**
 * A horizontal rule split by "Or"; the two weighted lines share the width left over after the
 * label.
 */
@Composable
private fun OrDivider() {
    val colors = LocalTalleLioColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(modifier = Modifier.weight(1f).height(1.dp).background(colors.line))
        Text("Or", color = colors.textFaint, fontSize = 13.sp)
        Box(modifier = Modifier.weight(1f).height(1.dp).background(colors.line))
    }
}

// ------------------------------------------------------------------------------------------------
// Compliance disclaimer
// ------------------------------------------------------------------------------------------------

@Composable
private fun Disclaimer() {
    val colors = LocalTalleLioColors.current
    Text(
        text = "talleLio is a trading-technology platform. It is software only: not a broker, not an " +
            "exchange and not a financial adviser, and it never holds client money. Trading accounts, " +
            "order execution and custody of funds are provided by the independent brokers you connect " +
            "to; each is a separate company responsible for its own services and is required to be " +
            "licensed and regulated in every jurisdiction where it operates. Trading leveraged " +
            "products carries a high risk of losing money rapidly; only trade with money you can " +
            "afford to lose. Nothing on this platform is investment advice, a recommendation or a " +
            "solicitation to trade.",
        color = colors.textFaint,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
    )
}

// The credentials step of the login flow: broker header, server picker,
// account and password fields and the sign-in button.
@Composable
private fun CredentialsStep(
    broker: Broker?,
    servers: List<ServerInfo>,
    server: String,
    onServer: (String) -> Unit,
    account: String,
    onAccount: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    loading: Boolean,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
) {
    // Shows an optional broker header, a server picker only when servers exist, the account and
    // password fields, and the sign-in button.
    val c = LocalTalleLioColors.current
    BackRow(onBack)
    LogoMark(size = 46.dp)
    Spacer(Modifier.height(12.dp))
    // While the broker is null, the header row is skipped but the spacing around it stays the
    // same.
    broker?.let {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            BrokerLogo(it.logo, it.name, size = 30.dp)
            Text(it.name, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = c.textPrimary)
        }
    }
    Spacer(Modifier.height(4.dp))
    Text("Enter your account credentials", fontSize = 13.sp, color = c.textSecondary)
    Spacer(Modifier.height(20.dp))

    // The picker is absent until chooseBroker's request fills the list.
    if (servers.isNotEmpty()) {
        LgLabel("Server")
        // Remembered inside the if, so the open state exists only while the picker is shown.
        var open by remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            // With no selection the field shows a faint placeholder; after a pick it shows the
            // server name.
            MenuField(text = server.ifEmpty { "Select a Server" }, faint = server.isEmpty(), onClick = { open = true })
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                servers.forEach { s ->
                    DropdownMenuItem(
                        text = { ServerText(s) },
                        onClick = { onServer(s.serverName); open = false },
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
    }

    LgLabel("Login")
    LgField(account, onAccount, "Account number", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    Spacer(Modifier.height(14.dp))
    LgLabel("Password")
    LgField(password, onPassword, "Password", true)

    Spacer(Modifier.height(18.dp))
    // The button ignores the server and whitespace; signIn performs the full check, including the
    // empty-server case.
    MButton(
        "Sign In",
        loading = loading,
        enabled = account.isNotEmpty() && password.isNotEmpty(),
        onClick = { onSignIn() },
    )
}

/** A server menu entry: the server's name with its Demo/Live pill. */
@Composable
private fun ServerText(s: ServerInfo) {
    val c = LocalTalleLioColors.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The name is shown with a Demo or Live badge beside it.
        Text(s.serverName, color = c.textPrimary, fontSize = 15.sp)
        // Same case-insensitive test as Session.isDemo.
        AccountTypeBadge(isDemo = s.type.lowercase() == "demo")
    }
}

/**
 * The demo sign-up form: name and email fields plus fixed-choice menus for starting balance and
 * leverage, each setting the value through its callback and closing the menu.
 */
@Composable
private fun DemoStep(
    name: String, onNameChange: (String) -> Unit,
    email: String, onEmailChange: (String) -> Unit,
    deposit: Double, onDeposit: (Double) -> Unit,
    leverage: Double, onLeverage: (Double) -> Unit,
    loading: Boolean,
    onBack: () -> Unit, onCreate: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    BackRow(onBack)
    LogoMark(46.dp)
    Spacer(Modifier.height(12.dp))
    Text("Open a Demo Account", color = c.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp)
    Spacer(Modifier.height(4.dp))
    Text("Trade risk-free on talleLio with virtual funds", color = c.textSecondary, fontSize = 13.sp)
    Spacer(Modifier.height(20.dp))
    LgLabel("Your Name")
    LgField(name, onNameChange, "e.g. Alex Morgan")
    Spacer(Modifier.height(14.dp))
    LgLabel("Email")
    LgField(email, onEmailChange, "you@email.com", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    Spacer(Modifier.height(14.dp))
    LgLabel("Starting Balance")
    var depOpen by remember { mutableStateOf(false) }
    Box {
        // toInt truncates before grouping, so 10000.0 shows as "$10,000" with a comma as the
        // grouping separator.
        MenuField("$${deposit.toInt().withThousands()}", false) { depOpen = true }
        DropdownMenu(expanded = depOpen, onDismissRequest = { depOpen = false }) {
            // These five balances are the only values the menu can set.
            for (a in listOf(1000.0, 5000.0, 10000.0, 50000.0, 100000.0)) {
                DropdownMenuItem(text = { Text("$${a.toInt().withThousands()}") },
                    onClick = { onDeposit(a); depOpen = false })
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    LgLabel("Leverage")
    var levOpen by remember { mutableStateOf(false) }
    Box {
        // Shown as a ratio, so 100.0 displays as "1:100".
        MenuField("1:${leverage.toInt()}", false) { levOpen = true }
        DropdownMenu(expanded = levOpen, onDismissRequest = { levOpen = false }) {
            for (a in listOf(50.0, 100.0, 200.0, 500.0)) {
                DropdownMenuItem(text = { Text("1:${a.toInt()}") },
                    onClick = { onLeverage(a); levOpen = false })
            }
        }
    }
    Spacer(Modifier.height(18.dp))
    // Untrimmed test; createDemo trims and checks again before sending.
    val valid = email.contains("@")
    MButton("Create Demo Account", loading = loading, enabled = valid, primary = true, onClick = onCreate)
}

/**
 * A full-width row whose left-aligned arrow and "Back" label form the only clickable area; the
 * weighted spacer fills the rest.
 */
@Composable
private fun BackRow(onBack: () -> Unit) {
    val c = LocalTalleLioColors.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.clickableNoRipple(onBack),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = c.textSecondary,
            )
            Text("Back", color = c.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * A small full-width caption placed above a form field, with 6 dp of space below it.
 */
@Composable
private fun LgLabel(s: String) {
    val c = LocalTalleLioColors.current
    Text(
        s,
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
        color = c.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A warning row tinted with colors.down, the background at 12% alpha and the border at 24%.
 */
@Composable
private fun ErrorNote(message: String) {
    val colors = LocalTalleLioColors.current

    Row(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.down.copy(alpha = 0.12f))
            .border(1.dp, colors.down.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
            .padding(11.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.down,
        )
        Text(
            text = message,
            color = colors.down,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Broker logo. A base64 source is decoded to a bitmap; an http(s) URL is loaded
 *  asynchronously; otherwise the first letter of the name is shown on a tinted
 *  square. Loading and load errors of the async image show the same fallback. */
@Composable
fun BrokerLogo(logo: String?, name: String, size: Dp = 34.dp) {
    val p = LocalTalleLioColors.current
    // The letter fallback is used directly when there is no logo and also as Coil's loading and
    // error content, so a slow or broken URL shows the same chip.
    val fallback: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.29f))
                .background(p.accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // The sizes scale with size: at 34 dp the corner radius is about 9.9 dp (0.29 × 34)
            // and the letter is about 15.6 sp (0.46 × 34). An empty name shows no letter.
            Text(
                text = name.take(1).uppercase(),
                color = p.accent,
                fontSize = (size.value * 0.46f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // Keyed on logo alone, so decoding reruns only when the source string changes, not when
    // name or size changes.
    val icon = remember(logo) { decodeBase64Image(logo) }
    // A data: source gives null here, so a data URI that fails to decode falls through to the
    // letter fallback rather than the async loader.
    val url = remember(logo) { httpImageUrl(logo) }
    // The logo and its fallback share one rounded clip. Crop cover-scales the image to
    // fill the chip, and a further uniform 1.12x scale pinned TopStart tightens it to the
    // edges; the rounded clip absorbs the bleed. Fallback letters are not scaled.
    val chip = Modifier.size(size).clip(RoundedCornerShape(size * 0.29f))
    // A decoded bitmap wins over a URL; since the two helpers reject each other's inputs, at most
    // one of them is non-null for a given logo.
    when {
        icon != null -> Box(modifier = chip, contentAlignment = Alignment.TopStart) {
            Image(
                bitmap = icon, contentDescription = name,
                modifier = Modifier.fillMaxSize().scale(1.12f), contentScale = ContentScale.Crop,
            )
        }
        // Coil loads the URL asynchronously; until it finishes, the fallback composable is shown
        // in the slot.
        url != null -> Box(modifier = chip, contentAlignment = Alignment.TopStart) {
            SubcomposeAsyncImage(
                model = url, contentDescription = name,
                modifier = Modifier.fillMaxSize().scale(1.12f), contentScale = ContentScale.Crop,
                loading = { fallback() }, error = { fallback() },
            )
        }
        else -> fallback()
    }
}

/**
 * Returns null unless the URI starts with "data:", has a comma, and has "base64" somewhere in the
 * part before the comma, such as "data:image/png;base64".
 */
private fun decodeBase64Image(uri: String?): ImageBitmap? {
    if (uri == null || !uri.startsWith("data:")) return null
    // The cache is checked before any parsing, so a URI that decoded once is returned without
    // running Base64 again.
    logoBitmapCache[uri]?.let { return it }
    val comma = uri.indexOf(',')
    if (comma < 0) return null
    val meta = uri.substring(0, comma)
    if ("base64" !in meta) return null
    return try {
        val bytes = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT)
        // Only successful decodes are cached; bad Base64 (caught as an exception) or bytes
        // BitmapFactory cannot read (a null result) return null and are attempted again next time.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            ?.also { logoBitmapCache[uri] = it }
    } catch (e: Exception) {
        null
    }
}

/**
 * Null, empty and data: inputs give null. Anything starting with "http" (which includes https) is
 * returned as it is, and any other string is treated as a path and appended to a fixed https host,
 * so "/a.png" becomes that host followed by "/a.png".
 */
private fun httpImageUrl(url: String?): String? {
    if (url.isNullOrEmpty() || url.startsWith("data:")) return null
    return if (url.startsWith("http")) url else "https://brokerlogos.example$url"
}

/** Thousands-separated integer, using the default locale's grouping separator. */
private fun Int.withThousands(): String =
    DecimalFormat("#,###").format(this)
