/*
 * Installs one or more APKs for a user through a package manager session: create it sized to the
 * total bytes, stream each file, then commit. Commands go through the shell callback and file
 * contents through the stream callback; a failure after creation abandons the session and rethrows
 * the first error.
 */
@file:JvmName("PackageSessionKt")

package dev.calrovel.lynkhub.installer

import java.io.File

fun writePackageSession(
    apks: List<File>,
    user: Int,
    shell: (String) -> String,
    stream: (String, File) -> String,
) {
    require(apks.isNotEmpty() && user >= 0)

    val size = apks.sumOf { it.length() }
    val create = shell("cmd package install-create -r -t --user $user -S $size")
    // The id is the number in a line such as Success: created install session [42]; without it no
    // session exists, so this throws before any abandon step.
    val session = CREATE_SESSION.find(create)?.groupValues?.get(1)
            ?: throw packageSessionError("Не удалось создать сессию установки", create)

    runCatching {
        apks.forEachIndexed { index, apk ->
            val name = if (index == 0) "base.apk" else "split_$index.apk"
            val write = stream(
                "cmd package install-write -S ${apk.length()} $session $name -",
                apk,
            )

            if (write.packageWriteFailed()) throw packageSessionError(
                "Не удалось передать APK ${index + 1} из ${apks.size}",
                write,
            )
        }

        val commit = shell("cmd package install-commit $session")
        if (!hasInstallSuccess(commit)) throw packageSessionError(
            "ГУ отклонило пакет",
            commit,
        )
    }.onFailure {
        // Best effort: drop the half-written session, keep the original error.
        runCatching { shell("cmd package install-abandon $session") }
    }.getOrThrow()
}

fun hasInstallSuccess(output: String) =
    output.lineSequence().any { line -> line.trim() == INSTALL_SUCCESS }

/**
 * Empty output still yields one blank line, which counts as a failed write.
 */
private fun String.packageWriteFailed() = lineSequence().all { line ->
    val text = line.trim()
    text != INSTALL_SUCCESS && !(text.startsWith(INSTALL_WRITE_SUCCESS_PREFIX))
}

private fun packageSessionError(prefix: String, output: String): PackageInputException =
    PackageInputException("$prefix: ${CarInstaller.installFailureReason(output)}")

private val CREATE_SESSION = Regex(
    """(?m)^Success: created install session \[([0-9]+)]\s*$"""
)

private const val INSTALL_SUCCESS = "Success"
private const val INSTALL_WRITE_SUCCESS_PREFIX = "$INSTALL_SUCCESS: streamed "
