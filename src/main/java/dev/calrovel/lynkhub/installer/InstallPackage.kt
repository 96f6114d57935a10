/*
 * Reads package input under a hard size cap and turns any broken condition into a
 * PackageInputException.
 */
package dev.calrovel.lynkhub.installer

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun checkPackage(condition: Boolean, message: String) {
    if (!condition) throw PackageInputException(message)
}

internal fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before each write, so exactly limit bytes pass, one byte more throws, and the
        // buffer never grows past limit.
        checkPackage(output.size() + read <= limit, "Служебные данные пакета слишком велики.")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
