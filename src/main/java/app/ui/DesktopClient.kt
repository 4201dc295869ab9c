/*
 * Connects this control pad to one desktop at a time, over a USB accessory link or an
 * HTTPS/WebSocket link, and routes traffic both ways. Outgoing JSON goes through sendMessage,
 * which tries USB, then the open WebSocket, and otherwise queues the text and asks for a
 * reconnect. Binary media frames go through sendPacket. Much trackpad input first tries the input
 * batcher before falling back to JSON. Incoming text goes through handleMessage, which updates the
 * shared ControlPadState, clipboard, asset cache and the main activity's camera and second-screen
 * state. The flags webSocketOpen, connecting, verifying, manuallyClosed and reconnectTask gate
 * every connect and reconnect path, and connectToDesktop and disconnect persist or wipe the URL,
 * token and fingerprint in prefs.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.core.content.ContextCompat
import app.core.PendingAction
import app.core.StateHolder
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralvovan.controlpad.TrustedDesktopCredential
import com.ralvovan.controlpad.WingDeckApplication
import com.ralvovan.controlpad.model.ControlPadState
import com.ralvovan.controlpad.model.Device
import com.ralvovan.controlpad.model.LyricsState
import com.ralvovan.controlpad.model.MusicState
import com.ralvovan.controlpad.model.ObsState
import com.ralvovan.controlpad.model.PairResponse
import com.ralvovan.controlpad.model.PairingSession
import com.ralvovan.controlpad.model.Profile
import com.ralvovan.controlpad.model.SystemState
import status.StatusToast
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.conscrypt.Conscrypt

class DesktopClient(val application: WingDeckApplication) {
    @JvmField
    var desktopUrl: String = ""
    @JvmField
    val json = Gson()
    /**
     * Registered in init for connectivity-change broadcasts. If registration throws, the error is
     * swallowed and no receiver is attached.
     */
    val networkReceiver = BroadcastHolder(1, this)
    @JvmField
    val prefs = StateHolder(application)
    /**
     * Base client. Pinned clients are derived from it with newBuilder, so they share these
     * timeouts and the 15-second WebSocket ping. Pairing discovery (requestPairing) always uses
     * this unpinned client.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    // Clients pinned to a desktop certificate, keyed by normalized fingerprint
    val clientCache = LinkedHashMap<String, OkHttpClient>()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val pendingMessages: ArrayDeque<String> = ArrayDeque()
    @JvmField
    val attemptedAddresses = LinkedHashSet<String>()
    @JvmField
    var state = ControlPadState()
    @JvmField
    val inputBatcher = Batcher()
    @JvmField
    val secondaryInputBatcher = Batcher()
    @JvmField
    val usbTransport = AccessoryConnection(application, UsbEventBridge(29, this))
    // The last gamepad state sent, which GamepadStateSender kind 0 compares the next one with.
    @JvmField
    val gamepadState = GamepadSnapshot()
    @JvmField
    val assetCache = BitmapLruCache(
        (Runtime.getRuntime().maxMemory().coerceAtMost(Int.MAX_VALUE.toLong()).toInt() / 8)
            .coerceIn(12 * 1024 * 1024, 48 * 1024 * 1024)
    )
    @JvmField
    val assetCallbacks = LinkedHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    @JvmField
    var desktopToken: String? = null
    @JvmField
    var certificateSha256: String? = null
    @JvmField
    var webSocket: WebSocket? = null
    @JvmField
    var webSocketOpen = false
    @JvmField
    var connecting = false
    @JvmField
    var verifying = false
    @JvmField
    var retryAttempt = 0
    @JvmField
    var manuallyClosed = false
    @JvmField
    var uiCallback: WingDeckApplication? = null
    @JvmField
    var eventSeq: Long = 0
    @JvmField
    var lastSeq: Long = 0
    @JvmField
    var clipboardText: String? = null
    @JvmField
    var clipboardId: String? = null
    @JvmField
    var reconnectTask: Runnable? = null
    @JvmField
    var keepAliveTask: Runnable? = null
    // Shows "USB connected" the first time the USB link comes up (ConnectionTask kind 0 clears it).
    @JvmField
    var statusToast: StatusToast? = StatusToast(application)

    init {
        // A stored URL that no longer normalizes becomes empty instead of throwing, which leaves
        // the client idle until a new desktop is set.
        desktopUrl = prefs.getString("desktop-url")?.let { runCatching { HttpUrlHelper.normalize(it) }.getOrNull() } ?: ""
        desktopToken = prefs.getString("desktop-token")
        certificateSha256 = prefs.getString("desktop-certificate-sha256")
        inputBatcher.configure(desktopUrl, desktopToken)
        val transport = usbTransport
        transport.isEnabled = true
        // Receivers are registered once per transport. The permission action is not exported, so
        // only this app's own broadcast reaches it. Accessory attach and detach are exported
        // because the system sends them.
        if (!transport.receiversRegistered) {
            val filter = IntentFilter()
            filter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED")
            filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED")
            ContextCompat.registerReceiver(transport.context, transport.permissionReceiver, IntentFilter("com.ralvovan.controlpad.USB_PERMISSION"), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(transport.context, transport.accessoryReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            transport.receiversRegistered = true
        }
        // If an accessory is already attached at startup it is opened right away. Otherwise the
        // transport is marked disconnected.
        val accessory = transport.usbManager.accessoryList?.firstOrNull()
        if (accessory != null) {
            transport.openAccessory(accessory, false)
        } else {
            transport.updateState(false)
        }
        // A retry is scheduled 2 seconds out in both cases.
        transport.postRetry(2000L)
        runCatching {
            application.applicationContext.registerReceiver(networkReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }
    }

    fun setUiCallback(callback: WingDeckApplication) { uiCallback = callback }

    fun getClient(): OkHttpClient {
        // Without a stored fingerprint the plain client is used.
        val fingerprint = certificateSha256 ?: return http
        return getHttpClientForFingerprint(fingerprint)
    }

    fun getHttpClientForFingerprint(fingerprint: String): OkHttpClient {
        // Normalizing first means "AB:CD" and "abcd" share one cache entry and one pinned client.
        val normalized = normalizeFingerprint(fingerprint)
        return clientCache.getOrPut(normalized) {
            val trustManager = PinnedCertTrustManager(normalized)
            // Below API 20 the Conscrypt provider is used, with TLSv1.2 as its default protocol.
            // Newer platforms use their own TLS implementation.
            val sslContext: SSLContext = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                SSLContext.getInstance(
                    "TLSv1.2",
                    Conscrypt.newProviderBuilder().setName("WingDeckConscrypt").provideTrustManager(false)
                        .defaultTlsProtocol("TLSv1.2").build()
                )
            } else {
                SSLContext.getInstance("TLS")
            }
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            // Redirects are not followed, so a pinned request is answered only by the host it was
            // sent to.
            http.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .sslSocketFactory(sslContext.socketFactory, trustManager)
                .hostnameVerifier(TrustAllHostnameVerifier())
                .build()
        }
    }

    fun closeClient() {
        // Setting manuallyClosed first stops every automatic reconnect path. Unlike disconnect,
        // the token, fingerprint and prefs are kept.
        manuallyClosed = true
        usbTransport.resetConnection(retry = false)
        usbTransport.updateState(false)
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        cancelKeepAlive()
        // The fields are reset before close() is called, so the client reads as disconnected
        // immediately.
        val socket = webSocket
        webSocket = null
        webSocketOpen = false
        connecting = false
        verifying = false
        // Code 1000 is a normal WebSocket closure.
        socket?.close(1000, "client closed")
        inputBatcher.reset()
        secondaryInputBatcher.reset()
    }

    fun resumeUsb() {
        val transport = usbTransport
        // Skipped while the accessory is opening or a permission prompt is pending. The UsbManager
        // is fetched again before an immediate retry.
        if (transport.isEnabled && !transport.opening && !transport.permissionRequested) {
            transport.usbManager = transport.context.getSystemService(Context.USB_SERVICE) as UsbManager
            transport.postRetry(0L)
        }
    }

    fun isConnectedOrUsb(): Boolean = usbTransport.connected || webSocketOpen

    fun getDesktopToken(): String? = desktopToken

    fun getConnectionLabel(): String = if (usbTransport.connected) "USB connection" else "Secure local connection"

    /**
     * Clipboard sharing is off unless the privacy preference has turned it on.
     */
    fun isClipboardSharingEnabled(): Boolean = application.getSharedPreferences("wingdeck_privacy", Context.MODE_PRIVATE).getBoolean("clipboard_sharing", false)

    fun sendMessage(msg: JsonObject) {
        val text = json.toJson(msg)
        // Order is USB, then the open WebSocket, then the queue. A message sent over USB is never
        // also sent over the WebSocket.
        if (usbTransport.sendText(text)) return
        // Without a token the message is dropped, not queued.
        if (desktopToken == null) return
        if (webSocketOpen && webSocket?.send(text) == true) return

        pendingMessages.addLast(text)
        // For example, the 65th queued message pushes out the oldest one.
        while (pendingMessages.size > 64) pendingMessages.removeFirst()
        uiCallback?.onStatus("Reconnecting")
        maybeReconnect()
    }

    /**
     * Every field is added as a string property. For example, ("x", "a" to "1") produces
     * {"type":"x","a":"1"}.
     */
    fun sendMessageWithFields(type: String, vararg fields: Pair<String, String>) {
        sendMessage(JsonObject().apply {
            addProperty("type", type)
            fields.forEach { (k, v) -> addProperty(k, v) }
        })
    }

    fun sendAudioStatus(sessionId: Long, microphone: Boolean, speaker: Boolean, error: String?) {
        sendMessage(JsonObject().apply {
            addProperty("type", "camera.audio.status")
            addProperty("sessionId", sessionId)
            addProperty("microphone", microphone)
            addProperty("speaker", speaker)
            if (error != null) addProperty("error", error)
        })
    }

    fun sendCameraState(active: Boolean, isPremium: Boolean, adSeconds: Long, front: Boolean = false, capture: CameraCaptureSettings? = null) {
        sendMessage(JsonObject().apply {
            addProperty("type", "camera.status")
            addProperty("active", active)
            addProperty("isPremium", isPremium)
            addProperty("adWatchSecondsRemaining", adSeconds)
            addProperty("cameraPosition", if (front) "front" else "back")
            // Capture settings are serialized by Gson as a nested object.
            if (capture != null) add("capture", json.toJsonTree(capture))
        })
    }

    /**
     * Sent over USB only, and nothing is queued. The return value tells whether the USB link took
     * it. A negative adSeconds is sent as 0.
     */
    fun sendDisplayControl(action: String, localDisplay: NativeDisplayDescriptor? = null, isPremium: Boolean = false, adSeconds: Long = 0L): Boolean {
        val msg = JsonObject().apply {
            addProperty("type", "display.control")
            addProperty("action", action)
            addProperty("separateCursor", true)
            addProperty("isPremium", isPremium)
            addProperty("adWatchSecondsRemaining", adSeconds.coerceAtLeast(0L))
            if (localDisplay != null) {
                addProperty("width", localDisplay.width)
                addProperty("height", localDisplay.height)
                addProperty("scaleFactor", localDisplay.scaleFactor)
                addProperty("framerate", localDisplay.framerate)
                addProperty("logicalWidth", localDisplay.logicalWidth)
                addProperty("logicalHeight", localDisplay.logicalHeight)
                addProperty("orientation", localDisplay.orientation)
                localDisplay.deviceModel?.let { addProperty("deviceModel", it) }
            }
        }
        val text = json.toJson(msg)
        return usbTransport.sendText(text)
    }

    /**
     * Frames are a fixed 24-byte big-endian header and then the payload: magic "WDMP" (4), channel (1),
     * packetType (1), flags (2), payload size (4), sequence (4), timestampUs (8). A 1,000-byte
     * payload makes a 1,024-byte frame. The payload size is the payload's own length, not the
     * header's payloadLength; the other fields are copied from the header as given, not
     * computed here.
     */
    fun sendPacket(packet: MediaPacket): Boolean {
        val header = packet.header
        val payload = packet.payload
        // Fixed 24-byte big-endian header followed by the payload
        val headerBytes = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN).apply {
            putInt(header.magic)
            put(header.channel)
            put(header.packetType)
            putShort(header.flags)
            putInt(payload.size)
            putInt(header.sequence)
            putLong(header.timestampUs)
        }.array()

        // The header's 24 bytes come first, then the payload copied in after them.
        val fullPacket = ByteArray(payload.size + 24)
        System.arraycopy(headerBytes, 0, fullPacket, 0, 24)
        System.arraycopy(payload, 0, fullPacket, 24, payload.size)

        // While USB is connected the frame goes only to USB, with a 524,288-byte limit passed to
        // enqueueWrite. The result is returned as is, with no WebSocket fallback.
        if (usbTransport.connected) {
            synchronized(usbTransport) { return usbTransport.enqueueWrite(fullPacket, 524288, true) }
        }

        val socket = webSocket
        // The WebSocket is used only if its queued bytes plus this frame stay within 524,288. For
        // example, 500,000 queued plus a 30,000-byte frame is 530,000, so the frame is dropped and
        // false is returned. Frames never enter pendingMessages.
        if (socket != null && webSocketOpen && socket.queueSize() + fullPacket.size.toLong() <= 524288L) {
            return socket.send(fullPacket.toByteString(0, fullPacket.size))
        }

        return false
    }

    /**
     * Builds one "trackpad.event" message and sends it through sendMessage. Deltas are clamped to
     * ±250 for move and scroll and ±500 for contact. dt is clamped to 1/240–1/20 s, so 0.1 becomes
     * 0.05, while 0, negative or non-finite values are left out.
     */
    fun sendTrackpadEvent(
        event: String,
        dx: Float = 0f,
        dy: Float = 0f,
        fingers: Int = 0,
        button: String? = null,
        seq: Long,
        natural: Boolean? = null,
        dt: Float? = null
    ) {
        sendMessage(JsonObject().apply {
            addProperty("type", "trackpad.event")
            addProperty("event", event)
            addProperty("seq", seq)
            if (event == "move" || event == "scroll") {
                addProperty("dx", dx.coerceIn(-250.0f, 250.0f))
                addProperty("dy", dy.coerceIn(-250.0f, 250.0f))
            }
            if (event == "scroll" && natural != null) addProperty("natural", natural)
            if ((event == "move" || event == "scroll") && dt != null && dt.isFinite() && dt > 0.0f) {
                addProperty("dt", dt.coerceIn(0.004166667f, 0.05f))
            }
            // For contact and button events "active" is fingers > 0, so a release is sent with
            // fingers 0.
            if (event == "contact" || event == "button") {
                addProperty("active", fingers > 0)
                if (event == "contact") {
                    addProperty("fingers", fingers)
                    addProperty("dx", dx.coerceIn(-500.0f, 500.0f))
                    addProperty("dy", dy.coerceIn(-500.0f, 500.0f))
                }
            }
            // A button name is attached to any event kind that passes one.
            if (button != null) addProperty("button", button)
        })
    }

    fun sendClick(right: Boolean) {
        eventSeq++
        if (!usbTransport.connected && inputBatcher.sendTrackpad(4, eventSeq, phase = if (right) 2 else 1)) return
        sendTrackpadEvent(event = "click", button = if (right) "right" else "left", seq = eventSeq)
    }

    fun sendContact(pressed: Boolean, count: Int, dx: Float = 0f, dy: Float = 0f) {
        eventSeq++
        if (!usbTransport.connected && inputBatcher.sendTrackpad(1, eventSeq, dx, dy, if (pressed) count else 0)) return
        sendTrackpadEvent(event = "contact", fingers = if (pressed) count else 0, dx = dx, dy = dy, seq = eventSeq)
    }

    fun sendLeftButton(pressed: Boolean) {
        eventSeq++
        if (usbTransport.connected || !inputBatcher.sendTrackpad(6, eventSeq, contacts = if (pressed) 1 else 0, phase = 1)) {
            sendTrackpadEvent(event = "button", fingers = if (pressed) 1 else 0, button = "left", seq = eventSeq)
        }
    }

    fun sendKeyboardEvent(key: String, modifiers: List<String>) {
        sendMessage(JsonObject().apply {
            addProperty("type", "keyboard.event")
            addProperty("event", "key")
            addProperty("key", key)
            if (modifiers.isNotEmpty()) add("modifiers", json.toJsonTree(modifiers))
        })
    }

    fun sendKeyEvent(key: String, down: Boolean, repeat: Boolean) {
        sendMessage(JsonObject().apply {
            addProperty("type", "keyboard.event")
            addProperty("event", if (down) "key_down" else "key_up")
            addProperty("key", key)
            if (repeat) addProperty("repeat", true)
        })
    }

    fun sendTrackpadMode(active: Boolean) {
        eventSeq++
        if (!usbTransport.connected) inputBatcher.sendTrackpad(5, eventSeq, contacts = if (active) 1 else 0)
        sendMessage(JsonObject().apply {
            addProperty("type", "trackpad.mode")
            addProperty("active", active)
        })
    }

    fun sendMove(dx: Float, dy: Float, dt: Float? = null) {
        val seq = ++eventSeq
        // Unlike clicks and contacts, moves try the batcher even while USB is connected. seq and
        // eventSeq are equal at this point.
        if (inputBatcher.sendTrackpad(2, seq, dx, dy, 1)) return
        sendTrackpadEvent(event = "move", dx = dx, dy = dy, fingers = 1, seq = eventSeq, dt = dt)
    }

    fun sendScroll(dx: Float, dy: Float, natural: Boolean?, dt: Float? = null) {
        eventSeq++
        val touchSurface = when (natural) {
            true -> 1
            false -> 2
            // Unset: 0, as the JSON below leaves "natural" out, so the desktop's own setting holds.
            null -> 0
        }
        // Scrolls also try the batcher regardless of USB. Natural scrolling maps to touch surface
        // 1 and reversed scrolling to 2.
        if (inputBatcher.sendTrackpad(3, eventSeq, dx, dy, 2, touchSurface)) return
        sendTrackpadEvent(event = "scroll", dx = dx, dy = dy, fingers = 2, seq = eventSeq, natural = natural, dt = dt)
    }

    fun sendSystemGesture(gesture: String) {
        // Other gesture names are ignored without using up a sequence number.
        if (gesture != "space_left" && gesture != "space_right") return
        eventSeq++
        inputBatcher.sendTrackpad(7, eventSeq, dx = if (gesture == "space_left") -1.0f else 1.0f, contacts = 4)
        sendMessage(JsonObject().apply {
            addProperty("type", "trackpad.event")
            addProperty("event", "system_gesture")
            addProperty("gesture", gesture)
            addProperty("seq", eventSeq)
        })
    }

    fun setGamepadMode(active: Boolean) {
        sendMessage(JsonObject().apply {
            addProperty("type", "gamepad.mode")
            addProperty("active", active)
        })
        // The snapshot is reset to a neutral pad, so the first state sent after a mode change is
        // compared with no buttons and centred sticks.
        val gamepad = gamepadState
        gamepad.buttons = emptySet<String>()
        gamepad.leftX = 0.0f
        gamepad.leftY = 0.0f
        gamepad.rightX = 0.0f
        gamepad.rightY = 0.0f
        gamepad.leftTrigger = 0.0f
        gamepad.rightTrigger = 0.0f
    }

    /**
     * Second-screen touch ("touch.input"). The body is ForwardingFunction kind 2, the bound
     * reference to this method that the second screen holds: UDP fast lane for moves while USB
     * is the link, USB otherwise.
     */
    fun sendTouchInput(message: TouchInputMessage) {
        ForwardingFunction(this, 2).invoke(message)
    }

    /** Types text on the desktop, in "keyboard.event" text messages of at most 64 characters (ForwardingFunction kind 3). */
    fun keyboardText(text: String) {
        ForwardingFunction(this).invoke(text)
    }

    /** Releases every key and modifier the desktop holds down for this phone. */
    fun keyboardReset() {
        sendMessage(JsonObject().apply {
            addProperty("type", "keyboard.event")
            addProperty("event", "reset")
        })
    }

    fun findTrustedDesktop(desktopId: String): TrustedDesktopCredential? =
        loadTrustedDesktops().firstOrNull { it.id == desktopId }

    fun loadTrustedDesktops(): List<TrustedDesktopCredential> {
        val raw = prefs.getString("trusted-desktops-v1") ?: return ArrayList()
        // Unparsable stored JSON reads as an empty list, so corrupt data behaves like no trusted
        // desktops.
        return runCatching {
            json.fromJson(raw, Array<TrustedDesktopCredential>::class.java).toMutableList()
        }.getOrDefault(ArrayList())
    }

    fun removeTrustedDesktop(id: String) {
        val remaining = loadTrustedDesktops().filter { it.id != id }
        // When the last entry is removed, the key is written as null rather than as an empty
        // array.
        prefs.putString("trusted-desktops-v1", remaining.takeIf { it.isNotEmpty() }?.let { json.toJson(it) })
    }

    fun saveTrustedDesktop(credential: TrustedDesktopCredential) {
        // An entry with the same id is replaced, and the new one goes to the end of the list.
        val updated = loadTrustedDesktops().filter { it.id != credential.id } + credential
        prefs.putString("trusted-desktops-v1", json.toJson(updated))
    }

    fun requestAsset(assetId: String, callback: (Bitmap?) -> Unit) {
        // A cache hit is still delivered through postCallback, so the callback never runs inline.
        val cached = assetCache.get(assetId) as Bitmap?
        if (cached != null) return postCallback { callback(cached) }

        // Over USB the callback waits in assetCallbacks for "asset.response". If the request can't
        // be sent, that id's list is removed and the HTTP path below is used instead.
        if (usbTransport.connected) {
            val list = assetCallbacks.getOrPut(assetId) { ArrayList() }
            list.add(callback)
            if (usbTransport.sendText(json.toJson(JsonObject().apply { addProperty("type", "asset.request"); addProperty("assetId", assetId) }))) return
            assetCallbacks.remove(assetId)
        }

        // Fetches base/assets/<assetId> over HTTP with a bearer token when one is set. An
        // unbuildable URL gives the callback null.
        val url = buildUrl("assets", assetId, base = desktopUrl).getOrNull() ?: return postCallback { callback(null) }
        val request = runCatching {
            val builder = Request.Builder().url(url)
            val token = desktopToken
            if (token != null) builder.header("Authorization", "Bearer $token")
            builder.get().build()
        }
        if (request.exceptionOrNull() == null) {
            // The response is handled by CallbackHolder with this callback and asset id.
            getClient().newCall(request.getOrThrow()).enqueue(androidx.fragment.app.CallbackHolder(this, callback, assetId, 7))
            return
        }
        postCallback { callback(null) }
    }

    fun postCallback(action: () -> Unit) {
        // Always posted, even when called on the main thread, so callers see callbacks in a later
        // loop turn.
        mainHandler.post { action() }
    }

    fun connectToDesktop(url: String, token: String?, desktopId: String?, name: String?, fingerprint: String?) {
        // Closing first also sets manuallyClosed. The flag is cleared at the end, but no socket is
        // opened here; reconnectIfNeeded or maybeReconnect does that later.
        closeClient()
        desktopUrl = HttpUrlHelper.normalize(url)
        desktopToken = token
        // Stored normalized, so later pin lookups hit the same clientCache entry.
        certificateSha256 = fingerprint?.let { normalizeFingerprint(it) }
        prefs.putString("desktop-url", desktopUrl)
        prefs.putString("desktop-token", token)
        prefs.putString("desktop-certificate-sha256", certificateSha256)
        // The desktop is recorded as trusted only when both a token and a desktop id are known.
        // The name falls back to a fixed label.
        if (token != null && desktopId != null) {
            prefs.putString("active-desktop-id", desktopId)
            saveTrustedDesktop(TrustedDesktopCredential(desktopId, name ?: "WingDeck Desktop", desktopUrl, token, certificateSha256))
        }
        inputBatcher.configure(desktopUrl, token)
        // Messages queued for the previous desktop are discarded.
        pendingMessages.clear()
        manuallyClosed = false
    }

    fun connectWithCredential(desktop: DesktopInfo, credential: TrustedDesktopCredential) {
        // With a fingerprint, the recovery address is rewritten to HTTPS on the default secure
        // port before connecting.
        connectToDesktop(
            normalizeRecoveryAddress(desktop.url, credential.certificateSha256),
            credential.token,
            desktop.id,
            desktop.name,
            credential.certificateSha256
        )
    }

    fun handleMessage(text: String) {
        // Text that isn't a JSON object, or has no "type", is ignored. Unknown types fall through
        // the when and are ignored too.
        val root = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val type = root.get("type")?.asString ?: return
        when (type) {
            "transport.ready" -> {
                // All five fast-lane fields are required, and a missing one aborts the message.
                // The lane goes to the secondary batcher while USB is the link, otherwise to the
                // primary.
                val fastLane = root.getAsJsonObject("fastLane") ?: return
                val sessionId = fastLane.get("sessionId")?.asString ?: return
                val aesKey = fastLane.get("key")?.asString ?: return
                val prefix = fastLane.get("noncePrefix")?.asString ?: return
                val port = fastLane.get("port")?.asInt ?: return
                if (usbTransport.connected) secondaryInputBatcher.startFastLane(desktopUrl, sessionId, aesKey, prefix, port)
                else inputBatcher.startFastLane(desktopUrl, sessionId, aesKey, prefix, port)
            }
            "device.revoked" -> disconnect()
            "usb.pairing_required" -> uiCallback?.onStatus("USB Pairing Required")
            "state.snapshot" -> {
                val stateJson = root.getAsJsonObject("state") ?: return
                // The snapshot replaces the whole state. The pending queue is then flushed over
                // USB only, stopping at the first failed send so the rest stay queued in order.
                state = json.fromJson(stateJson, ControlPadState::class.java)
                uiCallback?.onStatus("Connected")
                uiCallback?.onStateChanged(state)
                while (pendingMessages.isNotEmpty()) {
                    if (!usbTransport.sendText(pendingMessages.first())) return
                    pendingMessages.removeFirst()
                }
            }
            "state.patch" -> {
                // Only keys present in the patch replace fields. For example,
                // {"state":{"music":{...}}} changes music and keeps profiles, devices and the
                // rest.
                val statePatch = root.getAsJsonObject("state") ?: return
                val current = state
                state = current.copy(
                    desktopPlatform = statePatch.get("desktopPlatform")?.asString ?: current.desktopPlatform,
                    profiles = statePatch.get("profiles")?.let { json.fromJson(it, Array<Profile>::class.java).toList() } ?: current.profiles,
                    activeProfileId = statePatch.get("activeProfileId")?.asString ?: current.activeProfileId,
                    music = statePatch.get("music")?.let { json.fromJson(it, MusicState::class.java) } ?: current.music,
                    lyrics = statePatch.get("lyrics")?.let { json.fromJson(it, LyricsState::class.java) } ?: current.lyrics,
                    system = statePatch.get("system")?.let { json.fromJson(it, SystemState::class.java) } ?: current.system,
                    obs = statePatch.get("obs")?.let { json.fromJson(it, ObsState::class.java) } ?: current.obs,
                    devices = statePatch.get("devices")?.let { json.fromJson(it, Array<Device>::class.java).toList() } ?: current.devices
                )
                uiCallback?.onStateChanged(state)
            }
            "clipboard.update" -> {
                // Ignored when sharing is off. Text over 262,144 UTF-8 bytes is dropped, so
                // 100,000 three-byte characters (300,000 bytes) are ignored, and so is a repeat of
                // the last id.
                if (!isClipboardSharingEnabled()) return
                val id = root.get("id")?.asString ?: return
                val text = root.get("text")?.asString ?: return
                if (text.toByteArray(Charsets.UTF_8).size > 256 * 1024 || id == clipboardId) return
                clipboardId = id
                clipboardText = text
                uiCallback?.onTextReceived(text, id)
            }
            "asset.response" -> {
                val id = root.get("assetId")?.asString ?: return
                // Bad Base64 or undecodable image data yields null. The waiting callbacks still
                // run, with null, and only a successful bitmap is cached.
                val bytes = root.get("data")?.asString?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
                val bitmap = bytes?.let { decodeBitmap(it) }
                if (bitmap != null) assetCache.put(id, bitmap)
                assetCallbacks.remove(id)?.forEach { it(bitmap) }
            }
            "transport.keepalive" -> if (usbTransport.connected) usbTransport.sendText(json.toJson(JsonObject().apply { addProperty("type", "device.heartbeat") }))
            "gamepad.status" -> {
                // A targetToken naming another device makes the message ignored. An absent or null
                // targetToken applies to this device.
                val token = root.get("targetToken")?.takeUnless { it is JsonNull }?.asString
                if (token != null && token != desktopToken) return
                val callback = uiCallback ?: return
                callback.onGamepadStatus(
                    root.get("available")?.asBoolean ?: false,
                    root.get("message")?.takeUnless { it is JsonNull }?.asString
                )
            }
            "camera.status", "camera.control" -> {
                val activity = uiCallback?.mainActivity ?: return
                // "stop", or "active": false, stops the camera. Otherwise "start" with no camera
                // view opens one, and any other command goes to the existing view. For example,
                // {"type":"camera.status","active":false} reaches stopCamera.
                val action = root.get("action")?.takeUnless { it is JsonNull }?.asString
                if (action != "stop") {
                    val activeFlag = root.get("active")?.takeUnless { it is JsonNull }
                    if (activeFlag == null || activeFlag.asBoolean) {
                        if (action == "start" && activity.cameraView == null) {
                            activity.startCamera(root, false)
                            return
                        }
                        activity.cameraView?.handleCommand(root)
                        return
                    }
                }
                activity.pendingCameraRequest = null
                activity.cameraStopped = true
                activity.stopCamera()
            }
            "display.status" -> {
                val callback = uiCallback ?: return
                // "active" wins if present, then state.isActive, and otherwise the display is
                // treated as inactive.
                val active = root.get("active")?.asBoolean ?: root.getAsJsonObject("state")?.get("isActive")?.asBoolean ?: false
                val e1 = callback.mainActivity ?: return
                if (active) {
                    // The desktop reports an active display that the activity asked to stop, so
                    // the stop is sent again.
                    if (e1.secondScreenStopRequested) {
                        e1.client.sendDisplayControl("stop", isPremium = true, adSeconds = e1.monetization.remainingSeconds())
                        return
                    }
                    if (e1.secondScreenActive) return
                    // Active on the desktop but no USB link: the activity enters reconnecting and
                    // retries in 1.2 s. The 24-second deadline is set only on the first entry, so
                    // repeated messages don't extend it.
                    if (!e1.client.usbTransport.connected) {
                        val wasReconnecting = e1.usbReconnecting
                        e1.usbReconnecting = true
                        e1.reconnectScheduled = false
                        if (!wasReconnecting) e1.reconnectDeadline = SystemClock.elapsedRealtime() + 24_000L
                        e1.secondScreenView?.setConnected(false, "USB disconnected. Reconnecting")
                        e1.scheduleSecondScreenReconnect(1_200L)
                        return
                    }
                    // With USB present, the second-screen view is created if needed and all
                    // reconnect bookkeeping is cleared.
                    if (e1.secondScreenView == null) e1.startSecondScreen(false)
                    e1.usbReconnecting = false
                    e1.reconnectScheduled = false
                    e1.reconnectDeadline = 0L
                    e1.content.removeCallbacks(e1.reconnectRunnable)
                    e1.secondScreenView?.setConnected(true, null)
                } else {
                    val error = root.get("error")?.takeUnless { it is JsonNull }?.asString
                    val reason = root.get("reason")?.takeUnless { it is JsonNull }?.asString
                    // A USB-related stop is handled as a reconnect, but only if a second screen
                    // was showing or a reconnect was already under way.
                    if (error == "usb_required" || reason == "usb_disconnected") {
                        if (e1.secondScreenView == null && !e1.usbReconnecting) return
                        val wasReconnecting = e1.usbReconnecting
                        e1.usbReconnecting = true
                        e1.reconnectScheduled = false
                        if (!wasReconnecting) e1.reconnectDeadline = SystemClock.elapsedRealtime() + 24_000L
                        e1.secondScreenView?.setConnected(false, "USB disconnected. Reconnecting")
                        e1.scheduleSecondScreenReconnect(1_200L)
                        return
                    }
                    // An error-free stop during reconnection triggers an immediate retry instead
                    // of tearing the view down.
                    if (e1.usbReconnecting && error == null && e1.secondScreenView != null) {
                        e1.reconnectScheduled = false
                        e1.scheduleSecondScreenReconnect(0L)
                        return
                    }
                    // Any other stop tears the second screen down, then shows a message chosen by
                    // the error code. Unknown codes show nothing.
                    e1.secondScreenActive = false
                    e1.usbReconnecting = false
                    e1.reconnectScheduled = false
                    e1.reconnectDeadline = 0L
                    e1.content.removeCallbacks(e1.reconnectRunnable)
                    if (e1.secondScreenView != null) e1.stopSecondScreen(false)
                    when (error) {
                        "second_screen_backend_unavailable" -> e1.showMessage("Windows Second Screen Unavailable", root.get("message")?.asString ?: "USB is connected, but this WingDeck desktop build cannot create or stream a Windows second display yet.")
                        "requires_entitlement" -> {
                            val existing = e1.entitlementDialog
                            // At most one entitlement dialog is shown at a time, and none while
                            // the activity is finishing.
                            if (existing != null && existing.isShowing || e1.isFinishing) return
                            val dialog = AlertDialog.Builder(e1)
                                .setTitle("Unlock Second Screen")
                                .setMessage("Second Screen requires Premium or active rewarded time.")
                                .setPositiveButton("View Premium") { _, _ -> e1.openPremium() }
                                .setNeutralButton("Watch Ad") { _, _ -> e1.watchAdForSecondScreen() }
                                .setNegativeButton("Cancel", null)
                                .create()
                            // Clearing the reference on dismiss lets the next
                            // "requires_entitlement" show a new dialog.
                            dialog.setOnDismissListener { e1.entitlementDialog = null }
                            dialog.show()
                            e1.entitlementDialog = dialog
                        }
                        "display_limit_reached", "display_start_failed" -> e1.showMessage("Second Screen Unavailable", root.get("message")?.asString ?: "The computer could not start another Second Screen.")
                    }
                }
            }
            "usb.paired" -> {
                val token = root.get("token")?.asString ?: return
                val desktopId = root.get("desktopId")?.asString ?: return
                val name = root.get("desktopName")?.asString ?: "WingDeck Desktop"
                // The token and credential are saved even if no activity is attached. The
                // credential uses the current desktopUrl and carries no certificate fingerprint.
                desktopToken = token
                prefs.putString("desktop-token", token)
                prefs.putString("active-desktop-id", desktopId)
                saveTrustedDesktop(TrustedDesktopCredential(desktopId, name, desktopUrl, token))
                val activity = uiCallback?.mainActivity ?: return
                activity.usbPairingPending = false
                activity.pairingPromptShown = false
                activity.onUsbPaired()
            }
        }
    }

    /**
     * Unpairs: it closes the WebSocket like closeClient but leaves the USB transport alone, then
     * forgets the token, fingerprint, queued messages and stored desktop before calling onReset.
     */
    fun disconnect() {
        manuallyClosed = true
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        cancelKeepAlive()
        val socket = webSocket
        webSocket = null
        webSocketOpen = false
        connecting = false
        verifying = false
        socket?.close(1000, "unpaired")
        desktopToken = null
        certificateSha256 = null
        inputBatcher.reset()
        secondaryInputBatcher.reset()
        pendingMessages.clear()
        // The trusted entry is removed before active-desktop-id is cleared, because its id is read
        // from that key.
        prefs.getString("active-desktop-id")?.let { removeTrustedDesktop(it) }
        prefs.putString("desktop-token", null)
        prefs.putString("desktop-url", null)
        prefs.putString("active-desktop-id", null)
        prefs.putString("desktop-certificate-sha256", null)
        uiCallback?.onReset()
    }

    fun reconnectIfNeeded() {
        val token = desktopToken ?: return
        // Nothing happens while any link is up or an attempt is already in progress.
        if (desktopUrl.isBlank() || usbTransport.connected || webSocketOpen || connecting || verifying) return
        manuallyClosed = false
        inputBatcher.configure(desktopUrl, token)
        reconnectTask?.let { mainHandler.removeCallbacks(it) }
        reconnectTask = null
        // Probes GET <desktopUrl>/device/status?token=... before opening a socket. The response
        // goes to CallbackHolder with the base URL and token captured here, so a later change to
        // desktopUrl doesn't alter what this attempt refers to.
        verifying = true
        uiCallback?.onStatus("Verifying")
        val baseUrl = desktopUrl
        val request = buildUrl("device", "status", base = baseUrl).mapCatching {
            val url = it.toHttpUrlOrNull() ?: throw IOException("Invalid desktop status address")
            val builder = url.newBuilder()
            builder.addQueryParameter("token", token)
            Request.Builder().url(builder.build()).get().build()
        }
        if (request.exceptionOrNull() == null) {
            getClient().newCall(request.getOrThrow()).enqueue(androidx.fragment.app.CallbackHolder(this, baseUrl, token, 9))
        } else {
            // If the status URL can't be built, verification is skipped and the WebSocket is
            // attempted directly.
            verifying = false
            connectWebSocket(token)
        }
    }

    /**
     * Walks the address list from index, probing each desktop/address pair once. For example, with
     * [a, b] and a already tried, only b is requested. An unbuildable URL moves to the next index,
     * and running past the end stops without a callback.
     */
    fun checkDeviceStatus(desktop: DesktopInfo, addresses: ArrayList<String>, token: String, index: Int) {
        val address = addresses.getOrNull(index) ?: return
        val key = desktop.id + "|" + address
        if (!attemptedAddresses.add(key)) return checkDeviceStatus(desktop, addresses, token, index + 1)
        val request = buildUrl("device", "status", base = address).mapCatching {
            val url = it.toHttpUrlOrNull() ?: throw IOException("Invalid recovery address")
            val builder = url.newBuilder()
            builder.addQueryParameter("token", token)
            Request.Builder().url(builder.build()).get().build()
        }
        if (request.exceptionOrNull() == null) {
            getClient().newCall(request.getOrThrow()).enqueue(RecoveryStatusCallback(this, desktop, addresses, token, index, address))
            return
        }
        checkDeviceStatus(desktop, addresses, token, index + 1)
    }

    fun requestPairing(
        addresses: List<String>,
        desktop: DesktopInfo?,
        pin: String,
        requestId: String,
        index: Int,
        previous: Throwable?,
        callback: (Result<PairResponse>) -> Unit
    ) {
        val address = addresses.getOrNull(index)
        // When the addresses are exhausted, the callback runs directly on the calling thread with
        // the last error or "Desktop unavailable".
        if (address == null) return callback(Result.failure(previous ?: IOException("Desktop unavailable")))
        val handler = PairingSessionHandler(this, address, desktop, pin, requestId, callback, addresses, index)
        val request = requestBuilder("pair", base = address).mapCatching { it.get().build() }
        val error = request.exceptionOrNull()
        if (error == null) {
            // Discovery uses the unpinned client, since no desktop fingerprint is known at this
            // stage.
            http.newCall(request.getOrThrow()).enqueue(androidx.fragment.app.CallbackHolder(this, handler, PairingSession::class.java, 8))
        } else {
            // A request that can't be built is posted to the handler as a failure, with the same
            // address and index.
            postCallback { handler(Result.failure<PairingSession>(error)) }
        }
    }

    fun confirmPairing(
        address: String,
        desktop: DesktopInfo?,
        session: PairingSession,
        pin: String,
        requestId: String,
        callback: (Result<PairResponse>) -> Unit
    ) {
        val normalized = runCatching { HttpUrlHelper.normalize(address) }
        val normalizeError = normalized.exceptionOrNull()
        // A malformed address fails through a posted callback rather than throwing.
        if (normalizeError != null) return postCallback { callback(Result.failure(normalizeError)) }
        val baseAddress = normalized.getOrThrow()
        val fingerprint = session.certificateSha256?.let { normalizeFingerprint(it) }
        // Protocol 3+ desktops with a pinned certificate are confirmed over their HTTPS port
        val pairAddress = if (fingerprint != null && session.transportProtocolVersion >= 3) {
            val url = baseAddress.toHttpUrlOrNull()
            if (url != null) {
                val securePort = session.secureUrl
                    ?.let { runCatching { HttpUrlHelper.normalize(it) }.getOrNull() }
                    ?.toHttpUrlOrNull()
                    ?.port ?: HttpUrlHelper.DEFAULT_SECURE_PORT
                url.newBuilder().scheme("https").port(securePort).build().toString().trimEnd('/')
            } else {
                baseAddress
            }
        } else {
            baseAddress
        }
        val body = JsonObject().apply {
            addProperty("pin", pin)
            addProperty("sessionId", session.id)
            addProperty("requestId", requestId)
            // The device name sent to the desktop is manufacturer plus model.
            addProperty("name", Build.MANUFACTURER + " " + Build.MODEL)
            addProperty("platform", "android")
        }
        val request = requestBuilder("pair", "confirm", base = pairAddress).mapCatching {
            it.post(RequestBody.create(JSON_MEDIA_TYPE, json.toJson(body))).build()
        }
        val error = request.exceptionOrNull()
        if (error == null) {
            // With a session fingerprint the confirmation goes through the client pinned to it.
            // Otherwise the plain client is used.
            val client = if (fingerprint != null) getHttpClientForFingerprint(fingerprint) else http
            val handler = PairResponseHandler(this, pairAddress, session, desktop, baseAddress, fingerprint, callback)
            client.newCall(request.getOrThrow()).enqueue(androidx.fragment.app.CallbackHolder(this, handler, PairResponse::class.java, 8))
            return
        }
        postCallback { callback(Result.failure(error)) }
    }

    fun connectWebSocket(token: String) {
        // A call carrying a token other than the current one is dropped, so a stale attempt can't
        // reconnect an old pairing.
        if (manuallyClosed || desktopToken != token || webSocketOpen || connecting) return
        val wsUrl = desktopUrl.replace("http://", "ws://").replace("https://", "wss://") + "/ws"
        val request = runCatching {
            Request.Builder().url(wsUrl).header("Authorization", "Bearer $token").build()
        }
        if (request.exceptionOrNull() == null) {
            connecting = true
            uiCallback?.onStatus("Connecting")
            val socket = getClient().newWebSocket(request.getOrThrow(), StateHolder(this, token, 10, false))
            webSocket = socket
            // Any earlier post-connect task is cancelled before this socket's 7-second task is
            // posted.
            cancelKeepAlive()
            val timeout = PendingAction(this, 3, socket)
            keepAliveTask = timeout
            mainHandler.postDelayed(timeout, 7_000L)
            return
        }
        // An address that can't form a request leads to disconnect, which also wipes the stored
        // pairing.
        disconnect()
    }

    fun scheduleReconnect(immediate: Boolean) {
        if (manuallyClosed || desktopToken == null || webSocketOpen || connecting || verifying || reconnectTask != null) return
        // Non-immediate delays run 500, 1000, 2000, 4000, then 8000 capped to 5000 ms, and stay at
        // 5000 because the exponent stops at 4. An immediate retry waits 100 ms and leaves the
        // exponent unchanged.
        val delay = if (immediate) 100L else minOf(5_000L, 500L shl retryAttempt.coerceIn(0, 4))
        if (!immediate) retryAttempt = minOf(retryAttempt + 1, 4)
        val task = androidx.activity.OwnerRunnable(8, this)
        reconnectTask = task
        mainHandler.postDelayed(task, delay)
    }

    fun maybeReconnect() {
        // No reconnect is scheduled while USB is connected.
        if (manuallyClosed || desktopToken == null || usbTransport.connected || webSocketOpen || connecting || verifying) return
        scheduleReconnect(immediate = true)
    }

    fun cancelKeepAlive() {
        keepAliveTask?.let { mainHandler.removeCallbacks(it) }
        keepAliveTask = null
    }

    fun decodeBitmap(bytes: ByteArray): Bitmap? {
        // Empty input, or more than 24 MiB of data, returns null before any decoding.
        if (bytes.isEmpty() || bytes.size > 24L * 1024L * 1024L) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions into bounds, without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val maxDimension = if (DensityUtils.isLargeScreen(application)) 2048 else 1600
        var sample = 1
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            // The sample doubles while halving would still leave a side at or above the limit. For
            // 5000×3000 with a 1600 limit, 5000/2 = 2500 ≥ 1600 gives 2, then 1250 and 750 stop
            // it, so the image decodes at about 2500×1500. Unknown bounds keep a sample of 1.
            while (bounds.outWidth / (sample * 2) >= maxDimension || bounds.outHeight / (sample * 2) >= maxDimension) sample *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    companion object {
        @JvmField
        val JSON_MEDIA_TYPE: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

        @JvmStatic
        fun clipboardUpdate(id: String, text: String): JsonObject = JsonObject().apply {
            addProperty("type", "clipboard.update")
            addProperty("id", id)
            addProperty("text", text)
            addProperty("source", "android")
        }

        @JvmStatic
        fun isTransientError(error: Throwable): Boolean =
            error is IOException && error !is PairingHttpException

        // Keeps only the hex digits of a certificate fingerprint, lower-cased
        @JvmStatic
        fun normalizeFingerprint(fingerprint: String): String =
            fingerprint.lowercase(Locale.ROOT).filter { it in '0'..'9' || it in 'a'..'f' }

        @JvmStatic
        fun normalizeRecoveryAddress(address: String, fingerprint: String?): String {
            val base = HttpUrlHelper.normalize(address)
            if (fingerprint == null) return base
            val url = base.toHttpUrlOrNull() ?: throw IOException("Invalid recovery address")
            return url.newBuilder().scheme("https").port(HttpUrlHelper.DEFAULT_SECURE_PORT).build().toString().trimEnd('/')
        }

        fun buildUrl(vararg segments: String, base: String): Result<String> = runCatching {
            val url = HttpUrlHelper.normalize(base).toHttpUrlOrNull() ?: throw IOException("Invalid desktop address")
            val builder = url.newBuilder()
            for (segment in segments) builder.addPathSegment(segment)
            builder.build().toString()
        }

        /**
         * Same URL rules as buildUrl, with the method and body left for the caller to add.
         */
        fun requestBuilder(vararg segments: String, base: String): Result<Request.Builder> =
            buildUrl(*segments, base = base).mapCatching { Request.Builder().url(it) }
    }
}
