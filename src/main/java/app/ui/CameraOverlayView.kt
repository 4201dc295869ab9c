/*
 * Builds the full-screen camera panel: a TextureView preview, a status pill, two rows of controls,
 * and a black cover used as a screen saver. Desktop commands arrive as JSON in handleCommand,
 * which updates the requested side, lens, size and frame rate and makes at most one startCamera
 * call per command. startCamera copies those values and posts a start task to a worker thread that
 * it creates on first use and keeps in controller. The preview surface callbacks and the display
 * listener drive startCamera, cancelPending and applyPreviewTransform, while sendStreamConfig
 * reports the live settings and rotation through client. Audio starts only once the stream is
 * ready, sometimes after a RECORD_AUDIO request, and release tears everything down once.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.ralvovan.controlpad.MainActivity
import com.ralvovan.controlpad.legacy.R
import compat.PermissionUtils
import app.ui.UiStyle.viewDpToPx
import kotlin.math.max
import kotlin.math.min

/**
 * The camera panel's code. The Java callbacks name the panel CameraPanel, the thin subclass at the
 * end of this file, and MainActivity builds that subclass.
 */
open class CameraOverlayView(
    activity: MainActivity,
    @JvmField
    val client: DesktopClient,
    private val keepAwake: () -> Boolean,
    private val clock: () -> Long,
    @JvmField
    val stopAction: () -> Unit,
    @JvmField
    val closeAction: (String) -> Unit
) : FrameLayout(activity), TextureView.SurfaceTextureListener {
    /**
     * Audio session for the optional microphone and speaker. startAudio stops it before each
     * start, and release and setDesktopAudioSupported(false) also stop it.
     */
    @JvmField
    val audio = AudioSession(activity, ForwardingFunction(client, 0))
    // Started (CameraSettingsAction's invoke(width, height, fps), posted by PostedTask) shows LIVE
    // and the stream size; an error (PreferenceCallback's message variant) stops and closes.
    @JvmField
    val controller =
        H264CameraEncoder(
            ForwardingFunction(client, 1), CameraSettingsAction(this as CameraPanel, 0), PreferenceCallback(this, 3)
        )
    /**
     * The panel listens to its own preview surface. When the surface becomes available the camera
     * starts, a size change redoes the transform, and destruction cancels pending camera work.
     */
    private val preview =
        TextureView(activity).apply {
            surfaceTextureListener = this@CameraOverlayView
        }
    @JvmField
    val titleText = TextView(activity)
    @JvmField
    val subtitleText = TextView(activity)
    @JvmField
    val statusDot = View(activity)
    private val audioButton = Button(activity)
    private val audioHint = TextView(activity)
    @JvmField
    val lensButton = Button(activity)

    @JvmField
    val flipButton = Button(activity)
    @JvmField
    val lightButton = Button(activity)
    @JvmField
    val videoButton = Button(activity)
    private val controlsPanel = LinearLayout(activity)
    private val actionRow = LinearLayout(activity)
    private val secondaryRow = LinearLayout(activity)
    /**
     * Assigned in init. While visible it takes every touch meant for the controls beneath, and a
     * tap on it turns the screen saver off.
     */
    private val coverOverlay: FrameLayout
    /**
     * A change in display rotation changes both the preview matrix and the rotation reported to
     * the desktop, so every display change recomputes both.
     */
    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayRemoved(displayId: Int) = Unit

            override fun onDisplayChanged(displayId: Int) {
                applyPreviewTransform()
                sendStreamConfig()
            }
        }
    /**
     * Set once by release and never cleared. startCamera, startAudio and sendStreamConfig check
     * it, so nothing restarts after teardown.
     */
    @JvmField
    var released = false
    /**
     * The camera side to open. Flipping, switch or a different cameraPosition also clears lensId.
     */
    @JvmField
    var frontCamera = false
    /**
     * Local copy of the torch state. It is reset to false before every restart and is otherwise
     * set only from the applied value that the setTorch callback returns.
     */
    @JvmField
    var torchEnabled = false
    /**
     * Set by the Lens dialog or by cameraLensId, and cleared whenever the camera side changes.
     */
    @JvmField
    var lensId: String? = null
    /**
     * Starts true, matching the visible Audio button. setDesktopAudioSupported acts only when the
     * value actually changes.
     */
    private var desktopAudioSupported = true
    /**
     * Stream size that applyPreviewTransform fits into the view. The transform swaps width and
     * height when the correction is 90 or 270 degrees.
     */
    @JvmField
    var previewWidth = 1_280
    @JvmField
    var previewHeight = 720
    /**
     * Size asked for on the next start: 1280x720 on API 21 and up, 640x480 below that.
     * handleCommand replaces it from the resolution key.
     */
    @JvmField
    var requestedWidth =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 1_280 else 640
    @JvmField
    var requestedHeight =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 720 else 480
    /**
     * Frame rate for the next start. handleCommand clamps incoming values to 1..240.
     */
    @JvmField
    var requestedFps = 30
    /**
     * The audio payload waiting for a RECORD_AUDIO answer. It is cleared before any new start, on
     * release, and when desktop audio becomes unsupported.
     */
    var pendingAudioStart: JsonObject? = null
    /**
     * handleCommand stores this from the audioAvailable key.
     */
    @JvmField
    var audioPermissionAvailable = false
    /**
     * Cleared at the start of each startCamera. While it is false, sendStreamConfig sends nothing
     * and startAudio refuses.
     */
    @JvmField
    var streamReady = false

    init {
        coverOverlay =
            FrameLayout(activity).apply {
                setBackgroundColor(Color.BLACK)
                isClickable = true
                visibility = GONE
                contentDescription = "Camera is still streaming. Tap to restore the screen."
                val label = TextView(activity).apply {
                    text = "Camera is streaming\nTap to wake the screen"
                    gravity = Gravity.CENTER
                    textSize = 14f
                    setTextColor(Color.DKGRAY)
                }
                addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                // A tap on the cover turns the screen saver off, which restores the saved
                // brightness.
                setOnClickListener { setScreenSaver(false) }
            }
        // startCamera calls controller.hasAccess before every start, so keepAwake decides whether
        // a start may proceed.
        controller.hasAccess = keepAwake
        setBackgroundColor(Color.BLACK)
        isClickable = true
        // Accessibility skips only this container; its child views keep their own descriptions.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The preview is added first, so every later child draws on top of it.
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val statusPill = LinearLayout(activity).apply pill@{
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background =
                createRoundedBackground(Color.argb(232, 22, 28, 36), 24).apply {
                    setStroke(viewDpToPx(this@pill, 1), Color.argb(38, 255, 255, 255))
                }
            setPadding(
                viewDpToPx(this, 14),
                viewDpToPx(this, 8),
                viewDpToPx(this, 14),
                viewDpToPx(this, 8)
            )
        }
        // Amber dot for the starting state. startCamera sets the same background again on every
        // restart.
        statusDot.background = createRoundedBackground(Color.rgb(255, 204, 102), 4)
        statusPill.addView(
            statusDot,
            LinearLayout.LayoutParams(viewDpToPx(this, 8), viewDpToPx(this, 8)).apply {
                rightMargin = viewDpToPx(this@CameraOverlayView, 6)
            }
        )
        titleText.apply {
            text = "STARTING"
            setTextColor(Color.WHITE)
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setSingleLine()
        }
        statusPill.addView(titleText)
        subtitleText.apply {
            text = "Preparing camera\u2026"
            setTextColor(Color.rgb(190, 200, 216))
            textSize = 11f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            includeFontPadding = false
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
        }
        statusPill.addView(
            subtitleText,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = viewDpToPx(this@CameraOverlayView, 10)
            }
        )
        addView(
            statusPill,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = viewDpToPx(this@CameraOverlayView, 12)
                leftMargin = viewDpToPx(this@CameraOverlayView, 12)
                rightMargin = viewDpToPx(this@CameraOverlayView, 12)
            }
        )

        controlsPanel.orientation = LinearLayout.VERTICAL
        controlsPanel.gravity = Gravity.CENTER
        controlsPanel.setPadding(0, 0, 0, 0)
        // This hint line also shows the audio status. startAudio, onAudioPermissionResult,
        // setDesktopAudioSupported and the audioError command all rewrite it.
        audioHint.apply {
            text = "Keep WingDeck open \u00b7 Mic and speaker off"
            setTextColor(Color.rgb(210, 218, 230))
            textSize = 11f
            gravity = Gravity.CENTER
            maxLines = 2
            includeFontPadding = false
            background = createRoundedBackground(Color.argb(216, 22, 28, 36), 12)
            setPadding(
                viewDpToPx(this, 12),
                viewDpToPx(this, 6),
                viewDpToPx(this, 12),
                viewDpToPx(this, 6)
            )
        }
        controlsPanel.addView(
            audioHint,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = viewDpToPx(this@CameraOverlayView, 8)
            }
        )
        actionRow.orientation = LinearLayout.HORIZONTAL
        actionRow.gravity = Gravity.CENTER_VERTICAL
        actionRow.background =
            createRoundedBackground(Color.argb(240, 22, 28, 36), 22).apply {
                setStroke(viewDpToPx(actionRow, 1), Color.argb(40, 255, 255, 255))
            }
        actionRow.setPadding(
            viewDpToPx(actionRow, 8),
            viewDpToPx(actionRow, 8),
            viewDpToPx(actionRow, 8),
            viewDpToPx(actionRow, 8)
        )
        setupActionButton(
            flipButton,
            "Flip",
            R.drawable.ic_camera_flip,
            "Switch front and rear cameras"
        ) {
            // Flip changes the side locally, drops the chosen lens and the torch state, and always
            // restarts.
            frontCamera = !frontCamera
            lensId = null
            torchEnabled = false
            startCamera()
        }
        setupActionButton(
            lightButton,
            "Light",
            R.drawable.ic_camera_light,
            "Toggle camera light"
        ) {
            // The applied result is set inside post, so the field and the button change on the UI
            // thread.
            controller.setTorch(!torchEnabled) { applied ->
                post {
                    torchEnabled = applied
                    refreshLightButton()
                }
            }
        }
        setupActionButton(
            videoButton,
            "Video",
            R.drawable.ic_camera_video,
            "Choose camera resolution and frame rate"
        ) {
            // A choice goes through handleCommand as a resolution key, so it gets the same parsing
            // and restart check as a desktop command; picking the current size does not restart.
            val resolutions = arrayOf("480p", "720p", "1080p", "2160p")
            showDialog(
                AlertDialog.Builder(activity)
                    .setTitle("Video")
                    .setItems(resolutions) { _, which ->
                        handleCommand(JsonObject().apply { addProperty("resolution", resolutions[which]) })
                    }
            )
        }
        setupActionButton(
            Button(activity),
            "Stop",
            R.drawable.ic_camera_stop,
            "Stop camera and return to WingDeck",
            stopAction
        ).apply {
            // SRC_IN replaces the icon's colors with the red tint and keeps its alpha, so the Stop
            // icon matches its text.
            setTextColor(Color.rgb(255, 156, 148))
            compoundDrawables
                .filterNotNull()
                .forEach { drawable -> drawable.setColorFilter(Color.rgb(255, 156, 148), PorterDuff.Mode.SRC_IN) }
        }
        // These actions are disabled here, and startCamera disables them again on each restart.
        flipButton.isEnabled = false
        lightButton.isEnabled = false
        videoButton.isEnabled = false
        val sleepButton = Button(activity).apply {
            styleButton(
                this,
                "Dark screen",
                R.drawable.ic_camera_sleep,
                "Dim the screen while the camera keeps streaming",
                emphasized = false
            )
            setOnClickListener {
                setScreenSaver(true)
            }
        }
        styleButton(
            lensButton,
            "Lens",
            R.drawable.ic_camera_lens,
            "Choose camera lens",
            emphasized = false
        )
        lensButton.setOnClickListener {
            // Each element of controller.lenses is cast to CameraLens. The dialog's index maps
            // straight back into this list.
            val lenses = (controller.lenses as List<*>).map { it as CameraLens }
            showDialog(
                AlertDialog.Builder(activity)
                    .setTitle("Lens")
                    .setItems(lenses.map { it.name }.toTypedArray()) { _, which ->
                        lensId = lenses[which].id
                        // Choosing a lens resets the torch state and restarts, even when the same
                        // lens is picked again.
                        torchEnabled = false
                        startCamera()
                    }
            )
        }
        lensButton.isEnabled = false
        styleButton(
            audioButton,
            "Audio",
            R.drawable.ic_camera_audio,
            "Microphone and speaker settings",
            emphasized = false
        )
        // The microphone and speaker chooser (ClickHandler variant 0).
        audioButton.setOnClickListener {
            ClickHandler(this, activity, 0).onClick(it)
        }
        secondaryRow.orientation = LinearLayout.HORIZONTAL
        // Each secondary button gets width 0 and weight 1, so the three buttons share the row
        // equally.
        listOf(lensButton, audioButton, sleepButton).forEach { button ->
            secondaryRow.addView(
                button,
                LinearLayout.LayoutParams(0, viewDpToPx(this, 48), 1f).apply {
                    leftMargin = viewDpToPx(this@CameraOverlayView, 4)
                    rightMargin = viewDpToPx(this@CameraOverlayView, 4)
                }
            )
        }
        controlsPanel.addView(
            secondaryRow,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewDpToPx(this, 48)).apply {
                bottomMargin = viewDpToPx(this@CameraOverlayView, 8)
            }
        )
        controlsPanel.addView(
            actionRow,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // The controls panel starts at viewDpToPx(420) wide; onMeasure narrows it to fit the
        // screen.
        addView(
            controlsPanel,
            LayoutParams(viewDpToPx(this, 420), LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = viewDpToPx(this@CameraOverlayView, 16)
            }
        )
        // The cover is added last, so it draws above the controls and takes their touches. The
        // display listener registered next runs on the main looper, and release removes it.
        addView(coverOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        (activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
    }

    /**
     * Restarts the camera with the requested values. It returns early after release, or while the
     * preview has no surface; onSurfaceTextureAvailable calls it again once the surface exists. It
     * then resets the status pill, disables the camera actions, cancels pending controller work,
     * takes a new generation and, if access is allowed, posts CameraStartTask to the worker
     * thread.
     */
    fun startCamera() {
        if (released) {
            return
        }
        // Cleared before the surface check, so even a start without a surface blocks
        // sendStreamConfig and startAudio.
        streamReady = false
        val texture = preview.surfaceTexture ?: return
        subtitleText.text = "Preparing your camera\u2026"
        titleText.text = "STARTING"
        statusDot.background = createRoundedBackground(Color.rgb(255, 204, 102), 4)
        flipButton.isEnabled = false
        lensButton.isEnabled = false
        lightButton.isEnabled = false
        videoButton.isEnabled = false
        // The requested values are copied into locals, so the posted task uses this start's values
        // even if a command changes the fields before it runs.
        val front = frontCamera
        val width = requestedWidth
        val height = requestedHeight
        val fps = requestedFps
        controller.cancelPending()
        // Each start takes a fresh generation number and hands it to CameraStartTask. An open that is
        // still queued from an earlier start therefore carries an older value than
        // controller.requestCount. The number is bumped even when access is refused below.
        val generation = controller.requestCount.incrementAndGet()
        // A refused start leaves the pill at STARTING with the actions disabled, and passes the
        // message to controller.settings.
        if (!controller.hasAccess()) {
            controller.settings.invoke("Camera requires Premium or active rewarded time.")
            return
        }
        // The worker thread is made on the first start and reused afterwards. release quits it and
        // clears both fields.
        var handler = controller.workerHandler
        if (handler == null) {
            val thread = HandlerThread("WingDeckCamera")
            thread.start()
            controller.workerThread = thread
            handler = Handler(thread.looper)
            controller.workerHandler = handler
        }
        val workerHandler = handler
        workerHandler.post {
            CameraStartTask(controller, generation, front, texture, workerHandler, width, height, fps).run()
        }
    }


    /**
     * Applies one desktop command. The audio capability flags are read first. The audioError,
     * audio and stop actions end the call, and active false stops the panel. The camera keys
     * (switch, cameraPosition, cameraLensId, resolution, fps) only set one restart flag, so a
     * payload with several changes restarts once. Screen saver, torch and zoom are handled after
     * that.
     */
    fun handleCommand(payload: JsonObject) {
        payload.get("audioSupported")?.takeUnless { it is JsonNull }?.let { element ->
            setDesktopAudioSupported(element.asBoolean)
        }
        payload.get("audioAvailable")?.takeUnless { it is JsonNull }?.let { element ->
            audioPermissionAvailable = element.asBoolean
        }
        // These three actions return at once, so any camera keys in the same payload are ignored.
        when (payload.get("action")?.takeUnless { it is JsonNull }?.asString) {
            "audioError" -> {
                val message = payload.get("message")?.asString ?: "Audio unavailable"
                audioHint.text = message
                return
            }
            "audio" -> { startAudio(payload); return }
            "stop" -> { stopAction(); return }
        }
        // A false active stops the panel and ignores every later key; a true active only lets
        // processing continue.
        payload.get("active")?.takeUnless { it is JsonNull }?.let { active ->
            if (!active.asBoolean) {
                stopAction()
                return
            }
        }
        var restart = false
        val action =
            payload.get("action")?.takeUnless { it is JsonNull }?.asString
        // switch toggles first, and a cameraPosition in the same payload then wins. Example:
        // frontCamera is false, switch makes it true, then cameraPosition back sets it false
        // again, and restart stays true.
        if (action == "switch") {
            frontCamera = !frontCamera
            lensId = null
            restart = true
        }
        val position =
            payload.get("cameraPosition")?.takeUnless { it is JsonNull }?.asString
        if (position != null && frontCamera != (position == "front")) {
            frontCamera = position == "front"
            lensId = null
            restart = true
        }
        val requestedLensId =
            payload.get("cameraLensId")?.takeUnless { it is JsonNull }?.asString
        if (requestedLensId != null && requestedLensId != lensId) {
            lensId = requestedLensId
            restart = true
        }
        val resolutionText =
            payload.get("resolution")?.takeUnless { it is JsonNull }?.asString
        if (resolutionText != null) {
            // Named sizes map to fixed pairs. Any other text must be two numbers split by x, both
            // even and within 2..4096. Example: 800x600 gives 800 to 600, while 801x600, 5000x600
            // or a bare 800 give null and leave the size unchanged.
            val size = when (resolutionText) {
                "480p" -> 640 to 480
                "720p" -> 1_280 to 720
                "1080p" -> 1_920 to 1_080
                "4k", "2160p" -> 3_840 to 2_160
                else -> resolutionText.split('x').takeIf { it.size == 2 }?.let { parts ->
                    parts[0].toIntOrNull()?.takeIf { it in 2..4096 && it % 2 == 0 }?.let { width ->
                        parts[1].toIntOrNull()?.takeIf { it in 2..4096 && it % 2 == 0 }?.let { width to it }
                    }
                }
            }
            if (size != null && (requestedWidth != size.first || requestedHeight != size.second)) {
                requestedWidth = size.first
                requestedHeight = size.second
                restart = true
            }
        }
        // The value is clamped before the comparison. For example, 500 becomes 240, and it
        // restarts only if 240 differs from the current rate.
        payload.get("fps")?.takeUnless { it is JsonNull }?.asInt?.coerceIn(1, 240)?.let { nextFps ->
            if (requestedFps != nextFps) {
                requestedFps = nextFps
                restart = true
            }
        }
        payload.get("screenSaver")?.takeUnless { it is JsonNull }?.asBoolean?.let { enabled ->
            setScreenSaver(enabled)
        }
        // The restart, with its torch reset, runs before the torch keys are read. So a torch value
        // in the same payload is requested after the reset.
        if (restart) {
            torchEnabled = false
            startCamera()
        }
        payload.get("torchEnabled")?.takeUnless { it is JsonNull }?.asBoolean?.let { enabled ->
            controller.setTorch(enabled) { applied ->
                post {
                    torchEnabled = applied
                    refreshLightButton()
                }
            }
        }
        // A second key for the same torch request. If both keys are sent, two setTorch calls are
        // made in order.
        payload.get("enabled")?.takeUnless { it is JsonNull }?.asBoolean?.let { enabled ->
            controller.setTorch(enabled) { applied ->
                post {
                    torchEnabled = applied
                    refreshLightButton()
                }
            }
        }
        // The zoom factor may arrive under any of three keys.
        (payload.get("factor") ?: payload.get("zoomFactor") ?: payload.get("zoom"))
            ?.takeUnless { it is JsonNull }
            ?.asDouble
            ?.let { factor -> controller.workerHandler?.post(ZoomSetter(controller, factor)) }
    }

    /**
     * Starts a microphone and speaker session for sessionId, which is 0 if missing. Every path
     * answers the desktop through sendAudioStatus, except the one that waits for a permission
     * answer.
     */
    fun startAudio(payload: JsonObject) {
        if (!desktopAudioSupported) {
            client.sendAudioStatus(
                payload.get("sessionId")?.asLong ?: 0L,
                false,
                false,
                "Audio is not supported by this computer"
            )
            return
        }
        val sessionId = payload.get("sessionId")?.asLong ?: 0L
        val microphone = payload.get("microphone")?.asBoolean ?: false
        val speaker = payload.get("speaker")?.asBoolean ?: false
        // Any running session is stopped and any waiting request is dropped before the checks, so
        // even a refused request ends the previous audio.
        audio.stop()
        pendingAudioStart = null
        // Audio needs a live, ready stream and keepAwake() true. Otherwise the desktop is told to
        // start camera mode first.
        if (released || !streamReady || !keepAwake()) {
            client.sendAudioStatus(
                sessionId,
                false,
                false,
                "Start Camera mode before enabling audio"
            )
            return
        }
        // Only a microphone request needs RECORD_AUDIO, and only from API 23, where it is a
        // runtime permission. The payload is kept so onAudioPermissionResult can replay it.
        if (
            microphone &&
            Build.VERSION.SDK_INT >= 23 &&
            PermissionUtils.checkSelfPermission(context) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingAudioStart = payload
            PermissionUtils.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.RECORD_AUDIO)
            )
            return
        }
        try {
            // The reported flags are read from audio.capturing and audio.playing after start, not
            // taken from the request.
            audio.start(sessionId, microphone, speaker)
            client.sendAudioStatus(
                sessionId,
                audio.capturing,
                audio.playing,
                null
            )
            audioHint.text =
                "Microphone ${if (audio.capturing) "on" else "off"} \u00b7 " +
                "Speaker ${if (audio.playing) "on" else "off"}"
        } catch (exception: Exception) {
            // On failure the session is stopped again before the exception message is reported to
            // the desktop.
            audio.stop()
            client.sendAudioStatus(
                sessionId,
                false,
                false,
                exception.message ?: "Audio could not start"
            )
            audioHint.text = "Audio unavailable \u00b7 Camera keeps streaming"
        }
    }

    /**
     * The answer to the RECORD_AUDIO request startAudio made (PermissionUtils.RECORD_AUDIO_REQUEST,
     * which MainActivity.onRequestPermissionsResult routes here): a grant starts the pending audio
     * request; a refusal reports it to the desktop as failed, so startAudio does not ask again.
     */
    fun onAudioPermissionResult(granted: Boolean) {
        // With nothing pending, the answer is ignored. The field is cleared before the replay so
        // startAudio starts from no waiting request.
        val payload = pendingAudioStart ?: return
        pendingAudioStart = null
        if (granted) {
            startAudio(payload)
            return
        }
        client.sendAudioStatus(
            payload.get("sessionId")?.asLong ?: 0L,
            false,
            false,
            "Allow microphone access on your phone before enabling camera audio"
        )
        audioHint.text = "Microphone access denied \u00b7 Camera keeps streaming"
    }

    /**
     * setScreenSaver compares against this flag, so a repeated call with the same value does
     * nothing.
     */
    private var screenSaver = false
    /**
     * The window brightness saved when dimming; null while the screen saver is off.
     */
    private var savedBrightness: Float? = null

    /**
     * Dims or restores the window and shows or hides the cover, then resends the stream config,
     * whose screenSaver flag reports this state. Turning it on saves the current screenBrightness
     * and sets it to 0. Turning it off restores the saved value, or BRIGHTNESS_OVERRIDE_NONE if
     * nothing was saved, which hands brightness back to the system.
     */
    private fun setScreenSaver(enabled: Boolean) {
        if (screenSaver == enabled) {
            return
        }
        val activity = context as Activity
        val attributes = activity.window.attributes
        if (enabled) {
            savedBrightness = attributes.screenBrightness
            attributes.screenBrightness = 0f
        } else {
            attributes.screenBrightness = savedBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            savedBrightness = null
        }
        // The changed attributes must be set back on the window for the new brightness to take
        // effect.
        activity.window.attributes = attributes
        screenSaver = enabled
        coverOverlay.visibility = if (enabled) VISIBLE else GONE
        sendStreamConfig()
    }

    /**
     * Shows or hides the Audio button. Turning support off also stops audio and drops any waiting
     * request. A call with the current value does nothing, so the hint text stays as it is.
     */
    fun setDesktopAudioSupported(supported: Boolean) {
        if (desktopAudioSupported == supported) {
            return
        }
        desktopAudioSupported = supported
        audioButton.visibility = if (supported) VISIBLE else GONE
        if (!supported) {
            audio.stop()
            pendingAudioStart = null
            audioHint.text = "Keep WingDeck open while the camera streams"
            return
        }
        audioHint.text = "Keep WingDeck open \u00b7 Mic and speaker off"
    }

    /**
     * Tears the panel down once. released is set first, so the setScreenSaver call here restores
     * brightness but its sendStreamConfig sends nothing. A final sendCameraState with active false
     * is sent at the end instead.
     */
    fun release() {
        if (released) {
            return
        }
        released = true
        pendingAudioStart = null
        audio.stop()
        setScreenSaver(false)
        (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .unregisterDisplayListener(displayListener)
        controller.cancelPending()
        val thread = controller.workerThread
        // quitSafely is posted to the worker, so it runs on that thread after work already queued
        // there; the fields are cleared at once.
        controller.workerHandler?.post { thread?.quitSafely() }
        controller.workerHandler = null
        controller.workerThread = null
        val premium = keepAwake()
        client.sendCameraState(false, premium, clock(), frontCamera)
    }

    /**
     * Reports the live stream to the desktop, with clock() as the stream key. The settings come
     * from controller.activeSettings, or are null if there are none. They carry this panel's
     * screenSaver flag and a rotation: the sensor orientation plus the display degrees for the
     * front camera, or minus them for the rear, kept in 0..359. Example: sensor 90 with
     * ROTATION_270 gives 0 for front and 180 for rear.
     */
    fun sendStreamConfig() {
        if (released || !streamReady) {
            return
        }
        val premium = keepAwake()
        val streamKey = clock()
        val front = frontCamera
        val settings = controller.activeSettings?.let { config ->
            val rotation = (context as Activity).windowManager.defaultDisplay.rotation
            val displayDegrees =
                when (rotation) {
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }
            // Report the current screen saver state and the rotation the stream needs.
            CameraCaptureSettings(
                config.position, config.width, config.height, config.fps, screenSaver,
                (controller.sensorOrientation + (if (frontCamera) displayDegrees else -displayDegrees) + 360) % 360,
                config.modes, config.lensId
            )
        }
        client.sendCameraState(
            true, premium, streamKey, front, settings
        )
    }

    /**
     * Syncs the Light button with torchEnabled. It is enabled only when controller.torchSupported
     * is true and the rear camera is in use, and it is drawn at 0.4 alpha when disabled.
     */
    fun refreshLightButton() {
        lightButton.text = if (torchEnabled) "Light on" else "Light"
        lightButton.isEnabled = controller.torchSupported && !frontCamera
        lightButton.alpha = if (lightButton.isEnabled) 1f else 0.4f
        lightButton.setTextColor(if (torchEnabled) Color.rgb(255, 216, 112) else Color.WHITE)
        lightButton.contentDescription =
            when {
                !lightButton.isEnabled -> "Camera light unavailable"
                torchEnabled -> "Turn camera light off"
                else -> "Turn camera light on"
            }
    }

    /**
     * When the dialog shows, its window gets this panel's system UI visibility flags, so it keeps
     * the panel's system bar state; the dialog is then passed to ThemedDialogListener.
     */
    fun showDialog(builder: AlertDialog.Builder) {
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.window?.decorView?.systemUiVisibility = systemUiVisibility
            ThemedDialogListener(dialog, this as CameraPanel).onShow(it)
        }
        dialog.show()
    }

    /**
     * Before the normal measure, the controls panel width is capped at viewDpToPx(420) and at the
     * available width minus viewDpToPx(32), but never below 1. Example: if those give 1260 and 96
     * and the panel is 1080 wide with no padding, the controls get 984.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth =
            MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight -
            viewDpToPx(this, 32)
        controlsPanel.layoutParams.width =
            min(viewDpToPx(this, 420), max(1, availableWidth))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        startCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        applyPreviewTransform()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture. Pending camera work is
        // cancelled first, because queued starts were given this texture.
        controller.cancelPending()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    /**
     * Fits the previewWidth by previewHeight stream into the view, upright, and mirrored for the
     * front camera. Example: view 1080x1920, stream 1280x720, sensor 90, rear camera, ROTATION_0.
     * The rotation is 90 and the correction 270, so the target box is swapped to 720x1280 and
     * scale is 1.5. The scale factors are then about 1.78 on x and 0.5625 on y, and after rotating
     * by -270 the frame fills 1080x1920.
     */
    fun applyPreviewTransform() {
        val viewWidth = preview.width
        val viewHeight = preview.height
        // Before layout the view has no size; the next size change or display change redoes the
        // transform.
        if (viewWidth == 0 || viewHeight == 0) {
            return
        }
        val sensorOrientation = controller.sensorOrientation
        val rotation = (context as Activity).windowManager.defaultDisplay.rotation
        val displayDegrees =
            when (rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
        val rotationDegrees =
            ((sensorOrientation + if (frontCamera) displayDegrees else -displayDegrees) + 360) % 360
        // correction undoes the rotation. swapped marks 90 or 270 degrees, where the stream's
        // width and height trade places on screen.
        val correction = (360 - rotationDegrees) % 360
        val transform = Matrix()
        val swapped = correction % 180 != 0
        val targetWidth = if (swapped) previewHeight else previewWidth
        val targetHeight = if (swapped) previewWidth else previewHeight
        // The smaller ratio keeps the whole rotated frame inside the view, leaving bars instead of
        // cropping.
        val scale =
            min(viewWidth.toFloat() / targetWidth, viewHeight.toFloat() / targetHeight)
        // TextureView stretches the buffer to the view, so each axis is scaled by stream size
        // times scale, divided by view size, to restore the frame's aspect ratio.
        transform.setScale(
            previewWidth * scale / viewWidth,
            previewHeight * scale / viewHeight,
            viewWidth / 2f,
            viewHeight / 2f
        )
        transform.postRotate(-correction.toFloat(), viewWidth / 2f, viewHeight / 2f)
        if (frontCamera) {
            // Mirroring comes after the rotation, around the view's center, so the front preview
            // is flipped left to right on screen.
            transform.postScale(-1f, 1f, viewWidth / 2f, viewHeight / 2f)
        }
        preview.setTransform(transform)
    }

    /**
     * Styles a button as emphasized, wires onPress and adds it to actionRow with equal weight. It
     * returns the button so callers can restyle it, as the Stop button does.
     */
    private fun setupActionButton(
        button: Button,
        label: String,
        iconRes: Int,
        description: String,
        onPress: () -> Unit
    ): Button {
        styleButton(button, label, iconRes, description, emphasized = true)
        button.setOnClickListener { onPress() }
        actionRow.addView(
            button,
            LinearLayout.LayoutParams(0, viewDpToPx(this, 52), 1f).apply {
                leftMargin = viewDpToPx(this@CameraOverlayView, 2)
                rightMargin = viewDpToPx(this@CameraOverlayView, 2)
            }
        )
        return button
    }

    /**
     * Shared styling for every button: a single line, no minimum size, grey text when disabled, a
     * rounded background that lightens when pressed or focused, and an icon above the label.
     * emphasized changes only the resting background.
     */
    private fun styleButton(
        button: Button,
        label: String,
        iconRes: Int,
        description: String,
        emphasized: Boolean
    ) {
        button.text = label
        button.textSize = 12f
        button.isAllCaps = false
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        button.includeFontPadding = false
        button.setSingleLine()
        button.ellipsize = TextUtils.TruncateAt.END
        // TextView's minWidth and View's minimumWidth are separate limits, and the default button
        // style sets them. Zeroing all four lets layout weights alone size the button.
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = 0
        button.minimumHeight = 0
        button.setPadding(
            viewDpToPx(this, 6),
            viewDpToPx(this, 4),
            viewDpToPx(this, 6),
            viewDpToPx(this, 4)
        )
        button.gravity = Gravity.CENTER
        button.contentDescription = description
        button.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.rgb(112, 124, 140), Color.WHITE)
            )
        )
        if (Build.VERSION.SDK_INT >= 21) {
            // Removes the default press elevation animation from API 21, so the state backgrounds
            // are the only press feedback.
            button.stateListAnimator = null
        }
        button.background =
            StateListDrawable().apply {
                // StateListDrawable uses the first state that matches, so the empty default state
                // has to be added last.
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    createRoundedBackground(Color.argb(245, 61, 72, 88), 12)
                )
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    createRoundedBackground(Color.argb(245, 61, 72, 88), 12)
                )
                addState(
                    intArrayOf(),
                    createRoundedBackground(
                        if (emphasized) Color.argb(96, 65, 78, 98) else Color.argb(224, 22, 28, 36),
                        12
                    )
                )
            }
        // mutate() gives this button its own icon state, so a color filter such as the Stop
        // button's stays on that button.
        val icon = ContextCompat.getDrawable(context, iconRes)?.mutate()
        icon?.setBounds(0, 0, viewDpToPx(this, 18), viewDpToPx(this, 18))
        button.setCompoundDrawables(null, icon, null, null)
        button.compoundDrawablePadding = viewDpToPx(this, 3)
    }

    /**
     * A filled rounded rectangle; radiusDp is converted with viewDpToPx against this panel.
     */
    fun createRoundedBackground(color: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = viewDpToPx(this@CameraOverlayView, radiusDp).toFloat()
        }
    }


    /**
     * Static entry points for Java callers. They reach the private setScreenSaver, which does
     * nothing if the state already matches.
     */
    companion object {
        /** Takes the screen-saver cover away and restores the saved brightness. */
        @JvmStatic
        fun brightenScreen(panel: CameraOverlayView) = panel.setScreenSaver(false)

        /** Dims the screen to the screen-saver cover while the camera keeps streaming. */
        @JvmStatic
        fun darkenScreen(panel: CameraOverlayView) = panel.setScreenSaver(true)
    }
}

/**
 * The camera panel as MainActivity builds it (held in its cameraView) and as the Java callbacks
 * (CameraSettingsAction, ActionClickListener, ...) take it.
 */
class CameraPanel(
    activity: MainActivity,
    client: DesktopClient,
    keepAwake: () -> Boolean,
    clock: () -> Long,
    stopAction: () -> Unit,
    closeAction: (String) -> Unit
) : CameraOverlayView(activity, client, keepAwake, clock, stopAction, closeAction)
