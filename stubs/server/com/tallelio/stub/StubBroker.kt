// Stand-in for the broker's /client API, for tests and RunApp; not part of the app.
// The HTTP side: routes, bearer-token auth and the {ok, data, error, maintenance} envelope.
package com.tallelio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tallelio.terminal.core.AccountState
import com.tallelio.terminal.core.Alert
import com.tallelio.terminal.core.Broker
import com.tallelio.terminal.core.BrokersResponse
import com.tallelio.terminal.core.Candle
import com.tallelio.terminal.core.ClientSettings
import com.tallelio.terminal.core.DemoCreateResponse
import com.tallelio.terminal.core.LoginResponse
import com.tallelio.terminal.core.Quote
import com.tallelio.terminal.core.ServerInfo
import com.tallelio.terminal.core.SyncResponse
import com.tallelio.terminal.core.TpLevel
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A small working broker on 127.0.0.1 serving the `/client` calls that ApiClient makes.
 * Start with [StubBroker.start], point the app at [baseUrl], and [stop] it when done.
 */
class StubBroker private constructor(dataFile: File) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val port: Int = server.address.port
    val baseUrl: String = "http://127.0.0.1:$port"
    private val data = loadStubData(dataFile)
    private val state = BrokerState(data, baseUrl, System.currentTimeMillis())
    private val workers = Executors.newFixedThreadPool(4, daemon("stub-broker-http"))
    private val ticker = Executors.newSingleThreadScheduledExecutor(daemon("stub-broker-tick"))
    private val json = Json { encodeDefaults = true; explicitNulls = true }

    /** While false the quotes stand still (triggers still run on [setBid]). */
    @Volatile var marketMoving: Boolean = true

    init {
        server.createContext("/") { handle(it) }
        server.executor = workers
        server.start()
        ticker.scheduleAtFixedRate({
            if (marketMoving) runCatching { state.tick(System.currentTimeMillis()) }
        }, data.tickMs, data.tickMs, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        ticker.shutdownNow()
        server.stop(0)
        workers.shutdownNow()
    }

    /** Push tokens currently registered for [login] (POST/DELETE /client/push/register). */
    fun pushTokens(login: String): Set<String> = state.pushTokens(login)

    /** The same AccountState /client/state would return for [login], or null when there is no such account. */
    fun accountState(login: String): AccountState? =
        state.locked { state.account(login)?.let { state.state(it, System.currentTimeMillis()) } }

    fun quote(symbol: String): Quote? = state.locked { state.market.get(symbol)?.let { Quote(it.bid, it.ask) } }

    /** Moves [symbol]'s bid (ask = bid + spread) and runs fills, SL/TP/trailing exits and alerts at once. */
    fun setBid(symbol: String, bid: Double) = state.setBid(symbol, bid, System.currentTimeMillis())

    // ── HTTP plumbing ────────────────────────────────────────────────────

    private object Unauthorized : RuntimeException()

    private fun envelope(ok: Boolean, data: JsonElement, error: String?) = buildJsonObject {
        put("ok", ok)
        put("data", data)
        put("error", error?.let(::JsonPrimitive) ?: JsonNull)
        put("maintenance", false)
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val body: ByteArray = try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/logos/")) {
                type = "image/png"
                state.logoPng(path.removePrefix("/logos/")) ?: fail("Not found", 404)
            } else {
                envelope(true, route(ex), null).toString().toByteArray()
            }
        } catch (e: StubError) {
            status = e.status; type = "application/json; charset=utf-8"
            envelope(false, JsonNull, e.message).toString().toByteArray()
        } catch (_: Unauthorized) {
            status = 401
            buildJsonObject { put("ok", false) }.toString().toByteArray()
        } catch (e: Exception) {
            status = 500
            envelope(false, JsonNull, "Internal error: $e").toString().toByteArray()
        }
        try {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        } finally {
            ex.close()
        }
    }

    private fun <T> enc(serializer: KSerializer<T>, value: T): JsonElement = json.encodeToJsonElement(serializer, value)

    private fun route(ex: HttpExchange): JsonElement {
        val segs = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        if (segs.firstOrNull() != "client") fail("Not found", 404)
        val rest = segs.drop(1)
        val id = rest.getOrNull(1)?.toIntOrNull()
        val key = ex.requestMethod.uppercase() + " " +
            rest.mapIndexed { i, s -> if (i == 1 && id != null) "{id}" else s }.joinToString("/")
        val q = query(ex.requestURI.rawQuery)
        val raw = ex.requestBody.readBytes()
        val body by lazy { Body.parse(raw) }
        val now = System.currentTimeMillis()
        val auth = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        fun acc() = state.accountFor(auth) ?: throw Unauthorized
        fun stateOf(a: Account) = enc(AccountState.serializer(), state.state(a, now))

        return when (key) {
            "GET brokers" -> {
                val all = state.brokers(q["q"].orEmpty())
                val limit = q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 20
                enc(BrokersResponse.serializer(),
                    BrokersResponse(all.take(limit).map { Broker(it.name, state.logoUrl(it), it.servers.size) }, all.size))
            }
            "GET servers" -> enc(ListSerializer(ServerInfo.serializer()), state.servers(q["broker"] ?: fail("Missing broker")))
            "GET demo-available" -> buildJsonObject { put("enabled", true) }
            "POST login" -> {
                val (token, session) = state.login(body.str("login") ?: fail("Invalid login or password"),
                    body.str("password") ?: fail("Invalid login or password"), body.str("server")?.takeIf { it.isNotEmpty() })
                enc(LoginResponse.serializer(), LoginResponse(token, session))
            }
            "POST demo-accounts" -> {
                val (token, session) = state.createDemo(body.str("email") ?: fail("Invalid email address"), body.str("name"),
                    body.str("password"), body.num("deposit"), body.num("leverage"), now)
                enc(DemoCreateResponse.serializer(), DemoCreateResponse(token, session))
            }
            "GET state" -> stateOf(acc())
            "GET sync" -> {
                val a = acc()
                state.locked { enc(SyncResponse.serializer(), SyncResponse("ok", a.leverage, a.currency, a.balance, state.snapshot(a).equity)) }
            }
            "GET candles" -> {
                acc()
                val tf = q["tf"]?.toIntOrNull() ?: fail("Unsupported timeframe")
                val since = q["since"]?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() ?: fail("Invalid since") }
                val list = state.locked { state.market.candles(q["symbol"] ?: fail("Unknown symbol"), tf, since) }
                enc(ListSerializer(Candle.serializer()), list)
            }
            "POST password" -> {
                val a = acc()
                state.changePassword(a, body.str("current").orEmpty(), body.str("next").orEmpty())
                JsonNull
            }
            "POST push/register", "DELETE push/register" -> {
                val a = acc()
                val token = body.str("token")?.takeIf { it.isNotBlank() } ?: fail("Missing push token")
                state.locked { if (key.startsWith("POST")) a.pushTokens += token else a.pushTokens -= token }
                JsonNull
            }
            "GET settings" -> acc().let { enc(ClientSettings.serializer(), ClientSettings(it.isDemo, it.email)) }
            "DELETE account" -> {
                state.deleteAccount(acc())
                JsonNull
            }
            "POST orders" -> {
                val a = acc()
                val b = body
                if (b.str("type") == "pending") {
                    state.placePending(a, b.str("symbol"), b.str("side"), b.str("pendKind"), b.num("limitPrice"), b.num("volume"), b.stops())
                } else {
                    state.placeMarket(a, b.str("symbol"), b.str("side"), b.num("volume"), b.stops(), now)
                }
                stateOf(a)
            }
            "POST positions/{id}/close" -> {
                val a = acc()
                state.closePosition(a, id!!, body.num("volume"), now)
                stateOf(a)
            }
            "PATCH positions/{id}" -> {
                val a = acc()
                state.modifyPosition(a, id!!, body.stops(), now)
                stateOf(a)
            }
            "PATCH pending/{id}" -> {
                val a = acc()
                state.modifyPending(a, id!!, body.num("price"), body.stops())
                stateOf(a)
            }
            "DELETE pending/{id}" -> {
                val a = acc()
                state.cancelPending(a, id!!, now)
                stateOf(a)
            }
            "GET alerts" -> enc(ListSerializer(Alert.serializer()), state.alerts(acc()))
            "POST alerts" -> {
                val a = acc()
                enc(Alert.serializer(), state.createAlert(a, body.str("symbol"), body.str("op"), body.num("price"), body.str("note"), now))
            }
            "DELETE alerts/{id}" -> {
                state.deleteAlert(acc(), id!!)
                JsonPrimitive(true)
            }
            else -> fail("Not found", 404)
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    /** A request body; str/num give null for a missing key or JSON null. */
    private class Body(private val o: JsonObject) {
        fun str(k: String): String? = (o[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
        fun num(k: String): Double? = str(k)?.let { it.toDoubleOrNull() ?: fail("Invalid $k") }
        fun tps(k: String): List<TpLevel>? = when (val e = o[k]) {
            null, JsonNull -> null
            is JsonArray -> e.map { l ->
                val b = Body(l as? JsonObject ?: fail("Invalid $k"))
                TpLevel(b.num("price") ?: fail("Invalid $k"), b.num("volume") ?: fail("Invalid $k"))
            }
            else -> fail("Invalid $k")
        }
        fun stops() = Stops(num("sl"), num("tp"), tps("tps"), num("trailDistance"), "sl" in o, "tp" in o, "trailDistance" in o)

        companion object {
            fun parse(raw: ByteArray): Body {
                if (raw.isEmpty()) return Body(JsonObject(emptyMap()))
                val e = runCatching { Json.parseToJsonElement(raw.decodeToString()) }.getOrNull()
                return Body(e as? JsonObject ?: fail("Invalid request body", 400))
            }
        }
    }

    companion object {
        /** Relative to the working directory; Maven runs tests from the project root. */
        const val DATA_FILE = "stubs/server/broker-data.json"

        /** Installs [HttpPatchSupport], loads [dataFile] and serves on a free port of 127.0.0.1. */
        @JvmStatic
        @JvmOverloads
        fun start(dataFile: File = File(DATA_FILE)): StubBroker {
            HttpPatchSupport.install()
            return StubBroker(dataFile)
        }

        private fun daemon(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }
    }
}
