/*
 * Installs the files a user picked onto the head unit: reads them as one InstallPackage, selects
 * the APKs that fit the head unit's getprop values, streams them into a package session, pushes
 * the OBB expansions and confirms the install. A failure fills InstallDiagnostics for the report.
 */
package dev.calrovel.lynkhub.installer

import com.android.bundle.Devices.DeviceSpec
import java.io.IOException
import java.security.MessageDigest
import okio.source

class SideloadInstallFunction(private val installer: CarInstaller) {
    operator fun invoke(inputs: List<InstallPackage.Input>, phoneSdk: Int): InstallReport {
        val pkg = try {
            InstallPackage.read(installer.cacheDirectory, inputs, phoneSdk)
        } catch (error: PackageInputException) {
            return InstallReport(CarInstaller.OperationResult.FAILURE, error.message.orEmpty())
        }
        val diagnostics = InstallDiagnostics("${installer.host}:${installer.port}").apply { source = pkg.format }
        try {
            diagnostics.stage = "connect"
            return installer.connect { dadb ->
                val shell = { command: String -> dadb.shell(command).allOutput }
                val props = PROPERTY.findAll(shell("getprop")).associate { it.groupValues[1] to it.groupValues[2] }
                val user = shell("am get-current-user").trim().toIntOrNull() ?: 0
                val packageName = pkg.base.packageName
                diagnostics.model = props["ro.product.model"]
                diagnostics.fingerprint = props["ro.build.fingerprint"]
                diagnostics.user = user
                diagnostics.previousVersion = VERSION_NAME.find(shell("dumpsys package $packageName"))?.groupValues?.get(1)
                val start = shell("date '+%m-%d %H:%M:%S.000'").trim()

                diagnostics.stage = "select"
                val device = DeviceSpec.newBuilder()
                    .setSdkVersion(props["ro.build.version.sdk"]?.toIntOrNull() ?: 0)
                    .addAllSupportedAbis(props["ro.product.cpu.abilist"].orEmpty().split(',').filter(String::isNotBlank))
                    .setScreenDensity(props["ro.sf.lcd_density"]?.toIntOrNull() ?: 0)
                    .addAllSupportedLocales(listOfNotNull(props["persist.sys.locale"] ?: props["ro.product.locale"]))
                    .build()
                val payload = pkg.select(device)
                diagnostics.apkBytes = payload.apks.sumOf { it.length() }
                diagnostics.apkSha256 = MessageDigest.getInstance("SHA-256").digest(payload.apks.first().readBytes())
                    .joinToString("") { "%02x".format(it) }

                diagnostics.stage = "install"
                val started = System.currentTimeMillis()
                try {
                    writePackageSession(payload.apks, user, shell) { command, file ->
                        dadb.open("exec:$command").use { stream ->
                            file.source().use(stream.sink::writeAll)
                            stream.sink.flush()
                            stream.source.readUtf8()
                        }
                    }
                } catch (error: PackageInputException) {
                    diagnostics.record("pm", error.message.orEmpty(), System.currentTimeMillis() - started)
                    diagnostics.collectSystemLog(start, shell)
                    return@connect InstallReport(
                        CarInstaller.OperationResult.FAILURE,
                        diagnostics.failureReason(error.message.orEmpty()),
                        diagnostics,
                    )
                }

                diagnostics.stage = "obb"
                payload.expansions.forEach { (name, file) -> dadb.push(file, "/sdcard/Android/obb/$packageName/$name") }

                diagnostics.stage = "verify"
                InstallReport(CarInstaller.OperationResult.SUCCESS, verifySideload(shell, user, packageName))
            }
        } catch (error: PackageInputException) {
            return InstallReport(CarInstaller.OperationResult.FAILURE, error.message.orEmpty(), diagnostics)
        } catch (error: IOException) {
            diagnostics.recordAdbFailure(diagnostics.stage.orEmpty(), InstallDiagnostics.adbFailureKind(error), 0)
            return InstallReport(
                CarInstaller.OperationResult.FAILURE,
                "Нет связи с ГУ: ${error.message ?: error.javaClass.simpleName}",
                diagnostics,
            )
        } finally {
            pkg.close()
        }
    }

    private companion object {
        val PROPERTY = Regex("""(?m)^\[([^\]]+)]: \[([^\]]*)]""")
        val VERSION_NAME = Regex("""versionName=(\S+)""")
    }
}
