/*
 * Computes price indicators as pure functions with no shared state. Each result holds arrays the
 * same length as the input. The composite indicators reuse the basic ones: bollinger and envelopes
 * call sma, keltner calls ema and atr, supertrend calls atr, and macd calls ema on the prices and
 * then again on the compacted MACD values. Functions that take h, l and c read them at the same
 * indices, so those lists must be parallel and at least as long as the one used for sizing.
 */
package com.tallelio.terminal.chart

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Pure technical-analysis math. All indicator outputs index-align with the
 * input candle closes: element i corresponds to candle i. Leading warm-up
 * values that cannot be computed are null.
 */
object TA {

    // ---- SMA ----
    fun sma(values: List<Double>, period: Int): Array<Double?> {
        val out = arrayOfNulls<Double>(values.size)
        // A non-positive period returns the input unchanged rather than an average.
        if (period <= 0) { for (i in values.indices) out[i] = values[i]; return out }
        var sum = 0.0
        for (i in values.indices) {
            sum += values[i]
            // Sliding window: the value leaving the window is subtracted, so each step costs O(1).
            // With period 3 and values [1,2,3,4], out[2] is 6/3 = 2 and out[3] is (10 - 1)/3 = 3.
            if (i >= period) sum -= values[i - period]
            if (i >= period - 1) out[i] = sum / period
        }
        return out
    }

    // ---- EMA ----
    fun ema(values: List<Double>, period: Int): Array<Double?> {
        val out = arrayOfNulls<Double>(values.size)
        // With fewer values than period no seed can be formed, so every entry stays null.
        if (period <= 0 || values.size < period) return out
        val k = 2.0 / (period + 1)
        var prev = 0.0
        // The seed is the SMA of the first period values, stored at index period-1. After that
        // each step weights the new value by k, for example k = 0.2 for period 9.
        for (i in 0 until period) prev += values[i]
        prev /= period
        out[period - 1] = prev
        for (i in period until values.size) {
            prev = values[i] * k + prev * (1 - k)
            out[i] = prev
        }
        return out
    }

    // ---- Bollinger Bands ----
    class Bands(val mid: Array<Double?>, val upper: Array<Double?>, val lower: Array<Double?>)

    fun bollinger(values: List<Double>, period: Int, mult: Double): Bands {
        val mid = sma(values, period)
        val upper = arrayOfNulls<Double>(values.size)
        val lower = arrayOfNulls<Double>(values.size)
        for (i in values.indices) {
            // For period >= 1, mid[i] is non-null from this index on, so the 0.0 fallback is not
            // reached.
            if (i >= period - 1) {
                val m = mid[i] ?: 0.0
                var sq = 0.0
                for (j in i - period + 1..i) {
                    val d = values[j] - m
                    sq += d * d
                }
                // Divides by period rather than period-1, which gives the population standard
                // deviation over the window.
                val sd = sqrt(sq / period)
                upper[i] = m + mult * sd
                lower[i] = m - mult * sd
            }
        }
        return Bands(mid, upper, lower)
    }

    // ---- RSI (Wilder smoothing) ----
    fun rsi(values: List<Double>, period: Int): Array<Double?> {
        val out = arrayOfNulls<Double>(values.size)
        // The first RSI needs period price changes, so it needs period+1 values. It is placed at
        // index period.
        if (values.size <= period) return out
        var gain = 0.0
        var loss = 0.0
        for (i in 1..period) {
            val ch = values[i] - values[i - 1]
            // A zero change counts as a gain of zero, so it only dilutes both averages.
            if (ch >= 0) gain += ch else loss -= ch
        }
        var avgGain = gain / period
        var avgLoss = loss / period
        out[period] = rsiValue(avgGain, avgLoss)
        for (i in period + 1 until values.size) {
            val ch = values[i] - values[i - 1]
            val g = max(ch, 0.0); val l = max(-ch, 0.0)
            // Wilder smoothing: for period 14, the new average is (13 × previous + current) / 14.
            avgGain = (avgGain * (period - 1) + g) / period
            avgLoss = (avgLoss * (period - 1) + l) / period
            out[i] = rsiValue(avgGain, avgLoss)
        }
        return out
    }

    private fun rsiValue(g: Double, l: Double): Double {
        // No average loss gives 100, even on a flat series where the gain is also 0.
        if (l == 0.0) return 100.0
        // Equivalent to 100·g/(g+l). For example, g = 1 and l = 3 gives 25.
        return 100 - 100 / (1 + g / l)
    }

    // ---- Stochastic Oscillator (%K, %D) ----
    class Stoch(val k: Array<Double?>, val d: Array<Double?>)

    fun stochastic(h: List<Double>, l: List<Double>, c: List<Double>, kPeriod: Int, dPeriod: Int): Stoch {
        val k = arrayOfNulls<Double>(c.size)
        for (i in c.indices) {
            if (i < kPeriod - 1) continue
            var hh = -Double.MAX_VALUE; var ll = Double.MAX_VALUE
            for (j in i - kPeriod + 1..i) { hh = max(hh, h[j]); ll = min(ll, l[j]) }
            // A window whose high equals its low gives 50 and avoids dividing by zero.
            k[i] = if (hh > ll) (c[i] - ll) / (hh - ll) * 100 else 50.0
        }
        val d = arrayOfNulls<Double>(c.size)
        for (i in c.indices) {
            // %D starts once dPeriod %K values exist. For kPeriod 14 and dPeriod 3, the first %D
            // is at index 15.
            if (i < kPeriod - 1 + dPeriod - 1) continue
            var sum = 0.0; var cnt = 0
            for (j in i - dPeriod + 1..i) { k[j]?.let { sum += it; cnt++ } }
            if (cnt == dPeriod) d[i] = sum / dPeriod
        }
        return Stoch(k, d)
    }

    // ---- ATR (Wilder) ----
    fun atr(h: List<Double>, l: List<Double>, c: List<Double>, period: Int): Array<Double?> {
        val out = arrayOfNulls<Double>(c.size)
        // The first ATR sits at index period, so at least period+1 candles are needed.
        if (c.size <= period) return out
        val tr = DoubleArray(c.size)
        // Candle 0 has no previous close, so its true range is just high minus low. It is left out
        // of the seed average below.
        tr[0] = h[0] - l[0]
        for (i in 1 until c.size) {
            // True range is the largest of the bar's own range and the gaps from the previous
            // close to this high and to this low.
            tr[i] = max(h[i] - l[i], max(abs(h[i] - c[i - 1]), abs(l[i] - c[i - 1])))
        }
        // First ATR = simple average of true ranges 1..period, placed at index period.
        var acc = 0.0
        for (i in 1..period) acc += tr[i]
        var a = acc / period
        out[period] = a
        for (i in (period + 1) until c.size) {
            a = (a * (period - 1) + tr[i]) / period
            out[i] = a
        }
        return out
    }

    // ---- CCI ----
    fun cci(h: List<Double>, l: List<Double>, c: List<Double>, period: Int): Array<Double?> {
        val out = arrayOfNulls<Double>(c.size)
        // Typical price is the mean of high, low and close.
        val tp = DoubleArray(c.size) { (h[it] + l[it] + c[it]) / 3 }
        for (i in c.indices) {
            if (i < period - 1) continue
            var sum = 0.0; for (j in i - period + 1..i) sum += tp[j]
            val avg = sum / period
            var dev = 0.0; for (j in i - period + 1..i) dev += abs(tp[j] - avg)
            val md = dev / period
            // The constant 0.015 scales the deviation. Zero mean deviation, as in a flat window,
            // yields 0.
            out[i] = if (md == 0.0) 0.0 else (tp[i] - avg) / (0.015 * md)
        }
        return out
    }

    // ---- Williams %R ----
    fun williamsR(h: List<Double>, l: List<Double>, c: List<Double>, period: Int): Array<Double?> {
        val out = arrayOfNulls<Double>(c.size)
        for (i in c.indices) {
            if (i < period - 1) continue
            var hh = -Double.MAX_VALUE; var ll = Double.MAX_VALUE
            for (j in i - period + 1..i) { hh = max(hh, h[j]); ll = min(ll, l[j]) }
            // The result runs from 0 when the close is at the window high to -100 when it is at
            // the window low. A flat window gives -50.
            out[i] = if (hh > ll) (hh - c[i]) / (hh - ll) * -100 else -50.0
        }
        return out
    }

    // ---- ROC ----
    fun roc(c: List<Double>, period: Int): Array<Double?> {
        val out = arrayOfNulls<Double>(c.size)
        for (i in c.indices) {
            // Each value compares against the close period bars back, so the first period entries
            // stay null. A zero base yields 0.
            if (i < period) continue
            val base = c[i - period]
            out[i] = if (base == 0.0) 0.0 else (c[i] - base) / base * 100
        }
        return out
    }

    // ---- Donchian ----
    class Channel(val upper: Array<Double?>, val mid: Array<Double?>, val lower: Array<Double?>)

    fun donchian(h: List<Double>, l: List<Double>, period: Int): Channel {
        val upper = arrayOfNulls<Double>(h.size)
        val lower = arrayOfNulls<Double>(h.size)
        val mid = arrayOfNulls<Double>(h.size)
        for (i in h.indices) {
            if (i < period - 1) continue
            var hh = -Double.MAX_VALUE; var ll = Double.MAX_VALUE
            for (j in i - period + 1..i) { hh = max(hh, h[j]); ll = min(ll, l[j]) }
            // The mid line is the midpoint of the highest high and lowest low in the window.
            upper[i] = hh; lower[i] = ll; mid[i] = (hh + ll) / 2
        }
        return Channel(upper, mid, lower)
    }

    // ---- Keltner ----
    fun keltner(
        h: List<Double>, l: List<Double>, c: List<Double>,
        period: Int, atrPeriod: Int, mult: Double
    ): Channel {
        val mid = ema(c, period)
        val at = atr(h, l, c, atrPeriod)
        val upper = arrayOfNulls<Double>(c.size)
        val lower = arrayOfNulls<Double>(c.size)
        for (i in c.indices) {
            val m = mid[i]; val a = at[i]
            // Bands exist only where both the EMA and the ATR exist, from index max(period-1,
            // atrPeriod). The returned mid array still carries the earlier EMA values.
            if (m == null || a == null) continue
            upper[i] = m + mult * a
            lower[i] = m - mult * a
        }
        return Channel(upper, mid, lower)
    }

    // ---- Envelopes ----
    fun envelopes(c: List<Double>, period: Int, pct: Double): Channel {
        val mid = sma(c, period)
        val upper = arrayOfNulls<Double>(c.size)
        val lower = arrayOfNulls<Double>(c.size)
        for (i in c.indices) {
            val m = mid[i] ?: continue
            // pct is a percentage: pct 2.5 on a mid of 100 gives bands of 102.5 and 97.5.
            upper[i] = m * (1 + pct / 100)
            lower[i] = m * (1 - pct / 100)
        }
        return Channel(upper, mid, lower)
    }

    // ---- Supertrend ----
    class SuperTrend(val line: Array<Double?>, val up: BooleanArray)

    fun supertrend(h: List<Double>, l: List<Double>, c: List<Double>, atrPeriod: Int, mult: Double): SuperTrend {
        val line = arrayOfNulls<Double>(c.size)
        /**
         * Warm-up indices with no ATR keep up = true and line = null.
         */
        val up = BooleanArray(c.size) { true }
        val at = atr(h, l, c, atrPeriod)
        val ubArr = DoubleArray(c.size); val lbArr = DoubleArray(c.size)
        var prevTrend = true
        for (i in c.indices) {
            // Skipped warm-up indices leave ubArr at 0.0, which the check below treats as having
            // no previous band.
            val a = at[i] ?: continue
            val mid = (h[i] + l[i]) / 2
            var bu = mid + mult * a; var bl = mid - mult * a
            // Use the raw bands when there is no previous band yet.
            if (i == 0 || ubArr[i - 1] == 0.0) { ubArr[i] = bu; lbArr[i] = bl } else {
                // The upper band only moves down unless the previous close broke above it. The
                // lower band below only moves up unless the previous close broke below it.
                ubArr[i] = if (bu < ubArr[i - 1] || c[i - 1] > ubArr[i - 1]) bu else ubArr[i - 1]
                lbArr[i] = if (bl > lbArr[i - 1] || c[i - 1] < lbArr[i - 1]) bl else lbArr[i - 1]
            }
            // A close above the upper band flips the trend up and a close below the lower band
            // flips it down. Otherwise the previous trend holds, starting as up.
            val cur = when {
                c[i] > ubArr[i] -> true
                c[i] < lbArr[i] -> false
                else -> prevTrend
            }
            up[i] = cur
            // In an uptrend the line follows the lower band, in a downtrend the upper band.
            line[i] = if (cur) lbArr[i] else ubArr[i]
            prevTrend = cur
        }
        return SuperTrend(line, up)
    }

    // ---- Ichimoku ----
    class Ichimoku(
        val tenkan: Array<Double?>,
        val kijun: Array<Double?>,
        val senkouA: Array<Double?>,
        val senkouB: Array<Double?>
    )

    fun ichimoku(h: List<Double>, l: List<Double>): Ichimoku {
        /**
         * Gives the midpoint of the highest high and lowest low over the trailing period, the same
         * calculation as the Donchian mid.
         */
        fun donchMid(period: Int): Array<Double?> {
            val out = arrayOfNulls<Double>(h.size)
            for (i in h.indices) {
                if (i < period - 1) continue
                var hh = -Double.MAX_VALUE; var ll = Double.MAX_VALUE
                for (j in i - period + 1..i) { hh = max(hh, h[j]); ll = min(ll, l[j]) }
                out[i] = (hh + ll) / 2
            }
            return out
        }
        /**
         * The periods are fixed at 9, 26 and 52. Every line is stored at the candle where it is
         * computed.
         */
        val tenkan = donchMid(9)
        val kijun = donchMid(26)
        val senkouB = donchMid(52)
        val senkouA = arrayOfNulls<Double>(h.size)
        for (i in h.indices) {
            val t = tenkan[i]; val k = kijun[i]
            // senkouA exists only where both inputs do, which is from index 25.
            if (t != null && k != null) senkouA[i] = (t + k) / 2
        }
        return Ichimoku(tenkan, kijun, senkouA, senkouB)
    }

    // ---- Parabolic SAR ----
    fun psar(h: List<Double>, l: List<Double>, step: Double, maxStep: Double): Array<Double?> {
        val out = arrayOfNulls<Double>(h.size)
        // The starting direction needs two candles. out[0] always stays null.
        if (h.size <= 1) return out
        // The trend starts bullish when the second high is at least the first. The first SAR is
        // then the first low and the extreme point is the first high.
        var bull = h[1] >= h[0]
        var ep = if (bull) h[0] else l[0]
        var sar = if (bull) l[0] else h[0]
        var accel = step
        for (i in 1 until h.size) {
            val nextSar = sar + accel * (ep - sar)
            if (bull) {
                // On reversal the SAR jumps to the old extreme point, the extreme point becomes
                // this bar's low, and acceleration resets to step.
                if (l[i] < nextSar) {
                    bull = false; sar = ep; ep = l[i]; accel = step
                } else {
                    // Each new high raises acceleration by step, capped at maxStep. With 0.02 and
                    // 0.2, it caps after nine increases.
                    if (h[i] > ep) { ep = h[i]; accel = min(accel + step, maxStep) }
                    // In an uptrend the SAR may not rise above either of the two previous lows. On
                    // the second bar the previous low is used twice.
                    sar = min(nextSar, l[i - 1])
                    val prev2 = if (i >= 2) l[i - 2] else l[i - 1]
                    sar = min(sar, prev2)
                }
            } else {
                if (h[i] > nextSar) {
                    bull = true; sar = ep; ep = h[i]; accel = step
                } else {
                    if (l[i] < ep) { ep = l[i]; accel = min(accel + step, maxStep) }
                    // Mirror of the uptrend rule: the SAR may not fall below either of the two
                    // previous highs.
                    sar = max(nextSar, h[i - 1])
                    val prev2 = if (i >= 2) h[i - 2] else h[i - 1]
                    sar = max(sar, prev2)
                }
            }
            out[i] = sar
        }
        return out
    }

    // ---- MACD ----
    class MACDResult(val macd: Array<Double?>, val signal: Array<Double?>, val hist: Array<Double?>)

    fun macd(values: List<Double>, fast: Int, slow: Int, signalP: Int): MACDResult {
        val f = ema(values, fast); val s = ema(values, slow)
        val macdLine = arrayOfNulls<Double>(values.size)
        /**
         * Only defined MACD values are collected, so the signal EMA seeds on real numbers rather
         * than warm-up nulls. validIdx maps each compacted position back to its candle index.
         */
        val macdValues = mutableListOf<Double>()
        val validIdx = mutableListOf<Int>()
        for (i in values.indices) {
            val ff = f[i]; val ss = s[i]
            if (ff != null && ss != null) {
                macdLine[i] = ff - ss
                macdValues.add(ff - ss); validIdx.add(i)
            }
        }
        /**
         * For 12/26/9, the MACD starts at index 25 and its ninth value, the first signal, lands at
         * index 33.
         */
        val sigRaw = ema(macdValues, signalP)
        val signal = arrayOfNulls<Double>(values.size)
        val histogram = arrayOfNulls<Double>(values.size)
        for (k in validIdx.indices) {
            val idx = validIdx[k]; val sv = sigRaw[k]
            if (sv != null) {
                signal[idx] = sv
                // The histogram is MACD minus signal, defined only where a signal exists.
                macdLine[idx]?.let { histogram[idx] = it - sv }
            }
        }
        return MACDResult(macdLine, signal, histogram)
    }
}
