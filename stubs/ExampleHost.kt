/*
 * Plays the phone app's part for tries: builds a CarInstaller from settings and runs one job.
 * Settings: lynkhub.host (localhost), lynkhub.port (5555), lynkhub.keys (target/keys),
 * lynkhub.cache (target/cache), lynkhub.report (http://localhost:8080), lynkhub.phoneSdk (34).
 * Jobs: sideload FILE…, grant, create-key, restore-key [FILE], passenger-setup.
 */
package stubs

import dev.calrovel.lynkhub.installer.CarInstaller
import dev.calrovel.lynkhub.installer.CreateAdbKeyFunction
import dev.calrovel.lynkhub.installer.GrantOnlyFunction
import dev.calrovel.lynkhub.installer.InstallPackage
import dev.calrovel.lynkhub.installer.OpenPassengerSetupFunction
import dev.calrovel.lynkhub.installer.ShowAdbKeysRestoreFunction
import dev.calrovel.lynkhub.installer.SideloadInstallFunction
import java.io.File
import java.util.UUID

object ExampleHost {
    @JvmStatic fun main(args: Array<String>) {
        val installer = CarInstaller(
            System.getProperty("lynkhub.host", "localhost"),
            Integer.getInteger("lynkhub.port", 5555),
            File(System.getProperty("lynkhub.keys", "target/keys")).apply { mkdirs() },
            File(System.getProperty("lynkhub.cache", "target/cache")).apply { mkdirs() },
        )
        val files = args.drop(1).map(::File)
        val report = when (args.firstOrNull()) {
            "sideload" -> SideloadInstallFunction(installer)(
                files.map { file -> InstallPackage.Input(file.name) { file.inputStream() } },
                Integer.getInteger("lynkhub.phoneSdk", 34),
            )
            "grant" -> GrantOnlyFunction(installer)()
            "create-key" -> CreateAdbKeyFunction(installer)()
            "restore-key" -> ShowAdbKeysRestoreFunction(installer)(files.firstOrNull()?.inputStream())
            "passenger-setup" -> OpenPassengerSetupFunction(installer)()
            else -> return println("Задания: sideload FILE…, grant, create-key, restore-key [FILE], passenger-setup")
        }
        println("${report.status}: ${report.message}")
        if (args.first() == "sideload" && report.status == CarInstaller.OperationResult.FAILURE) {
            val code = report.diagnostics?.send(System.getProperty("lynkhub.report", "http://localhost:8080"), UUID.randomUUID().toString(), "1.0")
            println("Отчёт отправлен: ${code ?: "не удалось"}")
        }
    }
}
