/*
 * Writes small signed APKs for the tests and for tries: a minimal binary AndroidManifest.xml,
 * signed with apksig's ApkSigner and one key made by the JDK's keytool.
 * main: FILE PACKAGE VERSION [SPLIT] writes one APK (a split named config.arm64_v8a carries an
 * arm64-v8a library).
 */
package dev.calrovel.lynkhub.installer

import com.android.apksig.ApkSigner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object TestApks {
    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    class Element(val name: String, val attributes: Map<String, Any>, vararg val children: Element)

    private val signer: Pair<PrivateKey, X509Certificate> by lazy {
        val store = File(Files.createTempDirectory("apk-signer").toFile(), "signer.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "password",
            "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "3650")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "password".toCharArray()) } }
        keys.getKey("test", "password".toCharArray()) as PrivateKey to keys.getCertificate("test") as X509Certificate
    }

    fun apk(file: File, packageName: String, version: Int, split: String? = null): File {
        val launcher = Element("activity", mapOf("android:name" to ".Main"),
            Element("intent-filter", emptyMap(),
                Element("action", mapOf("android:name" to "android.intent.action.MAIN")),
                Element("category", mapOf("android:name" to "android.intent.category.LAUNCHER"))))
        val manifest = Element("manifest",
            listOfNotNull("package" to packageName, "android:versionCode" to version, "android:versionName" to "$version.0", split?.let { "split" to it }).toMap(),
            Element("uses-sdk", mapOf("android:minSdkVersion" to 21)),
            *listOfNotNull(Element("application", emptyMap(), launcher).takeIf { split == null }).toTypedArray())
        val entries = mapOf("AndroidManifest.xml" to binaryXml(manifest)) +
            (if (split == "config.arm64_v8a") mapOf("lib/arm64-v8a/libmain.so" to ByteArray(16)) else emptyMap())
        val unsigned = zip(File(file.path + ".unsigned"), entries)
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("test", signer.first, listOf(signer.second)).build()))
            .setInputApk(unsigned).setOutputApk(file).setMinSdkVersion(21).build().sign()
        unsigned.delete()
        return file
    }

    fun zip(file: File, entries: Map<String, ByteArray>): File {
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        return file
    }

    /** Android's binary XML: a UTF-16 string pool, then namespace and element chunks. */
    fun binaryXml(root: Element): ByteArray {
        val strings = linkedSetOf("android", ANDROID)
        fun collect(element: Element) {
            strings += element.name
            element.attributes.forEach { (name, value) -> strings += name.substringAfter(':'); if (value is String) strings += value }
            element.children.forEach(::collect)
        }
        collect(root)
        val index = strings.withIndex().associate { it.value to it.index }
        val nodes = ByteArrayOutputStream()
        fun chunk(type: Int, body: ByteBuffer.() -> Unit, size: Int) = nodes.write(
            ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putShort(type.toShort()).putShort(16).putInt(size).putInt(1).putInt(-1).apply(body).array())
        fun write(element: Element) {
            chunk(0x0102, {
                putInt(-1).putInt(index.getValue(element.name)).putShort(20).putShort(20).putShort(element.attributes.size.toShort()).putShort(0).putShort(0).putShort(0)
                element.attributes.forEach { (name, value) ->
                    putInt(if (name.startsWith("android:")) index.getValue(ANDROID) else -1).putInt(index.getValue(name.substringAfter(':')))
                    when (value) {
                        is String -> putInt(index.getValue(value)).putShort(8).put(0).put(0x03).putInt(index.getValue(value))
                        is Boolean -> putInt(-1).putShort(8).put(0).put(0x12).putInt(if (value) -1 else 0)
                        else -> putInt(-1).putShort(8).put(0).put(0x10).putInt(value as Int)
                    }
                }
            }, 36 + 20 * element.attributes.size)
            element.children.forEach(::write)
            chunk(0x0103, { putInt(-1).putInt(index.getValue(element.name)) }, 24)
        }
        chunk(0x0100, { putInt(0).putInt(1) }, 24)
        write(root)
        chunk(0x0101, { putInt(0).putInt(1) }, 24)

        val data = strings.map { text -> ByteBuffer.allocate(4 + 2 * text.length).order(ByteOrder.LITTLE_ENDIAN).putShort(text.length.toShort()).apply { text.forEach(::putChar) }.putShort(0).array() }
        val poolSize = (28 + 4 * strings.size + data.sumOf { it.size } + 3) / 4 * 4
        val pool = ByteBuffer.allocate(poolSize).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(1).putShort(28).putInt(poolSize).putInt(strings.size).putInt(0).putInt(0).putInt(28 + 4 * strings.size).putInt(0)
        data.runningFold(0) { offset, bytes -> offset + bytes.size }.dropLast(1).forEach { pool.putInt(it) }
        data.forEach { pool.put(it) }
        val size = 8 + poolSize + nodes.size()
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putShort(3).putShort(8).putInt(size).put(pool.array()).put(nodes.toByteArray()).array()
    }

    @JvmStatic fun main(args: Array<String>) {
        println(apk(File(args[0]), args[1], args[2].toInt(), args.getOrNull(3)))
    }
}
