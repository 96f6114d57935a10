/*
 * Stand-in for the head unit's Android shell behind HeadUnitStub: runs the commands that the
 * installer jobs send (getprop, am, pm, cmd package install sessions, dumpsys, logcat, date) against
 * its own state. Committed packages are parsed with apksig's manifest parser; every step is logged
 * in logcat's threadtime form so that logcat -d can return it.
 */
package stubs

import com.android.apksig.internal.apk.AndroidBinXmlParser
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipInputStream

class FakeAndroidShell(
    private val directory: File,
    private val properties: Map<String, String> = defaultProperties(),
    private val user: Int = Integer.getInteger("headunit.user", 10),
    private val systemActions: Set<String> = System.getProperty("headunit.activities", "android.settings.SETTINGS,android.settings.USER_SETTINGS").split(',').toSet(),
) {
    class Result(val output: String, val exitCode: Int = 0)
    class Component(val kind: String, val name: String, val filter: MutableSet<String> = mutableSetOf())
    class Installed(val versionCode: Long, val versionName: String?, val users: MutableSet<Int>, val components: List<Component>)
    private class Session(val user: Int, val size: Long, val files: LinkedHashMap<String, ByteArray> = linkedMapOf())

    val installed = linkedMapOf<String, Installed>()
    private val sessions = HashMap<Int, Session>()
    private var nextSession = 1
    private val log = mutableListOf<String>()

    @Synchronized fun log(level: String, tag: String, message: String) {
        log += "%s %5d %5d %s %s: %s".format(LocalDateTime.now().format(LOG_TIME), 1000, 1000, level, tag, message)
    }

    @Synchronized fun run(commandLine: String, input: InputStream): Result {
        val tail = Regex("\\s*\\|\\s*tail -n (\\d+)$").find(commandLine)
        val args = TOKEN.findAll(commandLine.removeRange(tail?.range ?: IntRange.EMPTY)).map { it.value.removeSurrounding("'") }
            .toList().let { if (it.firstOrNull() == "timeout") it.drop(2) else it }
        val result = command(args, input)
        return tail?.let { Result(result.output.lines().filter(String::isNotEmpty).takeLast(it.groupValues[1].toInt()).joinToString("\n"), result.exitCode) } ?: result
    }

    private fun command(args: List<String>, input: InputStream): Result {
        val option = { name: String -> args.getOrNull(args.indexOf(name) + 1) }
        return when (if (args.firstOrNull() == "date") "date" else args.take(2).joinToString(" ")) {
            "getprop" -> Result(properties.entries.joinToString("") { "[${it.key}]: [${it.value}]\n" })
            "am get-current-user" -> Result("$user\n")
            "am start" -> startActivity(option("-a").orEmpty())
            "date" -> Result(LocalDateTime.now().format(DateTimeFormatter.ofPattern(args[1].removePrefix("+")
                .replace("%m", "MM").replace("%d", "dd").replace("%H", "HH").replace("%M", "mm").replace("%S", "ss").replace(".000", ".'000'"))) + "\n")
            "pm list" -> Result(installed.filter { (name, app) -> option("--user")?.toInt() in app.users && name.contains(args.drop(5).firstOrNull().orEmpty()) }
                .keys.joinToString("") { "package:$it\n" })
            "dumpsys package" -> Result(installed[args[2]]?.let { "Packages:\n  Package [${args[2]}]:\n    versionCode=${it.versionCode}\n    versionName=${it.versionName}\n" }.orEmpty())
            "logcat -d" -> logcat(option("-T").orEmpty(), args.dropWhile { it != "-s" }.drop(1).map { it.substringBefore(':') })
            "cmd package" -> packageCommand(args.drop(2), option, input)
            else -> Result("/system/bin/sh: ${args.firstOrNull()}: inaccessible or not found\n", 127)
        }
    }

    private fun packageCommand(args: List<String>, option: (String) -> String?, input: InputStream): Result = when (args.first()) {
        "install-create" -> {
            val id = nextSession++
            sessions[id] = Session(option("--user")!!.toInt(), option("-S")!!.toLong())
            log("I", "PackageInstaller", "Created session $id")
            Result("Success: created install session [$id]\n")
        }
        "install-write" -> {
            val size = option("-S")!!.toInt()
            val session = sessions[args[3].toInt()] ?: return Result("Error: no session ${args[3]}\n", 1)
            val bytes = input.readNBytes(size)
            if (bytes.size < size) Result("Failure [INSTALL_FAILED_INVALID_APK: short write]\n", 1)
            else Result("Success: streamed $size bytes\n").also { session.files[args[4]] = bytes }
        }
        "install-commit" -> commit(args[1].toInt())
        "install-abandon" -> Result(if (sessions.remove(args[1].toInt()) != null) "Success\n" else "Error: no session ${args[1]}\n")
        "resolve-activity" -> Result(installed[option("-p")]?.components
            ?.firstOrNull { it.kind == "activity" && option("-a") in it.filter && option("-c") in it.filter }
            ?.let { "${option("-p")}/${it.name}\n" } ?: "No activity found\n")
        "query-receivers" -> Result(installed.flatMap { (name, app) -> app.components.filter { it.kind == "receiver" && option("-a") in it.filter }.map { "$name/${it.name}\n" } }
            .joinToString("").ifEmpty { "No receivers found\n" })
        else -> Result("Unknown command: ${args.first()}\n", 1)
    }

    private fun commit(id: Int): Result {
        val session = sessions.remove(id) ?: return Result("Error: no session $id\n", 1)
        val failure = { code: String, why: String ->
            log("W", "PackageInstallerSession", "Commit of session $id failed: $code: $why")
            Result("Failure [$code: $why]\n", 1)
        }
        if (session.files.values.sumOf { it.size.toLong() } != session.size) return failure("INSTALL_FAILED_INVALID_APK", "Session size mismatch")
        val manifest = session.files.values.firstOrNull()?.let(::manifestOf) ?: return failure("INSTALL_PARSE_FAILED_NOT_APK", "Failed to parse APK file")
        val parser = AndroidBinXmlParser(ByteBuffer.wrap(manifest))
        parser.next()
        val attribute = { name: String -> (0 until parser.attributeCount).firstOrNull { parser.getAttributeName(it) == name }?.let(parser::getAttributeStringValue) }
        val packageName = attribute("package") ?: return failure("INSTALL_PARSE_FAILED_MANIFEST_MALFORMED", "No package name")
        val versionCode = attribute("versionCode")?.toLong() ?: 0
        val versionName = attribute("versionName")
        val current = installed[packageName]
        if (current != null && current.versionCode > versionCode) {
            return failure("INSTALL_FAILED_VERSION_DOWNGRADE", "Downgrade detected: Update version code $versionCode is older than current ${current.versionCode}")
        }
        installed[packageName] = Installed(versionCode, versionName, (current?.users.orEmpty() + session.user).toMutableSet(), components(parser))
        log("I", "PackageManager", "Installed $packageName versionCode=$versionCode for user ${session.user}")
        return Result("Success\n")
    }

    /** One entry per intent filter of an activity or receiver, with its action and category names. */
    private fun components(parser: AndroidBinXmlParser): List<Component> {
        val components = mutableListOf<Component>()
        var owner = Component("", "")
        while (parser.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
            if (parser.eventType != AndroidBinXmlParser.EVENT_START_ELEMENT) continue
            val name = (0 until parser.attributeCount).firstOrNull { parser.getAttributeName(it) == "name" }?.let(parser::getAttributeStringValue).orEmpty()
            when (parser.name) {
                "activity", "receiver" -> owner = Component(parser.name, name)
                "intent-filter" -> components += Component(owner.kind, owner.name)
                "action", "category" -> components.lastOrNull()?.filter?.add(name)
            }
        }
        return components
    }

    private fun manifestOf(apk: ByteArray): ByteArray? = runCatching {
        ZipInputStream(ByteArrayInputStream(apk)).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == "AndroidManifest.xml" }?.let { zip.readAllBytes() }
        }
    }.getOrNull()

    private fun startActivity(action: String): Result {
        val known = action in systemActions || installed.values.any { app -> app.components.any { it.kind == "activity" && action in it.filter } }
        log("I", "ActivityTaskManager", "START u$user {act=$action}${if (known) "" else " not resolved"}")
        return if (known) Result("Starting: Intent { act=$action }\n")
        else Result("Starting: Intent { act=$action }\nError: Activity not started, unable to resolve Intent { act=$action flg=0x10000000 }\n", 1)
    }

    @Synchronized private fun logcat(since: String, tags: List<String>) = Result(
        log.filter { it >= since && it.substringAfter(" ").split(Regex("\\s+"))[4].removeSuffix(":") in tags }.joinToString("") { "$it\n" },
    )

    companion object {
        private val TOKEN = Regex("'[^']*'|\\S+")
        private val LOG_TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")

        fun defaultProperties(): Map<String, String> = linkedMapOf(
            "ro.build.version.sdk" to System.getProperty("headunit.sdk", "30"),
            "ro.product.cpu.abilist" to System.getProperty("headunit.abis", "arm64-v8a,armeabi-v7a,armeabi"),
            "ro.sf.lcd_density" to System.getProperty("headunit.density", "240"),
            "persist.sys.locale" to System.getProperty("headunit.locale", "ru-RU"),
            "ro.product.model" to System.getProperty("headunit.model", "Head unit stand-in"),
            "ro.build.fingerprint" to System.getProperty("headunit.fingerprint", "stub/headunit/headunit:11/RQ1A/1:user/release-keys"),
        )
    }
}
