// Stand-in for the broker's /client API, for tests and RunApp; not part of the app.
// Host shim: on a plain JDK (Robolectric) HttpURLConnection refuses "PATCH"; this routes http:// URLs
// through java.net.http.HttpClient, which accepts any method.
package com.tallelio.stub

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object HttpPatchSupport {
    @Volatile private var installed = false

    /**
     * Installs the "http" handler once per JVM. A second call, or one from another Robolectric sandbox
     * (which sees its own copy of this object), finds a factory already set and leaves it in place.
     */
    @JvmStatic
    fun install() {
        if (installed) return
        synchronized(this) {
            if (installed) return
            try {
                URL.setURLStreamHandlerFactory(Factory)
            } catch (_: Error) {
                // "factory already defined": set earlier by this shim in another class loader, or by someone else.
            }
            installed = true
        }
    }

    internal val client: HttpClient by lazy {
        HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build()
    }

    private object Factory : URLStreamHandlerFactory {
        // null for every other protocol, so the JDK's own handlers stay in use.
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol.equals("http", ignoreCase = true)) Handler else null
    }

    private object Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = ClientConnection(u)
        override fun openConnection(u: URL, p: Proxy?): URLConnection = ClientConnection(u)
        override fun getDefaultPort(): Int = 80
    }
}

/** Buffers the request body, sends on first need of the response, and serves it from memory. */
internal class ClientConnection(u: URL) : HttpURLConnection(u) {
    private var body: ByteArrayOutputStream? = null
    private var response: HttpResponse<ByteArray>? = null

    override fun setRequestMethod(m: String) {
        if (connected) throw ProtocolException("Can't reset method: already connected")
        method = m.uppercase()
    }

    override fun getOutputStream(): OutputStream {
        if (!doOutput) throw ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)")
        if (response != null) throw ProtocolException("Cannot write output after reading input.")
        if (method == "GET") method = "POST" // what the JDK does for GET with a body
        return body ?: ByteArrayOutputStream().also { body = it }
    }

    override fun connect() {
        send()
    }

    private fun send(): HttpResponse<ByteArray> {
        response?.let { return it }
        val req = HttpRequest.newBuilder(url.toURI())
        if (readTimeout > 0) req.timeout(Duration.ofMillis(readTimeout.toLong()))
        for ((k, values) in requestProperties) {
            if (k == null || k.lowercase() in RESTRICTED) continue
            for (v in values) runCatching { req.header(k, v) }
        }
        val bytes = body?.toByteArray()
        req.method(method, if (bytes != null) HttpRequest.BodyPublishers.ofByteArray(bytes) else HttpRequest.BodyPublishers.noBody())
        val r = try {
            HttpPatchSupport.client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException(e.message)
        }
        connected = true
        responseCode = r.statusCode()
        responseMessage = REASONS[responseCode] ?: ""
        response = r
        return r
    }

    override fun getResponseCode(): Int = send().statusCode()

    override fun getResponseMessage(): String = send().let { responseMessage }

    override fun getInputStream(): InputStream {
        val r = send()
        val code = r.statusCode()
        if (code == 404 || code == 410) throw FileNotFoundException(url.toString())
        if (code >= 400) throw IOException("Server returned HTTP response code: $code for URL: $url")
        return ByteArrayInputStream(r.body())
    }

    override fun getErrorStream(): InputStream? =
        response?.takeIf { it.statusCode() >= 400 }?.let { ByteArrayInputStream(it.body()) }

    private fun headerList(): List<Pair<String?, String>> {
        val r = try { send() } catch (_: IOException) { return emptyList() }
        return listOf<Pair<String?, String>>(null to "HTTP/1.1 ${r.statusCode()} ${REASONS[r.statusCode()] ?: ""}".trim()) +
            r.headers().map().flatMap { (k, vs) -> vs.map { k to it } }
    }

    override fun getHeaderField(name: String?): String? =
        if (name == null) null else headerList().lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

    override fun getHeaderField(n: Int): String? = headerList().getOrNull(n)?.second

    override fun getHeaderFieldKey(n: Int): String? = headerList().getOrNull(n)?.first

    override fun getHeaderFields(): Map<String?, List<String>> =
        headerList().groupBy({ it.first }, { it.second })

    override fun disconnect() {}

    override fun usingProxy(): Boolean = false

    private companion object {
        val RESTRICTED = setOf("connection", "content-length", "expect", "host", "upgrade")
        val REASONS = mapOf(
            200 to "OK", 201 to "Created", 204 to "No Content", 301 to "Moved Permanently", 302 to "Found",
            304 to "Not Modified", 400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden",
            404 to "Not Found", 405 to "Method Not Allowed", 500 to "Internal Server Error", 503 to "Service Unavailable",
        )
    }
}
