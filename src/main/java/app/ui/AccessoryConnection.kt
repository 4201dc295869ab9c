package app.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.ralvovan.controlpad.WingDeckApplication
import events.UsbCallbacks
import keys.AccessoryKeyMapper
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the low-level accessory handle, permission state, and bounded write queue.
 */
class AccessoryConnection(
    application: WingDeckApplication,
    @JvmField
    val callbacks: UsbCallbacks,
) {
    val context = application.applicationContext
    var usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val generation = AtomicLong()
    @JvmField
    val lastActivityAt = AtomicLong()
    @JvmField
    val byteBudget = BoundedCounter()
    private var accessoryDescriptor: ParcelFileDescriptor? = null
    @JvmField
    var output: DataOutputStream? = null
    @JvmField
    val writeExecutor = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue<Runnable>(32), UsbWriteThreadFactory())
    // The latest touch move waiting for the single in-flight write (ForwardingFunction kind 2,
    // written out by ConnectionTask's default kind); writeScheduled is set while that write is queued.
    @JvmField
    var pendingBytes: ByteArray? = null
    @JvmField
    var writeScheduled = false
    @JvmField
    var hasWritePending = false

    // first holds the key of the accessory with a permission request in flight, second the key of one that was refused.
    private val permissionState = androidx.fragment.app.CallbackHolder(AccessoryKeyMapper(7))
    private val retryRunnable = androidx.activity.OwnerRunnable(13, this)
    @JvmField
    val timeoutRunnable = androidx.activity.TimedRunnable(17, this)
    @JvmField
    val permissionReceiver = AccessoryReceiver(this, 0)
    @JvmField
    val accessoryReceiver = AccessoryReceiver(this, 1)

    /** Whether DesktopClient has registered the two receivers above (it does so once). */
    @JvmField
    var receiversRegistered = false

    /** True while an open call runs, so resumeUsb does not queue a second one meanwhile. */
    @Volatile
    var opening = false
        private set

    @Volatile
    var isUsbOpen = false
        private set

    @Volatile
    var isDetecting = false
        private set

    @Volatile
    var isEnabled = false

    /** True while the system permission dialog for an accessory is awaiting the user's answer. */
    val permissionRequested: Boolean
        get() = permissionState.first != null

    /** DesktopClient's name for the state after the desktop's first packet: the link is in use. */
    val connected: Boolean
        get() = isDetecting

    private var retryCount = 0
    private var failedOpenCount = 0
    private var usbPaused = false

    @Synchronized
    fun startDetection(currentGeneration: Long): Boolean {
        // Detection starts only once per open connection and only for the generation the caller
        // saw.
        if (currentGeneration != generation.get() || !isUsbOpen || isDetecting) return false
        isDetecting = true
        retryCount = 0
        mainHandler.removeCallbacks(timeoutRunnable)
        return true
    }

    fun handleIntent(intent: Intent) {
        val action = intent.action
        when (action) {
            "com.ralvovan.controlpad.USB_PERMISSION" -> {
                val accessory = intent.getAccessoryExtra()
                    ?: usbManager.accessoryList?.firstOrNull()
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (accessory != null) {
                    val key = (permissionState.owner as AccessoryKeyMapper).keyOf(accessory)
                    // Results are ignored unless they match the request recorded as in flight.
                    if (permissionState.first == key) {
                        permissionState.first = null
                        // A refusal is remembered so later retries do not ask again until a fresh
                        // attach clears it.
                        permissionState.second = if (!granted) key else null
                        if (granted && isEnabled && usbManager.hasPermission(accessory)) {
                            openAccessory(accessory)
                        } else if (!granted) Log.i("WingDeckUSB", "USB accessory permission denied; waiting for a new attach")
                    }
                }
            }
            UsbManager.ACTION_USB_ACCESSORY_ATTACHED -> {
                intent.getAccessoryExtra()?.let { accessory ->
                    val key = (permissionState.owner as AccessoryKeyMapper).keyOf(accessory)
                    if (permissionState.second == key) permissionState.second = null
                    // A fresh attach overrides the paused state and backoff and may ask again.
                    ensureAccessoryPermission(accessory, forceRequest = true)
                }
            }
            UsbManager.ACTION_USB_ACCESSORY_DETACHED -> {
                permissionState.first = null
                permissionState.second = null
                // After a detach, only an attach or the delayed pause retry brings the connection
                // back.
                usbPaused = true
                resetConnection(notify = true, retry = false, expectedGeneration = null)
            }
        }
    }

    /**
     * Queues one retryDetection run on the main thread after delayMs (0: next). A run already
     * queued is removed first, so at most one waits.
     */
    fun postRetry(delayMs: Long) {
        mainHandler.removeCallbacks(retryRunnable)
        mainHandler.postDelayed(retryRunnable, delayMs)
    }

    /** Marks whether an open call is under way (see opening). */
    fun updateState(opening: Boolean) {
        this.opening = opening
    }

    /**
     * Opens the accessory, first asking the user for permission when the app does not hold it.
     * force is a fresh request, as after an attach: it clears the pause and the backoff and asks
     * again even while paused. Without force a paused transport waits.
     */
    fun openAccessory(accessory: UsbAccessory, force: Boolean) {
        updateState(true)
        try {
            ensureAccessoryPermission(accessory, forceRequest = force)
        } finally {
            updateState(false)
        }
    }

    private fun Intent.getAccessoryExtra(): UsbAccessory? =
        if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java) else @Suppress("DEPRECATION") getParcelableExtra(UsbManager.EXTRA_ACCESSORY)

    fun resetConnection(notify: Boolean = true, retry: Boolean, expectedGeneration: Long? = null) {
        synchronized(this) {
            // A stale caller passing an older generation must not tear down a connection opened
            // after it captured that value.
            if (expectedGeneration != null && generation.get() != expectedGeneration) return
            mainHandler.removeCallbacks(timeoutRunnable)
            val previouslyOpen = isUsbOpen
            val previouslyDetecting = isDetecting
            // Advancing the generation lets tasks and workers tagged with the old value detect
            // they are obsolete; the byte budget is rebound to it so old releases cannot credit
            // the new connection.
            val nextGeneration = generation.incrementAndGet()
            byteBudget.reset(nextGeneration); writeScheduled = false; pendingBytes = null
            isUsbOpen = false
            isDetecting = false
            output = null
            runCatching { accessoryDescriptor?.close() }
            accessoryDescriptor = null
            // Only a connection that had started detection is reported as closed.
            if (notify && previouslyDetecting) mainHandler.post(ConnectionTask(this, nextGeneration, 2))
            // A channel that opened but never completed detection counts as an error for the backoff.
            if (retry) scheduleRetry(previouslyOpen && !previouslyDetecting)
        }
    }

    @Synchronized
    fun enqueueWrite(bytes: ByteArray, maxBytes: Int, requireDetectionAttempt: Boolean): Boolean {
        // Payloads larger than 12582912 bytes (12 × 1048576) are refused outright, as are empty
        // ones.
        if (!isUsbOpen || (requireDetectionAttempt && !isDetecting) || bytes.isEmpty() || bytes.size > animation.PacketFramer.MAX_PAYLOAD_BYTES) return false
        val activeOutput = output ?: return false
        val currentGeneration = generation.get()
        // Budget is taken before queueing, so it must be given back if the executor refuses the
        // task; the single writer thread with a 32-slot queue rejects once full.
        if (!byteBudget.tryAcquire(bytes.size, maxBytes, currentGeneration)) return false
        return try {
            writeExecutor.execute(
                UsbWriteTask(
                    this,
                    currentGeneration,
                    requireDetectionAttempt,
                    activeOutput,
                    bytes
                )
            )
            true
        } catch (e: RejectedExecutionException) {
            byteBudget.release(currentGeneration, bytes.size)
            false
        }
    }

    @Synchronized
    private fun openAccessory(accessory: UsbAccessory) {
        if (isUsbOpen) return
        mainHandler.removeCallbacks(retryRunnable)
        // Clears any leftover handle and generation before opening, without a retry or a close
        // notification.
        resetConnection(notify = false, retry = false, expectedGeneration = null)

        val descriptor = usbManager.openAccessory(accessory)
        if (descriptor == null) {
            // After three failed opens in a row, retries stop and one attempt is posted after 12
            // seconds; retryDetection clears the pause when it runs.
            failedOpenCount++
            if (failedOpenCount >= 3) {
                usbPaused = true
                mainHandler.removeCallbacks(retryRunnable)
                mainHandler.postDelayed(retryRunnable, 12_000L)
                Log.w("WingDeckUSB", "USB accessory handle stayed unavailable; pausing until a fresh attach")
            }
            else scheduleRetry(channelError = true)
            return
        }
        accessoryDescriptor = descriptor
        failedOpenCount = 0
        usbPaused = false
        // The open gets its own generation, distinct from the one the reset above produced, and
        // the reader thread and open notification carry it.
        val openGeneration = generation.incrementAndGet()
        byteBudget.reset(openGeneration)
        val input = FileInputStream(descriptor.fileDescriptor)
        output = DataOutputStream(FileOutputStream(descriptor.fileDescriptor))
        isUsbOpen = true
        isDetecting = false
        lastActivityAt.set(SystemClock.elapsedRealtime())
        Log.i("WingDeckUSB", "USB accessory opened: ${accessory.manufacturer} ${accessory.model}")
        mainHandler.post(ConnectionTask(this, openGeneration, 1))
        // A desktop that sends nothing back within the detection timeout gets the channel reset
        // as a channel error (timeoutRunnable, androidx.activity.TimedRunnable kind 17).
        mainHandler.postDelayed(timeoutRunnable, androidx.activity.TimedRunnable.DETECTION_TIMEOUT_MS)

        Thread(StreamWorker(this, input, openGeneration, 4), "WingDeck-USB").apply {
            // A daemon reader does not keep the process alive if it stays blocked on the
            // descriptor.
            isDaemon = true
            start()
        }
    }

    /**
     * Tries the first attached accessory again, first clearing a paused state and
     * refreshing the USB manager, and schedules another attempt while it stays closed.
     */
    fun retryDetection() {
        if (!isEnabled || isUsbOpen) return
        if (usbPaused) {
            usbPaused = false
            failedOpenCount = 0
            retryCount = 0
            // The USB manager is fetched again after a pause.
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        }
        val accessory = usbManager.accessoryList?.firstOrNull()
        if (accessory != null) ensureAccessoryPermission(accessory, forceRequest = false)
        if (!isUsbOpen) scheduleRetry(channelError = false)
    }


    private fun ensureAccessoryPermission(accessory: UsbAccessory, forceRequest: Boolean) {
        if (!isEnabled) return
        if (forceRequest) {
            mainHandler.removeCallbacks(retryRunnable)
            usbPaused = false
            failedOpenCount = 0
            retryCount = 0
        } else if (usbPaused) return
        if (usbManager.hasPermission(accessory)) {
            val key = (permissionState.owner as AccessoryKeyMapper).keyOf(accessory)
            if (permissionState.first == key) permissionState.first = null
            if (permissionState.second == key) permissionState.second = null
            openAccessory(accessory)
            return
        }
        val key = (permissionState.owner as AccessoryKeyMapper).keyOf(accessory)
        // No second request while one is pending, and none for an accessory already refused.
        if (permissionState.first == key || permissionState.second == key) return
        permissionState.first = key
        // On API 31 and later the PendingIntent must be mutable so the system can add the
        // accessory and grant extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            4179,
            Intent("com.ralvovan.controlpad.USB_PERMISSION")
                .setPackage(context.packageName),
            flags
        )
        // A request that throws is treated as a refusal until the next attach.
        runCatching { usbManager.requestPermission(accessory, pendingIntent) }
            .onFailure { error ->
                val failedKey = (permissionState.owner as AccessoryKeyMapper).keyOf(accessory)
                if (permissionState.first == failedKey) {
                    permissionState.first = null
                    permissionState.second = failedKey
                }
                Log.w("WingDeckUSB", "USB accessory permission request failed", error)
            }
    }

    private fun scheduleRetry(channelError: Boolean) {
        if (!isEnabled) return
        mainHandler.removeCallbacks(retryRunnable)
        // Only channel errors raise the backoff, capped at 3; plain retries keep the current
        // delay.
        if (channelError) retryCount = (retryCount + 1).coerceAtMost(3)
        // Delay grows 1 s, 2 s, 4 s, then stays at 8 s.
        mainHandler.postDelayed(retryRunnable, when (retryCount.coerceAtLeast(0)) {
            0 -> 1_000L
            1 -> 2_000L
            2 -> 4_000L
            else -> 8_000L
        })
    }

    @Synchronized
    fun enqueueText(text: String): Boolean = enqueueWrite(text.encodeToByteArray(), 1048576, requireDetectionAttempt = true)

    /** DesktopClient's name for enqueueText: false when the link is not up or the queue is full. */
    fun sendText(text: String): Boolean = enqueueText(text)

}
