// Stand-in for the broker's /client API, for tests and RunApp; not part of the app.
// The seed data file (stubs/server/broker-data.json) and the small helpers around it.
package com.tallelio.stub

import com.tallelio.terminal.core.ServerInfo
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Whole seed: brokers with their servers, accounts, tradable symbols and engine knobs. */
@Serializable
internal class StubData(
    val seed: Long = 7,
    val tickMs: Long = 250,
    val commissionPerLot: Double = 3.5,
    val stopOutLevel: Double = 50.0,
    val brokers: List<BrokerDef>,
    val accounts: List<AccountDef>,
    val symbols: List<SymbolDef>,
)

/** logo: "base64" (data URI of a generated PNG), "http" (served by the stub at /logos/...) or "none". */
@Serializable
internal class BrokerDef(
    val name: String,
    val logo: String = "none",
    val logoColor: String = "#808080",
    val servers: List<ServerInfo>,
)

@Serializable
internal class AccountDef(
    val login: String,
    val password: String,
    val name: String,
    val server: String,
    val email: String? = null,
    val currency: String = "USD",
    val leverage: Double = 100.0,
    val deposit: Double = 10_000.0,
)

/** spread is in price units; dailyVol is the relative one-day volatility of the random walk. */
@Serializable
internal class SymbolDef(
    val sym: String,
    val name: String,
    val group: String,
    val digits: Int,
    val contract: Double,
    val minLot: Double,
    val maxLot: Double,
    val lotStep: Double,
    val spread: Double,
    val price: Double,
    val dailyVol: Double = 0.01,
    val open: Boolean = true,
    val quote: String? = null,
) {
    /** Currency the price is quoted in: the explicit one, else the last 3 letters of a 6-letter pair, else USD. */
    val quoteCcy: String get() = quote ?: if (sym.length == 6) sym.substring(3) else "USD"
}

internal class StubError(message: String, val status: Int = 200) : Exception(message)

internal fun fail(message: String, status: Int = 200): Nothing = throw StubError(message, status)

private val dataJson = Json { ignoreUnknownKeys = true }

internal fun loadStubData(file: File): StubData {
    check(file.isFile) { "Stub broker data file not found: ${file.absolutePath}" }
    return dataJson.decodeFromString(StubData.serializer(), file.readText())
}

internal fun round2(x: Double): Double = Math.round(x * 100.0) / 100.0
internal fun roundTo(x: Double, digits: Int): Double = java.math.BigDecimal(x).setScale(digits, java.math.RoundingMode.HALF_UP).toDouble()
internal fun roundLot(x: Double): Double = Math.round(x * 1e8) / 1e8

/** "0.01", "50", "0.1": shortest plain form for messages. */
internal fun fmtNum(x: Double): String = java.math.BigDecimal(x.toString()).stripTrailingZeros().toPlainString()

internal fun slug(name: String): String = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

/** A size x size PNG filled with one colour ("#RRGGBB"), encoded by hand so no AWT is needed. */
internal fun solidPng(hex: String, size: Int = 48): ByteArray {
    val rgb = hex.removePrefix("#").toInt(16)
    val raw = ByteArrayOutputStream()
    repeat(size) {
        raw.write(0) // filter: none
        repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
    }
    val idat = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray()
    val ihdr = ByteArrayOutputStream().also { b ->
        DataOutputStream(b).apply { writeInt(size); writeInt(size); write(8); write(2); write(0); write(0); write(0) }
    }.toByteArray()
    val png = ByteArrayOutputStream()
    val out = DataOutputStream(png)
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    for ((type, data) in listOf("IHDR" to ihdr, "IDAT" to idat, "IEND" to ByteArray(0))) {
        val typed = type.toByteArray(Charsets.US_ASCII) + data
        out.writeInt(data.size)
        out.write(typed)
        out.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    return png.toByteArray()
}
