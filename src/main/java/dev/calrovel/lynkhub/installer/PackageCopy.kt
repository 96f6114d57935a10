/*
 * Copies input streams into numbered files in one directory, charging every byte against a budget
 * shared by all saves on the same instance.
 */
package dev.calrovel.lynkhub.installer

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal class PackageCopy(private val directory: File) {
    private var count = 0

    // Total byte budget for all extracted files (8 GiB).
    private var remaining = 8_589_934_592L

    fun save(input: InputStream, extension: String): File {
        // Names run 0.ext, 1.ext and so on in call order; the counter advances even if the copy
        // fails.
        val output = File(directory, "${count++}.$extension")
        output.outputStream().buffered().use { stream ->
            val buffer = ByteArray(65536)

            while (true) {
                val read = input.read(buffer)
                if (read < 0) break

                remaining -= read
                checkPackage(remaining >= 0, "Размер распакованных файлов превышает 8 ГиБ.")
                stream.write(buffer, 0, read)
            }
        }
        return output
    }
}
