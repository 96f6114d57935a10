/*
 * Connects with the current key so that the head unit asks the user to allow debugging for it,
 * and reports whether access was granted. Installs nothing.
 */
package dev.calrovel.lynkhub.installer

import java.io.IOException

class GrantOnlyFunction(private val installer: CarInstaller) {
    operator fun invoke(): InstallReport {
        val fingerprint = installer.identity.fingerprint(installer.identity.currentKey())
        return try {
            installer.connect { it.supportsFeature("shell_v2") }
            InstallReport(CarInstaller.OperationResult.SUCCESS, "Доступ к ГУ разрешён для ключа $fingerprint.")
        } catch (error: IOException) {
            InstallReport(
                CarInstaller.OperationResult.FAILURE,
                "ГУ не разрешило доступ для ключа $fingerprint. Подтвердите отладку по USB на экране ГУ и повторите.",
            )
        }
    }
}
