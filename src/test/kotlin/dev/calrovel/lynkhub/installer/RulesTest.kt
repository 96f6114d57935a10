package dev.calrovel.lynkhub.installer

import com.android.bundle.Commands.ApkDescription
import com.android.bundle.Commands.ApkSet
import com.android.bundle.Commands.BuildApksResult
import com.android.bundle.Commands.DeliveryType
import com.android.bundle.Commands.ModuleMetadata
import com.android.bundle.Commands.SplitApkMetadata
import com.android.bundle.Commands.Variant
import com.android.bundle.Config.Bundletool
import com.android.bundle.Devices.DeviceSpec
import dadb.AdbKeyPair
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.security.MessageDigest
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RulesTest {
    @TempDir lateinit var temp: File

    private fun read(vararg files: File) =
        InstallPackage.read(temp, files.map { file -> InstallPackage.Input(file.name) { file.inputStream() } }, 30)

    private fun refusal(vararg files: File) = assertThrows(PackageInputException::class.java) { read(*files) }.message

    @Test fun installPackageRefusesBrokenSets() {
        val base = TestApks.apk(File(temp, "a.apk"), "com.example.a", 1)
        assertEquals("APK относятся к разным приложениям или версиям.", refusal(base, TestApks.apk(File(temp, "b.apk"), "com.example.b", 1, "config.arm64_v8a")))
        assertEquals("Выберите ровно один базовый APK приложения вместе с его частями.", refusal(TestApks.apk(File(temp, "s.apk"), "com.example.a", 1, "config.arm64_v8a")))
        assertEquals("Файл повреждён или имеет неподдерживаемый формат.", refusal(File(temp, "note.apk").apply { writeText("no zip") }))
    }

    @Test fun installPackageSelectsFromTheApksTable() {
        val table = BuildApksResult.newBuilder().setBundletool(Bundletool.newBuilder().setVersion("1.18.3")).addVariant(Variant.newBuilder().addApkSet(ApkSet.newBuilder()
            .setModuleMetadata(ModuleMetadata.newBuilder().setName("base").setDeliveryType(DeliveryType.INSTALL_TIME))
            .addApkDescription(ApkDescription.newBuilder().setPath("splits/base-master.apk")
                .setSplitApkMetadata(SplitApkMetadata.newBuilder().setIsMasterSplit(true))))).build()
        val apks = TestApks.zip(File(temp, "app.apks"), mapOf(
            "toc.pb" to table.toByteArray(),
            "splits/base-master.apk" to TestApks.apk(File(temp, "base.apk"), "com.example.a", 1).readBytes(),
        ))
        read(apks).use { pkg ->
            assertEquals("APKS", pkg.format)
            val payload = pkg.select(DeviceSpec.newBuilder().setSdkVersion(30).addSupportedAbis("arm64-v8a").setScreenDensity(240).build())
            assertEquals("com.example.a", ApkPart.read(payload.apks.single()).packageName)
        }
    }

    private fun <T> InstallPackage.use(block: (InstallPackage) -> T) = try { block(this) } finally { close() }

    @Test fun packageSessionAbandonsAfterAFailedWriteAndKeepsTheError() {
        val commands = mutableListOf<String>()
        val shell = { command: String -> commands += command; if ("install-create" in command) "Success: created install session [7]" else "Success" }
        val error = assertThrows(PackageInputException::class.java) {
            writePackageSession(listOf(File(temp, "a.apk").apply { writeText("apk") }), 0, shell) { _, _ -> "" }
        }
        assertEquals("Не удалось передать APK 1 из 1: ГУ не сообщило причину.", error.message)
        assertEquals("cmd package install-abandon 7", commands.last())

        commands.clear()
        assertThrows(PackageInputException::class.java) { writePackageSession(listOf(File(temp, "a.apk")), 0, { commands += it; "Error" }) { _, _ -> "" } }
        assertEquals(1, commands.size)
    }

    @Test fun installFailureReasonPrefersTheTokenThenTheLastLine() {
        assertEquals("INSTALL_FAILED_VERSION_DOWNGRADE", CarInstaller.installFailureReason("x\nFailure [INSTALL_FAILED_VERSION_DOWNGRADE: older]\n"))
        assertEquals("Error: no space", CarInstaller.installFailureReason("first\n Error: no space \n\n"))
        assertEquals("ГУ не сообщило причину.", CarInstaller.installFailureReason(" \n"))
    }

    @Test fun verifySideloadGivesTheLauncherHint() {
        fun verify(activity: String) = verifySideload({ if (it.startsWith("pm list")) "package:com.example.a\n" else activity }, 10, "com.example.a")
        assertTrue(verify("com.example.a/.Main").endsWith("Есть ярлык запуска. Ищите приложение в меню приложений выбранного экрана."))
        assertTrue(verify("No activity found").endsWith("У приложения нет ярлыка запуска. Оно может работать как служба или компонент другого приложения."))
        assertTrue(verify("Error").endsWith("Наличие ярлыка запуска проверить не удалось."))
        assertThrows(PackageInputException::class.java) { verifySideload({ "package:com.example.ab\n" }, 10, "com.example.a") }
    }

    @Test fun adbIdentityReadsPemAndDerKeysWithDadbsFingerprint() {
        val identity = AdbIdentity(temp)
        AdbKeyPair.generate(File(temp, "adbkey"), File(temp, "adbkey.pub"))
        val pkcs8 = identity.read(File(temp, "adbkey").inputStream())
        val expected = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(File(temp, "adbkey.pub").readText().substringBefore(' ')))
            .joinToString(":") { "%02x".format(it) }
        assertEquals(expected, identity.fingerprint(pkcs8))
        assertEquals(pkcs8, identity.read(pkcs8.encoded.inputStream()))
        val pkcs1 = Base64.getMimeEncoder().encodeToString(pkcs8.encoded.copyOfRange(26, pkcs8.encoded.size))
        assertEquals(pkcs8, identity.read("-----BEGIN RSA PRIVATE KEY-----\n$pkcs1\n-----END RSA PRIVATE KEY-----\n".byteInputStream()))
    }

    @Test fun adbFailureKindLooksThroughCauses() {
        assertEquals(AdbFailureKind.CONNECTION_REFUSED, InstallDiagnostics.adbFailureKind(IOException("x", ConnectException("ECONNREFUSED"))))
        assertEquals(AdbFailureKind.TIMEOUT, InstallDiagnostics.adbFailureKind(IOException("timed out; connection refused")))
        assertEquals(AdbFailureKind.CONNECTION_CLOSED, InstallDiagnostics.adbFailureKind(IOException("x", EOFException())))
        assertEquals(AdbFailureKind.CONNECT_FAILED, InstallDiagnostics.adbFailureKind(ConnectException("busy")))
    }

    @Test fun systemLogFiltersFeedTheFailureReason() {
        val log = """
            03-14 10:22:05.200  1000  1001 W PackageManager: Verification timed out for file.apk
            03-14 10:22:05.300  1000  1001 W PackageInstallerSession: Commit failed: INSTALL_FAILED_VERIFICATION_FAILURE
            03-14 10:22:05.400  1000  1001 I ActivityManager: Start proc 4321:com.example.verifier/u0a55 for broadcast
            03-14 10:22:05.500  1000  1001 I ActivityManager: Start proc 4322:com.other/u0a56 for broadcast
        """.trimIndent()
        assertEquals(listOf("03-14 10:22:05.200 PackageManager: Verification timed out", "03-14 10:22:05.300 PackageInstallerSession: INSTALL_FAILED_VERIFICATION_FAILURE"), InstallDiagnostics.systemEvents(log))
        assertEquals(setOf("com.example.verifier"), InstallDiagnostics.verifierPackages(" com.example.verifier/.Receiver \nNo receivers"))
        assertEquals(listOf("03-14 10:22:05.400 ActivityManager: com.example.verifier process started"), InstallDiagnostics.verifierEvents(log, setOf("com.example.verifier")))

        val diagnostics = InstallDiagnostics("head unit").apply { user = 10; record("pm", "Failure [INSTALL_FAILED_VERIFICATION_FAILURE]") }
        val commands = mutableListOf<String>()
        diagnostics.collectSystemLog("03-14 10:22:05.000") { commands += it; if ("query-receivers" in it) "com.example.verifier/.Receiver" else log }
        assertEquals(4, commands.size)
        assertEquals("Системная проверка APK на ГУ не ответила вовремя.", diagnostics.failureReason("x"))
        diagnostics.collectSystemLog("now") { error("no command expected") }
    }
}
