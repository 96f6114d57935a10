/*
 * Gathers facts about one install attempt and posts them as a single JSON report. These facts are
 * device and package fields, an adb failure summary and a growing list of short text events.
 * Callers set the public fields, call record for each install result and may call
 * collectSystemLog, which runs shell commands and filters logcat output through the companion's
 * regexes into more events. failureReason and hasVerificationFailure scan that same event list, so
 * they only see what was recorded before they are called. send serializes everything, POSTs it and
 * returns the server's code only when it has the expected form, otherwise null.
 */
package dev.calrovel.lynkhub.installer

import java.io.EOFException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

import org.json.JSONArray
import org.json.JSONObject

class InstallDiagnostics(private val target: String) {
    var source: String? = null
    var stage: String? = null
    var model: String? = null
    var fingerprint: String? = null
    var user: Int? = null
    var previousVersion: String? = null
    var apkBytes: Long? = null
    var apkSha256: String? = null
    /**
     * Null until recordAdbFailure runs, and each later call replaces the earlier value; org.json
     * drops a key whose value is null, so the report then has no adbFailure entry.
     */
    private var adbFailure: JSONObject? = null
    private val events = mutableListOf<String>()

    fun recordAdbFailure(phase: String, kind: AdbFailureKind?, retries: Int) {
        adbFailure = JSONObject().put("phase", phase).put("kind", kind?.name).put("retries", retries)
    }

    fun record(method: String, result: String, durationMs: Long? = null) {
        // The first INSTALL_FAILED_ or INSTALL_PARSE_FAILED_ token wins. Without one, a
        // parse-failure message maps to APK_PARSE_FAILED and anything else to OTHER_FAILURE.
        // Example: "Failure [INSTALL_FAILED_VERIFICATION_FAILURE]" with 812 ms is logged as "pm:
        // INSTALL_FAILED_VERIFICATION_FAILURE (812 ms)".
        val code = installResultCode.find(result)?.value
            ?: if (result.contains("Failed to parse APK file", ignoreCase = true)) "APK_PARSE_FAILED" else "OTHER_FAILURE"
        events += "$method: $code${durationMs?.let { " ($it ms)" }.orEmpty()}"
    }

    fun failureReason(fallback: String): String = when {
        // Checked before the general verification case. The exact "Verification timed out" entry
        // comes from systemEvents, so this branch can only fire after collectSystemLog.
        events.any { "Verification timed out" in it } -> "Системная проверка APK на ГУ не ответила вовремя."
        hasVerificationFailure() -> "ГУ отклонило APK при системной проверке."
        else -> fallback
    }

    fun hasVerificationFailure(): Boolean = events.any { "INSTALL_FAILED_VERIFICATION_FAILURE" in it }

    fun collectSystemLog(start: String, shell: (String) -> String) {
        // start must look like a threadtime timestamp such as 03-14 10:22:05.123, because it is
        // pasted inside single quotes into the logcat commands below. Any other value stops the
        // method before any command runs.
        if (!logStart.matches(start)) return
        // Receivers are queried only after a recorded verification failure, for user 0 and the
        // recorded user with duplicates removed. User 10 gives two queries, while user 0 or null
        // gives one. A throwing shell call counts as empty output.
        val verifierPackages = if (hasVerificationFailure()) listOfNotNull(0, user).distinct().flatMap { user ->
            val stdout = runCatching {
                shell("timeout 4 cmd package query-receivers --components --user $user -a android.intent.action.PACKAGE_NEEDS_VERIFICATION -d file:///data/local/tmp/package.apk -t application/vnd.android.package-archive")
            }.getOrDefault("")
            val packages = verifierPackages(stdout)
            events += "Verification receivers for user $user: ${packages.joinToString().ifEmpty { "none returned" }}"
            packages
        }.toSet() else emptySet()
        // Only the last 120 matching lines are parsed, and systemEvents keeps at most 40 of them.
        val stdout = shell("timeout 5 logcat -d -T '$start' -b main -b system -v threadtime -s PackageManager:V PackageInstaller:V PackageInstallerSession:V | tail -n 120")
        events += systemEvents(stdout).ifEmpty { listOf("Package manager: no matching events in the captured window") }
        // Process events are fetched only when the receiver queries above named at least one
        // package.
        if (verifierPackages.isNotEmpty()) {
            val processOutput = shell("timeout 5 logcat -d -T '$start' -b main -b system -v threadtime -s ActivityManager:I AndroidRuntime:E | tail -n 400")
            events += verifierEvents(processOutput, verifierPackages).ifEmpty { listOf("Verification receivers: no matching process events") }
        }
    }

    fun send(baseUrl: String, installId: String, installerVersion: String): String? {
        return try {
            val body = JSONObject()
                .put("schema", 1).put("kind", "manual").put("installId", installId)
                .put("app", JSONObject().put("versionName", installerVersion).put("component", "installer"))
                .put("device", JSONObject().put("model", model).put("user", user).put("fingerprint", fingerprint))
                .put("diag", JSONObject().put("target", target).put("stage", stage).put("source", source)
                    .put("previousHubVersion", previousVersion).put("apkBytes", apkBytes).put("apkSha256", apkSha256)
                    .put("adbFailure", adbFailure))
                .put("log", JSONArray(events)).toString().toByteArray()
            // Any exception from building the body, connecting or reading is caught below and
            // yields null, as does any status other than 200.
            val connection = (URL("$baseUrl/v1/report").openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Content-Type", "application/json")
                // The body length is known up front, so it is streamed with a fixed
                // Content-Length.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                if (connection.responseCode != 200) return null
                val code = connection.inputStream.bufferedReader().use { JSONObject(it.readText()).optString("code") }
                // A missing code field gives an empty string, which fails the match and returns
                // null.
                code.takeIf { it.matches(reportCode) }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private val logStart = Regex("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}")
        /**
         * Group 1 is the timestamp, group 2 the tag and group 3 the message after pid, tid and
         * level.
         */
        private val logLine = Regex(
            "^(\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+\\d+\\s+\\d+\\s+[VDIWEF]\\s+" +
                "(PackageManager|PackageInstaller|PackageInstallerSession)\\s*:\\s*(.*)$"
        )
        private val verifierLogLine = Regex(
            "^(\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+\\d+\\s+\\d+\\s+[VDIWEF]\\s+" +
                "(ActivityManager|AndroidRuntime)\\s*:\\s*(.*)$"
        )
        /**
         * Must match a whole trimmed line of the form package/class. Group 1 is the package, so
         * "com.example.verifier/.Receiver" gives com.example.verifier.
         */
        private val receiver = Regex("([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)*)/[A-Za-z0-9_.$]+")
        /**
         * linkedMapOf keeps insertion order, and verifierEvents takes the first pattern that
         * matches a line.
         */
        private val verifierProcessEvents = linkedMapOf(
            Regex("^Start proc \\d+:([\\w.]+)(?=[:/])") to "process started",
            Regex("^Process ([\\w.]+)(?=[: ]).* has died\\b") to "process died",
            Regex("^ANR in ([\\w.]+)(?=[: ]|$)") to "process not responding",
            Regex("^Process: ([\\w.]+)(?=[:,])") to "process crashed",
        )
        private val installResultCode = Regex("\\bINSTALL_(?:FAILED|PARSE_FAILED)_[A-Z0-9_]+\\b")
        private val verificationEvents = listOf(
            "Integrity verification timed out",
            "Verification timed out",
            "Integrity check failed",
            "Verification failed",
            "Package verification failed",
            "Verification with id",
            "Failed to parse APK file",
            "Failed to parse package",
        )
        private val reportCode = Regex("LH-[A-Z2-9]{4}")

        /**
         * Walks the error and up to seven causes, and the first cause that maps to a specific kind
         * wins. For example, an IOException wrapping a ConnectException whose message has
         * "ECONNREFUSED" gives CONNECTION_REFUSED. Only when no cause maps does the outer error's
         * type choose CONNECT_FAILED, SOCKET_ERROR or OTHER.
         */
        internal fun adbFailureKind(error: Throwable): AdbFailureKind = generateSequence(error) { it.cause }.take(8).firstNotNullOfOrNull { cause ->
                val message = cause.message.orEmpty()
                when {
                    // Timeout is tested first, so a message containing both "timed out" and
                    // "connection refused" is classed as TIMEOUT.
                    cause is SocketTimeoutException || message.says("ETIMEDOUT", "timed out") -> AdbFailureKind.TIMEOUT
                    message.says("ECONNREFUSED", "connection refused") -> AdbFailureKind.CONNECTION_REFUSED
                    cause is NoRouteToHostException || message.says("ENETUNREACH", "EHOSTUNREACH", "no route to host") -> AdbFailureKind.UNREACHABLE
                    cause is UnknownHostException -> AdbFailureKind.UNKNOWN_HOST
                    message.says("ECONNRESET", "ECONNABORTED", "connection reset", "connection abort") -> AdbFailureKind.CONNECTION_RESET
                    cause is EOFException -> AdbFailureKind.CONNECTION_CLOSED
                    else -> null
                }
            } ?: when (error) {
                is ConnectException -> AdbFailureKind.CONNECT_FAILED
                is SocketException -> AdbFailureKind.SOCKET_ERROR
                else -> AdbFailureKind.OTHER
            }

        private fun String.says(vararg fragments: String): Boolean = fragments.any { contains(it, ignoreCase = true) }

        /**
         * take(12) runs before toSet, so the first 12 matching lines are kept and duplicates can
         * leave fewer than 12 packages.
         */
        internal fun verifierPackages(output: String): Set<String> = output.lineSequence().mapNotNull { line ->
            receiver.matchEntire(line.trim())?.groupValues?.get(1)
        }.take(12).toSet()

        /**
         * A line counts only when a pattern's captured package is in packages. "Start proc
         * 4321:com.example.verifier/u0a55" becomes "<time> ActivityManager: com.example.verifier
         * process started", and only the last 20 events remain.
         */
        internal fun verifierEvents(output: String, packages: Set<String>): List<String> = output.lineSequence().mapNotNull { line ->
            val (at, tag, text) = verifierLogLine.matchEntire(line)?.destructured ?: return@mapNotNull null
            verifierProcessEvents.firstNotNullOfOrNull { (pattern, event) ->
                pattern.find(text)?.groupValues?.get(1)?.takeIf { it in packages }?.let { "$at $tag: $it $event" }
            }
        }.toList().takeLast(20)

        /**
         * The event text is the install result token or the matching verificationEvents entry
         * exactly as listed, not the logged wording. This lets failureReason compare it exactly.
         * Only the last 40 events are kept.
         */
        internal fun systemEvents(output: String): List<String> = output.lineSequence().mapNotNull { line ->
            val (at, tag, text) = logLine.matchEntire(line)?.destructured ?: return@mapNotNull null
            val matched = installResultCode.find(text)?.value
                ?: verificationEvents.firstOrNull { text.startsWith(it, ignoreCase = true) } ?: return@mapNotNull null
            "$at $tag: $matched"
        }.toList().takeLast(40)
    }
}
