package com.tallelio.terminal.chart

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tallelio.terminal.core.ApiClient
import com.tallelio.terminal.core.ApiError
import com.tallelio.terminal.core.Candle
import com.tallelio.terminal.core.Prefs
import com.tallelio.terminal.core.Timeframe
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ChartViewModel(private val prefs: Prefs) {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode. encodeDefaults writes
     * every field, including ones left at their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * SupervisorJob keeps one failed load or persist job from cancelling the scope.
     * Dispatchers.Main keeps every state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var symbol by mutableStateOf("")
    private var _tf: Timeframe by mutableStateOf(Timeframe.M15)
    var tf: Timeframe
        get() = _tf
        set(value) { _tf = value; prefs.setString("tallelio.chartTF", value.name) }

    var candles by mutableStateOf(listOf<Candle>())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    private var _chartType: ChartType by mutableStateOf(ChartType.CANDLES)
    var chartType: ChartType
        get() = _chartType
        set(value) { _chartType = value; prefs.setString("tallelio.chartType", value.name) }

    private var _style: ChartStyle by mutableStateOf(ChartStyle())
    var style: ChartStyle
        get() = _style
        set(value) { _style = value; runCatching { prefs.setString("tallelio.chartStyle", json.encodeToString(ChartStyle.serializer(), value)) } }

    var selectedPositionID by mutableStateOf<Int?>(null)
    // Active SL/TP level drag on a position; the chart only tracks the gesture.
    var levelDrag by mutableStateOf<LevelDrag?>(null)
    var selectedAlertID by mutableStateOf<Int?>(null)
    var selectedPendingID by mutableStateOf<Int?>(null)
    var alertDrag by mutableStateOf<PriceLineDrag?>(null)
    var pendingDrag by mutableStateOf<PriceLineDrag?>(null)
    var editAlertRequest by mutableStateOf<Int?>(null)
    var editDrawingRequest by mutableStateOf<Long?>(null)
    var showDrawingActions by mutableStateOf(false)

    private var drawingsBySymbol by mutableStateOf(mapOf<String, List<Drawing>>())

    data class PriceLineDrag(val id: Int, val price: Double)

    // Live bid/ask from ticks
    var liveBid by mutableStateOf(0.0)
    var liveAsk by mutableStateOf(0.0)

    var clockBeat by mutableStateOf(0)

    // View window
    var barCount by mutableStateOf(90.0)
    var offset by mutableStateOf(0.0)
    var priceScale by mutableStateOf(1.0)
    // Free Move: drag moves along price too. priceOffset is the vertical view
    // shift, clamped to ±3; reset on resetView / toggling off.
    var freeMove by mutableStateOf(false)
    var priceOffset by mutableStateOf(0.0)
    val minBars = 20.0
    val maxBars = 400.0

    private var _indicators: IndicatorSettings by mutableStateOf(IndicatorSettings())
    var indicators: IndicatorSettings
        get() = _indicators
        set(value) { _indicators = value; runCatching { prefs.setString("tallelio.chart.indicators", json.encodeToString(IndicatorSettings.serializer(), value)) } }

    // Drawings
    var tool by mutableStateOf(DrawTool.CURSOR)
    var pendingPoints by mutableStateOf(listOf<DataPoint>())
    var crosshair by mutableStateOf<CrosshairInfo?>(null)
    var selectedDrawingID by mutableStateOf<Long?>(null)
    // Set after placing a Text drawing so its label editor can be opened;
    // cleared by finishTextInput.
    var pendingTextDrawingId by mutableStateOf<Long?>(null)
    // Last-used style per tool, persisted and used for new placements.
    private var lastStyles: MutableMap<String, DrawStyle> = mutableMapOf()

    fun styleFor(tool: DrawTool): DrawStyle = lastStyles[tool.name] ?: DrawStyle()

    private fun rememberStyle(style: DrawStyle, tool: DrawTool) {
        lastStyles[tool.name] = style
        runCatching {
            prefs.setString("tallelio.drawStyles", json.encodeToString(MapSerializer(String.serializer(), DrawStyle.serializer()), lastStyles))
        }
    }

    private fun loadStyles() {
        prefs.getString("tallelio.drawStyles")?.let {
            // Unreadable stored styles are ignored, and the empty map is kept.
            runCatching { json.decodeFromString(MapSerializer(String.serializer(), DrawStyle.serializer()), it) }
                .getOrNull()?.let { lastStyles = it.toMutableMap() }
        }
    }

    /** Replaces the points of the selected drawing. */
    fun setSelectedPoints(points: List<DataPoint>) {
        val id = selectedDrawingID ?: return
        drawings = drawings.map { if (it.id == id) it.copy(points = points) else it }
    }

    fun select(id: Long?) { selectedDrawingID = id }

    fun deleteSelected() {
        val id = selectedDrawingID ?: return
        drawings = drawings.filterNot { it.id == id }
        selectedDrawingID = null
    }

    fun updateSelectedStyle(style: DrawStyle) {
        val id = selectedDrawingID ?: return
        // The style is remembered only when the selected drawing exists.
        val drawing = drawings.firstOrNull { it.id == id } ?: return
        drawings = drawings.map { if (it.id == id) it.copy(style = style) else it }
        // Changing a drawing's color also becomes its tool's new default.
        rememberStyle(style, drawing.tool)
    }

    // Per-symbol: each symbol shows only its own drawings.
    var drawings: List<Drawing>
        get() = drawingsBySymbol[symbol] ?: emptyList()
        set(value) { drawingsBySymbol = drawingsBySymbol + (symbol to value); schedulePersistDrawings() }

    init {
        loadStyles()
        loadPersistedDrawings()
        prefs.getString("tallelio.chart.indicators")?.let {
            runCatching { json.decodeFromString(IndicatorSettings.serializer(), it) }.getOrNull()?.let { _indicators = it }
        }
        prefs.getString("tallelio.chartType")?.let {
            // valueOf throws on an unknown name, and then the default is kept.
            runCatching { ChartType.valueOf(it) }.getOrNull()?.let { _chartType = it }
        }
        prefs.getString("tallelio.chartStyle")?.let {
            // This goes through the style setter, so the decoded style is written back to prefs.
            // The other keys assign backing fields only.
            runCatching { json.decodeFromString(ChartStyle.serializer(), it) }.getOrNull()?.let { style = it }
        }
        prefs.getString("tallelio.chartTF")?.let {
            runCatching { Timeframe.valueOf(it) }.getOrNull()?.let { _tf = it }
        }
    }

    // Persist drawings, debounced by 500 ms.
    private var persistJob: Job? = null
    private fun schedulePersistDrawings() {
        persistJob?.cancel()
        // The map is captured now. Each change cancels the previous job, so only the last change
        // within 500 ms is written.
        val snapshot = drawingsBySymbol
        persistJob = scope.launch {
            delay(500)
            runCatching {
                prefs.setString(
                    "tallelio.chart.drawings",
                    json.encodeToString(MapSerializer(String.serializer(), ListSerializer(Drawing.serializer())), snapshot)
                )
            }
        }
    }

    fun flushDrawings() {
        // Writes drawings immediately, cancelling any pending debounced write.
        persistJob?.cancel()
        runCatching {
            prefs.setString(
                "tallelio.chart.drawings",
                json.encodeToString(MapSerializer(String.serializer(), ListSerializer(Drawing.serializer())), drawingsBySymbol)
            )
        }
    }

    private fun loadPersistedDrawings() {
        prefs.getString("tallelio.chart.drawings")?.let {
            runCatching {
                json.decodeFromString(MapSerializer(String.serializer(), ListSerializer(Drawing.serializer())), it)
            }.getOrNull()?.let {
                // Assigning the backing map directly avoids scheduling a persist of data just
                // read.
                drawingsBySymbol = it
                // Passes the highest stored id, or 0 when nothing is stored.
                Drawing.ensureIdsAbove(it.values.flatten().maxOfOrNull { d -> d.id } ?: 0L)
            }
        }
    }

    val selectedDrawing: Drawing?
        get() = drawings.firstOrNull { it.id == selectedDrawingID }

    fun configure(symbol: String, tf: Timeframe, api: ApiClient) {
        // Returning to the already-configured symbol and timeframe with loaded candles keeps
        // the current view.
        if (symbol == this.symbol && tf == _tf && candles.isNotEmpty()) return
        // The symbol is set first, because the drawings getter is keyed by it.
        this.symbol = symbol
        this.tf = tf
        // The previous series is dropped, so it never shows under the new symbol.
        candles = emptyList()
        // Transient crosshair, selection and drag state is symbol-scoped; drawings
        // are stored per-symbol and restored by the getter.
        crosshair = null
        pendingPoints = emptyList()
        selectedDrawingID = null
        pendingTextDrawingId = null
        selectedPositionID = null
        levelDrag = null
        selectedAlertID = null
        selectedPendingID = null
        alertDrag = null
        pendingDrag = null
        editAlertRequest = null
        editDrawingRequest = null
        showDrawingActions = false
        liveBid = 0.0
        liveAsk = 0.0
        scope.launch { load(api) }
    }

    /** Timeframe-button tap: switch series + refetch. */
    fun setTimeframe(tf: Timeframe, api: ApiClient) {
        // This compares the backing field so an unchanged timeframe neither refetches nor rewrites
        // prefs.
        if (tf == this._tf) return
        this.tf = tf
        offset = 0.0
        crosshair = null
        scope.launch { load(api) }
    }

    suspend fun load(api: ApiClient) {
        if (symbol.isEmpty()) return
        loading = true
        error = null
        try {
            val sym = symbol; val t = tf
            val fresh = api.candles(sym, t).sortedBy { it.t }
            // A load overtaken by a symbol or timeframe switch leaves the newer series alone.
            if (sym != symbol || t != tf) return
            candles = fresh
            offset = 0.0
            // This shrinks the window when the series is shorter, but not below minBars.
            if (barCount > candles.size) barCount = max(minBars, candles.size.toDouble())
        } catch (e: Exception) {
            // Existing candles are kept on failure. The message prefers ApiError.errorDescription.
            error = (e as? ApiError)?.errorDescription ?: e.localizedMessage
        }
        loading = false
    }

    /** Merge candles since the penultimate bar so the still-forming last bar
     *  keeps updating. Errors are ignored. */
    suspend fun refreshEdge(api: ApiClient) {
        // This needs more than two candles, so the penultimate bar exists and the series has been
        // loaded.
        if (symbol.isEmpty() || candles.size <= 2) return
        // Fetching from the penultimate bar's time also re-delivers the still-forming last bar.
        val since = candles[candles.size - 2].t
        val sym = symbol; val t = tf
        try {
            // Bars fetched for a symbol or timeframe left meanwhile are not merged.
            api.candles(sym, t, since).takeIf { it.isNotEmpty() && sym == symbol && t == tf }?.let { merge(it) }
        } catch (_: Exception) {}
    }

    /** Silent full replace of the candle series. */
    suspend fun refreshFull(api: ApiClient) {
        if (symbol.isEmpty()) return
        val sym = symbol; val t = tf
        try {
            val fresh = api.candles(sym, t).sortedBy { it.t }
            if (fresh.isNotEmpty() && sym == symbol && t == tf) {
                candles = fresh
                // The current pan position is kept and only clamped to the new n-10 limit.
                offset = min(offset, max(0.0, candles.size.toDouble() - 10))
            }
        } catch (_: Exception) {}
    }

    private fun merge(fresh: List<Candle>) {
        // Candles are keyed by t. A fresh candle replaces an existing one with the same time, and
        // the result is re-sorted so the series stays ordered by t.
        val map = HashMap<Long, Candle>()
        candles.forEach { map[it.t] = it }
        fresh.forEach { map[it.t] = it }
        candles = map.values.sortedBy { it.t }
    }

    // MARK: - pricing

    fun onTick(bid: Double, ask: Double) {
        // Ticks with a non-positive bid are ignored. A missing ask falls back to the bid.
        if (bid <= 0) return
        liveBid = bid
        liveAsk = if (ask > 0) ask else bid
    }

    // MARK: - view / gestures

    fun zoom(factor: Double) {
        // The lower bound is minBars. The upper bound is min(maxBars, max(minBars, n)), so with 50
        // candles, barCount=40 and factor 0.5, the result 80 is clamped to 50.
        barCount = min(max(barCount / factor, minBars), min(maxBars, max(minBars, candles.size.toDouble())))
    }

    fun panBars(deltaBars: Double) {
        // Offset counts bars back from the newest and is clamped to 0..n-10. With 100 candles it
        // is at most 90, which matches the floor in visibleRange.
        offset = min(max(offset + deltaBars, 0.0), max(0.0, candles.size.toDouble() - 10))
    }

    // Vertical pan (Free Move).
    fun panPrice(deltaFrac: Double) {
        // Clamped to -3..3. For example, 2.5 + 1.0 becomes 3.0.
        priceOffset = min(max(priceOffset + deltaFrac, -3.0), 3.0)
    }

    fun toggleFreeMove() {
        freeMove = !freeMove
        if (!freeMove) priceOffset = 0.0
    }

    /** Reset view to default fit. */
    fun resetView() {
        barCount = 90.0
        offset = 0.0
        priceScale = 1.0
        priceOffset = 0.0
        crosshair = null
    }

    /** Vertical zoom, clamped to 0.3..6. */
    fun adjustPriceScale(factor: Double) {
        // For example, 5.0 * 1.5 = 7.5 is clamped to 6.0.
        priceScale = min(max(priceScale * factor, 0.3), 6.0)
    }

    // MARK: - chart level edit

    data class LevelDrag(val posID: Int, val kind: LevelKind, val price: Double, val tpIndex: Int? = null)
    enum class LevelKind { SL, TP }

    /** Visible candle index range as (start, end). */
    fun visibleRange(): Pair<Int, Int> {
        val n = candles.size
        // With no candles the range is empty.
        if (n == 0) return 0 to 0
        val cnt = barCount.roundToInt()
        // The right edge is n minus the rounded offset, but never below min(n, 10), so at least 10
        // bars (or all of them) stay in view. With n=100, offset=95 and barCount=90, end is 10 and
        // start is max(0, 10-90) = 0.
        val end = min(max(n - offset.roundToInt(), min(n, 10)), n)
        return max(0, end - cnt) to end
    }
    /** Adds a tapped point; commits once the tool has enough points. */
    fun handleTap(point: DataPoint) {
        if (tool == DrawTool.CURSOR) return
        val points = pendingPoints + point
        // The drawing commits as soon as the collected points reach the tool's pointCount.
        if (points.size >= tool.pointCount) commit(points) else pendingPoints = points
    }

    private fun commit(pts: List<DataPoint>) {
        // New drawings take the tool's last remembered style, or DrawStyle() if there is none.
        val d = Drawing(tool, pts, styleFor(tool))   // remember-per-tool default
        drawings = drawings + d
        pendingPoints = emptyList()
        // The tool returns to cursor so the next tap does not start another drawing.
        tool = DrawTool.CURSOR
        selectedDrawingID = d.id                     // new drawing selected for editing
        // Text flow: mark this drawing for its label editor.
        if (d.tool == DrawTool.TEXT) pendingTextDrawingId = d.id
    }

    /** Commit a finished two-point tool. */
    fun commitTwoPoint(a: DataPoint, b: DataPoint) = commit(listOf(a, b))
    /** Commit a one-point tool. */
    fun commitOnePoint(p: DataPoint) = commit(listOf(p))
    /** Commit a three-point tool. */
    fun commitThreePoint(a: DataPoint, b: DataPoint, c: DataPoint) = commit(listOf(a, b, c))
    /** Stage two points as pending without committing. */
    fun stageTwoPoint(a: DataPoint, b: DataPoint) { pendingPoints = listOf(a, b) }
    /** Commit a Text drawing with a user-entered label (empty → remove). */
    fun finishTextInput(id: Long, text: String) {
        val t = text.trim()
        // A label that is blank after trimming removes the drawing and clears its selection.
        if (t.isEmpty()) {
            drawings = drawings.filterNot { it.id == id }
            if (selectedDrawingID == id) selectedDrawingID = null
        } else {
            drawings = drawings.map { if (it.id == id) it.copy(text = t) else it }
        }
        pendingTextDrawingId = null
    }

    /** Live edit from the selected-drawing label panel (capped at 60 characters). */
    fun updateSelectedText(t: String) {
        val id = selectedDrawingID ?: return
        // Live edits are cut to 60 characters and, unlike finishTextInput, are not trimmed.
        drawings = drawings.map { if (it.id == id) it.copy(text = t.take(60)) else it }
    }

    /** Preview gesture point lists. */
    fun previewPoints(pts: List<DataPoint>) { pendingPoints = pts }
    fun cancelPreview() { pendingPoints = emptyList() }


    fun undoDrawing() {
        // An in-progress placement is discarded first. Otherwise the newest drawing is removed,
        // because commit appends to the end.
        if (pendingPoints.isNotEmpty()) pendingPoints = emptyList()
        else if (drawings.isNotEmpty()) drawings = drawings.dropLast(1)
    }

    fun clearDrawings() {
        drawings = emptyList()
        pendingPoints = emptyList()
        selectedDrawingID = null
    }
}
