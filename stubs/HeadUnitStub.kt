/*
 * Stand-in for the car's Android head unit and its adbd, for tests and tries on a machine without
 * one. It listens on localhost and speaks the ADB wire protocol that dadb uses (CNXN, AUTH, OPEN,
 * WRTE, OKAY, CLSE and the sync: service for pushes) and runs the jobs' commands in FakeAndroidShell.
 * Keys that the user "allows" are kept in <directory>/adb_keys; pushed files land under the
 * directory. Settings are system properties, see main.
 */
package stubs

import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import kotlin.concurrent.thread

class HeadUnitStub(
    port: Int,
    val directory: File,
    var allowNewKeys: Boolean,
    val shell: FakeAndroidShell = FakeAndroidShell(directory),
) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val trusted = File(directory, "adb_keys")

    init {
        directory.mkdirs()
        thread(isDaemon = true, name = "head-unit-stub") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { Connection(it).run() } } }
            }
        }
    }

    override fun close() = server.close()

    fun trustedKeys(): List<String> =
        if (trusted.exists()) trusted.readLines().filter(String::isNotBlank) else emptyList()

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /** Bytes that one stream's client has written, handed from the reader thread to its handler. */
    private class Inbox : InputStream() {
        val queue = LinkedBlockingQueue<ByteArray>()
        private var current = ByteArray(0)
        private var position = 0

        override fun read(): Int {
            while (position == current.size) {
                current = queue.take()
                position = 0
                if (current.isEmpty()) return -1.also { queue.put(current) }
            }
            return current[position++].toInt() and 0xff
        }
    }

    private inner class Connection(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output = socket.getOutputStream()
        private val streams = HashMap<Int, Inbox>()
        private val nextId = AtomicInteger(1)

        fun run() {
            check(read().command == CNXN)
            val token = ByteArray(20).also(SecureRandom()::nextBytes)
            send(AUTH, 1, 0, token)
            var message = read()
            while (message.command == AUTH && message.arg0 == 2) {
                if (trustedKeys().any { signedBy(it, token, message.data) }) break
                send(AUTH, 1, 0, token)
                message = read()
            }
            if (message.command == AUTH && message.arg0 == 3) {
                if (!allowNewKeys) return
                trusted.appendText(message.data.toString(Charsets.US_ASCII).trimEnd('\u0000', '\n') + "\n")
            }
            send(CNXN, 0x01000001, MAX_DATA, "device::ro.product.name=headunit;features=shell_v2,cmd".toByteArray())
            while (true) {
                message = read()
                when (message.command) {
                    OPEN -> open(message.arg0, message.data.toString(Charsets.UTF_8).trimEnd('\u0000'))
                    WRTE -> {
                        send(OKAY, message.arg1, message.arg0, ByteArray(0))
                        streams[message.arg1]?.queue?.put(message.data)
                    }
                    CLSE -> streams.remove(message.arg1)?.queue?.put(ByteArray(0))
                }
            }
        }

        private fun open(remote: Int, service: String) {
            val local = nextId.getAndIncrement()
            val inbox = Inbox().also { streams[local] = it }
            // Every OPEN gets OKAY, even for a service that nothing below handles and that is then
            // closed at once; adbd answers a service it cannot open with CLSE alone.
            send(OKAY, local, remote, ByteArray(0))
            thread(isDaemon = true) {
                runCatching {
                    val write = { bytes: ByteArray -> bytes.toList().chunked(MAX_DATA / 4).forEach { send(WRTE, local, remote, it.toByteArray()) } }
                    when {
                        service.startsWith("shell,v2,raw:") -> {
                            val result = shell.run(service.substringAfter(':'), inbox)
                            // Output goes out only after the command has ended, all of it as
                            // stdout packets, whereas adbd's shell v2 streams output as it comes.
                            write(packet(1, result.output.toByteArray()) + packet(3, byteArrayOf(result.exitCode.toByte())))
                        }
                        service.startsWith("exec:") ->
                            write(shell.run(service.substringAfter(':'), inbox).output.toByteArray())
                        service == "sync:" -> sync(DataInputStream(inbox), write)
                    }
                }
                send(CLSE, local, remote, ByteArray(0))
            }
        }

        private fun sync(input: DataInputStream, write: (ByteArray) -> Unit) {
            while (true) {
                val id = String(ByteArray(4).also(input::readFully), Charsets.US_ASCII)
                val length = Integer.reverseBytes(input.readInt())
                // Any request but SEND, including STAT, RECV, LIST and QUIT, ends the sync service
                // here, while adbd's sync service serves them.
                if (id != "SEND") return
                // The ",mode" suffix is cut off and never applied, unlike adbd, which sets the
                // pushed file's mode.
                val path = String(ByteArray(length).also(input::readFully), Charsets.UTF_8).substringBeforeLast(',')
                val file = File(directory, path.trimStart('/')).apply { parentFile.mkdirs() }
                file.outputStream().use { out ->
                    while (true) {
                        val chunk = String(ByteArray(4).also(input::readFully), Charsets.US_ASCII)
                        val size = Integer.reverseBytes(input.readInt())
                        // The DONE word's argument, the file's mtime, is dropped, whereas adbd
                        // sets it on the pushed file.
                        if (chunk == "DONE") break
                        out.write(ByteArray(size).also(input::readFully))
                    }
                }
                shell.log("I", "SyncService", "Pushed $path")
                write("OKAY".toByteArray() + ByteArray(4))
            }
        }

        private fun packet(id: Int, data: ByteArray): ByteArray =
            ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array()

        /**
         * Reads the four header words and the payload but skips the checksum and the magic word,
         * which adbd checks against the command, so a malformed header is taken as it is.
         */
        private fun read(): Message {
            val header = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            val data = ByteArray(header.int).also(input::readFully)
            return Message(command, arg0, arg1, data)
        }

        private fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray) = synchronized(output) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command xor -1)
            output.write(header.array() + data)
            output.flush()
        }
    }

    private fun signedBy(publicKey: String, token: ByteArray, signature: ByteArray): Boolean = runCatching {
        // Android's key layout: word count, n0inv, modulus and R^2 as little-endian words, exponent.
        val bytes = ByteBuffer.wrap(Base64.getDecoder().decode(publicKey.substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
        val words = bytes.int
        bytes.int
        val modulus = ByteArray(words * 4).also(bytes::get).reversedArray()
        bytes.position(bytes.position() + words * 4)
        val key = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(bytes.int.toLong())))
        val decrypted = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(signature)
        decrypted.takeLast(token.size).toByteArray().contentEquals(token)
    }.getOrDefault(false)

    companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val MAX_DATA = 256 * 1024

        /**
         * Settings: headunit.port (5555), headunit.dir (target/head-unit), headunit.allow (true), and
         * the getprop values of FakeAndroidShell.
         */
        @JvmStatic fun main(args: Array<String>) {
            val stub = HeadUnitStub(
                Integer.getInteger("headunit.port", 5555),
                File(System.getProperty("headunit.dir", "target/head-unit")),
                System.getProperty("headunit.allow", "true").toBoolean(),
            )
            println("Head unit stand-in on localhost:${stub.port}, files in ${stub.directory}")
            Thread.currentThread().join()
        }
    }
}
