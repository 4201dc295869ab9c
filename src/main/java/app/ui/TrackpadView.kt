/*
 * Runs a full-screen remote-control panel that switches between a touch trackpad, an on-screen
 * keyboard, a numpad and a gamepad controller, and turns gestures into contact, move, scroll and
 * button calls on the DesktopClient. onGestureStart picks a gesture kind from the finger count and
 * platform. The pendingDx/Dy and pendingScrollX/Y sums are sent by flushPendingMotion once per
 * Choreographer frame, or by flushPendingMotionNow without timing, each scaled by 1/density and
 * the chosen speed. Mode changes go through setInputMode and applyInputMode, which attach or
 * detach the keyboard, toggle gamepad mode and re-run layoutChildren. layoutChildren places every
 * child by margins taken from the view size and the safe insets. The first RuntimeException or
 * LinkageError in layout or mode switching sets uiFailed, which stops later layout and mode
 * changes.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ralvovan.controlpad.MainActivity
import animation.DiscoveryProtocol
import widget.ToggleSwitch
import java.util.Locale
import app.ui.UiStyle.backgroundDark
import app.ui.UiStyle.cardBorder

/**
 * Only "controller" is kept from initialMode, and showSwitchAction fixes for the view's lifetime
 * whether the switch pill can appear. onToggleTrackpadMode is called with every new mode that
 * applyInputMode accepts.
 */
class TrackpadView(
    activity: MainActivity,
    @JvmField
    val client: DesktopClient,
    initialPlatform: String,
    computerName: String?,
    showSwitchAction: Boolean,
    initialMode: String,
    private val onSwitchComputer: MainActionRunner,
    private val onToggleTrackpadMode: ControlCallbacks,
    private val onShowConnectAction: MainActionRunner,
) : FrameLayout(activity), PointerMoveListener {
    // The switch-computer pill is shown only when there is another computer to switch to.
    private val switchShown = showSwitchAction
    /**
     * Reciprocal of the display density, so pixel deltas become density-independent units before
     * sending. Example: density 2.75 gives about 0.364, so a 55 px finger move becomes 20 units
     * before the speed multiplier. A zero, negative, NaN or infinite density falls back to 1.
     */
    @JvmField
    val unitScale = resources.displayMetrics.density
        .takeIf { it.isFinite() && it > 0f }
        ?.let { 1f / it }
        ?: 1f
    /**
     * Receives touches through GestureTouchListener(this, 1), set in init. Its size comes only
     * from layoutChildren, and it is shown only in trackpad mode.
     */
    @JvmField
    val trackpadSurface = View(activity)
    /**
     * Wraps the close IconButton. Both layout branches raise it with bringToFront so it stays
     * above lazily added mode views.
     */
    private val closeButtonHolder = FrameLayout(activity)
    private val switchRow = LinearLayout(activity)
    private val switchLabel = TextView(activity)
    private val switchDot = View(activity)
    @JvmField
    val keyboardRow = LinearLayout(activity)
    @JvmField
    val keyboardToggle = ToggleSwitch(activity)
    @JvmField
    val speedRow = LinearLayout(activity)
    private val speed07Button = TextView(activity)
    private val speed1Button = TextView(activity)
    private val speed14Button = TextView(activity)
    @JvmField
    val scrollRow = LinearLayout(activity)
    private val naturalButton = TextView(activity)
    private val invertedButton = TextView(activity)
    private val guideButton = TextView(activity)
    @JvmField
    val guideOverlay = FrameLayout(activity)
    private val guideCard = LinearLayout(activity)
    private val guideStepLabel = TextView(activity)
    private val guideTitle = TextView(activity)
    private val guideBody = TextView(activity)
    private val guideSkipButton = TextView(activity)
    private val guideBackButton = TextView(activity)
    private val guideNextButton = TextView(activity)
    /**
     * Holds the KeyboardView only between showKeyboard and detachKeyboard. It is visible only
     * while inputMode is "keyboard".
     */
    private val keyboardHost = FrameLayout(activity)
    /**
     * Black 100dp blockers added in init. Both layoutChildren branches set them to GONE.
     */
    private val topGapForCloseButton = View(activity)
    private val rightGapForCloseButton = View(activity)
    /**
     * Holds the Trackpad, Keys and 123 buttons with equal weights out of weightSum 3. There is no
     * controller button, so no button is highlighted in controller mode.
     */
    private val modeRow = LinearLayout(activity)
    private val trackpadModeButton = TextView(activity)
    private val keysModeButton = TextView(activity)
    private val numpadModeButton = TextView(activity)
    /**
     * Stores the speed index, the scroll direction, the keyboard toggle and guide completion.
     * Every write here uses apply(), which saves asynchronously.
     */
    @JvmField
    val prefs = activity.getSharedPreferences("wingdeck-ui", Context.MODE_PRIVATE)
    /**
     * Non-null only between showKeyboard and detachKeyboard.
     */
    @JvmField
    var keyboardView: KeyboardView? = null
    /**
     * Created the first time layoutChildren runs in numpad mode and kept after that. Later mode
     * changes only change its visibility.
     */
    @JvmField
    var numpadView: KeypadView? = null
    /**
     * Created the first time layoutChildren runs in controller mode, then kept, like numpadView.
     */
    private var controllerView: ControllerView? = null
    /**
     * Mirrors keyboardToggle and is persisted by the toggle's listener. It defaults to true when
     * nothing is stored.
     */
    @JvmField
    var combinedTrackpadEnabled: Boolean = prefs.getBoolean("combined-trackpad-enabled", true)
    /**
     * Passed to every sendScroll call. Defaults to true.
     */
    @JvmField
    var naturalScrolling: Boolean = prefs.getBoolean("natural-scrolling-enabled", true)
    /**
     * Stored values are clamped to the three speed buttons, so a stored 5 reads as 2 (1.4x) and -1
     * as 0 (0.7x).
     */
    @JvmField
    var speedIndex: Int = prefs.getInt("trackpad-speed-index", 1).coerceIn(0, 2)
    /**
     * Lowercased with Locale.ROOT, so "MacOS" becomes "macos" and matches the startsWith("mac")
     * checks whatever the device locale is.
     */
    @JvmField
    var platform: String = initialPlatform.lowercase(Locale.ROOT)
    /**
     * Takes the values "trackpad", "keyboard", "numpad" or "controller". At construction, an
     * initialMode of "keyboard" or "numpad" falls back to "trackpad".
     */
    @JvmField
    var inputMode: String = if (initialMode == "controller") "controller" else "trackpad"
    /**
     * Safe-area insets in pixels, set by setSafeInsets. All are zero until then.
     */
    private var insetLeft = 0
    private var insetTop = 0
    private var insetRight = 0
    private var insetBottom = 0

    /**
     * Speed index 0 maps to 0.7, index 2 to 1.4, and anything else to 1.
     */
    private val inputSpeedMultiplier: Float
        get() = when (speedIndex) {
            0 -> 0.7f
            2 -> 1.4f
            else -> 1f
        }

    /**
     * Does nothing once uiFailed is set. An exception during the switch is reported as
     * "trackpad_mode_switch" and disables further layout and mode changes.
     */
    private fun setInputMode(nextMode: String) {
        if (uiFailed) return
        try {
            applyInputMode(nextMode)
        } catch (error: RuntimeException) {
            reportFailure("trackpad_mode_switch", error)
        } catch (error: LinkageError) {
            reportFailure("trackpad_mode_switch", error)
        }
    }

    /**
     * The Keys button passes true and the Trackpad button passes false.
     */
    private fun setPhoneKeyboardMode(enabled: Boolean) {
        setInputMode(if (enabled) "keyboard" else "trackpad")
    }

    /**
     * Set only by reportFailure, and nothing in this class resets it. It gates setInputMode,
     * safeLayout and reportFailure itself.
     */
    private var uiFailed = false

    /**
     * Current guide page. refreshGuide clamps it to the page range before use.
     */
    @JvmField
    var guideIndex = 0
    /**
     * Gesture kind chosen by onGestureStart: POINTER, SCROLL, DRAG or SYSTEM.
     */
    @JvmField
    var mode = PointerEventType.POINTER
    /**
     * Finger count passed to the last onGestureStart.
     */
    @JvmField
    var activePointers = 0
    /**
     * lastX/lastY and startX/startY all start at the gesture's first point in onGestureStart.
     */
    @JvmField
    var lastX = 0f
    @JvmField
    var lastY = 0f
    @JvmField
    var startX = 0f
    @JvmField
    var startY = 0f
    /**
     * Reset to zero at each gesture start and by cancelPendingMotion.
     */
    @JvmField
    var scrollVelocityX = 0f
    @JvmField
    var scrollVelocityY = 0f
    @JvmField
    var gestureFired = false
    /**
     * endPointerCapture sends a left-button release only while this is true, and then clears it. A
     * second call sends nothing.
     */
    @JvmField
    var pointerCaptured = false
    /**
     * Motion collected and not yet sent. Both flush methods zero the four pending sums before they
     * send.
     */
    @JvmField
    var pendingDx = 0f
    @JvmField
    var pendingDy = 0f
    @JvmField
    var pendingScrollX = 0f
    @JvmField
    var pendingScrollY = 0f
    /**
     * Set to System.nanoTime() only for SCROLL starts. It stays 0 for the other gesture kinds.
     */
    @JvmField
    var gestureStartNanos = 0L
    /**
     * Time of the frame that last sent a move. Zero means no move has been sent in this gesture
     * yet, so the next frame assumes 1/60 s.
     */
    @JvmField
    var lastMoveNanos = 0L
    /**
     * Same as lastMoveNanos, but for scroll frames.
     */
    @JvmField
    var lastScrollNanos = 0L

    // Tap detection of the trackpad surface (GestureTouchListener): most fingers seen in this
    // gesture, when it went down, and whether it moved beyond the jitter threshold.
    @JvmField
    var maxPointers = 0
    @JvmField
    var downTime = 0L
    @JvmField
    var moved = false
    // After a scroll drops to one finger, the next move only rebases.
    @JvmField
    var awaitingSinglePointer = false
    // Sequence number of the gamepad states this view sends (GamepadStateSender kind 0).
    @JvmField
    var sequence = 0L

    // The constructor's callbacks under the names the Java listeners use: the header's switch
    // action (ActionTask 0, ControlClickListener 0), the close action (ActionTask 1,
    // ViewActionRunnable 0) and the orientation switch (GamepadStateSender).
    @JvmField
    val onSwitchComputerAction: MainActionRunner = onSwitchComputer
    /**
     * The close button's action, the same runner passed as onShowConnectAction.
     */
    @JvmField
    val onCloseAction: MainActionRunner = onShowConnectAction
    @JvmField
    val layoutSwitcher: ControlCallbacks = onToggleTrackpadMode
    // ControllerView's callbacks: send a gamepad state, switch the controller layout.
    private val gamepadStateSender = GamepadStateSender(this, 0)
    /**
     * Sender of kind 1, given to ControllerView as its layout-mode callback.
     */
    private val layoutModeSender = GamepadStateSender(this, 1)

    /**
     * Posted by flushPendingMotion when the pending sums are still non-zero after a flush.
     * frameCallbackPosted keeps it from being posted twice.
     */
    @JvmField
    val frameCallback = Choreographer.FrameCallback { frameTimeNanos -> flushPendingMotion(frameTimeNanos) }
    /**
     * Must be cleared wherever the callback is removed. flushPendingMotion posts a new callback
     * only while this is false.
     */
    @JvmField
    var frameCallbackPosted = false

    /**
     * Once true, the guide no longer opens on its own, though the "?" button still opens it.
     */
    private val trackpadGuideCompletedKey = "trackpad-guide-v1-completed"
    /**
     * Rebuilt on every read, so the fourth page follows the current platform value. There are five
     * pages, so lastIndex is 4.
     */
    val trackpadPages: List<TrackpadGuideStep>
        get() {
            val systemShortcutTitle: String
            val systemShortcutBody: String

            // Platform prefixes "mac" and "windows"/"win32" get gesture pages. Any other value,
            // including "linux", gets the keyboard and numpad page.
            if (platform.startsWith("mac")) {
                systemShortcutTitle = "Mac gestures"
                systemShortcutBody = "Swipe four fingers left or right to move between full-screen apps. Swipe up for Mission Control or down for the current app's windows."
            } else if (platform.startsWith("windows") || platform.startsWith("win32")) {
                systemShortcutTitle = "Windows gestures"
                systemShortcutBody = "Swipe four fingers left or right to move through open apps. Swipe up for Task View or down to show the desktop."
            } else {
                systemShortcutTitle = "More controls"
                systemShortcutBody = "Use the Keys and 123 modes above for a full keyboard or numpad without leaving remote control."
            }

            return listOf(
                TrackpadGuideStep(
                    "Move and click",
                    "Slide one finger to move the pointer. Tap once to click, or tap twice quickly to double-click.",
                ),
                TrackpadGuideStep(
                    "Scroll and right-click",
                    "Slide two fingers to scroll. Tap with two fingers to right-click. Choose movement speed at upper-left and Natural or Inverted at upper-right.",
                ),
                TrackpadGuideStep(
                    "Drag with three fingers",
                    "Place three fingers on the trackpad, then move to drag a window, file, or selection. Lift to release.",
                ),
                TrackpadGuideStep(
                    systemShortcutTitle,
                    systemShortcutBody,
                ),
                TrackpadGuideStep(
                    "Android system gestures",
                    "Some phones and tablets reserve three- and four-finger gestures for screenshots or switching apps. Turn off those system gestures in device Settings to let WingDeck receive them. One-finger movement and two-finger scrolling remain available.",
                ),
            )
        }

    /**
     * Children are added in the order they are drawn, later ones on top. guideOverlay is added
     * last so it covers everything, and layoutChildren reorders the rest with bringToFront.
     */
    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true

        // The 180dp height is a placeholder; layoutChildren replaces the size before use.
        addView(keyboardHost, LayoutParams(LayoutParams.MATCH_PARENT, viewDpToPx(180)))

        modeRow.orientation = LinearLayout.HORIZONTAL
        modeRow.weightSum = 3f
        modeRow.background = createRoundedDrawable(Color.rgb(23, 23, 25), viewDpToPx(9), Color.rgb(58, 58, 62))
        // Initial highlights follow inputMode. Because inputMode can only start as "trackpad" or
        // "controller", the 123 button never starts highlighted.
        addModeButton(trackpadModeButton, "Trackpad", inputMode == "trackpad") { setPhoneKeyboardMode(false) }
        addModeButton(keysModeButton, "Keys", inputMode == "keyboard") { setPhoneKeyboardMode(true) }
        addModeButton(numpadModeButton, "123", inputMode == "numpad") { setInputMode("numpad") }
        modeRow.visibility = View.VISIBLE
        addView(modeRow, LayoutParams(viewDpToPx(360), viewDpToPx(36)))

        switchRow.orientation = LinearLayout.HORIZONTAL
        switchRow.gravity = Gravity.CENTER_VERTICAL
        switchRow.setPadding(viewDpToPx(5), 0, viewDpToPx(10), 0)
        switchRow.background = createRoundedDrawable(Color.rgb(29, 29, 31), viewDpToPx(12), Color.rgb(58, 58, 61))
        switchRow.contentDescription = "Switch computer"
        switchRow.makeClickable()
        // The row and its monitor icon each call onSwitchComputer, so a tap on either one switches
        // computers.
        switchRow.setOnClickListener { onSwitchComputer() }
        switchRow.addView(
            IconButton(activity, "monitor", false, "Switch computer") {
                onSwitchComputer()
            },
            LinearLayout.LayoutParams(viewDpToPx(28), viewDpToPx(28)),
        )

        switchLabel.setTextColor(Color.WHITE)
        switchLabel.textSize = 12f
        switchLabel.typeface = DiscoveryProtocol.boldTypeface(activity)
        switchLabel.maxLines = 1
        switchLabel.ellipsize = TextUtils.TruncateAt.END
        switchRow.addView(
            switchLabel,
            LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = viewDpToPx(3)
                marginEnd = viewDpToPx(7)
            },
        )

        switchDot.background = createRoundedDrawable(Color.rgb(49, 180, 106), viewDpToPx(3), Color.TRANSPARENT)
        switchRow.addView(switchDot, LinearLayout.LayoutParams(viewDpToPx(6), viewDpToPx(6)))
        // Initial visibility only. layoutChildren sets it again from switchShown, and hides it in
        // numpad and controller modes.
        switchRow.visibility = if (showSwitchAction) View.VISIBLE else View.GONE
        addView(switchRow, LayoutParams(viewDpToPx(164), viewDpToPx(36)))
        // At construction the computer is shown as online, with a green dot and "Connected".
        updateHeader(computerOnline = true, computerName = computerName)

        keyboardRow.orientation = LinearLayout.HORIZONTAL
        keyboardRow.gravity = Gravity.CENTER_VERTICAL
        keyboardRow.setPadding(viewDpToPx(10), 0, viewDpToPx(5), 0)
        keyboardRow.background = createRoundedDrawable(Color.rgb(23, 23, 25), viewDpToPx(10), Color.rgb(58, 58, 61))
        val keyboardLabel = TextView(activity).apply {
            text = "Keyboard"
            setTextColor(Color.rgb(216, 213, 214))
            textSize = 11f
            typeface = DiscoveryProtocol.boldTypeface(activity)
        }
        keyboardRow.addView(keyboardLabel, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // Set before the listener is attached, so restoring the stored value does not write prefs
        // again.
        keyboardToggle.isChecked = combinedTrackpadEnabled
        keyboardToggle.contentDescription = "Show keyboard with trackpad"
        keyboardRow.addView(keyboardToggle, LinearLayout.LayoutParams(viewDpToPx(48), viewDpToPx(32)))
        keyboardRow.visibility = View.GONE

        keyboardRow.setOnClickListener { keyboardToggle.toggle() }
        // Each change is saved to prefs at once.
        keyboardToggle.setOnCheckedChangeListener { _, isChecked ->
            combinedTrackpadEnabled = isChecked
            prefs.edit().putBoolean("combined-trackpad-enabled", isChecked).apply()
        }

        addView(keyboardRow, LayoutParams(viewDpToPx(132), viewDpToPx(36)))

        listOf(topGapForCloseButton, rightGapForCloseButton).forEach { blocker ->
            blocker.setBackgroundColor(Color.BLACK)
            addView(blocker, LayoutParams(viewDpToPx(100), viewDpToPx(100)))
        }

        // Placeholder size, which layoutChildren replaces.
        trackpadSurface.background = createRoundedDrawable(backgroundDark, viewDpToPx(24), cardBorder)
        trackpadSurface.contentDescription = "Trackpad surface"
        addView(trackpadSurface, LayoutParams(viewDpToPx(300), viewDpToPx(140)))

        scrollRow.orientation = LinearLayout.HORIZONTAL
        scrollRow.weightSum = 2f
        // Both option rows are drawn dimmed at 0.58 alpha over the surface.
        scrollRow.alpha = 0.58f
        scrollRow.background = createRoundedDrawable(Color.rgb(12, 12, 13), viewDpToPx(8), Color.rgb(42, 42, 45))
        addScrollButton(naturalButton, "Natural", naturalScrolling = true)
        addScrollButton(invertedButton, "Inverted", naturalScrolling = false)
        // Called after both buttons exist, so the highlight matches the stored naturalScrolling.
        updateNaturalButtons()
        addView(scrollRow, LayoutParams(viewDpToPx(140), viewDpToPx(28)))

        speedRow.orientation = LinearLayout.HORIZONTAL
        speedRow.weightSum = 3f
        speedRow.alpha = 0.58f
        speedRow.background = createRoundedDrawable(Color.rgb(12, 12, 13), viewDpToPx(8), Color.rgb(42, 42, 45))
        speedRow.contentDescription = "Pointer and scroll speed"
        addSpeedButton(speed07Button, "0.7x", 0)
        addSpeedButton(speed1Button, "1x", 1)
        addSpeedButton(speed14Button, "1.4x", 2)
        // Applies the highlight for the speedIndex restored from prefs.
        updateSpeedButtons()
        addView(speedRow, LayoutParams(viewDpToPx(124), viewDpToPx(28)))

        closeButtonHolder.background = createRoundedDrawable(Color.rgb(29, 29, 31), viewDpToPx(14), Color.rgb(58, 58, 61))
        // View elevation exists only from Lollipop, so older devices skip the shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeButtonHolder.elevation = viewDpToPx(8).toFloat()
        }

        closeButtonHolder.addView(
            IconButton(activity, "close", false, "Close gamepad or trackpad") {
                onShowConnectAction()
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        addView(closeButtonHolder, LayoutParams(viewDpToPx(40), viewDpToPx(36)))

        // The surface's only touch handler. reportFailure removes it after a failure.
        trackpadSurface.setOnTouchListener(GestureTouchListener(this, 1))

        guideButton.text = "?"
        guideButton.gravity = Gravity.CENTER
        guideButton.setTextColor(Color.rgb(138, 135, 138))
        guideButton.textSize = 14f
        guideButton.typeface = DiscoveryProtocol.boldTypeface(guideButton.context)
        guideButton.background = createRoundedDrawable(Color.rgb(17, 17, 19), guideButton.viewDpToPx(8), Color.rgb(48, 47, 50))
        guideButton.alpha = 0.62f
        guideButton.contentDescription = "Open trackpad guide"
        guideButton.isClickable = true
        guideButton.isFocusable = true
        guideButton.setOnTouchListener(PressFeedbackListener(2))
        // The guide reopens at page 0. Alpha is reset to 1 because dismissGuide faded it to 0, and
        // bringToFront lifts the overlay over the controls.
        guideButton.setOnClickListener {
            guideIndex = 0
            refreshGuide()
            guideOverlay.alpha = 1f
            guideOverlay.visibility = View.VISIBLE
            guideOverlay.bringToFront()
        }
        addView(guideButton, LayoutParams(viewDpToPx(28), viewDpToPx(28)))

        guideOverlay.setBackgroundColor(Color.argb(220, 0, 0, 0))
        guideOverlay.isClickable = true
        guideOverlay.isFocusable = true
        // The guide starts visible only if it was never completed and the view opens in trackpad
        // mode.
        guideOverlay.visibility = if (prefs.getBoolean(trackpadGuideCompletedKey, false) || inputMode != "trackpad") View.GONE else View.VISIBLE

        guideCard.orientation = LinearLayout.VERTICAL
        guideCard.setPadding(viewDpToPx(20), viewDpToPx(16), viewDpToPx(20), viewDpToPx(18))
        guideCard.background = createRoundedDrawable(Color.rgb(21, 21, 23), viewDpToPx(12), Color.rgb(53, 52, 56))

        val guideHeader = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        guideStepLabel.setTextColor(Color.rgb(169, 42, 47))
        guideStepLabel.textSize = 10f
        guideStepLabel.typeface = DiscoveryProtocol.boldTypeface(guideStepLabel.context)
        guideHeader.addView(guideStepLabel, LinearLayout.LayoutParams(0, viewDpToPx(32), 1f).apply { gravity = Gravity.CENTER_VERTICAL })
        styleGuideButton(guideSkipButton, "Skip", primary = false)
        guideHeader.addView(guideSkipButton, LinearLayout.LayoutParams(viewDpToPx(64), viewDpToPx(32)))
        guideCard.addView(guideHeader, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewDpToPx(32)))

        guideTitle.setTextColor(Color.WHITE)
        guideTitle.textSize = 22f
        guideTitle.typeface = DiscoveryProtocol.boldTypeface(guideTitle.context)
        guideTitle.maxLines = 1
        guideTitle.ellipsize = TextUtils.TruncateAt.END
        guideCard.addView(
            guideTitle,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = viewDpToPx(6)
            },
        )

        guideBody.setTextColor(Color.rgb(187, 184, 186))
        guideBody.textSize = 14f
        guideBody.typeface = DiscoveryProtocol.regularTypeface(guideBody.context)
        guideBody.maxLines = 4
        guideCard.addView(
            guideBody,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = viewDpToPx(7)
            },
        )

        val navigation = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        styleGuideButton(guideBackButton, "Back", primary = false)
        styleGuideButton(guideNextButton, "Next", primary = true)
        navigation.addView(guideBackButton, LinearLayout.LayoutParams(viewDpToPx(92), viewDpToPx(40)))
        // Weighted spacer that pushes Next to the right edge.
        navigation.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        navigation.addView(guideNextButton, LinearLayout.LayoutParams(viewDpToPx(118), viewDpToPx(40)))
        guideCard.addView(
            navigation,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewDpToPx(40)).apply {
                topMargin = viewDpToPx(18)
            },
        )

        guideSkipButton.setOnClickListener {
            dismissGuide()
        }

        guideBackButton.setOnClickListener {
            // Back does nothing on the first page, where it is also invisible.
            if (guideIndex > 0) {
                guideIndex -= 1
                refreshGuide()
            }
        }
        guideNextButton.setOnClickListener {
            // On the last page Next reads "Done", and tapping it completes the guide.
            if (guideIndex >= trackpadPages.lastIndex) {
                dismissGuide()
            } else {
                guideIndex += 1
                refreshGuide()
            }
        }

        guideOverlay.addView(
            guideCard,
            LayoutParams(
                viewDpToPx(480),
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // Full-size and clickable, so while the overlay is visible it takes the taps meant for the
        // surface beneath.
        addView(guideOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Fills the first page's text only when the guide can show on its own. Otherwise the "?"
        // button fills it when tapped.
        if (!prefs.getBoolean(trackpadGuideCompletedKey, false)) {
            refreshGuide()
        }
    }

    /**
     * PointerMoveListener callback. The top inset is always passed as 0 here.
     */
    override fun onMove(left: Int, right: Int, bottom: Int) {
        setSafeInsets(left, 0, right, bottom)
    }

    /**
     * A null, empty or all-blank name falls back to "Switch computer". Example: "  Desk " is shown
     * as "Desk". The dot is green when online and amber otherwise, and the row's accessibility
     * text gets "Connected" or "Connecting".
     */
    fun updateHeader(computerOnline: Boolean, computerName: String?) {
        val name = computerName?.trim()
            .takeUnless { it.isNullOrEmpty() }
            ?: "Switch computer"
        switchLabel.text = name
        val dotColor = if (computerOnline) Color.rgb(49, 180, 106) else Color.rgb(211, 155, 55)
        switchDot.background = createRoundedDrawable(dotColor, viewDpToPx(3), Color.TRANSPARENT)
        val stateText = if (computerOnline) "Connected" else "Connecting"
        switchRow.contentDescription = "Switch computer. ${switchLabel.text}. $stateText"
    }

    /**
     * index is the speedIndex this button selects (0, 1 or 2). A tap stores it, persists it and
     * re-highlights all three buttons.
     */
    fun addSpeedButton(button: TextView, label: String, index: Int) {
        button.text = label
        button.gravity = Gravity.CENTER
        button.textSize = 10f
        button.typeface = DiscoveryProtocol.boldTypeface(button.context)
        button.makeClickable()
        button.contentDescription = "$label pointer and scroll speed"
        button.setOnClickListener {
            speedIndex = index
            prefs.edit().putInt("trackpad-speed-index", index).apply()
            updateSpeedButtons()
        }
        speedRow.addView(button, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
            setMargins(viewDpToPx(1), viewDpToPx(1), viewDpToPx(1), viewDpToPx(1))
        })
    }

    /**
     * Exactly one button is highlighted, the one whose index equals speedIndex. If speedIndex were
     * outside 0..2, none would be.
     */
    fun updateSpeedButtons() {
        listOf(speed07Button to 0, speed1Button to 1, speed14Button to 2).forEach { (button, index) ->
            val active = speedIndex == index
            button.setTextColor(if (active) Color.rgb(192, 189, 191) else Color.rgb(119, 116, 120))
            button.background = createRoundedDrawable(
                if (active) Color.rgb(48, 48, 51) else Color.TRANSPARENT,
                viewDpToPx(7),
                Color.TRANSPARENT,
            )
        }
    }

    /**
     * The parameter shadows the field, hence this.naturalScrolling in the click handler.
     */
    fun addScrollButton(button: TextView, label: String, naturalScrolling: Boolean) {
        button.text = label
        button.gravity = Gravity.CENTER
        button.textSize = 10f
        button.typeface = DiscoveryProtocol.boldTypeface(button.context)
        button.makeClickable()
        button.contentDescription = "$label scrolling"
        button.setOnClickListener {
            this.naturalScrolling = naturalScrolling
            prefs.edit().putBoolean("natural-scrolling-enabled", naturalScrolling).apply()
            updateNaturalButtons()
        }
        scrollRow.addView(button, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
            setMargins(viewDpToPx(1), viewDpToPx(1), viewDpToPx(1), viewDpToPx(1))
        })
    }

    /**
     * Highlights whichever of the two buttons matches the current naturalScrolling.
     */
    fun updateNaturalButtons() {
        listOf(naturalButton to true, invertedButton to false).forEach { (button, naturalScrolling) ->
            val active = naturalScrolling == this.naturalScrolling
            button.setTextColor(if (active) Color.rgb(192, 189, 191) else Color.rgb(119, 116, 120))
            button.background = createRoundedDrawable(
                if (active) Color.rgb(48, 48, 51) else Color.TRANSPARENT,
                viewDpToPx(7),
                Color.TRANSPARENT,
            )
        }
    }

    /**
     * Drag mode needs three fingers on a "mac", "windows"/"win32" or "linux"/"ubuntu" platform.
     * Examples: 3 fingers on "linux" give DRAG; 4 on "macos" give SYSTEM; 4 on "linux" or 3 on any
     * other platform give SCROLL; 1 finger gives POINTER. Outside drag mode, any held left button
     * is released first.
     */
    fun onGestureStart(x: Float, y: Float, fingers: Int) {
        val isMac = platform.startsWith("mac")
        val isWindows = platform.startsWith("windows") || platform.startsWith("win32")
        val isLinux = platform.startsWith("linux") || platform.startsWith("ubuntu")
        val dragMode = (isMac || isWindows || isLinux) && fingers == 3
        if (!dragMode) {
            endPointerCapture()
        }
        // Sends whatever the previous gesture left pending before the counters are reset, so that
        // motion is neither lost nor added to the new gesture.
        flushPendingMotionNow()
        activePointers = fingers
        lastX = x
        lastY = y
        startX = x
        startY = y
        gestureFired = false
        pendingDx = 0f
        pendingDy = 0f
        pendingScrollX = 0f
        pendingScrollY = 0f
        scrollVelocityX = 0f
        scrollVelocityY = 0f
        // Zeroed timestamps make the first frame of the new gesture use the default 1/60 s.
        gestureStartNanos = 0L
        lastScrollNanos = 0L
        lastMoveNanos = 0L
        mode = when {
            dragMode -> PointerEventType.DRAG
            (isMac || isWindows) && fingers >= 4 -> PointerEventType.SYSTEM
            fingers >= 2 -> PointerEventType.SCROLL
            else -> PointerEventType.POINTER
        }
        when (mode) {
            PointerEventType.SCROLL -> {
                gestureStartNanos = System.nanoTime()
                // Scroll contact reports the finger count, and its start time is recorded.
                client.sendContact(true, fingers)
            }

            PointerEventType.SYSTEM -> {
                // Do not hold down mouse buttons for system swipes.
                client.sendContact(false, 0)
            }

            // A drag start sends no contact, and an existing pointer capture is left in place.
            PointerEventType.DRAG -> Unit
            // With 0 fingers this sends sendContact(false, 0).
            PointerEventType.POINTER -> client.sendContact(fingers > 0, fingers)
        }
    }

    fun beginGesture(x: Float, y: Float, fingers: Int) = onGestureStart(x, y, fingers)

    fun stopDragging() = endPointerCapture()

    /**
     * Ends the frame batching of a finished gesture: a posted frame callback is cancelled and the
     * motion still pending is sent at once, timed against the previous frame.
     */
    fun resetTracking() {
        // The callback is removed before the flag is cleared, so the next flush can post a fresh
        // callback.
        if (frameCallbackPosted) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
        frameCallbackPosted = false
        // System.nanoTime shares its timebase with Choreographer frame times, so the elapsed clamp
        // still holds.
        flushPendingMotion(System.nanoTime())
    }

    fun flushPendingMotion() = flushPendingMotionNow()

    /**
     * Drops the motion still pending and the posted frame callback without sending anything, for a
     * switch to another computer (SelectionClickListener).
     */
    fun cancelPendingMotion() {
        if (frameCallbackPosted) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
        frameCallbackPosted = false
        pendingDx = 0f
        pendingDy = 0f
        pendingScrollX = 0f
        pendingScrollY = 0f
        scrollVelocityX = 0f
        scrollVelocityY = 0f
    }

    fun refreshSpeedButtons() = updateSpeedButtons()

    /**
     * Returns early before the first measure, when the size is zero. Example for the guide card at
     * density 1, width 360, no insets: 360-32=328 is within 260..480, so the card is 328 px; a
     * width of 250 gives 218, which rises to 260.
     */
    fun layoutChildren(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return

        guideOverlay.layoutParams = (guideOverlay.layoutParams as LayoutParams).apply {
            this.width = width
            this.height = height
            leftMargin = 0
            topMargin = 0
        }
        // The safe insets become overlay padding, so the centered card avoids cutouts.
        guideOverlay.setPadding(
            insetLeft + viewDpToPx(16),
            insetTop + viewDpToPx(8),
            insetRight + viewDpToPx(16),
            insetBottom + viewDpToPx(8),
        )

        guideCard.layoutParams = (guideCard.layoutParams as LayoutParams).apply {
            this.width = minOf(
                viewDpToPx(480),
                (width - insetLeft - insetRight - viewDpToPx(32)).coerceAtLeast(viewDpToPx(260)),
            )
            this.height = LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
        }
        if (guideOverlay.visibility == View.VISIBLE) {
            guideOverlay.bringToFront()
        }

        val headerTop = insetTop + viewDpToPx(8)
        val hideCenteredControls = inputMode == "controller"
        modeRow.visibility = if (hideCenteredControls) View.GONE else View.VISIBLE
        closeButtonHolder.alpha = 1f
        // Landscape reserves 380dp beside the mode row and portrait 112dp. The row width is
        // min(300dp, max(210dp, width-insets-reserve)). At density 1: landscape 800 gives 300,
        // portrait 360 gives 248, landscape 560 gives 210. It is centered on the full width,
        // ignoring insets.
        val compactHeader = width > height
        val headerHorizontalInset = viewDpToPx(if (compactHeader) 380 else 112)
        val modeRowWidth = viewDpToPx(300).coerceAtMost((width - insetLeft - insetRight - headerHorizontalInset).coerceAtLeast(viewDpToPx(210)))
        modeRow.layoutParams = (modeRow.layoutParams as LayoutParams).apply {
            this.width = modeRowWidth
            this.height = viewDpToPx(36)
            leftMargin = (width - modeRowWidth) / 2
            topMargin = headerTop
        }
        closeButtonHolder.layoutParams = (closeButtonHolder.layoutParams as LayoutParams).apply {
            this.width = viewDpToPx(40)
            this.height = viewDpToPx(36)
            // The close button sits 50dp in from the right inset edge, at the same top as the mode
            // row.
            leftMargin = width - insetRight - viewDpToPx(50)
            topMargin = headerTop
        }
        keyboardRow.visibility = View.GONE
        scrollRow.visibility = if (inputMode == "trackpad") View.VISIBLE else View.GONE
        speedRow.visibility = if (inputMode == "trackpad") View.VISIBLE else View.GONE
        guideButton.visibility = if (inputMode == "trackpad") View.VISIBLE else View.GONE
        keyboardRow.layoutParams = (keyboardRow.layoutParams as LayoutParams).apply {
            this.width = viewDpToPx(132)
            this.height = viewDpToPx(36)
            leftMargin = width - insetRight - viewDpToPx(50) - viewDpToPx(10) - this.width
            topMargin = headerTop
        }
        switchRow.layoutParams = (switchRow.layoutParams as LayoutParams).apply {
            this.width = viewDpToPx(164)
            this.height = viewDpToPx(36)
            leftMargin = insetLeft + viewDpToPx(10)
            topMargin = headerTop
        }

        val numpadMode = inputMode == "numpad"

        // Numpad and controller modes fill the area below the header with one lazily created view.
        // Controller mode uses the whole inset area; numpad leaves 54dp for the mode row and 12dp
        // padding. Example at density 1, 400x800, no insets: the numpad is 376x734 at (12, 54).
        if (numpadMode || inputMode == "controller") {
            switchRow.visibility = View.GONE
            keyboardHost.visibility = View.GONE
            trackpadSurface.visibility = View.GONE
            topGapForCloseButton.visibility = View.GONE
            rightGapForCloseButton.visibility = View.GONE
            val targetView: View = if (numpadMode) {
                numpadView ?: KeypadView(context, KeyboardCallbacks(4, client)).also {
                    it.visibility = View.GONE
                    // Added hidden so it appears only through the visibility lines below. Later
                    // calls reuse the stored view.
                    addView(it, LayoutParams(viewDpToPx(300), viewDpToPx(300)))
                    numpadView = it
                }
            } else {
                controllerView ?: ControllerView(
                    context,
                    { state -> gamepadStateSender.invoke(state) },
                    { mode -> layoutModeSender.invoke(mode) },
                ).also {
                    it.visibility = View.GONE
                    addView(it, LayoutParams(viewDpToPx(300), viewDpToPx(300)))
                    controllerView = it
                }
            }
            numpadView?.visibility = if (inputMode == "numpad") View.VISIBLE else View.GONE
            controllerView?.visibility = if (inputMode == "controller") View.VISIBLE else View.GONE
            // Only the controller view is told it is active, and only in controller mode.
            controllerView?.setControllerActive(inputMode == "controller")
            val controllerMode = inputMode == "controller"
            val keyboardClearance = if (controllerMode) 0 else viewDpToPx(54)
            val topSpace = insetTop + keyboardClearance
            val horizontalPadding = if (controllerMode) 0 else viewDpToPx(12)
            val bottomPadding = if (controllerMode) 0 else viewDpToPx(12)
            targetView.layoutParams = (targetView.layoutParams as LayoutParams).apply {
                this.width = width - insetLeft - insetRight - horizontalPadding * 2
                this.height = height - topSpace - insetBottom - bottomPadding
                leftMargin = insetLeft + horizontalPadding
                topMargin = topSpace
            }
            scrollRow.visibility = View.GONE
            speedRow.visibility = View.GONE
            guideButton.visibility = View.GONE
            // The lazily added view was drawn above the close button, so the button is raised
            // again.
            closeButtonHolder.bringToFront()
            requestLayout()
            // Skips the trackpad and keyboard layout below.
            return
        }

        // Trackpad and keyboard modes hide both lazy views and deactivate the controller.
        numpadView?.visibility = View.GONE
        controllerView?.visibility = View.GONE
        controllerView?.setControllerActive(false)
        switchRow.visibility = if (switchShown) View.VISIBLE else View.GONE

        val topControlHeight = insetTop + viewDpToPx(54)
        val bottomPadding = insetBottom + viewDpToPx(10)
        // Content fills the space under a 54dp header and above a 10dp bottom gap, but is never
        // shorter than 100dp.
        val contentHeight = (height - topControlHeight - bottomPadding).coerceAtLeast(viewDpToPx(100))
        keyboardHost.visibility = if (inputMode == "keyboard") View.VISIBLE else View.GONE
        trackpadSurface.visibility = if (inputMode == "trackpad") View.VISIBLE else View.GONE
        topGapForCloseButton.visibility = View.GONE
        rightGapForCloseButton.visibility = View.GONE

        val contentWidth = width - insetLeft - insetRight - viewDpToPx(20)
        // The keyboard host and the surface share the same box; only the one for the current mode
        // is visible.
        keyboardHost.layoutParams = (keyboardHost.layoutParams as LayoutParams).apply {
            this.width = contentWidth
            this.height = contentHeight
            leftMargin = insetLeft + viewDpToPx(10)
            rightMargin = insetRight + viewDpToPx(10)
            topMargin = topControlHeight
        }
        trackpadSurface.layoutParams = (trackpadSurface.layoutParams as LayoutParams).apply {
            this.width = contentWidth
            this.height = contentHeight
            leftMargin = insetLeft + viewDpToPx(10)
            topMargin = topControlHeight
        }

        val trackpadParams = trackpadSurface.layoutParams as LayoutParams

        // Pinned to the surface's top-right at 12dp in. Example at density 1: a 340-wide surface
        // at left 10 gives a width of min(140, 316)=140 and a left of 10+340-140-12=198.
        scrollRow.layoutParams = (scrollRow.layoutParams as LayoutParams).apply {
            this.width = minOf(viewDpToPx(140), (trackpadParams.width - viewDpToPx(24)).coerceAtLeast(viewDpToPx(120)))
            this.height = viewDpToPx(28)
            leftMargin = trackpadParams.leftMargin + trackpadParams.width - this.width - viewDpToPx(12)
            topMargin = trackpadParams.topMargin + viewDpToPx(12)
        }
        guideButton.layoutParams = (guideButton.layoutParams as LayoutParams).apply {
            this.width = viewDpToPx(28)
            this.height = viewDpToPx(28)
            leftMargin = trackpadParams.leftMargin + viewDpToPx(12)
            topMargin = trackpadParams.topMargin + viewDpToPx(12)
        }
        // Starts 48dp in, just past the 28dp guide button at 12dp, which leaves an 8dp gap.
        speedRow.layoutParams = (speedRow.layoutParams as LayoutParams).apply {
            this.width = minOf(viewDpToPx(124), (trackpadParams.width - viewDpToPx(72)).coerceAtLeast(viewDpToPx(108)))
            this.height = viewDpToPx(28)
            leftMargin = trackpadParams.leftMargin + viewDpToPx(48)
            topMargin = trackpadParams.topMargin + viewDpToPx(12)
        }

        // Later calls end up on top, so the close button sits above the rows, and the guide
        // overlay, when visible, sits above everything.
        scrollRow.bringToFront()
        speedRow.bringToFront()
        guideButton.bringToFront()
        closeButtonHolder.bringToFront()
        if (guideOverlay.visibility == View.VISIBLE) guideOverlay.bringToFront()
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(ViewActionRunnable(this, 3))
    }

    /**
     * Releases held keys, buttons and gamepad state, stops frame callbacks, turns gamepad mode off
     * and drops the keyboard, all before the superclass detaches.
     */
    override fun onDetachedFromWindow() {
        endPointerCapture()
        if (frameCallbackPosted) {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
        frameCallbackPosted = false
        keyboardView?.releaseAll()
        numpadView?.releaseAll()
        controllerView?.resetState()
        controllerView?.setControllerActive(false)
        client.setGamepadMode(false)
        detachKeyboard()
        super.onDetachedFromWindow()
    }

    /**
     * Every size change goes through safeLayout, so a layout exception turns into reportFailure.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        safeLayout(w, h)
    }

    /**
     * Re-lays out with the current size. Before the first measure that size is zero, so
     * layoutChildren returns at once.
     */
    fun setSafeInsets(left: Int, top: Int, right: Int, bottom: Int) {
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom
        safeLayout(width, height)
    }

    /**
     * Does nothing once uiFailed is set. The first caught error is reported as "trackpad_layout".
     */
    fun safeLayout(width: Int, height: Int) {
        if (uiFailed) return
        try {
            layoutChildren(width, height)
        } catch (error: RuntimeException) {
            reportFailure("trackpad_layout", error)
        } catch (error: LinkageError) {
            reportFailure("trackpad_layout", error)
        }
    }

    /**
     * Only the first failure is reported. It logs the error and records an analytics event with
     * the source and the exception's class name. The cleanup is posted to run on a later pass of
     * the message loop, not inside the failing call. It releases the drag button, stops frame
     * callbacks and detaches the surface's touch handler.
     */
    fun reportFailure(source: String, error: Throwable) {
        if (uiFailed) return
        uiFailed = true
        Log.e("ControlPad", "Trackpad UI failed at $source", error)
        Analytics.instance.track(
            "wingdeck_runtime_error",
            mapOf(
                "source" to source,
                "result" to error.javaClass.simpleName,
            ),
        )
        post {
            endPointerCapture()
            if (frameCallbackPosted) {
                Choreographer.getInstance().removeFrameCallback(frameCallback)
            }
            frameCallbackPosted = false
            trackpadSurface.setOnTouchListener(null)
            trackpadSurface.isClickable = false
        }
    }

    /**
     * Safe to call repeatedly: only the first call after a capture sends the left-button release.
     */
    fun endPointerCapture() {
        if (!pointerCaptured) return
        pointerCaptured = false
        client.sendLeftButton(false)
    }

    /**
     * Selecting the current mode does nothing. Leaving controller mode resets its state and turns
     * gamepad mode off before inputMode changes. inputMode is set before the layout call so
     * layoutChildren lays out the new mode.
     */
    fun applyInputMode(mode: String) {
        if (inputMode == mode) return
        val wasController = inputMode == "controller"
        if (wasController) {
            controllerView?.resetState()
            client.setGamepadMode(false)
        }
        inputMode = mode
        // The keyboard is attached only for "keyboard". Every other mode detaches it, which also
        // releases any held keys.
        if (mode == "keyboard") {
            showKeyboard()
        } else {
            detachKeyboard()
        }
        if (mode == "controller") {
            client.setGamepadMode(true)
        }

        // Re-highlights the mode row. In controller mode all three buttons are inactive.
        listOf(
            trackpadModeButton to "trackpad",
            keysModeButton to "keyboard",
            numpadModeButton to "numpad",
        ).forEach { (button, targetMode) ->
            val active = mode == targetMode
            button.setTextColor(if (active) Color.WHITE else Color.rgb(154, 150, 152))
            button.background = createRoundedDrawable(
                if (active) Color.rgb(141, 23, 27) else Color.TRANSPARENT,
                viewDpToPx(8),
                Color.TRANSPARENT,
            )
        }
        // The callback gets the new mode after the keyboard and gamepad state already match it.
        onToggleTrackpadMode(mode)
        safeLayout(width, height)
        requestLayout()
        postOnAnimation(ViewActionRunnable(this, 4))
    }

    /**
     * The active flag sets only the starting highlight. applyInputMode restyles the buttons on
     * later changes.
     */
    fun addModeButton(button: TextView, label: String, active: Boolean, onClick: () -> Unit) {
        button.text = label
        button.gravity = Gravity.CENTER
        button.setTextColor(if (active) Color.WHITE else Color.rgb(154, 150, 152))
        button.textSize = 13f
        button.typeface = DiscoveryProtocol.boldTypeface(button.context)
        button.background = createRoundedDrawable(
            if (active) Color.rgb(141, 23, 27) else Color.TRANSPARENT,
            viewDpToPx(8),
            Color.TRANSPARENT,
        )
        button.makeClickable()
        button.setOnClickListener { onClick() }
        modeRow.addView(button, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
            setMargins(viewDpToPx(2), viewDpToPx(2), viewDpToPx(2), viewDpToPx(2))
        })
    }

    /**
     * Does nothing if a keyboard already exists. The platform is passed only at creation, so a
     * keyboard that is already shown keeps its platform.
     */
    fun showKeyboard() {
        if (keyboardView != null) return
        val keyboard = KeyboardView(context).apply {
            setPlatform(this@TrackpadView.platform)
            onText = ForwardingFunction(client)
            onKey = KeyboardCallbacks(1, client)
            onKeyEvent = KeyboardCallbacks(2, client)
            onReset = KeyboardCallbacks(3, client)
        }
        keyboardHost.addView(keyboard, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        keyboardView = keyboard
    }

    /**
     * Releases held keys and clears the callbacks before removing the view. With no keyboard,
     * every step is skipped.
     */
    fun detachKeyboard() {
        keyboardView?.releaseAll()
        keyboardView?.onText = null
        keyboardView?.onKey = null
        keyboardView?.onKeyEvent = null
        keyboardView?.onReset = null
        keyboardView?.let { keyboardHost.removeView(it) }
        keyboardView = null
    }

    /**
     * Completion is saved before the fade starts. The overlay fades over 160 ms and then becomes
     * GONE, and its alpha stays 0 until the "?" button resets it.
     */
    fun dismissGuide() {
        prefs.edit().putBoolean(trackpadGuideCompletedKey, true).apply()
        guideOverlay.animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction { guideOverlay.visibility = View.GONE }
            .start()
    }

    /**
     * Styling only. The click handlers are attached in init.
     */
    fun styleGuideButton(button: TextView, caption: String, primary: Boolean) {
        button.text = caption
        button.gravity = Gravity.CENTER
        button.setTextColor(if (primary) Color.WHITE else Color.rgb(187, 184, 186))
        button.textSize = 13f
        button.typeface = DiscoveryProtocol.boldTypeface(button.context)
        button.background = createRoundedDrawable(
            if (primary) Color.rgb(141, 23, 27) else Color.rgb(36, 36, 39),
            viewDpToPx(8),
            Color.TRANSPARENT,
        )
        button.makeClickable()
    }

    /**
     * Example: guideIndex 2 shows "TRACKPAD GUIDE  3 OF 5". Back is INVISIBLE, not GONE, on the
     * first page, so Next keeps its place. Skip is hidden and Next reads "Done" on the last page.
     */
    fun refreshGuide() {
        val stepData = trackpadPages
        guideIndex = guideIndex.coerceIn(0, stepData.lastIndex)
        val data = stepData[guideIndex]

        guideStepLabel.text = "TRACKPAD GUIDE  ${guideIndex + 1} OF ${stepData.size}"
        guideTitle.text = data.title
        guideBody.text = data.body
        guideBackButton.visibility = if (guideIndex == 0) View.INVISIBLE else View.VISIBLE
        guideNextButton.text = if (guideIndex == stepData.lastIndex) "Done" else "Next"
        guideSkipButton.visibility = if (guideIndex == stepData.lastIndex) View.INVISIBLE else View.VISIBLE
        guideTitle.contentDescription = "${guideIndex + 1} of ${stepData.size}. ${data.title}"
    }

    // Sends accumulated motion right away, without frame timing.
    fun flushPendingMotionNow() {
        // Values are copied and zeroed before sending, so each unit of motion is sent once. Moves
        // go out before scrolls, and null is passed for elapsed.
        val dx = pendingDx
        val dy = pendingDy
        val sx = pendingScrollX
        val sy = pendingScrollY
        pendingDx = 0f
        pendingDy = 0f
        pendingScrollX = 0f
        pendingScrollY = 0f
        // Example: density 2 (scale 0.5) and speed 1.4 turn a pending dx of 10 into 10*0.5*1.4=7.
        val speedMultiplier = inputSpeedMultiplier
        val scale = unitScale
        if (dx != 0f || dy != 0f) {
            client.sendMove(dx * scale * speedMultiplier, dy * scale * speedMultiplier, null)
        }
        if (sx == 0f && sy == 0f) return
        client.sendScroll(sx * scale * speedMultiplier, sy * scale * speedMultiplier, naturalScrolling, null)
    }

    /**
     * Runs as the frame callback, or from resetTracking, so the posted flag is cleared first to
     * let a new callback be posted.
     */
    fun flushPendingMotion(timestampNanos: Long) {
        frameCallbackPosted = false
        val scale = unitScale
        val dx = pendingDx
        val dy = pendingDy
        val sx = pendingScrollX
        val sy = pendingScrollY
        pendingDx = 0f
        pendingDy = 0f
        pendingScrollX = 0f
        pendingScrollY = 0f
        val speedMultiplier = inputSpeedMultiplier

        // Elapsed time since the previous frame, clamped to 1/240..1/20 s; the first frame assumes 1/60 s.
        if (dx != 0f || dy != 0f) {
            val last = lastMoveNanos
            // Examples: frames 16.7 ms apart give 0.0167 s; a 100 ms gap is capped at 0.05 s; a 2
            // ms gap is raised to 1/240 s, about 0.0042 s.
            val elapsed = if (last == 0L) {
                1f / 60f
            } else {
                ((timestampNanos - last) / 1_000_000_000f).coerceIn(1f / 240f, 1f / 20f)
            }
            lastMoveNanos = timestampNanos
            client.sendMove(dx * scale * speedMultiplier, dy * scale * speedMultiplier, elapsed)
        }

        if (sx != 0f || sy != 0f) {
            // Scroll frames keep their own timestamp, separate from moves, so a gesture that only
            // scrolls starts its first scroll frame at the default 1/60 s.
            val last = lastScrollNanos
            val elapsed = if (last == 0L) {
                1f / 60f
            } else {
                ((timestampNanos - last) / 1_000_000_000f).coerceIn(1f / 240f, 1f / 20f)
            }
            lastScrollNanos = timestampNanos
            client.sendScroll(sx * scale * speedMultiplier, sy * scale * speedMultiplier, naturalScrolling, elapsed)
        }

        // The sums were zeroed above, so another frame is scheduled only if they are non-zero
        // again by this point.
        if (pendingDx != 0f || pendingDy != 0f || pendingScrollX != 0f || pendingScrollY != 0f) {
            if (!frameCallbackPosted) {
                frameCallbackPosted = true
                Choreographer.getInstance().postFrameCallback(frameCallback)
            }
        }
    }

    /**
     * Static entry points used by the helper listener and runnable classes.
     */
    companion object {
        // The mode row's actions (ActionTask 2, 3 and 4).
        @JvmStatic
        fun hideKeyboardMode(view: TrackpadView) = view.setPhoneKeyboardMode(false)

        @JvmStatic
        fun showKeyboardMode(view: TrackpadView) = view.setPhoneKeyboardMode(true)

        @JvmStatic
        fun selectNumpad(view: TrackpadView) = view.setInputMode("numpad")

        // FrameTask's frame callback for this view.
        @JvmStatic
        fun flushMotion(view: TrackpadView, frameTimeNanos: Long) = view.flushPendingMotion(frameTimeNanos)

        // GestureTouchListener's names for the pointer averages below.
        @JvmStatic
        fun centroidX(event: MotionEvent): Float = averageX(event)

        @JvmStatic
        fun centroidY(event: MotionEvent): Float = averageY(event)

        // Mean position of all pointers except the one at excludedIndex.
        @JvmStatic
        fun averagePositionExcluding(event: MotionEvent, excludedIndex: Int): Pair<Float, Float> {
            val indices = (0 until event.pointerCount).filter { it != excludedIndex }
            val x = indices.map { event.getX(it) }.average().toFloat()
            val y = indices.map { event.getY(it) }.average().toFloat()
            return Pair(x, y)
        }

        /**
         * Centroid of all pointers. Example: (0,0) and (10,20) give x=5.
         */
        fun averageX(event: MotionEvent): Float =
            (0 until event.pointerCount).map { event.getX(it) }.average().toFloat()

        /**
         * Centroid y of all pointers, computed the same way as averageX.
         */
        fun averageY(event: MotionEvent): Float =
            (0 until event.pointerCount).map { event.getY(it) }.average().toFloat()
    }
}

// UiStyle's helpers in the form this file calls them.
private fun View.viewDpToPx(dp: Int): Int = UiStyle.viewDpToPx(this, dp)

private fun View.makeClickable() = UiStyle.makeClickable(this)

/**
 * Takes the radius in whole pixels and converts it to Float for UiStyle.
 */
private fun createRoundedDrawable(color: Int, radius: Int, strokeColor: Int) =
    UiStyle.createRoundedDrawable(color, radius.toFloat(), strokeColor)
