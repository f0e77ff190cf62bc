/*
 * Calls a JSON HTTP API over blocking HttpURLConnection on the IO dispatcher, and turns every
 * outcome into either a decoded value or an ApiError. Each public method builds a query list or a
 * JSON body and passes it to the one private request function, together with the serializer for
 * the expected data. That function builds the URL from the mutable baseUrl, attaches the mutable
 * token only when auth is set, and then unwraps the response envelope. Because baseUrl and token
 * are read on each call, changing them affects every later request.
 */
package com.tallelio.terminal.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for the talleLio `/client` API. Errors are thrown as [ApiError]; a
 * 401/403 without an error message surfaces as ApiError.Unauthorized.
 */
class ApiClient(
    var baseUrl: String = DEFAULT_BASE_URL,
    var token: String? = null,
) {
    /**
     * Unknown response fields are ignored and lenient parsing is used, so extra keys from the
     * server do not break decoding; explicit nulls and defaults are written when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = true
    }

    /**
     * Sends a request and unwraps the `{ok, data, error, maintenance}` envelope.
     * When the call succeeds without `data`, [voidValue] is returned if given.
     */
    private suspend fun <T> request(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: JsonObject? = null,
        auth: Boolean,
        serializer: KSerializer<T>,
        voidValue: T? = null,
    ): T = withContext(Dispatchers.IO) {
        // Each key and value is encoded, and the pairs are joined in list order; for example,
        // symbol=EURUSD and tf=60 become "?symbol=EURUSD&tf=60", while an empty list adds nothing.
        val qs = if (query.isEmpty()) "" else "?" + query.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        val url = try {
            // Trailing slashes are stripped from the base so that a base ending in "/" plus
            // "/client/state" does not produce a double slash; any malformed result becomes BadUrl
            // before a connection is opened.
            URL(baseUrl.trimEnd('/') + path + qs)
        } catch (_: Exception) {
            throw ApiError.BadUrl
        }
        val conn = try {
            url.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown unchanged, so it is never reported as a transport
            // failure; the same pattern appears when the status code is read.
            if (e is CancellationException) throw e
            throw ApiError.Transport(e)
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = 30_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
            }
            // An auth request made while token is null goes out with no Authorization header, and
            // the server's 401/403 handling below takes over.
            if (auth) token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // The body is written only after all request properties are set, because writing
                // opens the output stream and commits the headers.
                conn.outputStream.use { os -> os.write(json.encodeToString(JsonObject.serializer(), body).toByteArray()) }
            }
            val status = try {
                conn.responseCode
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                throw ApiError.Transport(e)
            }
            // The body is read before the status is checked, so that 401/403 and error statuses
            // can still supply an error message.
            val text = conn.readBody()
            if (status == 401 || status == 403) {
                // Surface the server's error message when the body carries one;
                // otherwise treat the session as unauthorized.
                val serverMsg = runCatching {
                    ((json.parseToJsonElement(text) as? JsonObject)?.get("error") as? JsonPrimitive)?.contentOrNull()
                }.getOrNull()
                // A 403 with {"error":"Locked"} throws Server("Locked"); an empty or non-JSON 401
                // body throws Unauthorized.
                if (serverMsg != null) throw ApiError.Server(serverMsg)
                throw ApiError.Unauthorized
            }
            val env = try {
                // A body that parses but is not an object, such as "[]", throws Decoding even on
                // an error status; the ApiError catch lets that through without turning it into
                // Http.
                json.parseToJsonElement(text) as? JsonObject ?: throw ApiError.Decoding
            } catch (e: ApiError) {
                throw e
            } catch (_: Exception) {
                // Non-JSON (proxy HTML, empty body): surface the HTTP status
                // for errors, decode failure for successes — never a silent
                // "success" from an empty envelope.
                if (status !in 200..299) throw ApiError.Http(status)
                // For example, a 502 HTML page throws Http(502), but a 200 with an empty body
                // throws Decoding.
                throw ApiError.Decoding
            }
            // A missing or non-boolean "ok" or "maintenance" counts as false, so an envelope
            // lacking "ok" is treated as a failure.
            val ok = (env["ok"] as? JsonPrimitive)?.booleanOrNull ?: false
            val maint = (env["maintenance"] as? JsonPrimitive)?.booleanOrNull ?: false
            val msg = (env["error"] as? JsonPrimitive)?.contentOrNull()
            // Maintenance is checked first, so a maintenance flag wins even when ok is true, and
            // its message defaults to an empty string.
            when {
                maint -> throw ApiError.Maintenance(msg ?: "")
                ok -> {
                    val data = env["data"]
                    if (data != null && data !is JsonNull) {
                        try {
                            json.decodeFromJsonElement(serializer, data)
                        } catch (_: Exception) {
                            throw ApiError.Decoding
                        }
                    } else {
                        // A successful envelope with no data, or with null data, returns
                        // voidValue; calls that pass no voidValue expect data, so they throw
                        // Server with the message or "Request failed." instead.
                        voidValue ?: throw ApiError.Server(msg ?: "Request failed.")
                    }
                }
                else -> throw ApiError.Server(msg ?: "Request failed.")
            }
        } catch (e: IOException) {
            // Writing the body and reading the response fail here too (host unreachable, read
            // timeout): the same transport error as a failed connect.
            throw ApiError.Transport(e)
        } finally {
            // The connection is disconnected on every path, including decoded returns and every
            // thrown error.
            conn.disconnect()
        }
    }

    /**
     * HttpURLConnection throws from inputStream on error statuses, so the errorStream is read
     * instead; if that is null too, the result is an empty string, which then fails JSON parsing.
     */
    private fun HttpURLConnection.readBody(): String =
        try {
            inputStream
        } catch (_: Exception) {
            errorStream
        }?.bufferedReader()?.use { it.readText() } ?: ""

    /**
     * This uses form encoding, so a space becomes "+" and "&" becomes "%26".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * JsonNull is itself a primitive whose content is the text "null", so it is mapped to Kotlin
     * null here rather than becoming that string.
     */
    private fun JsonPrimitive.contentOrNull(): String? = if (this is JsonNull) null else content

    // region Pre-auth

    suspend fun brokers(query: String, limit: Int = 20): BrokersResponse = request(
        "GET",
        "/client/brokers",
        listOf("q" to query, "limit" to limit.toString()),
        auth = false,
        serializer = BrokersResponse.serializer(),
    )

    /**
     * This is a pre-auth call, so no token is attached even if one is set.
     */
    suspend fun servers(broker: String): List<ServerInfo> = request(
        "GET",
        "/client/servers",
        listOf("broker" to broker),
        auth = false,
        serializer = ListSerializer(ServerInfo.serializer()),
    )

    /**
     * A failed check reports demo accounts as unavailable; cancellation is rethrown.
     */
    suspend fun demoAvailable(): Boolean = try {
        // A response that omits "enabled" decodes as false through the DemoAvail default.
        request("GET", "/client/demo-available", auth = false, serializer = DemoAvail.serializer()).enabled
    } catch (e: CancellationException) {
        // This catch must come before the general Exception catch, or cancellation would be turned
        // into false.
        throw e
    } catch (_: Exception) {
        false
    }

    suspend fun login(login: String, password: String, server: String?): LoginResponse {
        val body = buildJsonObject {
            put("login", login)
            put("password", password)
            // A null or empty server is left out of the body entirely, not sent as an empty
            // string.
            if (!server.isNullOrEmpty()) put("server", server)
        }
        return request("POST", "/client/login", body = body, auth = false, serializer = LoginResponse.serializer())
    }

    /**
     * Only email is always sent; empty strings and null numbers are omitted, as if they had not
     * been given.
     */
    suspend fun createDemo(name: String?, email: String, password: String?, deposit: Double?, leverage: Double?): DemoCreateResponse {
        val body = buildJsonObject {
            put("email", email)
            if (!name.isNullOrEmpty()) put("name", name)
            if (!password.isNullOrEmpty()) put("password", password)
            if (deposit != null) put("deposit", deposit)
            if (leverage != null) put("leverage", leverage)
        }
        return request("POST", "/client/demo-accounts", body = body, auth = false, serializer = DemoCreateResponse.serializer())
    }

    // endregion

    suspend fun state(): AccountState = request("GET", "/client/state", auth = true, serializer = AccountState.serializer())

    suspend fun sync(): SyncResponse = request("GET", "/client/sync", auth = true, serializer = SyncResponse.serializer())

    suspend fun candles(symbol: String, tf: Timeframe, since: Long? = null): List<Candle> {
        // The timeframe is sent as its minutes value, and "since" is appended only when it is
        // given.
        val query = mutableListOf("symbol" to symbol, "tf" to tf.minutes.toString())
        since?.let { query += "since" to it.toString() }
        return request("GET", "/client/candles", query, auth = true, serializer = ListSerializer(Candle.serializer()))
    }

    suspend fun changePassword(current: String, next: String) {
        val body = buildJsonObject {
            put("current", current)
            put("next", next)
        }
        // Unit.serializer with voidValue Unit lets a success without data return normally; only a
        // failed envelope throws.
        request("POST", "/client/password", body = body, auth = true, serializer = Unit.serializer(), voidValue = Unit)
    }

    suspend fun registerPush(token: String, platform: String = "android") {
        val body = buildJsonObject {
            put("token", token)
            put("platform", platform)
        }
        request("POST", "/client/push/register", body = body, auth = true, serializer = Unit.serializer(), voidValue = Unit)
    }

    suspend fun unregisterPush(token: String) {
        val body = buildJsonObject { put("token", token) }
        // This DELETE carries a JSON body, so Content-Type is set and output is enabled in request
        // just as for POST.
        request("DELETE", "/client/push/register", body = body, auth = true, serializer = Unit.serializer(), voidValue = Unit)
    }

    suspend fun clientSettings(): ClientSettings = request("GET", "/client/settings", auth = true, serializer = ClientSettings.serializer())

    suspend fun deleteAccount() {
        request("DELETE", "/client/account", auth = true, serializer = Unit.serializer(), voidValue = Unit)
    }

    // region Trading

    suspend fun placeMarketOrder(symbol: String, side: String, volume: Double, sl: Double?, tp: Double?, trailDistance: Double?, tps: List<TpLevel>? = null): AccountState {
        val body = buildJsonObject {
            put("symbol", symbol)
            put("side", side)
            put("volume", volume)
            if (sl != null) put("sl", sl)
            if (tp != null) put("tp", tp)
            if (trailDistance != null) put("trailDistance", trailDistance)
            // An empty tps list is turned into null before putTps, so placing an order treats "no
            // levels" the same as not passing any.
            putTps("tps", if (tps.isNullOrEmpty()) null else tps)
        }
        return request("POST", "/client/orders", body = body, auth = true, serializer = AccountState.serializer())
    }

    suspend fun placePendingOrder(symbol: String, side: String, kind: String, price: Double, volume: Double, sl: Double?, tp: Double?, tps: List<TpLevel>? = null): AccountState {
        val body = buildJsonObject {
            put("type", "pending")
            put("symbol", symbol)
            put("side", side)
            put("pendKind", kind)
            put("limitPrice", price)
            put("volume", volume)
            if (sl != null) put("sl", sl)
            if (tp != null) put("tp", tp)
            putTps("tps", if (tps.isNullOrEmpty()) null else tps)
        }
        return request("POST", "/client/orders", body = body, auth = true, serializer = AccountState.serializer())
    }

    suspend fun closePosition(id: Int, volume: Double? = null): AccountState {
        // When volume is null there is no body, so request sends neither Content-Type nor output.
        val body = volume?.let { buildJsonObject { put("volume", it) } }
        return request("POST", "/client/positions/$id/close", body = body, auth = true, serializer = AccountState.serializer())
    }

    suspend fun modifyPosition(id: Int, sl: Double?, tp: Double?, trailDistance: Double?, tps: List<TpLevel> = emptyList()): AccountState {
        val body = buildJsonObject {
            // Unlike order placement, each field here goes through putNullable even when null, and
            // tps is passed to putTps as given, empty list included.
            putNullable("sl", sl)
            putNullable("tp", tp)
            putNullable("trailDistance", trailDistance)
            putTps("tps", tps)
        }
        return request("PATCH", "/client/positions/$id", body = body, auth = true, serializer = AccountState.serializer())
    }

    suspend fun modifyPending(id: Int, price: Double, sl: Double?, tp: Double?, tps: List<TpLevel> = emptyList()): AccountState {
        val body = buildJsonObject {
            put("price", price)
            putNullable("sl", sl)
            putNullable("tp", tp)
            putTps("tps", tps)
        }
        return request("PATCH", "/client/pending/$id", body = body, auth = true, serializer = AccountState.serializer())
    }

    suspend fun cancelPending(id: Int): AccountState =
        request("DELETE", "/client/pending/$id", auth = true, serializer = AccountState.serializer())

    // endregion

    // region Alerts

    suspend fun alerts(): List<Alert> = request("GET", "/client/alerts", auth = true, serializer = ListSerializer(Alert.serializer()))

    suspend fun createAlert(symbol: String, op: String, price: Double, note: String?): Alert {
        val body = buildJsonObject {
            put("symbol", symbol)
            put("op", op)
            put("price", price)
            if (!note.isNullOrEmpty()) put("note", note)
        }
        return request("POST", "/client/alerts", body = body, auth = true, serializer = Alert.serializer())
    }

    suspend fun deleteAlert(id: Int) {
        // The Boolean result is discarded; voidValue false only keeps a success without data from
        // throwing.
        request("DELETE", "/client/alerts/$id", auth = true, serializer = Boolean.serializer(), voidValue = false)
    }

    // endregion

    @Serializable
    private data class DemoAvail(val enabled: Boolean = false)

    companion object {
        const val DEFAULT_BASE_URL = "https://etraderweb.com"
    }
}
