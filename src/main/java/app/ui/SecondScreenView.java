/*
 * Builds and runs the full-screen second-screen view. Its layers are a SurfaceView whose holder
 * callback is a SecondScreenDecoder, a CursorView above it for the desktop cursor, a loading
 * overlay, and an edge handle that opens a panel for switching between trackpad and direct-touch
 * input or exiting. startStreaming and stopStreaming bracket a session through overlayShown, and
 * stopStreaming undoes the display-mode change that startStreaming makes. setConnected drives the
 * status text and starts or stops a repeating pixel-copy sampling loop that restyles the handle to
 * contrast with the video behind it. computeStreamConfig describes this screen to the desktop and
 * also passes the chosen size and frame rate to the decoder's handler.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.TaskRunnable;
import animation.DiscoveryProtocol;
import compat.ViewUtils;
import compat.WindowUtils;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import com.ralvovan.controlpad.MainActivity;

/**
 * Implements PointerMoveListener so the host can pass window insets through onMove, which
 * repositions the edge handle and panel.
 */
public final class SecondScreenView extends FrameLayout implements PointerMoveListener {
    public static final int MODE_NONE = 0;
    /** Where a cursor packet's pixels start, after the position, flags and shape header. */
    public static final int CURSOR_SHAPE_OFFSET = 17;
    /** The largest cursor bitmap side accepted, in pixels. */
    public static final int CURSOR_MAX_SIZE = 256;
    /**
     * The link to the desktop: it receives the input mode and the "stop" display control, and a
     * ForwardingFunction wrapping it is handed to the decoder.
     */
    public final DesktopClient client;
    public final MainActionRunner onSessionEnd;
    /**
     * Read only by stopStreaming; its result, taken as a Number, becomes the long value sent with
     * the "stop" display control.
     */
    public final MainActionRunner clock;
    public final MainActionRunner onDisconnect;

    public final SurfaceView surfaceView;
    public final CursorView videoView;
    public final SecondScreenDecoder surfaceCallback;
    public final FrameLayout loadingOverlay;
    public final LinearLayout loadingCard;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TrackpadController inputRouter;
    public final FrameLayout controlsButton;
    public final View controlsDot;
    public final LinearLayout controlsPanel;
    public final TextView trackpadTab;
    public final TextView touchTab;
    public final TextView gestureHint;
    public final TextView modeLabel;
    public final View statusDot;
    public final TextView titleLabel;
    /**
     * Starts true, so the constructor's setTrackpadMode(true, false) call styles the tabs without
     * resetting the input router.
     */
    public boolean usesTrackpadInput = true;

    /**
     * Top stable inset and bottom inset recorded by onMove; updateControlsOffset subtracts both
     * from the view height to find the visible band.
     */
    public int statusBarInset;
    public int bottomInset;
    /**
     * Session guard: startStreaming sets it once and stopStreaming clears it, so repeated calls to
     * either do nothing.
     */
    public boolean overlayShown;
    /**
     * Boxed so that null means nothing was saved; startStreaming fills both fields and
     * stopStreaming restores them only when the mode is non-null, then clears them.
     */
    public Integer savedDisplayMode;
    public Float savedScreenBrightness;
    /**
     * While false, setConnected(true, ...) rewrites the overlay status text; on disconnect it is
     * cleared again.
     */
    public boolean streamReady;
    public boolean usbConnected;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Lazy edgeSampleSource;
    public final androidx.activity.TimedRunnable sampleRunnable;
    /**
     * Tri-state style of the handle: null means no style chosen since the last connect or
     * disconnect, TRUE a dark handle, FALSE a light one. updateEdgeTone uses it for hysteresis and
     * for deciding whether to fade.
     */
    public Boolean lastEdgeDark;
    /**
     * True only while the sampling loop should keep rescheduling itself; disconnect, detach,
     * stopStreaming and pre-API-26 devices clear it.
     */
    public boolean sampling;
    /**
     * Run before each display start (MainActivityTask): the decoder forgets the previous stream's
     * sequence, so the new stream's first frame is not taken for a gap.
     */
    public final Function0 resetSequence;

    public SecondScreenView(MainActivity activity, DesktopClient client, String adbSerial, MainActionRunner onSessionEnd, MainActionRunner clock, MainActionRunner onDisconnect) {
        super(activity);
        this.client = client;
        this.onSessionEnd = onSessionEnd;
        this.clock = clock;
        this.onDisconnect = onDisconnect;
        this.surfaceView = new SurfaceView(activity);
        CursorView videoView = new CursorView(activity);
        this.videoView = videoView;
        this.surfaceCallback = new SecondScreenDecoder(new ForwardingFunction(client, 2));
        this.loadingOverlay = new FrameLayout(activity);
        this.loadingCard = new LinearLayout(activity);
        this.titleText = new TextView(activity);
        this.subtitleText = new TextView(activity);
        this.inputRouter = new TrackpadController(surfaceView, client, adbSerial == null ? "" : adbSerial);
        this.controlsButton = new FrameLayout(activity);
        this.controlsDot = new View(activity);
        this.controlsPanel = new LinearLayout(activity);
        this.trackpadTab = new TextView(activity);
        this.gestureHint = new TextView(activity);
        this.touchTab = new TextView(activity);
        this.modeLabel = new TextView(activity);
        this.statusDot = new View(activity);
        this.titleLabel = new TextView(activity);
        // The sample bitmap is created lazily, the first time requestPixelCopy or updateEdgeTone
        // asks for it.
        this.edgeSampleSource = LazyKt.lazy(new SecondScreenViewTask(this, 0));
        this.sampleRunnable = new androidx.activity.TimedRunnable(16, this);
        this.resetSequence = new SecondScreenViewTask(this, 5);

        setBackgroundColor(Color.BLACK);
        setClickable(true);
        surfaceView.setBackground(null);
        surfaceCallback.outputCallback = new ContextReducer(1);
        // API 30 and later use DiscoveryProtocol.refreshRate; API 23 to 29 scan the display's
        // supported modes. Below API 23, surfaceRate is left untouched.
        int sdk = Build.VERSION.SDK_INT;
        // Cap the decoder frame rate at 120 Hz
        float maxRate = 120.0f;
        if (sdk >= 30) {
            Context context = surfaceView.getContext();
            float rate = DiscoveryProtocol.refreshRate(context);
            // Takes the smaller of the cap and the reported rate; a NaN rate fails the comparison
            // and is taken as it is.
            if (!(rate > maxRate)) {
                maxRate = rate;
            }
            surfaceCallback.surfaceRate = maxRate;
        } else if (sdk >= 23) {
            // Stays the decoder's own frameRate if there is no display or no supported modes.
            float preferredRate = surfaceCallback.frameRate;
            Display display = surfaceView.getDisplay();
            if (display != null) {
                Display.Mode[] supportedModes = display.getSupportedModes();
                if (supportedModes != null) {
                    Float maxSupportedRate = supportedModes.length == 0 ? null : Float.valueOf(supportedModes[0].getRefreshRate());
                    if (maxSupportedRate != null) {
                        float maxRateValue = maxSupportedRate.floatValue();
                        // A running maximum seeded by mode 0. For example, modes at 60, 90 and 144
                        // Hz give 144, which the check below lowers to 120.
                        int lastIndex = supportedModes.length - 1;
                        if (1 <= lastIndex) {
                            int i = 1;
                            while (true) {
                                maxRateValue = Math.max(maxRateValue, supportedModes[i].getRefreshRate());
                                if (i == lastIndex) {
                                    break;
                                }
                                i++;
                            }
                        }
                        if (!(maxRateValue > maxRate)) {
                            maxRate = maxRateValue;
                        }
                        preferredRate = maxRate;
                    }
                }
            }
            surfaceCallback.surfaceRate = preferredRate;
        }
        // Registered before the view is attached, so the first surface creation reaches the
        // decoder.
        surfaceView.getHolder().addCallback(surfaceCallback);
        surfaceView.setOnTouchListener(new GestureTouchListener(this, 0));
        // First child, so it draws beneath the overlay, cursor and controls added later.
        addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout loadingOverlay = this.loadingOverlay;
        LinearLayout loadingCard = this.loadingCard;
        loadingOverlay.setBackgroundColor(Color.rgb(11, 14, 20));
        loadingOverlay.setClickable(true);
        // Hides the overlay and its descendants from accessibility. Being clickable keeps
        // touches from reaching the surface below.
        if (Build.VERSION.SDK_INT >= 19) {
            loadingOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        loadingCard.setOrientation(LinearLayout.VERTICAL);
        // Gravity 1 centers the card's children horizontally.
        loadingCard.setGravity(1);
        loadingCard.setPadding(UiStyle.viewDpToPx(loadingCard, 26), UiStyle.viewDpToPx(loadingCard, 22), UiStyle.viewDpToPx(loadingCard, 26), UiStyle.viewDpToPx(loadingCard, 24));
        loadingCard.setBackground(UiStyle.createRoundedDrawable(Color.rgb(22, 27, 34), UiStyle.viewDpToPx(loadingCard, 14), Color.rgb(48, 54, 61)));
        if (Build.VERSION.SDK_INT >= 21) {
            loadingCard.setElevation(UiStyle.viewDpToPx(loadingCard, 16));
        }

        LinearLayout headerRow = new LinearLayout(getContext());
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity 16 centers the header's children vertically; gravity 17, used below, centers
        // both ways.
        headerRow.setGravity(16);
        View accentLine = new View(getContext());
        accentLine.setBackground(UiStyle.createRoundedDrawable(Color.rgb(10, 132, 255), UiStyle.viewDpToPx(accentLine, 3), 0));
        ViewGroup.MarginLayoutParams accentParams = new LinearLayout.LayoutParams(UiStyle.viewDpToPx(this, 6), UiStyle.viewDpToPx(this, 22));
        accentParams.setMarginEnd(UiStyle.viewDpToPx(this, 10));
        headerRow.addView(accentLine, accentParams);
        TextView headerTitle = new TextView(getContext());
        headerTitle.setText("WINGDECK SECOND SCREEN");
        headerTitle.setTextSize(11.0f);
        Context context2 = headerTitle.getContext();
        headerTitle.setTypeface(DiscoveryProtocol.regularTypeface(context2));
        if (Build.VERSION.SDK_INT >= 21) {
            ViewUtils.applyLetterSpacing(headerTitle);
        }
        headerTitle.setTextColor(Color.rgb(201, 209, 217));
        // Zero width with weight 1 lets the title take all space the fixed-size badge leaves.
        headerRow.addView(headerTitle, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView headerBadge = new TextView(getContext());
        headerBadge.setText("USB");
        headerBadge.setTextSize(10.0f);
        Context context3 = headerBadge.getContext();
        headerBadge.setTypeface(DiscoveryProtocol.regularTypeface(context3));
        headerBadge.setGravity(17);
        headerBadge.setTextColor(Color.rgb(48, 209, 88));
        headerBadge.setBackground(UiStyle.createRoundedDrawable(Color.argb(30, 48, 209, 88), UiStyle.viewDpToPx(headerBadge, 6), Color.argb(90, 48, 209, 88)));
        headerRow.addView(headerBadge, new LinearLayout.LayoutParams(UiStyle.viewDpToPx(this, 48), UiStyle.viewDpToPx(this, 26)));
        loadingCard.addView(headerRow, new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 28)));

        View divider = new View(getContext());
        divider.setBackgroundColor(Color.rgb(48, 54, 61));
        ViewGroup.MarginLayoutParams dividerParams = new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 1));
        dividerParams.topMargin = UiStyle.viewDpToPx(this, 14);
        dividerParams.bottomMargin = UiStyle.viewDpToPx(this, 22);
        loadingCard.addView(divider, dividerParams);

        ProgressBar progress = new ProgressBar(getContext());
        progress.setIndeterminate(true);
        if (Build.VERSION.SDK_INT >= 21) {
            progress.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(10, 132, 255)));
        }
        ViewGroup.MarginLayoutParams progressParams = new LinearLayout.LayoutParams(UiStyle.viewDpToPx(this, 32), UiStyle.viewDpToPx(this, 32));
        progressParams.bottomMargin = UiStyle.viewDpToPx(this, 16);
        loadingCard.addView(progress, progressParams);

        TextView titleText = this.titleText;
        titleText.setText("Connecting Second Screen");
        titleText.setTextSize(20.0f);
        Context context4 = titleText.getContext();
        titleText.setTypeface(DiscoveryProtocol.regularTypeface(context4));
        titleText.setGravity(17);
        titleText.setTextColor(Color.WHITE);
        loadingCard.addView(titleText, new LinearLayout.LayoutParams(-1, -2));

        TextView subtitleText = this.subtitleText;
        subtitleText.setTextSize(13.0f);
        Context context5 = subtitleText.getContext();
        subtitleText.setTypeface(DiscoveryProtocol.monoTypeface(context5));
        subtitleText.setGravity(17);
        subtitleText.setMaxLines(2);
        subtitleText.setTextColor(Color.rgb(139, 148, 158));
        ViewGroup.MarginLayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = UiStyle.viewDpToPx(this, 10);
        loadingCard.addView(subtitleText, subtitleParams);

        TextView footerLabel = new TextView(getContext());
        footerLabel.setText("DIRECT USB  \u00B7  SECURE SESSION");
        footerLabel.setTextSize(9.0f);
        Context context6 = footerLabel.getContext();
        footerLabel.setTypeface(DiscoveryProtocol.regularTypeface(context6));
        if (Build.VERSION.SDK_INT >= 21) {
            ViewUtils.applyLetterSpacing(footerLabel);
        }
        footerLabel.setGravity(17);
        footerLabel.setTextColor(Color.rgb(110, 118, 129));
        ViewGroup.MarginLayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
        footerParams.topMargin = UiStyle.viewDpToPx(this, 22);
        loadingCard.addView(footerLabel, footerParams);

        // Centered card, 440 dp wide at first; onSizeChanged narrows it on small screens.
        loadingOverlay.addView(loadingCard, new FrameLayout.LayoutParams(UiStyle.viewDpToPx(this, 440), -2, 17));
        // The overlay starts visible with the waiting message, before any connection state is
        // known.
        setStatusText("Waiting for the desktop video stream\u2026");
        addView(loadingOverlay, new FrameLayout.LayoutParams(-1, -1));
        // Added after the overlay, so the cursor draws above both the video and the loading
        // overlay.
        addView(videoView, new FrameLayout.LayoutParams(-1, -1));
        // Both listeners are cleared by stopStreaming when it stops the decoder.
        surfaceCallback.releaseListener = new SecondScreenViewTask(this, 1);
        surfaceCallback.decodeListener = new SecondScreenViewTask(this, 2);

        FrameLayout controlsButton = this.controlsButton;
        controlsButton.setBackground(null);
        controlsButton.setContentDescription("Open Second Screen controls");
        controlsButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        UiStyle.makeClickable(controlsButton);
        controlsButton.setOnClickListener(new OverlayToggleListener(this, 0));
        View controlsDot = this.controlsDot;
        controlsDot.setAlpha(0.72f);
        // Starts with the light handle style; with usbConnected still false the style is always
        // applied, and lastEdgeDark becomes FALSE.
        applyControlsTheme(false, false);
        controlsDot.setClickable(false);
        // The dot is hidden from accessibility; the button carries the description.
        controlsDot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // End plus center-vertical, so the dot hugs the right edge of the button.
        ViewGroup.MarginLayoutParams dotParams = new FrameLayout.LayoutParams(UiStyle.viewDpToPx(this, 8), UiStyle.viewDpToPx(this, 40), Gravity.END | Gravity.CENTER_VERTICAL);
        dotParams.rightMargin = UiStyle.viewDpToPx(this, 2);
        controlsButton.addView(controlsDot, dotParams);

        View statusDot = this.statusDot;
        TextView titleLabel = this.titleLabel;
        TextView modeLabel = this.modeLabel;
        LinearLayout controlsPanel = this.controlsPanel;
        controlsPanel.setOrientation(LinearLayout.VERTICAL);
        controlsPanel.setPadding(UiStyle.viewDpToPx(controlsPanel, 14), UiStyle.viewDpToPx(controlsPanel, 12), UiStyle.viewDpToPx(controlsPanel, 14), UiStyle.viewDpToPx(controlsPanel, 12));
        controlsPanel.setBackground(UiStyle.createRoundedDrawable(Color.argb(244, 20, 21, 24), UiStyle.viewDpToPx(controlsPanel, 14), Color.rgb(76, 78, 84)));
        if (Build.VERSION.SDK_INT >= 21) {
            controlsPanel.setElevation(UiStyle.viewDpToPx(controlsPanel, 12));
        }
        // The panel starts hidden.
        controlsPanel.setVisibility(View.GONE);

        LinearLayout headerRowInner = new LinearLayout(getContext());
        headerRowInner.setOrientation(LinearLayout.HORIZONTAL);
        headerRowInner.setGravity(16);
        ViewGroup.MarginLayoutParams statusDotParams = new LinearLayout.LayoutParams(UiStyle.viewDpToPx(this, 8), UiStyle.viewDpToPx(this, 8));
        statusDotParams.setMarginEnd(UiStyle.viewDpToPx(this, 7));
        headerRowInner.addView(statusDot, statusDotParams);
        titleLabel.setText("SECOND SCREEN");
        titleLabel.setTextSize(11.0f);
        Context context7 = titleLabel.getContext();
        titleLabel.setTypeface(DiscoveryProtocol.regularTypeface(context7));
        titleLabel.setTextColor(Color.WHITE);
        headerRowInner.addView(titleLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
        modeLabel.setTextSize(10.0f);
        Context context8 = modeLabel.getContext();
        modeLabel.setTypeface(DiscoveryProtocol.regularTypeface(context8));
        modeLabel.setTextColor(Color.rgb(190, 190, 196));
        headerRowInner.addView(modeLabel, new LinearLayout.LayoutParams(-2, -2));
        TextView closeButton = new TextView(getContext());
        closeButton.setText("Close");
        closeButton.setTextSize(10.0f);
        Context context9 = closeButton.getContext();
        closeButton.setTypeface(DiscoveryProtocol.regularTypeface(context9));
        closeButton.setTextColor(Color.rgb(210, 210, 216));
        closeButton.setGravity(17);
        closeButton.setBackground(UiStyle.createRoundedDrawable(Color.argb(28, 255, 255, 255), UiStyle.viewDpToPx(closeButton, 6), Color.argb(42, 255, 255, 255)));
        closeButton.setContentDescription("Close Second Screen controls");
        UiStyle.makeClickable(closeButton);
        closeButton.setOnClickListener(new OverlayToggleListener(this, 1));
        ViewGroup.MarginLayoutParams closeParams = new LinearLayout.LayoutParams(UiStyle.viewDpToPx(this, 52), UiStyle.viewDpToPx(this, 26));
        closeParams.setMarginStart(UiStyle.viewDpToPx(this, 8));
        headerRowInner.addView(closeButton, closeParams);
        controlsPanel.addView(headerRowInner, new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 28)));

        LinearLayout tabRow = new LinearLayout(getContext());
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setBackground(UiStyle.createRoundedDrawable(Color.rgb(34, 35, 39), UiStyle.viewDpToPx(tabRow, 8), Color.rgb(62, 64, 70)));
        tabRow.setPadding(UiStyle.viewDpToPx(tabRow, 2), UiStyle.viewDpToPx(tabRow, 2), UiStyle.viewDpToPx(tabRow, 2), UiStyle.viewDpToPx(tabRow, 2));
        styleTab(this.trackpadTab, "Trackpad", new SecondScreenViewTask(this, 3));
        styleTab(this.touchTab, "Touch", new SecondScreenViewTask(this, 4));
        tabRow.addView(this.trackpadTab, new LinearLayout.LayoutParams(0, UiStyle.viewDpToPx(this, 34), 1.0f));
        ViewGroup.MarginLayoutParams touchTabParams = new LinearLayout.LayoutParams(0, UiStyle.viewDpToPx(this, 34), 1.0f);
        touchTabParams.setMarginStart(UiStyle.viewDpToPx(this, 2));
        tabRow.addView(this.touchTab, touchTabParams);
        ViewGroup.MarginLayoutParams tabRowParams = new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 38));
        tabRowParams.topMargin = UiStyle.viewDpToPx(this, 8);
        controlsPanel.addView(tabRow, tabRowParams);

        TextView tapHintLabel = new TextView(getContext());
        tapHintLabel.setText("Tap to click  \u2022  Hold one finger or use three fingers to drag  \u2022  Two fingers scroll / right-click");
        tapHintLabel.setTextSize(9.0f);
        Context context10 = tapHintLabel.getContext();
        tapHintLabel.setTypeface(DiscoveryProtocol.monoTypeface(context10));
        tapHintLabel.setTextColor(Color.rgb(154, 154, 160));
        tapHintLabel.setGravity(17);
        tapHintLabel.setMaxLines(2);
        ViewGroup.MarginLayoutParams tapHintParams = new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 28));
        tapHintParams.topMargin = UiStyle.viewDpToPx(this, 4);
        controlsPanel.addView(tapHintLabel, tapHintParams);

        TextView gestureHint = this.gestureHint;
        gestureHint.setText("Android may reserve three- and four-finger gestures. Turn off those system gestures in device Settings to use them in WingDeck, or hold one finger to drag. Two-finger scrolling remains available.");
        gestureHint.setTextSize(10.0f);
        Context context11 = gestureHint.getContext();
        gestureHint.setTypeface(DiscoveryProtocol.monoTypeface(context11));
        gestureHint.setTextColor(Color.rgb(180, 180, 186));
        gestureHint.setPadding(UiStyle.viewDpToPx(gestureHint, 8), UiStyle.viewDpToPx(gestureHint, 7), UiStyle.viewDpToPx(gestureHint, 8), UiStyle.viewDpToPx(gestureHint, 7));
        gestureHint.setBackground(UiStyle.createRoundedDrawable(Color.rgb(34, 35, 39), UiStyle.viewDpToPx(gestureHint, 7), 0));
        ViewGroup.MarginLayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = UiStyle.viewDpToPx(this, 5);
        controlsPanel.addView(this.gestureHint, hintParams);

        TextView exitButton = new TextView(getContext());
        exitButton.setText("Exit Second Screen");
        exitButton.setTextSize(12.0f);
        Context context12 = exitButton.getContext();
        exitButton.setTypeface(DiscoveryProtocol.regularTypeface(context12));
        exitButton.setTextColor(Color.rgb(255, 92, 86));
        exitButton.setGravity(17);
        exitButton.setBackground(UiStyle.createRoundedDrawable(Color.argb(44, 255, 69, 58), UiStyle.viewDpToPx(exitButton, 7), Color.argb(110, 255, 69, 58)));
        exitButton.setContentDescription("Exit Second Screen");
        UiStyle.makeClickable(exitButton);
        exitButton.setOnClickListener(new OverlayToggleListener(this, 2));
        ViewGroup.MarginLayoutParams exitButtonParams = new LinearLayout.LayoutParams(-1, UiStyle.viewDpToPx(this, 38));
        exitButtonParams.topMargin = UiStyle.viewDpToPx(this, 5);
        controlsPanel.addView(exitButton, exitButtonParams);

        // The handle and panel are added last so they draw above everything else. Both sit at the
        // end edge, centered vertically, and updateControlsOffset then shifts them with a
        // translation.
        addView(controlsButton, new FrameLayout.LayoutParams(UiStyle.viewDpToPx(this, 52), UiStyle.viewDpToPx(this, 72), Gravity.END | Gravity.CENTER_VERTICAL));
        FrameLayout.LayoutParams controlsPanelParams = new FrameLayout.LayoutParams(UiStyle.viewDpToPx(this, 330), -2, Gravity.END | Gravity.CENTER_VERTICAL);
        // 60 dp keeps the panel clear of the 52 dp handle; onMove later adds the right inset to
        // this margin.
        controlsPanelParams.rightMargin = UiStyle.viewDpToPx(this, 60);
        addView(controlsPanel, controlsPanelParams);
        // Nothing is sent here because overlayShown is still false.
        setTrackpadMode(true, false);
    }

    /**
     * Returns the lazily created bitmap that PixelCopy fills and updateEdgeTone reads.
     */
    private final Bitmap getEdgeSampleBitmap() {
        return (Bitmap) edgeSampleSource.getValue();
    }

    // Copies the part of the video surface behind the controls handle so its tone can be sampled.
    public static final void requestPixelCopy(SecondScreenView view) {
        Handler handler = view.handler;
        View controlsDot = view.controlsDot;
        SurfaceView surfaceView = view.surfaceView;
        // Below API 26 sampling stops for good: the handle keeps the light style and the pending
        // runnable is removed.
        if (Build.VERSION.SDK_INT < 26) {
            view.applyControlsTheme(false, false);
            view.sampling = false;
            handler.removeCallbacks(view.sampleRunnable);
            return;
        }
        // If sampling is off, USB is down or the surface is not yet valid, scheduleEdgeSample is
        // tried instead; it only posts again while sampling is true.
        if (!view.sampling || !view.usbConnected || !surfaceView.getHolder().getSurface().isValid()) {
            view.scheduleEdgeSample();
            return;
        }
        // The copy covers the handle's area, limited by the surface size, so a handle larger than
        // the surface cannot produce a rectangle outside it.
        int copyWidth = Math.min(controlsDot.getWidth(), surfaceView.getWidth());
        int copyHeight = Math.min(controlsDot.getHeight(), surfaceView.getHeight());
        if (copyWidth <= 0 || copyHeight <= 0) {
            view.scheduleEdgeSample();
            return;
        }
        int[] dotOffset = new int[2];
        int[] surfaceOffset = new int[2];
        controlsDot.getLocationOnScreen(dotOffset);
        surfaceView.getLocationOnScreen(surfaceOffset);
        // Screen positions are converted to surface coordinates and clamped so the rectangle stays
        // inside the surface. For example, with the surface at x 0 and 1920 px wide and an 8 px
        // copy width, a handle at x 1915 is clamped to 1912.
        int left = RangesKt.coerceIn(dotOffset[0] - surfaceOffset[0], 0, surfaceView.getWidth() - copyWidth);
        int top = RangesKt.coerceIn(dotOffset[1] - surfaceOffset[1], 0, surfaceView.getHeight() - copyHeight);
        Rect sourceRect = new Rect(left, top, left + copyWidth, top + copyHeight);
        try {
            Bitmap bitmap = view.getEdgeSampleBitmap();
            EdgeToneCallback callback = new EdgeToneCallback(0, view);
            // PixelCopy scales the rectangle into the bitmap and reports the result on this view's
            // main-thread handler through EdgeToneCallback.
            PixelCopy.request(surfaceView, sourceRect, bitmap, new PixelCopyCallback(callback), handler);
        } catch (Throwable th) {
            // A failed request is not retried at once; the loop continues at the normal delay.
            view.scheduleEdgeSample();
        }
    }

    /**
     * Gives the tab its label, the shared look and a content description such as "Use Touch
     * input". A click runs the given action through CallbackClickListener.
     */
    public static void styleTab(TextView tab, String label, Function0 action) {
        tab.setText(label);
        tab.setTextSize(11.0f);
        Context context = tab.getContext();
        tab.setTypeface(DiscoveryProtocol.regularTypeface(context));
        tab.setGravity(17);
        tab.setContentDescription("Use " + label + " input");
        UiStyle.makeClickable(tab);
        tab.setOnClickListener(new CallbackClickListener(action, 3));
    }

    // Picks a contrasting handle style from the sampled luminance; the threshold depends on the
    // current style so the handle does not flip back and forth near the boundary.
    public static void updateEdgeTone(SecondScreenView secondScreenView, boolean copySucceeded) {
        double luminanceSum = 0.0d;
        // A failed copy, or one that finishes after sampling stopped or USB dropped, leaves the
        // style unchanged and only reschedules.
        if (copySucceeded && secondScreenView.sampling && secondScreenView.usbConnected) {
            Bitmap bitmap = secondScreenView.getEdgeSampleBitmap();
            // Samples a grid of about 4 columns by 10 rows. For example, an 8 by 40 bitmap gives
            // steps of 2 and 4, so 40 pixels are read.
            int stepX = Math.max(1, bitmap.getWidth() / 4);
            int stepY = Math.max(1, bitmap.getHeight() / 10);
            boolean darkHandle = false;
            int sampleCount = 0;
            for (int y = 0; y < bitmap.getHeight(); y += stepY) {
                for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                    int pixel = bitmap.getPixel(x, y);
                    // Rec. 709 relative luminance, scaled to 0..1. Pure white gives 1.0, and pure
                    // green alone gives 0.7152.
                    luminanceSum += ((((double) Color.red(pixel)) * 0.2126d) + (((double) Color.green(pixel)) * 0.7152d) + (((double) Color.blue(pixel)) * 0.0722d)) / 255.0d;
                    sampleCount = sampleCount + 1;
                }
            }
            double luminance = sampleCount > 0 ? luminanceSum / ((double) sampleCount) : 0.0d;
            // A dark handle stays dark until the luminance falls below 0.42, and a light one
            // switches only above 0.58. With no previous style, 0.52 decides. For example, a
            // luminance of 0.5 keeps whichever style is current and picks light when there is
            // none.
            if (Boolean.TRUE.equals(secondScreenView.lastEdgeDark)) {
                darkHandle = luminance >= 0.42d;
            } else if (Boolean.FALSE.equals(secondScreenView.lastEdgeDark)) {
                darkHandle = luminance > 0.58d;
            } else if (secondScreenView.lastEdgeDark == null) {
                darkHandle = luminance > 0.52d;
            } else {
                throw new androidx.fragment.app.UnreachableBranchException(2);
            }
            // The handle fades only when a style was already showing, so the first choice after a
            // connect appears without animation.
            secondScreenView.applyControlsTheme(darkHandle, secondScreenView.lastEdgeDark != null);
        }
        // Runs after every result, so the loop continues until sampling is cleared.
        secondScreenView.scheduleEdgeSample();
    }

    /**
     * Records the insets and moves the controls clear of them. The top inset comes from the root
     * window's stable insets on API 23 and later, and is 0 before that or when no insets are
     * available yet.
     */
    @Override
    public final void onMove(int leftInset, int rightInset, int bottomInset) {
        int statusBarInset;
        if (Build.VERSION.SDK_INT >= 23) {
            WindowInsets windowInsets = getRootWindowInsets();
            if (windowInsets != null) {
                statusBarInset = windowInsets.getStableInsetTop();
            } else {
                statusBarInset = 0;
            }
        } else {
            statusBarInset = 0;
        }
        this.statusBarInset = statusBarInset;
        this.bottomInset = bottomInset;
        FrameLayout controlsButton = this.controlsButton;
        ViewGroup.LayoutParams frameParams = controlsButton.getLayoutParams();
        FrameLayout.LayoutParams buttonParams = frameParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) frameParams : null;
        if (buttonParams != null) {
            // The handle's margin is reset to 0, so it stays against the end edge whatever inset
            // arrives.
            buttonParams.rightMargin = 0;
            controlsButton.setLayoutParams(buttonParams);
        }
        LinearLayout controlsPanel = this.controlsPanel;
        ViewGroup.LayoutParams panelParams = controlsPanel.getLayoutParams();
        FrameLayout.LayoutParams panelLayoutParams = panelParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) panelParams : null;
        if (panelLayoutParams != null) {
            // For example, at density 2 and with a right inset of 48 px, the panel margin becomes
            // 120 + 48 = 168 px.
            panelLayoutParams.rightMargin = UiStyle.viewDpToPx(this, 60) + rightInset;
            controlsPanel.setLayoutParams(panelLayoutParams);
        }
        updateControlsOffset();
    }

    /**
     * Redraws the handle background for a dark or light style. While connected, a request for the
     * style already shown is ignored, so repeated samples with the same result cost nothing; while
     * disconnected it always redraws.
     */
    public final void applyControlsTheme(boolean isDark, boolean fade) {
        if (!this.usbConnected || !Boolean.valueOf(isDark).equals(this.lastEdgeDark)) {
            this.lastEdgeDark = isDark;
            int backgroundColor = isDark ? Color.argb(220, 8, 10, 14) : Color.argb(230, 255, 255, 255);
            int strokeColor = isDark ? Color.argb(130, 255, 255, 255) : Color.argb(155, 0, 0, 0);
            View controlsDot = this.controlsDot;
            // Cancels a running fade before restarting it, so a quick second change does not leave
            // the alpha mid-animation.
            if (fade) {
                controlsDot.animate().cancel();
            }
            controlsDot.setBackground(UiStyle.createRoundedDrawable(backgroundColor, UiStyle.viewDpToPx(this, 4), strokeColor));
            // The fade from 0 to 0.72 over 120 ms is skipped while the panel is open.
            if (fade && this.controlsPanel.getVisibility() != View.VISIBLE) {
                controlsDot.setAlpha(0.0f);
                controlsDot.animate().alpha(0.72f).setDuration(120L).start();
            }
        }
    }

    /**
     * Ends a session started by startStreaming. It hides the cursor, stops sampling, resets input
     * and tells the desktop to leave trackpad mode, and with shouldNotifyServer it also runs
     * onSessionEnd and sends "stop" with the clock's value. It then stops the decoder once and
     * puts back the window's saved display mode and brightness.
     */
    public final void stopStreaming(boolean shouldNotifyServer) {
        Activity activity;
        Integer savedMode;
        if (this.overlayShown) {
            this.overlayShown = false;
            CursorView videoView = this.videoView;
            videoView.active = false;
            videoView.postInvalidateOnAnimation();
            this.sampling = false;
            this.handler.removeCallbacks(this.sampleRunnable);
            this.inputRouter.reset();
            // Sent even when shouldNotifyServer is false, so the desktop always leaves trackpad
            // mode when the session ends.
            this.client.sendTrackpadMode(false);
            if (shouldNotifyServer) {
                this.onSessionEnd.invoke();
                this.client.sendDisplayControl("stop", null, true, ((Number) this.clock.invoke()).longValue());
            }
            SecondScreenDecoder decoder = this.surfaceCallback;
            // The stopped flag makes this block run at most once per decoder, even if the view is
            // restarted.
            if (!decoder.stopped) {
                decoder.stopped = true;
                // A frame callback is registered only while a touch move is pending, so it is
                // removed only then.
                if (decoder.frameCallbackPosted) {
                    Choreographer.getInstance().removeFrameCallback(decoder.frameCallback);
                }
                decoder.frameCallbackPosted = false;
                decoder.pendingMove = null;
                decoder.releaseListener = null;
                decoder.decodeListener = null;
                // Drops every queued decoder task first, then puts the releaser at the front of
                // the queue, so no pending work runs on the decoder's handler before it.
                decoder.handler.removeCallbacksAndMessages(null);
                decoder.handler.postAtFrontOfQueue(new HandlerThreadReleaser(decoder, 0));
            }
            if (Build.VERSION.SDK_INT >= 23) {
                Context context = getContext();
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = null;
                }
                // savedDisplayMode is set only by startStreaming on API 23 and later with an
                // Activity context, so this restores exactly what that call changed.
                if (activity != null && (savedMode = this.savedDisplayMode) != null) {
                    int desiredMode = savedMode.intValue();
                    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                    WindowUtils.setPreferredDisplayModeId(params, desiredMode);
                    Float savedBrightness = this.savedScreenBrightness;
                    // A missing saved brightness is written as 0.0f.
                    ViewUtils.setScreenBrightness(params, savedBrightness != null ? savedBrightness.floatValue() : 0.0f);
                    activity.getWindow().setAttributes(params);
                    this.savedDisplayMode = null;
                    this.savedScreenBrightness = null;
                }
            }
        }
    }

    /**
     * Marks the session shown, once MainActivity has added the view: from now on stopStreaming acts
     * and the input mode reaches the desktop (the current one is sent now). From API 23 the window
     * also asks for the display mode with the highest refresh rate, up to 120 Hz, at the current
     * resolution (DisplayModeMatcher); the window's display mode and brightness are saved first,
     * and stopStreaming puts both back.
     */
    public final void startStreaming() {
        if (this.overlayShown) {
            return;
        }
        this.overlayShown = true;
        this.client.sendTrackpadMode(this.usesTrackpadInput);
        Context context = getContext();
        if (Build.VERSION.SDK_INT < 23 || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode best = display.getMode();
        DisplayModeMatcher sameSize = new DisplayModeMatcher(best);
        // Only modes accepted by sameSize qualify. For example, from a current 60 Hz mode with
        // same-size 90, 120 and 144 Hz modes, 90 and then 120 replace best, and 144 is skipped by
        // the 120 Hz cap.
        for (Display.Mode mode : display.getSupportedModes()) {
            if ((Boolean) sameSize.invoke(mode) && mode.getRefreshRate() > best.getRefreshRate() && mode.getRefreshRate() <= 120.0f) {
                best = mode;
            }
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Saved before the new mode is applied, so stopStreaming can restore the window's previous
        // preference.
        this.savedDisplayMode = params.preferredDisplayModeId;
        this.savedScreenBrightness = params.screenBrightness;
        WindowUtils.setPreferredDisplayModeId(params, best.getModeId());
        activity.getWindow().setAttributes(params);
    }

    /**
     * The desktop's cursor (media channel 5), drawn apart from the video (separateCursor). The
     * payload is big-endian: x and y as u16 across the streamed frame (0..65535), then a flags byte
     * (bit 0: visible, bit 1: a shape follows). A shape is the hotspot x and y and the frame width
     * and height in desktop pixels, the bitmap width and height (u16 each, bitmap at most
     * CURSOR_MAX_SIZE square), then width x height pixels as premultiplied R, G, B, A bytes; a 0x0
     * bitmap brings back the built-in arrow. Called on the reader thread: the position goes to the
     * CursorView's volatile fields, and a new shape is decoded here and set on the UI thread
     * (PostedTask kind 1).
     */
    public final void onCursorPacket(MediaPacket packet) {
        byte[] payload = packet.payload;
        CursorView cursor = this.videoView;
        // Packets too short for position and flags are dropped whole.
        if (payload.length < 5) {
            return;
        }
        int flags = payload[4] & 0xFF;
        // A shape flag without the full 17-byte header is ignored, but the position and visibility
        // below still apply.
        if ((flags & 2) != 0 && payload.length >= CURSOR_SHAPE_OFFSET) {
            int hotspotX = CursorView.readUInt16(payload, 5);
            int hotspotY = CursorView.readUInt16(payload, 7);
            int frameWidth = CursorView.readUInt16(payload, 9);
            int frameHeight = CursorView.readUInt16(payload, 11);
            int width = CursorView.readUInt16(payload, 13);
            int height = CursorView.readUInt16(payload, 15);
            // A zero width or height clears the custom shape on the UI thread. Otherwise the
            // pixels must all be present: a 32 by 32 shape needs 17 + 32 * 32 * 4 = 4113 bytes,
            // and shorter or oversized shapes are skipped.
            if (width == 0 || height == 0) {
                cursor.post(() -> {
                    cursor.preview = null;
                    cursor.invalidate();
                });
            } else if (width <= CURSOR_MAX_SIZE && height <= CURSOR_MAX_SIZE && frameWidth > 0 && frameHeight > 0
                    && payload.length >= CURSOR_SHAPE_OFFSET + width * height * 4) {
                int[] colors = new int[width * height];
                for (int i = 0; i < colors.length; i++) {
                    int offset = CURSOR_SHAPE_OFFSET + i * 4;
                    // Each pixel's color channels are unpremultiplied by its alpha before building
                    // an ARGB color, since Color.argb takes straight color values.
                    int alpha = payload[offset + 3] & 0xFF;
                    colors[i] = Color.argb(alpha, CursorView.unpremultiply(alpha, payload[offset] & 0xFF),
                            CursorView.unpremultiply(alpha, payload[offset + 1] & 0xFF), CursorView.unpremultiply(alpha, payload[offset + 2] & 0xFF));
                }
                // The bitmap is built on the calling thread; only the hand-off to the CursorView
                // is posted.
                Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
                cursor.post(new PostedTask(cursor, bitmap, hotspotX, hotspotY, frameWidth, frameHeight, 1));
            }
        }
        // Position and visibility are written for every accepted packet, after any shape work. The
        // redraw is requested with postInvalidateOnAnimation, which can be called from this
        // thread.
        cursor.cursorX = CursorView.readUInt16(payload, 0);
        cursor.cursorY = CursorView.readUInt16(payload, 2);
        cursor.active = (flags & 1) != 0;
        cursor.postInvalidateOnAnimation();
    }

    /**
     * Describes this screen for the desktop: pixel size oriented to match the current orientation,
     * density, frame rate, logical size in dp, orientation and device model. Before API 23 the
     * stream is scaled down and slowed. The final size and frame rate are also posted to the
     * decoder unless it has stopped.
     */
    public final NativeDisplayDescriptor computeStreamConfig() {
        int refreshHz;
        Context context = getContext();
        Object systemService = context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager windowManager = systemService instanceof WindowManager ? (WindowManager) systemService : null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scaleFactor = metrics.density;
        int physicalWidth = metrics.widthPixels;
        int physicalHeight = metrics.heightPixels;

        if (windowManager != null) {
            // API 30 and later take the current window bounds and cap the reported refresh rate at
            // 60. Older releases take the real display size and fall back to 60 Hz when the
            // display reports no rate.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowMetrics currentWindowMetrics = windowManager.getCurrentWindowMetrics();
                Rect bounds = currentWindowMetrics.getBounds();
                physicalWidth = bounds.width();
                physicalHeight = bounds.height();
                int rawHz = (int) DiscoveryProtocol.refreshRate(context);
                refreshHz = rawHz > 60 ? 60 : rawHz;
            } else {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);
                physicalWidth = realMetrics.widthPixels;
                physicalHeight = realMetrics.heightPixels;
                int displayHz = (int) display.getRefreshRate();
                refreshHz = displayHz > 0 ? displayHz : 60;
            }
        } else {
            refreshHz = 60;
        }

        int sdk = Build.VERSION.SDK_INT;
        String orientation;
        // Up to API 22 the stream is always landscape. Otherwise the configuration decides.
        if (sdk <= 22 || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        } else {
            orientation = "portrait";
        }

        String displayModel = Build.MANUFACTURER + " " + Build.MODEL;
        // Devices before Android 6.0 get a reduced stream
        boolean legacyStream = sdk < 23;
        boolean isLandscape = orientation.equals("landscape");
        // The long side becomes the width in landscape and the height in portrait, whatever order
        // the metrics report.
        int physicalShort = Math.min(physicalWidth, physicalHeight);
        int physicalLong = Math.max(physicalWidth, physicalHeight);
        int streamWidth = isLandscape ? physicalLong : physicalShort;
        int streamHeight = isLandscape ? physicalShort : physicalLong;

        // A non-positive or NaN density is replaced by 1 so the divisions below stay finite.
        if (!(scaleFactor > 0.0f)) {
            scaleFactor = 1.0f;
        }

        float widthPx = streamWidth;
        // For example, 2400 by 1080 at density 2.75 gives a logical size of 872 by 392, and each
        // side is at least 1.
        int logicalWidth = (int) (widthPx / scaleFactor);
        if (logicalWidth < 1) {
            logicalWidth = 1;
        }

        float heightPx = streamHeight;
        int logicalHeight = (int) (heightPx / scaleFactor);
        if (logicalHeight < 1) {
            logicalHeight = 1;
        }

        NativeDisplayDescriptor descriptor;
        if (!legacyStream) {
            // Modern streams are capped at 60 fps.
            int refreshFps = refreshHz > 60 ? 60 : refreshHz;
            descriptor = new NativeDisplayDescriptor(streamWidth, streamHeight, scaleFactor, refreshFps, logicalWidth, logicalHeight, orientation, displayModel);
        } else {
            // At most 960x540 with even dimensions, at most 24 fps
            float scale = Math.min(1.0f, Math.min(960.0f / widthPx, 540.0f / heightPx));
            // For example, 1280 by 720 gives scale 0.75 and 960 by 540, while 1280 by 800 gives
            // scale 0.675 and 864 by 540. The scale never exceeds 1, so small screens are not
            // enlarged.
            int scaledWidth = (int) (widthPx * scale);
            if (scaledWidth < 2) {
                scaledWidth = 2;
            }
            // Clearing the low bit makes each side even, so 863 becomes 862; the floor of 2 above
            // keeps the result at least 2.
            int evenWidth = scaledWidth - (scaledWidth & 1);
            int scaledHeight = (int) (heightPx * scale);
            if (scaledHeight < 2) {
                scaledHeight = 2;
            }
            int evenHeight = scaledHeight - (scaledHeight & 1);
            // Legacy streams are capped at 24 fps, and the density is multiplied by the same scale
            // so it matches the smaller pixel size.
            int refreshFps = refreshHz > 24 ? 24 : refreshHz;
            descriptor = new NativeDisplayDescriptor(evenWidth, evenHeight, scaleFactor * scale, refreshFps, logicalWidth, logicalHeight, orientation, displayModel);
        }

        // From API 35, when Build.HARDWARE matches this name ignoring case, the frame rate is
        // forced to 60. This replaces the caps above, including the legacy one.
        if (sdk >= 35 && StringsKt.equals(Build.HARDWARE, "qcom", true)) {
            descriptor = new NativeDisplayDescriptor(descriptor.width, descriptor.height, descriptor.scaleFactor, 60, descriptor.logicalWidth, descriptor.logicalHeight, descriptor.orientation, descriptor.deviceModel);
        }

        SecondScreenDecoder decoder = this.surfaceCallback;
        int width = descriptor.width;
        int height = descriptor.height;
        // Size and frame rate are queued on the decoder's handler in this order, and each is
        // skipped once the decoder has stopped or when its value is not positive.
        if (!decoder.stopped && width > 0 && height > 0) {
            decoder.handler.post(new SizeUpdater(decoder, width, height));
        }
        int framerate = descriptor.framerate;
        if (!decoder.stopped && framerate > 0) {
            decoder.handler.post(new TaskRunnable(decoder, framerate, 3));
        }
        return descriptor;
    }

    public final boolean getUsesTrackpadInput() {
        return this.usesTrackpadInput;
    }

    /**
     * Posts the next sampling step 450 ms later, but only while sampling is on. This is how the
     * loop continues after each copy.
     */
    public final void scheduleEdgeSample() {
        if (this.sampling) {
            androidx.activity.TimedRunnable viewRunnable = this.sampleRunnable;
            Handler handler = this.handler;
            handler.postDelayed(viewRunnable, 450L);
        }
    }

    /**
     * Switches between trackpad and direct-touch input. It restyles the two tabs, shows the
     * gesture hint only for trackpad, updates the surface's accessibility description and, when
     * asked and while a session is shown, tells the desktop.
     */
    public final void setTrackpadMode(boolean useTrackpad, boolean notifyServer) {
        // Pending gestures are dropped only on a real change, so choosing the active tab again
        // keeps a gesture in progress.
        if (this.usesTrackpadInput != useTrackpad) {
            this.inputRouter.reset();
        }
        this.usesTrackpadInput = useTrackpad;
        // The gesture hint applies to trackpad mode only.
        this.gestureHint.setVisibility(useTrackpad ? View.VISIBLE : View.GONE);
        TextView trackpadTab = this.trackpadTab;
        // -1 is opaque white for the selected tab; the other tab gets the muted gray.
        int trackpadTextColor = useTrackpad ? -1 : Color.rgb(142, 142, 148);
        trackpadTab.setTextColor(trackpadTextColor);
        TextView touchTab = this.touchTab;
        int touchTextColor = useTrackpad ? Color.rgb(142, 142, 148) : -1;
        touchTab.setTextColor(touchTextColor);
        trackpadTab.setBackground(UiStyle.createRoundedDrawable(useTrackpad ? Color.rgb(59, 60, 66) : 0, UiStyle.viewDpToPx(this, 6), 0));
        touchTab.setBackground(UiStyle.createRoundedDrawable(useTrackpad ? 0 : Color.rgb(59, 60, 66), UiStyle.viewDpToPx(this, 6), 0));
        // Without a shown session the mode is only stored; startStreaming sends it when the
        // session begins.
        if (notifyServer && this.overlayShown) {
            this.client.sendTrackpadMode(useTrackpad);
        }
        this.surfaceView.setContentDescription(useTrackpad ? "Second Screen trackpad. One finger click; hold one finger or use three fingers to drag; two fingers right-click and scroll." : "Second Screen direct touch input");
    }

    /**
     * Shows the loading overlay at full opacity with this message.
     */
    public final void setStatusText(String statusMessage) {
        // Any message that contains "disconnect", in any case, switches the title to the
        // reconnecting wording.
        boolean hasDisconnectKeyword = StringsKt.contains(statusMessage, "disconnect", true);
        this.titleText.setText(hasDisconnectKeyword ? "Reconnecting Second Screen" : "Connecting Second Screen");
        this.subtitleText.setText(statusMessage);
        // Cancels a running fade so an earlier hide animation cannot finish and hide the overlay
        // again.
        this.loadingOverlay.animate().cancel();
        this.loadingOverlay.setAlpha(1.0f);
        this.loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the sampling loop when USB is connected, the view is attached and the device is on
     * API 26 or later; it starts at most once while sampling is on. On older devices it only sets
     * the light handle style.
     */
    public final void startEdgeSampling() {
        boolean isAttached;
        int sdk = Build.VERSION.SDK_INT;
        // Before API 19 a non-null window token stands in for isAttachedToWindow.
        if (sdk >= 19) {
            isAttached = isAttachedToWindow();
        } else {
            isAttached = getWindowToken() != null;
        }
        if (this.usbConnected && isAttached && sdk >= 26) {
            if (!this.sampling) {
                this.sampling = true;
                this.handler.post(this.sampleRunnable);
                return;
            }
            return;
        }
        if (sdk < 26) {
            applyControlsTheme(false, false);
        }
    }

    /**
     * Updates everything tied to the USB link: cursor visibility, status dot color and title,
     * handle styling and sampling, the handle's accessibility text and the overlay message.
     */
    public final void setConnected(boolean connected, String statusMessage) {
        this.usbConnected = connected;
        if (!connected) {
            CursorView videoView = this.videoView;
            videoView.active = false;
            videoView.postInvalidateOnAnimation();
        }
        this.statusDot.setBackground(UiStyle.createRoundedDrawable(connected ? Color.rgb(48, 209, 88) : Color.rgb(255, 159, 10), UiStyle.viewDpToPx(this, 4), 0));
        this.titleLabel.setText(connected ? "SECOND SCREEN" : "USB RECONNECTING");
        if (connected) {
            // Clearing lastEdgeDark before applying the light style means the first sample
            // afterwards picks a style without a fade.
            this.lastEdgeDark = null;
            applyControlsTheme(false, false);
            startEdgeSampling();
        } else {
            // On disconnect sampling stops and the handle turns orange, a color the tone logic
            // never picks, to mark the lost link.
            this.sampling = false;
            this.handler.removeCallbacks(this.sampleRunnable);
            this.lastEdgeDark = null;
            this.controlsDot.setBackground(UiStyle.createRoundedDrawable(Color.argb(210, 255, 159, 10), UiStyle.viewDpToPx(this, 4), Color.argb(150, 0, 0, 0)));
        }
        String message = statusMessage;
        FrameLayout controlsButton = this.controlsButton;
        // When disconnected, the handle announces the given status message, or a default wait
        // message when none is given.
        String description = connected ? "Open Second Screen controls" : message == null ? "Waiting for the USB connection" : message;
        controlsButton.setContentDescription(description);
        if (!connected) {
            this.streamReady = false;
            // Resets the decoder's releasing flag whenever the link drops.
            this.surfaceCallback.releasing.set(false);
            setStatusText(message == null ? "Waiting for the USB connection\u2026" : message);
            return;
        }
        // Once the stream is ready a reconnect leaves the overlay alone; before that the message,
        // or the default waiting text, is shown.
        if (!this.streamReady) {
            if (message == null) {
                message = "Waiting for the desktop video stream\u2026";
            }
            setStatusText(message);
        }
    }

    /**
     * Moves the handle and panel so their centers sit 34% of the way down the band between the top
     * and bottom insets. For example, a 1080 px height with a 40 px top inset and no bottom inset
     * gives 40 + 0.34 * 1040 - 540 = -146.4 px. It does nothing before the first layout.
     */
    public final void updateControlsOffset() {
        if (getHeight() <= 0) {
            return;
        }
        int topInset = this.statusBarInset;
        int visibleHeight = (getHeight() - topInset) - this.bottomInset;
        if (visibleHeight < 0) {
            visibleHeight = 0;
        }
        // The centered gravity already puts the centers at half the height, so the translation
        // subtracts that half.
        float offset = (topInset + (((float) visibleHeight) * 0.34f)) - (((float) getHeight()) / 2.0f);
        this.controlsButton.setTranslationY(offset);
        this.controlsPanel.setTranslationY(offset);
    }

    /**
     * Resumes sampling on reattach if USB is still connected, since detaching stopped it.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.usbConnected) {
            startEdgeSampling();
        }
    }

    /**
     * Stops the loop before detaching, so no sampling step is left posted on the shared
     * main-thread handler.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.sampling = false;
        this.handler.removeCallbacks(this.sampleRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Fits the loading card to the new width and recomputes the handle offset for the new height.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        FrameLayout.LayoutParams cardLayoutParams;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0) {
            LinearLayout loadingCard = this.loadingCard;
            ViewGroup.LayoutParams cardParams = loadingCard.getLayoutParams();
            if (cardParams instanceof FrameLayout.LayoutParams) {
                cardLayoutParams = (FrameLayout.LayoutParams) cardParams;
            } else {
                cardLayoutParams = null;
            }
            if (cardLayoutParams != null) {
                // Card width is min(440 dp, max(width - 40 dp, 280 dp)). For example, a 360 dp
                // wide view gives 320 dp, and a 300 dp view still gets 280 dp.
                int maxCardWidth = UiStyle.viewDpToPx(this, 440);
                int availableWidth = width - UiStyle.viewDpToPx(this, 40);
                int minCardWidth = UiStyle.viewDpToPx(this, 280);
                if (availableWidth < minCardWidth) {
                    availableWidth = minCardWidth;
                }
                cardLayoutParams.width = Math.min(maxCardWidth, availableWidth);
                loadingCard.setLayoutParams(cardLayoutParams);
            }
        }
        updateControlsOffset();
    }
}
