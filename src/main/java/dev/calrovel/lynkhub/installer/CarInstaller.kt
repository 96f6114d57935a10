/*
 * Holds what the installer jobs share: the head unit's address, the ADB identity over a key
 * directory and a cache directory for package copies. connect opens one ADB connection with the
 * current key and closes it after the block.
 */
package dev.calrovel.lynkhub.installer

import dadb.Dadb
import java.io.File

class CarInstaller(
    val host: String,
    val port: Int,
    keyDirectory: File,
    val cacheDirectory: File,
) {
    internal val identity = AdbIdentity(keyDirectory)

    enum class OperationResult { SUCCESS, FAILURE }

    internal fun <T> connect(block: (Dadb) -> T): T =
        Dadb.create(host, port, identity.current()).use(block)

    companion object {
        private val installResultCode = Regex("\\bINSTALL_(?:FAILED|PARSE_FAILED)_[A-Z0-9_]+\\b")

        /** The first INSTALL_FAILED_ or INSTALL_PARSE_FAILED_ token, else the last non-blank line. */
        fun installFailureReason(output: String): String =
            installResultCode.find(output)?.value
                ?: output.lineSequence().map(String::trim).lastOrNull(String::isNotEmpty)
                ?: "ГУ не сообщило причину."
    }
}
