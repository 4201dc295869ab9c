/*
 * Streams small input datagrams to the desktop over UDP in one of two modes: a plain mode that
 * appends a text key to each datagram, set up by connectToUrl, and an AES-GCM mode keyed by a
 * session from connectWithKeys. Both go through startConnection. It skips a repeat of the current
 * target; otherwise it resets all state, records the new target and queues a UdpReceiveLoop on
 * connectExecutor. sendInput frames and encrypts on the caller's thread, hands the bytes to
 * sendExecutor, and returns false while socket is null. The volatile fields are shared across
 * these threads.
 */
package app.ui

import android.net.Uri
import android.os.Build
import android.util.Base64
import java.lang.reflect.InvocationTargetException
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt
import util.isUdpLaneAlive

/** The fast lane's session keys from "transport.ready": the Java SecureSession (id 16 B, key 32 B, nonce prefix 4 B). */
typealias KeyMaterial = SecureSession

open class InputStreamer {
    companion object {
        /** "CPT3": the first four bytes of every datagram the phone sends on the lane (trackpad, gamepad, touch). */
        @JvmField
        val MAGIC = byteArrayOf(67, 80, 84, 51)

        /**
         * The desktop's acknowledgements: "CPT3" for trackpad datagrams (and any plain-mode reply),
         * "CPG3" for gamepad datagrams and "CPS3" for second-screen touch datagrams. An encrypted
         * acknowledgement's nonce carries the matching sender flag (0x40 gamepad, 0x20 touch).
         */
        @JvmField
        val GAMEPAD_ACK_MAGIC = byteArrayOf(67, 80, 71, 51)
        @JvmField
        val TOUCH_ACK_MAGIC = byteArrayOf(67, 80, 83, 51)

        /**
         * Clamps to [-1, 1] and scales negatives by 32768 and positives by 32767, so -1 maps to
         * -32768 and 1 to 32767; 0.5 gives round(16383.5) = 16384.
         */
        @JvmStatic
        fun axisToShort(value: Float): Short {
            val clamped = value.coerceIn(-1f, 1f)
            return (clamped * (if (clamped < 0f) 32768f else 32767f)).roundToInt().coerceIn(-32768, 32767).toShort()
        }

        /**
         * ORs one bit per known name, and unknown names add nothing: {"a", "dpad_up"} gives
         * 0x1001. The d-pad uses the low four bits, while a, b, x and y use the top four of 16.
         */
        @JvmStatic
        fun buttonMask(buttons: Set<String>): Int {
            var mask = 0
            buttons.forEach { button ->
                mask = mask or when (button) {
                    "a" -> 0x1000
                    "b" -> 0x2000
                    "x" -> 0x4000
                    "y" -> 0x8000
                    "dpad_up" -> 0x0001
                    "dpad_down" -> 0x0002
                    "dpad_left" -> 0x0004
                    "dpad_right" -> 0x0008
                    "start" -> 0x0010
                    "back" -> 0x0020
                    "left_stick" -> 0x0040
                    "right_stick" -> 0x0080
                    "left_bumper" -> 0x0100
                    "right_bumper" -> 0x0200
                    "guide" -> 0x0400
                    "reserved" -> 0x0800
                    else -> 0
                }
            }
            return mask
        }

        // GCM parameters with a 128-bit tag, created through reflection.
        @JvmStatic
        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            InstantiationException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Reflection throws the listed exceptions when the class or constructor is missing; both
         * callers check for Lollipop first and catch everything with runCatching.
         */
        fun createGcmSpec(iv: ByteArray): AlgorithmParameterSpec =
            Class.forName("javax.crypto.spec.GCMParameterSpec")
                .getConstructor(Int::class.java, ByteArray::class.java)
                .newInstance(128, iv) as AlgorithmParameterSpec

        /**
         * Builds the 12-byte GCM nonce: the 4-byte session prefix, then seq as 8 little-endian
         * bytes. The prefix's first byte has 0x80 flipped for the desktop side, 0x40 for gamepad
         * and 0x20 for touch. These flags keep a phone datagram and a desktop acknowledgement with
         * the same seq from sharing a nonce under one key. The prefix must be exactly 4 bytes or
         * putLong overflows the buffer; connectWithKeys checks that.
         */
        @JvmStatic
        fun buildNonce(
            keyMaterial: KeyMaterial,
            seq: Long,
            isServer: Boolean,
            gamepad: Boolean,
            touch: Boolean
        ): ByteArray {
            val buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            // copyOf leaves the session's own prefix unchanged.
            val prefix = keyMaterial.noncePrefix.copyOf()
            if (gamepad) {
                prefix[0] = (prefix[0].toInt() xor 0x40).toByte()
            }
            if (touch) {
                prefix[0] = (prefix[0].toInt() xor 0x20).toByte()
            }
            if (isServer) {
                prefix[0] = (prefix[0].toInt() xor 0x80).toByte()
            }
            buffer.put(prefix)
            buffer.putLong(seq)
            return buffer.array()
        }

        @JvmStatic
        fun isValidServerPacket(packet: ByteArray, keyMaterial: KeyMaterial): Boolean {
            return runCatching {
                // An acknowledgement is exactly 45 bytes: magic 4, version byte 1, session id 16,
                // seq 8 little-endian, then a 16-byte GCM tag over an empty plaintext. The returns
                // inside runCatching exit the whole function.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || packet.size != 45) return false
                val magic = packet.copyOfRange(0, 4)
                val isGamepadAck = magic.contentEquals(GAMEPAD_ACK_MAGIC)
                val isTouchAck = magic.contentEquals(TOUCH_ACK_MAGIC)
                // The magic decides which flag goes into the nonce; a wrong magic, version or
                // session id rejects before any decryption.
                if (!isGamepadAck && !isTouchAck && !magic.contentEquals(MAGIC) ||
                    packet[4] != 1.toByte() ||
                    !packet.copyOfRange(5, 21).contentEquals(keyMaterial.id)
                ) return false
                val seq = ByteBuffer.wrap(packet, 21, 8).order(ByteOrder.LITTLE_ENDIAN).long
                val header = packet.copyOfRange(0, 29)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(keyMaterial.key, "AES"),
                    createGcmSpec(buildNonce(keyMaterial, seq, true, isGamepadAck, isTouchAck))
                )
                // The 29 header bytes are authenticated as associated data, so any change to them
                // fails the tag check; doFinal throws on a bad tag, and getOrDefault turns that
                // into false.
                cipher.updateAAD(header)
                cipher.doFinal(packet.copyOfRange(29, 45)).isEmpty()
            }.getOrDefault(false)
        }
    }

    /**
     * A single thread runs tasks one at a time, so a new UdpReceiveLoop starts only after the
     * previous one has returned.
     */
    val connectExecutor = Executors.newSingleThreadExecutor()
    /**
     * One max-priority thread sends the datagrams in the order sendInput queued them.
     */
    @JvmField
    val sendExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "touchpad-input").apply {
            priority = Thread.MAX_PRIORITY
        }
    }
    /**
     * Every reset increments it, and startConnection hands the current value to UdpReceiveLoop, so
     * a value captured before a later reset no longer equals it.
     */
    @JvmField
    val generation = AtomicInteger()

    /**
     * Null after every reset; sendInput sends nothing while it is null.
     */
    @Volatile
    @JvmField
    var socket: DatagramSocket? = null

    /**
     * Host, port and either the session id in Base64 or the text key; startConnection compares it
     * to skip reconnecting to the same target.
     */
    var connectionKey = ""

    /**
     * Non-null selects the encrypted framing in sendInput, and startConnection then leaves textKey
     * null.
     */
    @Volatile
    @JvmField
    var session: KeyMaterial? = null

    /**
     * Plain-mode key appended to each datagram; keys over 255 UTF-8 bytes are never sent.
     */
    @Volatile
    var textKey: String? = null

    // System.nanoTime of the desktop's last acknowledgement of any datagram, of a gamepad one and
    // of a touch one (UdpReceiveLoop); 0 when none came since the lane started.
    @Volatile
    @JvmField
    var lastSendTime = 0L

    @Volatile
    @JvmField
    var lastGamepadAckTime = 0L

    @Volatile
    @JvmField
    var lastStatusTime = 0L

    /**
     * generation is bumped before the socket closes, so code woken by the close already sees a new
     * generation. Clearing connectionKey forces the next startConnection to connect again.
     */
    fun reset() {
        generation.incrementAndGet()
        lastGamepadAckTime = 0L
        lastStatusTime = 0L
        lastSendTime = 0L
        connectionKey = ""
        session = null
        textKey = null
        socket?.close()
        socket = null
    }

    fun connectToUrl(baseUrl: String, textKey: String?) {
        val uri = runCatching { Uri.parse(baseUrl) }.getOrNull()
        val host = uri?.host?.takeIf(String::isNotBlank)
        // A bad URL, a missing host or a blank key tears the lane down rather than leaving an old
        // one running.
        if (uri == null || host == null || textKey.isNullOrBlank()) {
            reset()
            return
        }
        if (uri.scheme.equals("https", ignoreCase = true)) {
            // No direct UDP input for https endpoints.
            reset()
            return
        }
        // The UDP port is one above the URL's port. Uri reports -1 when there is no port, which
        // falls back to HttpUrlHelper.DEFAULT_PORT; port 8080 gives 8081.
        val wsPort = uri.port.takeIf { it > 0 } ?: HttpUrlHelper.DEFAULT_PORT
        startConnection(host, wsPort + 1, textKey = textKey, keyMaterial = null)
    }

    fun connectWithKeys(
        baseUrl: String,
        sessionId: String?,
        keyBase64: String?,
        noncePrefixBase64: String?,
        port: Int
    ) {
        // Unlike connectToUrl, every early return here leaves the current lane as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val host = runCatching { Uri.parse(baseUrl).host }.getOrNull()?.takeIf(String::isNotBlank)
        val material = runCatching {
            KeyMaterial(
                Base64.decode(sessionId, Base64.DEFAULT),
                Base64.decode(keyBase64, Base64.DEFAULT),
                Base64.decode(noncePrefixBase64, Base64.DEFAULT)
            )
        }.getOrNull()
        // The id must be 16 bytes, the AES key 32 and the nonce prefix 4, which buildNonce needs
        // to make exactly 12 bytes.
        if (host == null || material == null || material.id.size != 16 || material.key.size != 32 || material.noncePrefix.size != 4) return
        startConnection(host, port, textKey = null, keyMaterial = material)
    }

    fun startConnection(host: String, port: Int, textKey: String?, keyMaterial: KeyMaterial?) {
        // The session id, not the key, identifies an encrypted target; host h, port 9001 and text
        // key k give "h:9001:k".
        val nextKey = "$host:$port:${keyMaterial?.let { Base64.encodeToString(it.id, Base64.NO_WRAP) } ?: textKey}"
        // Returns only when the target is unchanged and a socket exists; with no socket yet, the
        // same target connects again.
        if (nextKey == connectionKey && socket != null) return
        reset()
        // Read after reset, so the loop gets the post-reset generation.
        val thisGeneration = generation.get()
        connectionKey = nextKey
        this.textKey = textKey
        session = keyMaterial
        connectExecutor.execute(UdpReceiveLoop(this, thisGeneration, host, port))
    }

    fun sendInput(
        type: Int,
        seq: Long,
        x: Float = 0f,
        y: Float = 0f,
        buttonsLow: Int = 0,
        buttonsHigh: Int = 0
    ): Boolean {
        val udpSocket = socket ?: return false
        val material = session
        val packet = if (material != null) {
            // Encrypted mode sends only types 2, 3 and 7; any other type returns false.
            if (type != 2 && type != 3 && type != 7) return false
            runCatching {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false
                // The 30-byte header is magic 4, version 1, type 1, session id 16 and seq 8, and
                // it is authenticated, not encrypted. The 10-byte plaintext holds x and y as
                // little-endian floats and the two button bytes, clamped to 0..255, so 300 sends
                // 255. With the 16-byte tag the datagram is 56 bytes.
                val header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN)
                header.put(MAGIC)
                header.put(1.toByte())
                header.put(type.toByte())
                header.put(material.id)
                header.putLong(seq)
                val headerBytes = header.array()
                val plain = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).apply {
                    putFloat(x)
                    putFloat(y)
                    put(buttonsLow.coerceIn(0, 255).toByte())
                    put(buttonsHigh.coerceIn(0, 255).toByte())
                }.array()
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The nonce depends only on the session and seq, so each seq must be new within a
                // session.
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(material.key, "AES"),
                    createGcmSpec(buildNonce(material, seq, isServer = false, gamepad = false, touch = false))
                )
                cipher.updateAAD(headerBytes)
                headerBytes + cipher.doFinal(plain)
            }.getOrNull()
        } else {
            // Plain mode needs a text key, and its length travels in one byte, so keys over 255
            // bytes are refused.
            val key = textKey ?: return false
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            if (keyBytes.size > 255) return false
            // The 25 fixed bytes are magic 4, version 1, type 1, seq 8, x 4, y 4, two button bytes
            // and the key length, followed by the key itself; a 6-byte key gives 31 bytes.
            ByteBuffer.allocate(25 + keyBytes.size).order(ByteOrder.LITTLE_ENDIAN).apply {
                put(MAGIC)
                put(1.toByte())
                put(type.toByte())
                putLong(seq)
                putFloat(x)
                putFloat(y)
                put(buttonsLow.coerceIn(0, 255).toByte())
                put(buttonsHigh.coerceIn(0, 255).toByte())
                put(keyBytes.size.toByte())
                put(keyBytes)
            }.array()
        }
        // A failure while encrypting also arrives here as null.
        if (packet == null) return false
        // The result is isUdpLaneAlive on the current time and lastSendTime, taken before the send
        // is queued; the datagram is queued either way, so false does not mean it was dropped.
        val laneAlive = isUdpLaneAlive(System.nanoTime(), lastSendTime)
        sendExecutor.execute(PacketSender(this, udpSocket, packet, 0))
        return laneAlive
    }

    // DesktopClient's names for this streamer: configure is connectToUrl, startFastLane is
    // connectWithKeys, and sendTrackpad is sendInput with the trackpad's names for b0 and b1.

    fun configure(baseUrl: String, textKey: String?) = connectToUrl(baseUrl, textKey)

    fun startFastLane(baseUrl: String, sessionId: String?, keyBase64: String?, noncePrefixBase64: String?, port: Int) =
        connectWithKeys(baseUrl, sessionId, keyBase64, noncePrefixBase64, port)

    /** contacts goes in b0 (fingers, pressed, active) and phase in b1 (button, scroll direction). */
    fun sendTrackpad(type: Int, seq: Long, dx: Float = 0f, dy: Float = 0f, contacts: Int = 0, phase: Int = 0): Boolean =
        sendInput(type, seq, dx, dy, contacts, phase)
}
