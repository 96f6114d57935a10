package dev.calrovel.lynkhub.installer

import dadb.AdbKeyPair
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

internal class AdbIdentity(
    private val directory: File,
    private val legacyDirectory: File = directory,
) {
    private val trusted = File(directory, "trusted-adbkey.pk8")
    private val replacement = File(directory, "replacement-adbkey.pk8")

    @Synchronized fun current(): AdbKeyPair {
        // A pending replacement key takes precedence over the trusted one.
        for (file in listOf(replacement, trusted)) {
            val key = try {
                decode(Files.readAllBytes(file.toPath()))
            } catch (_: NoSuchFileException) {
                continue
            }
            return AdbKeyPair(key, publicKey(key))
        }
        val private = File(legacyDirectory, "adbkey")
        val public = File(legacyDirectory, "adbkey.pub")
        if (!private.exists() || !public.exists()) AdbKeyPair.generate(private, public)
        return AdbKeyPair.read(private, public)
    }

    // The private key behind current(), for its fingerprint.
    @Synchronized fun currentKey(): RSAPrivateCrtKey {
        current()
        return listOf(replacement, trusted, File(legacyDirectory, "adbkey")).first(File::exists).inputStream().use(::read)
    }

    fun read(input: InputStream): RSAPrivateCrtKey {
        val buffered = ByteArray(MAX_KEY_BYTES + 1)
        var count = 0
        while (count < buffered.size) {
            val read = input.read(buffered, count, buffered.size - count)
            if (read < 0) break
            count += read
        }
        var bytes = buffered.copyOf(count)
        require(bytes.size <= MAX_KEY_BYTES)
        val text = bytes.toString(Charsets.US_ASCII).trim()
        when {
            text.startsWith("-----BEGIN PRIVATE KEY-----") ->
                bytes = Base64.getDecoder().decode(
                    text.removePrefix("-----BEGIN PRIVATE KEY-----")
                        .removeSuffix("-----END PRIVATE KEY-----")
                        .filterNot(Char::isWhitespace),
                )
            text.startsWith("-----BEGIN RSA PRIVATE KEY-----") ->
                bytes = wrapPkcs1(
                    Base64.getDecoder().decode(
                        text.removePrefix("-----BEGIN RSA PRIVATE KEY-----")
                            .removeSuffix("-----END RSA PRIVATE KEY-----")
                            .filterNot(Char::isWhitespace),
                    ),
                )
        }
        return decode(bytes)
    }

    fun fingerprint(key: RSAPrivateCrtKey): String =
        MessageDigest.getInstance("SHA-256")
            .digest(Base64.getDecoder().decode(publicKey(key).toString(Charsets.US_ASCII).substringBefore(' ')))
            .joinToString(":") { "%02x".format(it) }

    @Synchronized fun useImported(key: RSAPrivateCrtKey) {
        write(trusted, key)
        restore()
    }

    @Synchronized fun replace() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(RSA_BITS) }.generateKeyPair()
        write(replacement, pair.private as RSAPrivateCrtKey)
    }

    @Synchronized fun restore() {
        Files.deleteIfExists(replacement.toPath())
    }

    private fun decode(bytes: ByteArray): RSAPrivateCrtKey {
        val key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(bytes)) as RSAPrivateCrtKey
        require(key.modulus.bitLength() == RSA_BITS && key.modulus.testBit(0))
        require(key.publicExponent.signum() > 0 && key.publicExponent.bitLength() <= 32)
        return key
    }

    private fun write(destination: File, key: RSAPrivateCrtKey) {
        val staging = File(directory, "${destination.name}.new")
        try {
            FileOutputStream(staging).use { output ->
                output.write(key.encoded)
                output.fd.sync()
            }
            Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            staging.delete()
        }
    }

    // Android ADB public key layout: word count, -n^-1 mod 2^32, modulus, R^2 mod n, exponent.
    private fun publicKey(key: RSAPrivateCrtKey): ByteArray {
        val modulus = key.modulus
        val word = BigInteger.ONE.shiftLeft(Integer.SIZE)
        val inverse = modulus.modInverse(word).negate().toInt()
        val radix = BigInteger.valueOf(2).pow(RSA_BITS * 2).mod(modulus)
        val encoded = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(RSA_BITS / Integer.SIZE)
            putInt(inverse)
            listOf(modulus, radix).forEach { value ->
                repeat(RSA_BITS / Integer.SIZE) { index -> putInt(value.shiftRight(index * Integer.SIZE).toInt()) }
            }
            putInt(key.publicExponent.toInt())
        }.array()
        return (Base64.getEncoder().encodeToString(encoded) + " unknown@unknown").toByteArray(Charsets.US_ASCII)
    }

    private fun wrapPkcs1(pkcs1: ByteArray): ByteArray {
        val algorithm = byteArrayOf(0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00)
        return der(0x30, byteArrayOf(0x02, 0x01, 0x00) + algorithm + der(0x04, pkcs1))
    }

    private fun der(tag: Byte, value: ByteArray) =
        byteArrayOf(tag, 0x82.toByte(), (value.size shr 8).toByte(), value.size.toByte()) + value

    private companion object {
        const val RSA_BITS = 2048
        const val MAX_KEY_BYTES = 16 * 1024
    }
}
