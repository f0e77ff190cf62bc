/*
 * Holds the terminal screen's Compose-observable UI state: the selected tab, the open order
 * ticket, the position or pending-order dialog, and the current toast. Callers change this state
 * through the helper methods. notify plays a short sound, shows a toast and schedules its removal
 * on the main-thread scope. notifyOpen and notifyClose build the toast text, tint and icon for
 * trade events.
 */
package com.tallelio.terminal.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.theme.Fmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TerminalUI {
    /**
     * SupervisorJob keeps one failed launch, such as a tone release or a toast timer, from
     * cancelling the other jobs on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var toastJob: Job? = null

    var tab by mutableStateOf(TerminalTab.QUOTES)
    var ticket by mutableStateOf<TicketRequest?>(null)
    var modifyPosition by mutableStateOf<Position?>(null)
    var closePosition by mutableStateOf<Position?>(null)
    var editPending by mutableStateOf<PendingOrder?>(null)
    var toast by mutableStateOf<ToastMessage?>(null)

    /**
     * Sets the model's active symbol before switching tabs, so the chart tab opens on that symbol.
     */
    fun openChart(symbol: String, model: AppModel) {
        model.activeSymbol = symbol
        tab = TerminalTab.CHART
    }

    fun newOrder(symbol: String, side: String? = null, pending: Boolean = false, volume: Double? = null) {
        // Each call builds a request with a fresh id, so reopening the same symbol still gives a
        // new, unequal value.
        ticket = TicketRequest(symbol = symbol, side = side, pending = pending, volume = volume)
    }

    fun notify(
        text: String,
        tint: Color? = null,
        icon: ImageVector = Icons.Filled.CheckCircle,
        error: Boolean = false,
    ) {
        // Errors always play TapFeedback's error tone. Success beeps are skipped when a click was
        // recorded within 150 ms: a click at 1000 and a notify at 1100 gives 100, so there is no
        // beep.
        if (error) {
            TapFeedback.errorTone()
        } else if (SystemClock.uptimeMillis() - TapFeedback.lastClickMs > 150) {
            // Short confirmation beep unless a click sound just played; the generator is released shortly after.
            runCatching {
                // runCatching swallows any failure to create or play the tone, so the toast is
                // still shown.
                val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70)
                tg.startTone(ToneGenerator.TONE_PROP_ACK, 120)
                scope.launch {
                    delay(300)
                    runCatching { tg.release() }
                }
            }
        }
        toast = ToastMessage(text = text, icon = icon, tint = tint)
        // Cancelling the old timer stops an earlier toast's 2.6 s delay from clearing this newer
        // toast early.
        toastJob?.cancel()
        toastJob = scope.launch {
            delay(2600)
            toast = null
        }
    }

    fun notifyOpen(side: String, volume: Double, symbol: String, up: Color, down: Color) {
        // Any side other than "buy" is shown as a sell in text, tint and icon.
        val buy = side == "buy"
        notify(
            "${if (buy) "Buy" else "Sell"} ${Fmt.lots(volume)} $symbol opened",
            tint = if (buy) up else down,
            icon = if (buy) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
        )
    }

    fun notifyClose(symbol: String, volume: Double? = null, accent: Color) {
        // The trailing space separates the lots from the symbol; without a volume the text is
        // "Closed " followed by the symbol.
        val lots = if (volume != null) "${Fmt.lots(volume)} " else ""
        notify("Closed $lots$symbol", tint = accent, icon = Icons.Filled.CheckCircle)
    }
}
