/*
 * Checks ChartViewModel's rules without a screen, using Robolectric for the app context: how the
 * visible window, zoom and price scale are clamped, TA results on tiny series worked by hand, what
 * goes to Prefs and comes back, and candle loading against StubBroker. Every view model in a test
 * shares one Prefs, so a later instance reads what an earlier one stored. Drawings are read per
 * symbol, so the symbol must be set before drawings are checked. flushDrawings runs before the
 * next instance is built.
 */
package com.tallelio.terminal

import androidx.test.core.app.ApplicationProvider
import com.tallelio.stub.StubBroker
import com.tallelio.terminal.chart.ChartStyle
import com.tallelio.terminal.chart.ChartType
import com.tallelio.terminal.chart.ChartViewModel
import com.tallelio.terminal.chart.DataPoint
import com.tallelio.terminal.chart.DrawTool
import com.tallelio.terminal.chart.IndicatorSettings
import com.tallelio.terminal.chart.TA
import com.tallelio.terminal.core.ApiClient
import com.tallelio.terminal.core.Candle
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.Timeframe
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chart's jobs rest on: view window clamps, TA on known series, what prefs keep. */
@RunWith(RobolectricTestRunner::class)
class ChartRulesTest {
    /**
     * Shared by every ChartViewModel a test builds, which is how a fresh instance sees what an
     * earlier one saved.
     */
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())

    /**
     * Bars sit 60000 ms apart and each price field rises by 1 per bar, so times are strictly
     * increasing and every bar differs.
     */
    private fun candles(n: Int) = List(n) { i -> Candle(i * 60_000L, 1.0 + i, 2.0 + i, 0.5 + i, 1.5 + i) }

    @Test
    fun viewWindowIsClamped() {
        val vm = ChartViewModel(prefs)
        assertEquals(0 to 0, vm.visibleRange())
        vm.candles = candles(100)
        // With 100 bars and the default 90-bar window at offset 0, the range starts at 100 - 90 =
        // 10 and ends at 100.
        assertEquals(10 to 100, vm.visibleRange()) // the newest 90 bars
        vm.panBars(1000.0)
        assertEquals(90.0, vm.offset, 0.0) // at most n-10 back
        // Offset 90 moves the end to 100 - 90 = 10, and the start is held at 0.
        assertEquals(0 to 10, vm.visibleRange())
        vm.panBars(-1000.0)
        assertEquals(0.0, vm.offset, 0.0)
        vm.zoom(0.1)
        assertEquals(100.0, vm.barCount, 0.0) // never more bars than there are
        vm.zoom(100.0)
        assertEquals(vm.minBars, vm.barCount, 0.0)
        // With 1000 bars the cap on bar count is maxBars, not the series length.
        vm.candles = candles(1000)
        vm.zoom(0.01)
        assertEquals(vm.maxBars, vm.barCount, 0.0)
        // The price scale stays within 0.3 to 6.0 however far it is pushed.
        vm.adjustPriceScale(100.0); assertEquals(6.0, vm.priceScale, 0.0)
        vm.adjustPriceScale(0.0001); assertEquals(0.3, vm.priceScale, 0.0)
        vm.panPrice(10.0); assertEquals(3.0, vm.priceOffset, 0.0)
        vm.resetView()
        assertEquals(90.0, vm.barCount, 0.0); assertEquals(1.0, vm.priceScale, 0.0); assertEquals(0.0, vm.priceOffset, 0.0)
    }

    @Test
    fun taOnKnownSeries() {
        val v = listOf(1.0, 2.0, 3.0, 4.0, 5.0)
        // For window 3, index 2 is (1+2+3)/3 = 2. The first two entries are null because fewer
        // than 3 values exist.
        assertArrayEquals(arrayOf(null, null, 2.0, 3.0, 4.0), TA.sma(v, 3))
        // Seeded with the first 3 values' mean, then k = 2/(3+1) = 0.5.
        assertArrayEquals(arrayOf(null, null, 2.0, 3.0, 4.0), TA.ema(v, 3))
        val bb = TA.bollinger(listOf(1.0, 2.0, 3.0), 3, 2.0)
        // The mean is 2 and the population variance is (1+0+1)/3 = 2/3, so the bands lie at 2 ±
        // 2·sqrt(2/3).
        assertEquals(2.0 + 2 * Math.sqrt(2.0 / 3), bb.upper[2]!!, 1e-12)
        assertEquals(2.0 - 2 * Math.sqrt(2.0 / 3), bb.lower[2]!!, 1e-12)
        assertNull(bb.upper[1])
        // Period 2: the first value exists only once two changes are known, so index 1 stays null.
        val rsi = TA.rsi(listOf(1.0, 2.0, 1.0, 2.0, 3.0), 2)
        assertNull(rsi[1])
        assertEquals(50.0, rsi[2]!!, 1e-9) // one gain, one loss
        assertEquals(75.0, rsi[3]!!, 1e-9) // Wilder: gain (0.5+1)/2 = 0.75, loss 0.5/2 = 0.25
        assertEquals(100.0, TA.rsi(v, 2)[4]!!, 0.0) // no losses
        // MACD 12/26/9 starts at 25 and its signal at 33.
        val m = TA.macd(List(40) { it * 1.0 }, 12, 26, 9)
        // MACD needs 26 values, so its first index is 25. The signal then needs 9 MACD values, so
        // its first index is 25 + 8 = 33.
        assertNull(m.macd[24]); assertNotNull(m.macd[25]); assertNull(m.signal[32]); assertNotNull(m.signal[33])
        assertEquals(7.0, m.macd[39]!!, 1e-9) // a straight line: EMA lag (p-1)/2, so 12.5 - 5.5
        val flat = List(5) { 1.0 }
        // On a flat series high equals low, and %K comes out as 50 instead of a division by zero.
        assertEquals(50.0, TA.stochastic(flat, flat, flat, 3, 2).k[4]!!, 0.0)
        assertEquals(listOf("rsi", "vol"), IndicatorSettings(volOn = true, rsiOn = true).lowerPaneIDs)
    }

    @Test
    fun drawingsStylesAndSettingsAreKeptInPrefs() {
        val vm = ChartViewModel(prefs)
        vm.symbol = "EURUSD"
        vm.tool = DrawTool.TREND
        // The first tap starts the trend line and the second commits it.
        vm.handleTap(DataPoint(1.0, 1.1))
        vm.handleTap(DataPoint(2.0, 1.2))
        assertEquals(DrawTool.CURSOR, vm.tool) // back to the cursor once the drawing commits
        vm.tool = DrawTool.HORIZONTAL
        vm.handleTap(DataPoint(3.0, 1.3))
        // Undo removes the horizontal line just placed, so only the trend line stays for EURUSD.
        vm.undoDrawing()
        vm.tool = DrawTool.TEXT
        vm.handleTap(DataPoint(4.0, 1.4))
        vm.finishTextInput(vm.pendingTextDrawingId!!, "  ") // a blank label drops the text
        // GBPUSD has no drawings yet, so the list is empty after the switch.
        vm.symbol = "GBPUSD"
        assertTrue(vm.drawings.isEmpty())
        vm.tool = DrawTool.VERTICAL
        vm.handleTap(DataPoint(5.0, 1.5))
        vm.chartType = ChartType.AREA
        vm.style = ChartStyle(background = 0x0B1020L)
        vm.indicators = IndicatorSettings(rsiOn = true)
        // Writes the drawings to prefs at once, so the next instance can read them.
        vm.flushDrawings()

        // Chart type, style and indicators come from prefs when the instance is built. Drawings
        // show up once a symbol is set.
        val again = ChartViewModel(prefs)
        again.symbol = "EURUSD"
        assertEquals(listOf(DrawTool.TREND), again.drawings.map { it.tool })
        assertEquals(listOf(DataPoint(1.0, 1.1), DataPoint(2.0, 1.2)), again.drawings[0].points)
        again.symbol = "GBPUSD"
        assertEquals(listOf(DrawTool.VERTICAL), again.drawings.map { it.tool })
        assertEquals(ChartType.AREA, again.chartType)
        assertEquals(0x0B1020L, again.style.background)
        assertTrue(again.indicators.rsiOn)
        again.clearDrawings()
        again.flushDrawings()
        assertTrue(ChartViewModel(prefs).apply { symbol = "GBPUSD" }.drawings.isEmpty())

        // Unreadable stored values are ignored, and the defaults stand.
        prefs.setString("tallelio.chart.drawings", "{broken")
        // This chart type name is not a ChartType value.
        prefs.setString("tallelio.chartType", "SPIRAL")
        val fresh = ChartViewModel(prefs).apply { symbol = "EURUSD" }
        assertTrue(fresh.drawings.isEmpty())
        assertEquals(ChartType.CANDLES, fresh.chartType)
        // New drawings get ids above the stored ones.
        prefs.setString("tallelio.chart.drawings", """{"EURUSD":[{"tool":"TREND","points":[{"t":1,"price":1}],"id":5000}]}""")
        val loaded = ChartViewModel(prefs).apply { symbol = "EURUSD"; tool = DrawTool.VERTICAL }
        loaded.handleTap(DataPoint(2.0, 1.0))
        // The stored id 5000 is counted, so the new vertical line gets a higher id.
        assertTrue(loaded.drawings.last().id > 5000)
    }

    @Test
    fun lastCandleFollowsQuotesAndFailedLoadKeepsCandles() {
        val broker = StubBroker.start()
        try {
            // A still market means only setBid moves the quote.
            broker.marketMoving = false
            val api = ApiClient(broker.baseUrl)
            api.token = runBlocking { api.login("100100", "demo1234", null) }.token
            val vm = ChartViewModel(prefs)
            vm.symbol = "EURUSD"
            vm.tf = Timeframe.M5
            runBlocking { vm.load(api) }
            val n = vm.candles.size
            assertTrue(n > 2 && vm.candles.zipWithNext().all { (a, b) -> a.t < b.t })
            // The bid is 0.005 above the last close, rounded to 5 decimals. The edge refresh must
            // lift that candle's close and high to it.
            val bid = Math.round((vm.candles.last().c + 0.005) * 1e5) / 1e5
            broker.setBid("EURUSD", bid)
            runBlocking { vm.refreshEdge(api) }
            assertTrue(vm.candles.size >= n)
            assertEquals(bid, vm.candles.last().c, 1e-9)
            assertEquals(bid, vm.candles.last().h, 1e-9)

            val before = vm.candles
            // The bad token makes this load fail. The candles already held stay, and an error is
            // recorded.
            runBlocking { vm.load(ApiClient(broker.baseUrl, "not-a-token")) }
            assertEquals(before, vm.candles)
            assertNotNull(vm.error)
        } finally {
            broker.stop()
        }
    }

    @Test
    fun switchingSymbolOrTimeframeDropsTheOldSeries() {
        val broker = StubBroker.start()
        try {
            val api = ApiClient(broker.baseUrl)
            api.token = runBlocking { api.login("100100", "demo1234", null) }.token
            val vm = ChartViewModel(prefs)
            vm.symbol = "EURUSD"
            runBlocking { vm.load(api) }
            // configure takes the timeframe it is given, and a new symbol starts from an empty series.
            vm.configure("EURUSD", Timeframe.H1, api)
            assertEquals(Timeframe.H1, vm.tf)
            vm.symbol = "EURUSD"; vm.tf = Timeframe.M15
            runBlocking { vm.load(api) }
            vm.configure("USDJPY", Timeframe.M15, api)
            assertTrue(vm.candles.isEmpty())
            // A load or an edge refresh still in flight when the symbol changes leaves the new one's series alone.
            vm.symbol = "EURUSD"
            // runBlocking runs on one thread. yield lets the launched load begin, and the symbol
            // changes before the load resumes.
            runBlocking { launch { vm.load(api) }; yield(); vm.symbol = "USDJPY" }
            assertTrue(vm.candles.isEmpty())
            vm.symbol = "EURUSD"
            runBlocking { vm.load(api) }
            val ours = candles(5)
            // Candles set for USDJPY after the switch must outlive the EURUSD refresh that
            // finishes later.
            runBlocking { launch { vm.refreshEdge(api) }; yield(); vm.symbol = "USDJPY"; vm.candles = ours }
            assertEquals(ours, vm.candles)
        } finally {
            broker.stop()
        }
    }
}
