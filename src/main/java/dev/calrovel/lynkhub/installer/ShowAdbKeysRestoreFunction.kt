/*
 * Shows the fingerprint of the key in use. With a chosen key file it imports that key; without
 * one it drops the pending replacement and returns to the trusted key.
 */
package dev.calrovel.lynkhub.installer

class ShowAdbKeysRestoreFunction(private val installer: CarInstaller) {
    operator fun invoke(keyFile: java.io.InputStream? = null): InstallReport {
        val identity = installer.identity
        if (keyFile != null) {
            val key = try {
                keyFile.use(identity::read)
            } catch (error: Exception) {
                return InstallReport(CarInstaller.OperationResult.FAILURE, "Файл не содержит ключ ADB RSA-2048.")
            }
            identity.useImported(key)
            return InstallReport(CarInstaller.OperationResult.SUCCESS, "Импортирован ключ ADB ${identity.fingerprint(key)}.")
        }
        identity.restore()
        return InstallReport(
            CarInstaller.OperationResult.SUCCESS,
            "Используется ключ ADB ${identity.fingerprint(identity.currentKey())}.",
        )
    }
}
