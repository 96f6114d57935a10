package dev.calrovel.lynkhub.installer

import java.io.File
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.util.Base64
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.FakeAndroidShell
import stubs.HeadUnitStub
import stubs.ReportServerStub

class JobsTest {
    @TempDir lateinit var temp: File
    private val headUnits = mutableListOf<HeadUnitStub>()

    @AfterEach fun stop() = headUnits.forEach(HeadUnitStub::close)

    private fun headUnit(shell: (File) -> FakeAndroidShell = ::FakeAndroidShell): Pair<HeadUnitStub, CarInstaller> {
        val directory = File(temp, "head-unit-${headUnits.size}")
        val stub = HeadUnitStub(0, directory, allowNewKeys = true, shell(directory)).also(headUnits::add)
        return stub to CarInstaller("localhost", stub.port, File(temp, "keys").apply { mkdirs() }, File(temp, "cache").apply { mkdirs() })
    }

    private fun CarInstaller.sideload(vararg files: File) =
        SideloadInstallFunction(this)(files.map { file -> InstallPackage.Input(file.name) { file.inputStream() } }, 34)

    private fun fingerprintIn(report: InstallReport) = Regex("([0-9a-f]{2}:){31}[0-9a-f]{2}").find(report.message)!!.value

    @Test fun sideloadsFlatApk() {
        val (stub, installer) = headUnit()
        val report = installer.sideload(TestApks.apk(File(temp, "app.apk"), "com.example.app", 1))
        assertEquals(CarInstaller.OperationResult.SUCCESS, report.status, report.message)
        assertTrue(report.message.startsWith("Пакет com.example.app установлен в профиль 10.\nЕсть ярлык запуска."), report.message)
        assertEquals(1L, stub.shell.installed["com.example.app"]?.versionCode)
    }

    @Test fun sideloadsSplitApks() {
        val (stub, installer) = headUnit()
        val report = installer.sideload(
            TestApks.apk(File(temp, "base.apk"), "com.example.app", 3),
            TestApks.apk(File(temp, "split.apk"), "com.example.app", 3, "config.arm64_v8a"),
        )
        assertEquals(CarInstaller.OperationResult.SUCCESS, report.status, report.message)
        assertEquals(3L, stub.shell.installed["com.example.app"]?.versionCode)
    }

    @Test fun sideloadsXapkAndPushesItsObb() {
        val (stub, installer) = headUnit()
        val obb = "Android/obb/com.example.app/main.1.com.example.app.obb"
        val xapk = TestApks.zip(File(temp, "app.xapk"), mapOf(
            "com.example.app.apk" to TestApks.apk(File(temp, "app.apk"), "com.example.app", 1).readBytes(),
            obb to "expansion".toByteArray(),
        ))
        val report = installer.sideload(xapk)
        assertEquals(CarInstaller.OperationResult.SUCCESS, report.status, report.message)
        assertEquals("expansion", File(stub.directory, "sdcard/$obb").readText())
    }

    @Test fun failedSideloadReportsReasonAndSendsDiagnostics() {
        val (_, installer) = headUnit()
        installer.sideload(TestApks.apk(File(temp, "new.apk"), "com.example.app", 2))
        val report = installer.sideload(TestApks.apk(File(temp, "old.apk"), "com.example.app", 1))
        assertEquals(CarInstaller.OperationResult.FAILURE, report.status)
        assertEquals("ГУ отклонило пакет: INSTALL_FAILED_VERSION_DOWNGRADE", report.message)
        ReportServerStub(0).use { server ->
            val code = report.diagnostics!!.send("http://localhost:${server.port}", "install-1", "1.0")!!
            val sent = server.reports.getValue(code)
            assertEquals("install-1", sent.getString("installId"))
            assertEquals("2.0", sent.getJSONObject("diag").getString("previousHubVersion"))
            val log = sent.getJSONArray("log").toList().map(Any::toString)
            assertTrue(log.first().startsWith("pm: INSTALL_FAILED_VERSION_DOWNGRADE ("), log.toString())
            assertTrue(log.any { it.endsWith("PackageInstallerSession: INSTALL_FAILED_VERSION_DOWNGRADE") }, log.toString())
        }
    }

    @Test fun grantReportsAllowedAndRefusedKeys() {
        val (stub, installer) = headUnit()
        assertEquals(CarInstaller.OperationResult.SUCCESS, GrantOnlyFunction(installer)().status)
        assertEquals(1, stub.trustedKeys().size)
        stub.allowNewKeys = false
        assertEquals(CarInstaller.OperationResult.SUCCESS, GrantOnlyFunction(installer)().status)
        CreateAdbKeyFunction(installer)()
        val refused = GrantOnlyFunction(installer)()
        assertEquals(CarInstaller.OperationResult.FAILURE, refused.status)
        assertEquals(1, stub.trustedKeys().size)
    }

    @Test fun createdKeyIsUsedForTheNextConnection() {
        val (stub, installer) = headUnit()
        val before = fingerprintIn(ShowAdbKeysRestoreFunction(installer)())
        val created = CreateAdbKeyFunction(installer)()
        assertNotEquals(before, fingerprintIn(created))
        assertEquals(fingerprintIn(created), fingerprintIn(GrantOnlyFunction(installer)()))
        assertEquals(1, stub.trustedKeys().size)
    }

    @Test fun restoreDropsTheNewKeyAndImportReplacesTheTrustedOne() {
        val (_, installer) = headUnit()
        val before = fingerprintIn(ShowAdbKeysRestoreFunction(installer)())
        CreateAdbKeyFunction(installer)()
        assertEquals(before, fingerprintIn(ShowAdbKeysRestoreFunction(installer)()))

        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private as RSAPrivateCrtKey
        val pem = "-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder().encodeToString(key.encoded)}\n-----END PRIVATE KEY-----\n"
        val imported = ShowAdbKeysRestoreFunction(installer)(pem.byteInputStream())
        assertEquals(installer.identity.fingerprint(key), fingerprintIn(imported))
        assertEquals(fingerprintIn(imported), fingerprintIn(GrantOnlyFunction(installer)()))
        assertEquals(CarInstaller.OperationResult.FAILURE, ShowAdbKeysRestoreFunction(installer)("no key".byteInputStream()).status)
    }

    @Test fun opensPassengerSetupOrReportsWhyNot() {
        val (_, installer) = headUnit()
        assertEquals(CarInstaller.OperationResult.SUCCESS, OpenPassengerSetupFunction(installer)().status)
        val (_, without) = headUnit { FakeAndroidShell(it, systemActions = setOf("android.settings.SETTINGS")) }
        val report = OpenPassengerSetupFunction(without)()
        assertEquals(CarInstaller.OperationResult.FAILURE, report.status)
        assertTrue(report.message.endsWith("unable to resolve Intent { act=android.settings.USER_SETTINGS flg=0x10000000 }"), report.message)
    }
}
