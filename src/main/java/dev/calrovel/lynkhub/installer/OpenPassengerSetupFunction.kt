/*
 * Opens the head unit's user settings, where a passenger profile is set up.
 */
package dev.calrovel.lynkhub.installer

import java.io.IOException

class OpenPassengerSetupFunction(private val installer: CarInstaller) {
    operator fun invoke(): InstallReport = try {
        val response = installer.connect { it.shell("am start -a android.settings.USER_SETTINGS") }
        if (response.exitCode == 0 && "Error" !in response.allOutput) {
            InstallReport(CarInstaller.OperationResult.SUCCESS, "На ГУ открыты настройки пользователей. Добавьте профиль пассажира.")
        } else {
            InstallReport(
                CarInstaller.OperationResult.FAILURE,
                "Не удалось открыть настройки пользователей: ${CarInstaller.installFailureReason(response.allOutput)}",
            )
        }
    } catch (error: IOException) {
        InstallReport(CarInstaller.OperationResult.FAILURE, "Нет связи с ГУ: ${error.message ?: error.javaClass.simpleName}")
    }
}
