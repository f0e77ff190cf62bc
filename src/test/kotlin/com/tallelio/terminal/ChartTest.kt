package com.tallelio.terminal

import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.tallelio.terminal.chart.ChartLayout
import com.tallelio.terminal.chart.ChartViewModel
import com.tallelio.terminal.core.ApiClient
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.Timeframe
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The Chart tab driven as a user does. The chart canvas has no semantics of its own: gestures go to
 * the root at positions inside the chart's box, found between the rows above it and the Sell button.
 */
class ChartTest : AppTest() {
    private val density get() = context.resources.displayMetrics.density
    private val root get() = rule.onAllNodes(isRoot())[0]

    @Before
    fun stillMarket() { broker.marketMoving = false }

    /** Opens the tab and waits for the candles: neither the spinner nor "No chart data" shows. */
    private fun openChart() {
        click("Chart")
        waitUntil {
            !shown("No chart data") &&
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
        }
    }

    /** Waits out work the view model does off the compose clock (a candle reload). */
    private fun settle() = repeat(10) { Thread.sleep(50); rule.waitForIdle() }

    /** The chart's box in root pixels. [gapDp]: 6 under the drawing tools strip, 4 under a context bar. */
    private fun chartRect(gapDp: Float): Rect {
        val sellTop = rule.onAllNodesWithText("Sell")[0].fetchSemanticsNode().boundsInRoot.top
        val rows = rule.onAllNodes(SemanticsMatcher("any") { true }, true).fetchSemanticsNodes()
        val above = rows.map { it.boundsInRoot.bottom }.filter { it < 220 * density }.max()
        return Rect(0f, above + (4 + gapDp) * density, rows[0].boundsInRoot.width, sellTop - 6 * density)
    }

    /**
     * Touch events carry the compose clock's time, and the chart times a press against SystemClock,
     * which AppTest's waits move on: the compose clock is first brought up to it, so a tap stays a tap.
     */
    private fun syncClocks() {
        val lag = SystemClock.uptimeMillis() - rule.mainClock.currentTime
        if (lag > 0) rule.mainClock.advanceTimeBy(lag)
    }

    private fun tap(p: Offset) { syncClocks(); root.performTouchInput { click(p) }; rule.waitForIdle() }

    private fun drag(from: Offset, to: Offset) {
        syncClocks()
        root.performTouchInput { down(from); repeat(10) { moveTo(from + (to - from) * ((it + 1) / 10f), 20) }; up() }
        rule.waitForIdle()
    }

    private fun Rect.at(fx: Float, fy: Float) = Offset(left + width * fx, top + height * fy)

    /** The drawings kept in prefs: symbol to "TOOL@t" entries. */
    private fun keptDrawings(): Map<String, List<String>> {
        val json = kotlinx.serialization.json.Json.parseToJsonElement(prefs.getString("tallelio.chart.drawings", null) ?: "{}")
        return (json as kotlinx.serialization.json.JsonObject).mapValues { (_, list) ->
            (list as kotlinx.serialization.json.JsonArray).map { d ->
                val o = d as kotlinx.serialization.json.JsonObject
                val t = ((o["points"] as kotlinx.serialization.json.JsonArray)[0] as kotlinx.serialization.json.JsonObject)["t"].toString().toDouble()
                o["tool"].toString().trim('"') + "@" + t.toLong()
            }
        }
    }

    @Test
    fun candlesLoadAndTimeframeSwitchReloadsThem() {
        launchSignedIn()
        openChart()
        // A vertical line takes the time of the candle under the finger: near the left edge that is
        // ~80 bars back, so M15 and H1 candles give very different times.
        click("Drawing tools"); click("Vertical")
        tap(chartRect(6f).at(0.1f, 0.5f))
        click("H1")
        settle()
        click("Vertical")
        tap(chartRect(6f).at(0.1f, 0.5f))
        click("Market") // leaving the chart writes the drawings at once
        val (m15, h1) = keptDrawings().getValue("EURUSD").map { it.substringAfter('@').toLong() }
        val now = System.currentTimeMillis()
        assertEquals(0L, m15 % 900_000); assertTrue(now - m15 < 30 * 3_600_000L)
        assertEquals(0L, h1 % 3_600_000); assertTrue(now - h1 > 60 * 3_600_000L)
        assertEquals("H1", prefs.getString("tallelio.chartTF", null))
    }

    private fun switchBy(label: String): SemanticsNodeInteraction {
        node(label).performScrollTo()
        val y = node(label).fetchSemanticsNode().boundsInRoot.center.y
        val all = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState), true)
        return all[all.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 20 * density }]
    }

    private fun isOn(label: String) =
        switchBy(label).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On

    @Test
    fun indicatorsToggleAndAreKept() {
        launchSignedIn()
        openChart()
        click("Indicators")
        waitFor("Lower Panes · 0/2")
        switchBy("Bollinger Bands").performClick()
        switchBy("RSI").performClick()
        switchBy("MACD").performClick()
        waitFor("Lower Panes · 2/2")
        // Two lower panes at most: a third can't be switched on.
        switchBy("Stochastic").assertIsNotEnabled()
        switchBy("MACD").performClick()
        waitFor("Lower Panes · 1/2")
        click("Done")
        launch()
        waitFor("Market")
        openChart()
        click("Indicators")
        waitFor("Lower Panes · 1/2")
        assertTrue(isOn("Bollinger Bands") && isOn("RSI") && !isOn("MACD"))
        assertTrue(shown("Deviation")) // the band settings show while the overlay is on
    }

    @Test
    fun drawingUndoneAndKeptPerSymbol() {
        launchSignedIn()
        openChart()
        click("Drawing tools"); click("Trend Line")
        val r = chartRect(6f)
        drag(r.at(0.3f, 0.3f), r.at(0.6f, 0.3f))
        click("Horizontal")
        tap(r.at(0.5f, 0.7f))
        click("Undo")
        // The undone line is gone: a tap where it lay selects nothing; the trend line is still there.
        tap(r.at(0.45f, 0.7f))
        assertFalse(shown("Horizontal"))
        tap(r.at(0.45f, 0.3f))
        waitFor("Trend Line")
        // Another symbol shows only its own drawings.
        click("EURUSD"); click("GBPUSD")
        openChart()
        tap(chartRect(6f).at(0.45f, 0.3f))
        assertFalse(shown("Trend Line"))
        click("GBPUSD"); click("EURUSD")
        openChart()
        // After a relaunch the EURUSD trend line is back where it was drawn.
        launch()
        waitFor("Market")
        openChart()
        click("Drawing tools")
        tap(chartRect(6f).at(0.45f, 0.3f))
        waitFor("Trend Line")
        assertEquals(listOf("TREND"), keptDrawings().getValue("EURUSD").map { it.substringBefore('@') })
        assertTrue(keptDrawings()["GBPUSD"].isNullOrEmpty())
    }

    @Test
    fun chartColourIsKept() {
        launchSignedIn()
        openChart()
        click("Chart style")
        node("Ask Line").performScrollTo() // the override rows, Background to Ask Line, all in view
        assertEquals(4, rule.onAllNodesWithText("Theme default").fetchSemanticsNodes().size)
        val label = node("Background").fetchSemanticsNode().boundsInRoot
        val swatches = rule.onAllNodes(hasClickAction() and hasText("", true).not() and hasContentDescription("", true).not(), true)
        val row = swatches.fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> n.positionInRoot.y > label.bottom && n.positionInRoot.y < label.bottom + 60 * density }
        // The last colour of the palette, navy, sits past the sheet's edge until its row scrolls.
        swatches[row.last().index].performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(shown("Reset"))
        assertEquals(3, rule.onAllNodesWithText("Theme default").fetchSemanticsNodes().size)
        val kept = prefs.getString("tallelio.chartStyle", null)!!
        assertTrue(kept, kept.contains("\"background\":${0x0B1020}"))
        click("Done")
        launch()
        waitFor("Market")
        openChart()
        click("Chart style")
        assertTrue(shown("Reset"))
    }

    @Test
    fun alertCreatedListedDeleted() {
        launchSignedIn()
        openChart()
        click("Alerts")
        waitFor("No alerts for EURUSD")
        click("New Alert")
        waitFor("Drag on the chart to set the alert price")
        val r = chartRect(4f)
        drag(r.at(0.5f, 0.2f), r.at(0.5f, 0.25f))
        waitFor("Create Alert")
        val sheet = rule.onAllNodes(SemanticsMatcher("any") { true }, true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
            .first { it.startsWith("EURUSD ≥") || it.startsWith("EURUSD ≤") }
        val price = sheet.substringAfterLast(' ')
        click("Create Alert")
        waitUntil { broker.accountState("100100")!!.alerts.singleOrNull()?.price == price.toDouble() }
        click("Alerts")
        waitFor("${sheet[7]} $price")
        click("Delete alert")
        waitUntil { broker.accountState("100100")!!.alerts.isEmpty() }
        waitFor("Alert deleted")
        assertFalse(shown("Alerts · EURUSD")) // the list closes with its last alert

        // A delete the server never gets keeps the alert and is not reported as done.
        val api = ApiClient(broker.baseUrl).apply { token = runBlocking { login("100100", "demo1234", null) }.token }
        runBlocking { api.createAlert("EURUSD", "above", 2.0, null) }
        waitUntil { !shown("Alert deleted") }
        click("Alerts")
        waitFor("≥ 2.00000")
        broker.stop()
        click("Delete alert")
        settle()
        assertTrue(shown("≥ 2.00000") && !shown("Alert deleted"))
    }

    @Test
    fun stopLossDraggedOnTheChartIsCommitted() {
        val acct = savedAccount("100100", "demo1234")
        val api = ApiClient(broker.baseUrl, acct.token)
        val bid = broker.quote("EURUSD")!!.bid
        runBlocking { api.placeMarketOrder("EURUSD", "buy", 0.1, bid - 0.002, null, null) }
        val pos = broker.accountState("100100")!!.positions.single()
        launch()
        waitFor("Market")
        openChart()
        // Where the app draws a price: its own layout over the same candles and quote.
        val vm = ChartViewModel(Prefs(context)).apply {
            candles = runBlocking { api.candles("EURUSD", Timeframe.M15) }
            broker.quote("EURUSD")!!.let { onTick(it.bid, it.ask) }
        }
        fun screenY(r: Rect, price: Double) = r.top + ChartLayout.make(Size(r.width / density, r.height / density), vm).y(price) * density
        var r = chartRect(0f)
        tap(Offset(r.width * 0.4f, screenY(r, pos.openPrice)))
        waitFor("Modify")
        // Two fingers put down and lifted away from the lines are a pinch, not a tap: the pick stays.
        r = chartRect(4f)
        val lines = listOf(pos.openPrice, pos.sl!!).map { screenY(r, it) }
        val y = listOf(0.1f, 0.85f).map { r.top + r.height * it }.maxBy { c -> lines.minOf { abs(it - c) } }
        syncClocks()
        root.performTouchInput { down(0, Offset(r.width * 0.3f, y)); down(1, Offset(r.width * 0.6f, y)); up(1); up(0) }
        rule.waitForIdle()
        assertTrue(shown("Modify"))
        // With the position picked, its SL line dragged down and let go is sent to the server (commitLevel).
        r = chartRect(4f)
        val from = Offset(r.width * 0.4f, screenY(r, pos.sl!!))
        drag(from, from + Offset(0f, 30 * density))
        waitUntil { broker.accountState("100100")!!.positions.single().sl != pos.sl }
        val sl = broker.accountState("100100")!!.positions.single().sl!!
        assertTrue(sl < pos.sl!! - 0.0002)
    }
}
