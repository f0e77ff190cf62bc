package com.tallelio.terminal.theme

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Display formatting helpers: fixed-width prices, grouped en-US money,
 * compact volumes, lot sizes and time labels. Numbers always use
 * `Locale.US`.
 */
object Fmt {

    private val usSymbols = DecimalFormatSymbols(Locale.US)
    private val grouper = DecimalFormat("#,##0.00", usSymbols)
    private val time = SimpleDateFormat("HH:mm", Locale.US)
    private val dateTime = SimpleDateFormat("dd MMM · HH:mm", Locale.US)
    private val day = SimpleDateFormat("dd MMM yyyy", Locale.US)
    /**
     * Axis labels use UTC, while hhmm, stamp and date use the device's default time zone.
     */
    private val axisIntraday = SimpleDateFormat("dd MMM HH:mm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val axisDay = SimpleDateFormat("dd MMM", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Order-kind display: a single `Limit`/`Stop` word. The side is added
     * separately via [orderLabel].
     */
    fun orderType(kind: String): String =
        if (kind.lowercase(Locale.ROOT) == "stop") "Stop" else "Limit"

    /** Full "Buy Stop" / "Sell Limit" label. */
    fun orderLabel(isBuy: Boolean, kind: String): String =
        (if (isBuy) "Buy " else "Sell ") + orderType(kind)

    /**
     * Live lot-size input mask:
     *
     *  - at most 3 integer digits,
     *  - a single radix char (`.` or `,`), stored canonically as `.`,
     *  - at most 2 fraction digits.
     *
     * Pure & idempotent, so passing an already-masked string back through
     * is a no-op.
     */
    fun lotInput(s: String): String {
        val keep = StringBuilder()
        var intDigits = 0
        var fracDigits = 0
        var hasDot = false
        // Characters over a limit are dropped while scanning continues. A second radix char and
        // non-digits are skipped. For example, "1234,567" becomes "123.56".
        for (c in s) {
            when {
                (c == '.' || c == ',') && !hasDot -> {
                    hasDot = true
                    keep.append('.')
                }
                c.isDigit() -> when {
                    !hasDot -> if (intDigits < 3) {
                        keep.append(c); intDigits++
                    }
                    fracDigits < 2 -> {
                        keep.append(c); fracDigits++
                    }
                }
            }
        }
        return keep.toString()
    }

    /** Price at the instrument's own precision. */
    fun price(value: Double, digits: Int): String =
        String.format(Locale.US, "%." + maxOf(0, digits) + "f", value)

    /** "+1,234.50 USD" — grouped, two-decimal, optional explicit plus. */
    fun money(value: Double, currency: String = "USD", signed: Boolean = false): String =
        (if (signed && value > 0) "+" else "") + grouped(value) + " " + currency

    fun grouped(value: Double): String = grouper.format(value)

    /** 1450 → "1.45K", 3.2e6 → "3.20M", 900 → "900". */
    fun compactVolume(value: Double): String {
        val a = kotlin.math.abs(value)
        return when {
            // The sign is kept, so -1450 gives "-1.45K".
            a >= 1_000_000_000 -> String.format(Locale.US, "%.2fB", value / 1_000_000_000)
            a >= 1_000_000 -> String.format(Locale.US, "%.2fM", value / 1_000_000)
            a >= 1_000 -> String.format(Locale.US, "%.2fK", value / 1_000)
            else -> String.format(Locale.US, "%.0f", value)
        }
    }

    /**
     * Lot size: whole values below 1000 as 2-decimal lots ("1.00"),
     * fractional/large as the trimmed general form.
     */
    fun lots(v: Double): String =
        if (v == Math.rint(v) && v < 1000) "%.2f".format(Locale.US, v) else trimG(v)

    private fun trimG(v: Double): String {
        val s = String.format(Locale.US, "%.6g", v)
        // Exponent forms are left alone, because trimming "1.00000e+10" would cut the exponent to
        // "e+1".
        return if (s.contains('.') && !s.contains('e') && !s.contains('E')) {
            s.trimEnd('0').trimEnd('.')
        } else s
    }

    /** Local time-of-day label (HH:mm). */
    fun hhmm(ms: Long): String = time.format(Date(ms))

    /** "04 Jul · 09:12". */
    fun stamp(ms: Long): String = dateTime.format(Date(ms))

    /** "04 Jul 2026". */
    fun date(ms: Long): String = day.format(Date(ms))

    /** Chart axis labels in UTC — with or without the time of day. */
    fun axis(ms: Long, intraday: Boolean): String =
        (if (intraday) axisIntraday else axisDay).format(Date(ms))

    /** Live candle countdown — mm:ss, or hh:mm:ss for bars longer than 1h. */
    fun countdown(seconds: Int, barSeconds: Int): String {
        // Negative remaining time is clamped to 0.
        val s = maxOf(0, seconds)
        // A bar of exactly 3600s stays in mm:ss, so 3600 remaining shows "60:00".
        return if (barSeconds > 3600) {
            "%02d:%02d:%02d".format(Locale.US, s / 3600, (s % 3600) / 60, s % 60)
        } else {
            "%02d:%02d".format(Locale.US, s / 60, s % 60)
        }
    }
}
