/*
 * Makes a new ADB key that the next connection uses, and reports its fingerprint.
 */
package dev.calrovel.lynkhub.installer

class CreateAdbKeyFunction(private val installer: CarInstaller) {
    operator fun invoke(): InstallReport {
        installer.identity.replace()
        val fingerprint = installer.identity.fingerprint(installer.identity.currentKey())
        return InstallReport(
            CarInstaller.OperationResult.SUCCESS,
            "Создан новый ключ ADB $fingerprint. При следующем подключении подтвердите его на ГУ.",
        )
    }
}
