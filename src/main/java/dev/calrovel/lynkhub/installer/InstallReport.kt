/*
 * Bundles an installer outcome's status, message text and optional diagnostics.
 */
package dev.calrovel.lynkhub.installer

data class InstallReport(
    val status: CarInstaller.OperationResult,
    val message: String,
    val diagnostics: InstallDiagnostics? = null,
)
