/*
 * Stand-in for LynkHub's report service: answers POST /v1/report with a new {"code":"LH-XXXX"}
 * when the body is JSON with schema and installId, and keeps each report; anything else gets 400.
 * Setting: report.port (8080).
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.json.JSONObject

class ReportServerStub(port: Int) : AutoCloseable {
    val reports = linkedMapOf<String, JSONObject>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            val report = runCatching { JSONObject(exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)) }.getOrNull()
            val accepted = exchange.requestMethod == "POST" && exchange.requestURI.path == "/v1/report" &&
                report != null && report.has("schema") && report.has("installId")
            val body = if (accepted) {
                val code = synchronized(reports) {
                    generateSequence { "LH-" + (1..4).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("") }
                        .first { it !in reports }.also { reports[it] = report!! }
                }
                JSONObject().put("code", code).toString().toByteArray()
            } else ByteArray(0)
            exchange.sendResponseHeaders(if (accepted) 200 else 400, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"

        @JvmStatic fun main(args: Array<String>) {
            val stub = ReportServerStub(Integer.getInteger("report.port", 8080))
            println("Report server stand-in on http://localhost:${stub.port}")
        }
    }
}
