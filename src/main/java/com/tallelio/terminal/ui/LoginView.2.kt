package com.tallelio.terminal.ui

import androidx.compose.runtime.MutableState
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Broker
import com.tallelio.terminal.core.ServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Reads and writes the value held by a login screen state.
private var <T> MutableState<T>.current: T
    get() = value
    set(value) {
        this.value = value
    }

private fun scheduleSearch(
    scope: CoroutineScope,
    searchJobState: MutableState<Job?>,
    brokers: MutableState<List<Broker>>,
    searching: MutableState<Boolean>,
    model: AppModel,
    query: String
) {
    // Cancelling the previous search means a slower earlier query can never overwrite the results
    // of a later one.
    searchJobState.current?.cancel()
    val q = query.trim()
    // Trimmed queries shorter than three characters clear the list without calling the API.
    if (q.length < 3) {
        brokers.current = emptyList()
        searching.current = false
        return
    }
    searching.current = true
    searchJobState.current = scope.launch {
        // Waiting 250 ms first means typing that replaces this job during the wait sends no
        // request.
        delay(250)
        try { brokers.current = model.api.brokers(q).items } catch (e: Exception) {}
        searching.current = false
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
    errorRef: MutableState<String?>,
    step: MutableState<LoginStep>,
    model: AppModel,
    fail: (String?) -> Unit,
    broker: Broker
) {
    selectedBroker.current = broker
    // Clearing the previous broker's servers and selection keeps them from showing while the new
    // list loads.
    selectedServer.current = ""
    servers.current = emptyList()
    errorRef.current = null
    step.current = LoginStep.CREDENTIALS
    scope.launch {
        try {
            val list = model.api.servers(broker.name)
            servers.current = list
            if (list.size == 1) {
                selectedServer.current = list[0].serverName
            }
        } catch (e: Exception) {
            fail(e.localizedMessage)
        }
    }
}

private fun signIn(
    scope: CoroutineScope,
    errorRef: MutableState<String?>,
    busy: MutableState<Boolean>,
    model: AppModel,
    onCancel: (() -> Unit)?,
    fail: (String?) -> Unit,
    loginId: MutableState<String>,
    password: MutableState<String>,
    selectedServer: MutableState<String>
) {
    errorRef.current = null
    busy.current = true
    scope.launch {
        try {
            val r = model.api.login(
                loginId.current,
                password.current,
                selectedServer.current.ifEmpty { null }
            )
            model.api.token = r.token
            model.completeLogin(r.session, r.token)
            onCancel?.invoke()
        } catch (e: Exception) {
            fail(e.localizedMessage)
        }
        // Reached after both success and failure, so busy is always cleared.
        busy.current = false
    }
}
