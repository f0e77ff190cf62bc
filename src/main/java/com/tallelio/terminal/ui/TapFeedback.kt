/*
 * Plays short system-stream tones for clicks and errors through one lazily created generator,
 * recording the last click's uptime; any failure drops the generator so the next call rebuilds it.
 */
package com.tallelio.terminal.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock

/** بازخورد صوتی کلیک و خطا */
object TapFeedback {
    @Volatile var lastClickMs: Long = 0
    private var tg: ToneGenerator? = null
    fun click() {
        lastClickMs = SystemClock.uptimeMillis()
        try { val g = tg ?: ToneGenerator(AudioManager.STREAM_SYSTEM, 55).also { tg = it }
              g.startTone(ToneGenerator.TONE_PROP_ACK, 25) } catch (_: Throwable) { tg = null }
    }
    fun errorTone() {
        try { val g = tg ?: ToneGenerator(AudioManager.STREAM_SYSTEM, 55).also { tg = it }
              g.startTone(ToneGenerator.TONE_PROP_NACK, 120) } catch (_: Throwable) { tg = null }
    }
}
