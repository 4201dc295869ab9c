/*
 * Builds the whole screen by hand inside one FrameLayout. onCreate shows the modes pager if a
 * desktop token and URL are stored, and the pairing screen otherwise. showPairingScreen and
 * showModesUi each clear the frame and null the other screen's view fields, so every other method
 * null-checks before touching them. Overlays (control surface, lyrics, second screen, camera) are
 * added on top of the frame, and each matching close or stop method clears its field before
 * removing the view. The desktop client reports through the ControlPadListener methods, and media
 * frames may arrive on other threads. Second-screen polling, USB retries and the nearby-search
 * timeout are Runnables posted on the content view.
 */
package com.ralvovan.controlpad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.ralvovan.controlpad.model.ControlPadState;
import com.ralvovan.controlpad.model.ModelsKt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import animation.DiscoveryProtocol;
import app.core.StateHolder;
import compat.PermissionUtils;
import app.core.TaskRunnable;
import app.ui.PairingScreenClickListener;
import app.ui.AnimationTask;
import app.ui.CallbackTask;
import app.ui.CameraOverlayView;
import app.ui.CameraPanel;
import app.ui.ChainedComparator;
import app.ui.ClipboardChangeListener;
import app.ui.CompatHelper;
import app.ui.ControlCallbacks;
import app.ui.ControlPadAdapter;
import app.ui.ControlPadListener;
import app.ui.DesktopClient;
import app.ui.DesktopPickListener;
import app.ui.DialogClickListener;
import app.ui.DismissClearListener;
import app.ui.InterceptingScrollView;
import app.ui.LyricsView;
import app.ui.MainActionRunner;
import app.ui.MainActivityTask;
import app.ui.MediaPacket;
import app.ui.NearbyDesktop;
import app.ui.PageIndicatorView;
import app.ui.RewardClient;
import app.ui.SecondScreenView;
import app.ui.SelectionClickListener;
import app.ui.SettingsDialogListener;
import app.ui.ServiceDiscovery;
import app.ui.SortComparator;
import app.ui.SwitchTarget;
import app.ui.SystemUiVisibilityListener;
import app.ui.TrackpadView;
import app.ui.UiStyle;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/**
 * The one screen of the app. It shows the pairing screen until a desktop is paired, then the
 * modes pager (clock, music, system, deck, settings), and lays the lyrics, the control surface,
 * the USB second screen and the camera over it. The work itself is in the classes it joins.
 */
public final class MainActivity extends Activity implements ControlPadListener {
    // Kept on while the app is in front, so the remote does not sleep in the hand.
    public static int DEFAULT_SCREEN_FLAG = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    /**
     * Static, so it counts every onCreate across recreated instances of the activity; this file
     * only increments it.
     */
    public static int instanceCount;
    /**
     * Passed to requestPermissions for the camera and matched in onRequestPermissionsResult. The
     * microphone request uses PermissionUtils.RECORD_AUDIO_REQUEST, which is how the two results
     * are told apart.
     */
    static final int CAMERA_PERMISSION_REQUEST = 4180;

    /**
     * Taken from the application object in onCreate, so the connection outlives any one instance
     * of the activity.
     */
    public DesktopClient client;
    public StateHolder monetization;
    public ServiceDiscovery discovery;
    public FrameLayout content;
    /**
     * The initial empty state is replaced in onCreate by the application's state object.
     * onStateChanged and enterDemoMode replace it later, and onReset swaps in a fresh empty one.
     */
    public ControlPadState state = new ControlPadState();
    public LyricsView lyricsView;
    public CompatHelper storeUpdates;
    /**
     * While true, onStateChanged drops desktop states and onStatus leaves the modes header alone,
     * so the demo state stays on screen. In this file only onReset sets it back to false.
     */
    public boolean demoMode;

    public CameraOverlayView cameraView;
    /**
     * Holds the desktop's camera command while the permission dialog is open. startCamera replays
     * it once permission is granted.
     */
    public JsonObject pendingCameraRequest;
    public boolean cameraStopped;
    public boolean permissionRequested;
    /**
     * Set by stopCamera and cleared when a camera start begins. A permission grant that arrives
     * after the camera was stopped therefore opens nothing.
     */
    public boolean sessionStopped;

    public SecondScreenView secondScreenView;
    /**
     * True from startStreaming until the first video frame arrives. markSecondScreenActive then
     * moves the view to secondScreenActive.
     */
    public boolean secondScreenPending;
    public boolean secondScreenConnected;
    public boolean secondScreenActive;
    public boolean secondScreenStopRequested;
    public boolean usbReconnecting;
    public boolean reconnectScheduled;
    public boolean usbWaitFinished;
    /**
     * Both deadlines are SystemClock.elapsedRealtime values in milliseconds. That clock keeps
     * counting through deep sleep and ignores wall-clock changes.
     */
    public long secondScreenDeadline;
    public long reconnectDeadline;
    /**
     * A single Runnable instance, so that removeCallbacks in stopSecondScreen,
     * scheduleSecondScreenReconnect and onDestroy can cancel whatever copy is pending.
     */
    public final Runnable reconnectRunnable = this::retrySecondScreen;
    public AlertDialog entitlementDialog;

    /**
     * Written by onInsets and read by applyInsets. They survive screen rebuilds, so a freshly
     * built pairing screen or pager gets the current insets at once.
     */
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;

    public TrackpadView controlSurface;
    public View discoveryLayout;
    /**
     * Sorted copy stored by updateDiscoveredList even while the pairing screen is not shown.
     * showSwitchDialog and the next pairing screen use the last results.
     */
    public List<NearbyDesktop> nearbyDesktops = new ArrayList<>();
    public String selectedDesktopId;
    public boolean manualPairingActive;
    public boolean pairingInProgress;
    public int pairingAttempt;
    /**
     * Fingerprint of what the nearby rows currently show. showPairingScreen clears it so that the
     * new, empty row list is always filled.
     */
    public String lastDiscoveredKey = "";
    /**
     * Bumped by each startNearbySearch, and its value travels with that search's delayed timeout
     * task.
     */
    public int searchGeneration;
    public boolean noComputersFound;
    public boolean usbConnected;
    public boolean awaitingDesktops = true;
    public int desktopsVersion;
    public boolean pairAgainRequested;
    public boolean usbPairingPending;
    public boolean pairingPromptShown;
    /**
     * Holds the message or switch dialog shown last. A new one replaces the reference without
     * dismissing the old one.
     */
    public Dialog dialog;

    public ViewPager2 modesPager;
    public ControlPadAdapter modesAdapter;
    PageIndicatorView pageIndicator;
    LinearLayout nearbyList;
    TextView pairingStatus;
    ClipboardChangeListener clipboardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceCount++;
        // Adds the keep-screen-on window flag held in the static field.
        getWindow().addFlags(DEFAULT_SCREEN_FLAG);
        WingDeckApplication application = (WingDeckApplication) getApplication();
        client = application.getClient();
        // The state object belongs to the application, so a recreated activity starts from the
        // last state the desktop sent.
        state = application.controlPadState;
        content = new FrameLayout(this);
        content.setBackgroundColor(Color.rgb(16, 16, 18));
        setContentView(content);
        content.setOnApplyWindowInsetsListener(this::onInsets);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));

        // The reward client is handed to the state holder that the modes adapter and the camera
        // permission path read from (remainingSeconds).
        monetization = new StateHolder(this, new RewardClient(this));
        // The reward holder refreshes the modes header whenever its entitlement changes.
        monetization.primary = new CallbackTask(this, 4, null);
        storeUpdates = new CompatHelper(this, new MainActionRunner(9, this));
        discovery = new ServiceDiscovery(this, new ControlCallbacks(0, this));

        // The clipboard service can be absent. The listener is kept in a field so onDestroy can
        // remove the same instance.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboardListener = new ClipboardChangeListener(this);
            clipboard.addPrimaryClipChangedListener(clipboardListener);
        }
        // Set only after client, discovery and the clipboard listener exist, so anything reaching
        // the activity through the application finds them built.
        application.mainActivity = this;

        // A stored desktop goes straight to the modes; otherwise the nearby search starts.
        if (client.getDesktopToken() != null && !client.desktopUrl.isEmpty()) {
            // The pager is built before the reconnect starts, so status and state callbacks from
            // the reconnect have a modes adapter to update.
            showModesUi();
            client.reconnectIfNeeded();
        } else {
            showPairingScreen(application.connectionStatus);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is applied again on each resume, because the system can clear these flags
        // while the activity is in the background.
        hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        WingDeckApplication application = (WingDeckApplication) getApplication();
        // Cleared only if it still points here. A newer instance that already registered itself
        // keeps its reference.
        if (application.mainActivity == this) {
            application.mainActivity = null;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboardListener != null) {
            clipboard.removePrimaryClipChangedListener(clipboardListener);
        }
        // Teardown stops discovery and the camera. It also stops the second screen with
        // notifyDesktop true, so the desktop is told, and cancels the reconnect loop so
        // retrySecondScreen cannot run on a destroyed activity.
        discovery.stopDiscovery();
        stopCamera();
        if (secondScreenView != null) {
            stopSecondScreen(true);
        }
        content.removeCallbacks(reconnectRunnable);
        super.onDestroy();
    }

    /**
     * Returns the insets unconsumed. The stored values are applied in a task posted on the content
     * view rather than inside the inset dispatch.
     */
    private WindowInsets onInsets(View view, WindowInsets insets) {
        insetLeft = insets.getSystemWindowInsetLeft();
        insetTop = insets.getSystemWindowInsetTop();
        insetRight = insets.getSystemWindowInsetRight();
        insetBottom = insets.getSystemWindowInsetBottom();
        content.post(new MainActivityTask(2, this));
        return insets;
    }

    // Hands the safe insets to what is on screen.
    public void applyInsets() {
        // Each target is null-checked, because only one of the pager and the pairing layout exists
        // at a time, and the lyrics overlay is optional.
        if (modesAdapter != null) {
            modesAdapter.applyInsets(insetLeft, insetRight, insetBottom);
        }
        if (lyricsView != null) {
            lyricsView.setPadding(insetLeft, 0, insetRight, insetBottom);
        }
        if (discoveryLayout != null) {
            // The pairing layout pads by the system inset plus a 24 dp margin. For example, at
            // density 2.0 with a 48 px top inset, the top padding is 48 + 48 = 96 px.
            discoveryLayout.setPadding(insetLeft + dp(24), insetTop + dp(24), insetRight + dp(24), insetBottom + dp(24));
        }
    }

    public void hideSystemUi() {
        View decor = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars. The LAYOUT flags lay content
        // out as if the bars were gone, so the views do not jump when the bars reappear briefly.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public void showMessage(String title, String message) {
        showMessage(title, message, null, null);
    }

    // With an action label, the message also gets that button beside OK.
    public void showMessage(String title, String message, String actionLabel, DialogInterface.OnClickListener action) {
        // No dialog is built for an activity that is finishing, because its window is going away.
        if (isFinishing()) {
            return;
        }
        AlertDialog messageDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null)
                .setNeutralButton(actionLabel, action).create();
        messageDialog.setOnDismissListener(new DismissClearListener(this));
        // Kept so other code can reach the open dialog. DismissClearListener is attached to each
        // dialog's dismissal.
        dialog = messageDialog;
        messageDialog.show();
    }

    // Second-screen start polling: MainActivityTask 1 reschedules itself through this.
    public void scheduleRefresh(long delayMs) {
        // Removing the pending copy first leaves at most one refresh queued. Two calls with 0 and
        // 300 ms keep only the 300 ms run.
        content.removeCallbacks(refreshTask);
        content.postDelayed(refreshTask, delayMs);
    }

    /**
     * An instance field initializer, so it exists before onCreate even though it is declared below
     * its first use.
     */
    private final Runnable refreshTask = new MainActivityTask(1, this);

    // --- The pairing screen -------------------------------------------------------------------

    public void showPairingScreen(String status) {
        // The overlays are closed and the modes fields nulled. Without nulling modesAdapter, the
        // guard in showModesUi would later refuse to rebuild the pager.
        closeControlSurface();
        removeLyrics();
        modesPager = null;
        modesAdapter = null;
        pageIndicator = null;
        content.removeAllViews();

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = text("WingDeck", 28, Color.WHITE);
        title.setTypeface(DiscoveryProtocol.boldTypeface(this));
        container.addView(title);
        // Locale.ROOT keeps upper-casing independent of the device language. A null status shows
        // as blank text.
        pairingStatus = text(status == null ? "" : status.toUpperCase(Locale.ROOT), 12, Color.rgb(160, 160, 168));
        container.addView(pairingStatus);

        container.addView(text("Nearby computers", 16, Color.WHITE), margins(0, 20));
        TextView nearbyStatus = text("Searching for computers\u2026", 14, Color.rgb(200, 200, 206));
        // Tags let code that holds only the container find these views. This file looks up
        // nearby-status by tag in startNearbySearch and updateDiscoveredList.
        nearbyStatus.setTag("nearby-status");
        container.addView(nearbyStatus);
        nearbyList = new LinearLayout(this);
        nearbyList.setOrientation(LinearLayout.VERTICAL);
        container.addView(nearbyList, margins(0, 8));
        container.addView(button("Search again", new PairingScreenClickListener(0, this)), margins(0, 8));

        TextView selected = text("Select a computer", 16, Color.rgb(160, 160, 168));
        selected.setTag("selected-desktop");
        container.addView(selected, margins(0, 20));
        EditText address = new EditText(this);
        address.setTag("desktop-address");
        address.setHint("192.168.1.20:4177");
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The address field starts hidden. It and the manual button are passed to
        // DesktopPickListener, which receives the container and Pair button too.
        address.setVisibility(View.GONE);
        container.addView(address);
        EditText code = new EditText(this);
        code.setTag("pairing-code");
        code.setHint("6-digit code");
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        container.addView(code);

        Button pair = button("Pair", new DialogClickListener(this, address, code));
        pair.setTag("pair-button");
        // Pair starts disabled and dimmed to 45% opacity until something else in the screen's
        // listeners enables it.
        pair.setEnabled(false);
        pair.setAlpha(0.45f);
        Button manual = button("Can't find your computer?", null);
        manual.setOnClickListener(new DesktopPickListener(this, address, manual, container, pair, 0));
        container.addView(manual);
        container.addView(pair, margins(0, 8));

        container.addView(button("Try demo", new PairingScreenClickListener(1, this)), margins(0, 24));
        container.addView(button("Demo settings", new PairingScreenClickListener(2, this)));
        container.addView(button("Get the latest version", new PairingScreenClickListener(3, this)));

        InterceptingScrollView scroll = new InterceptingScrollView(this);
        scroll.addView(container);
        // discoveryLayout is the inner container, not the scroll view, so applyInsets pads the
        // scrolling content itself.
        discoveryLayout = container;
        manualPairingActive = false;
        selectedDesktopId = null;
        pairingInProgress = false;
        lastDiscoveredKey = "";
        content.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applyInsets();
        // Rows are filled first from results kept since the last search, and only then does a
        // fresh search start.
        updateDiscoveredList(nearbyDesktops);
        // Whoever opens the pairing screen (start, reset, Exit Demo) gets a fresh nearby search.
        startNearbySearch();
        discovery.restart();
    }

    // Starts a new search generation; its timeout says so when nothing turns up.
    public void startNearbySearch() {
        searchGeneration++;
        noComputersFound = false;
        awaitingDesktops = true;
        // The pairing layout may already be gone, for example after showModesUi, in which case
        // only the counters and the timeout are set.
        TextView status = discoveryLayout == null ? null : (TextView) discoveryLayout.findViewWithTag("nearby-status");
        if (status != null) {
            // When earlier results are still known, the count is shown instead of "Searching".
            status.setText(nearbyDesktops.isEmpty() ? "Searching for computers\u2026" : nearbyStatusText());
        }
        // Each search posts its own 6 s timeout carrying the generation number. An older timeout
        // still fires, but with an outdated number.
        content.postDelayed(new TaskRunnable(searchGeneration, this), 6000L);
    }

    private String nearbyStatusText() {
        int count = nearbyDesktops.size();
        // Singular only for exactly one. For example, 3 gives "3 computers nearby". The callers
        // use it only when the list is non-empty.
        return count == 1 ? "1 computer nearby" : count + " computers nearby";
    }

    public void updateDiscoveredList(List<NearbyDesktop> desktops) {
        // Sorting a copy leaves the caller's list untouched. The sorted list is stored before the
        // screen check, so it is kept even while the modes are shown.
        List<NearbyDesktop> sorted = new ArrayList<>(desktops);
        Collections.sort(sorted, new SortComparator(2));
        nearbyDesktops = sorted;
        if (discoveryLayout == null || nearbyList == null) {
            return;
        }
        StringBuilder key = new StringBuilder(String.valueOf(selectedDesktopId)).append('|').append(noComputersFound);
        for (NearbyDesktop desktop : sorted) {
            key.append('|').append(desktop.id).append(';').append(desktop.name).append(';').append(desktop.url);
        }
        // The rows are rebuilt only when what they show changed.
        if (key.toString().equals(lastDiscoveredKey)) {
            return;
        }
        lastDiscoveredKey = key.toString();
        nearbyList.removeAllViews();
        LinearLayout container = (LinearLayout) discoveryLayout;
        for (NearbyDesktop desktop : sorted) {
            boolean selected = desktop.id.equals(selectedDesktopId);
            // A stored credential for the same id adds the "paired" marker to the row and is
            // handed to the row's click listener.
            TrustedDesktopCredential credential = client.findTrustedDesktop(desktop.id);
            Button row = button(desktop.name + "\n" + desktop.url + (credential != null ? "  \u2022  paired" : ""), null);
            row.setAllCaps(false);
            row.setTag("nearby-" + desktop.id);
            // The selected row gets a green fill with the accent-green border; the others use the
            // card colors. The corner radius is 12 dp.
            row.setBackground(UiStyle.createRoundedDrawable(selected ? Color.rgb(38, 92, 64) : UiStyle.cardBackground, dp(12), selected ? UiStyle.accentGreen : UiStyle.cardBorder));
            row.setOnClickListener(new DesktopPickListener(this, desktop.id, credential, container, desktop, 1));
            nearbyList.addView(row, margins(0, 6));
        }
        // With results, the count is shown. With none, "Searching" is shown only until the search
        // is flagged as empty, so the text set after the timeout is not overwritten.
        TextView status = (TextView) discoveryLayout.findViewWithTag("nearby-status");
        if (status != null && !sorted.isEmpty()) {
            status.setText(nearbyStatusText());
        } else if (status != null && !noComputersFound) {
            status.setText("Searching for computers\u2026");
        }
    }

    // --- The modes ------------------------------------------------------------------------------

    public void showModesUi() {
        // Returns if the pager already exists, so repeated calls (USB pairing, demo mode) keep the
        // current pager. Callers that need new state apply it themselves.
        if (modesAdapter != null) {
            return;
        }
        // The pairing references are nulled so updateDiscoveredList and onStatus stop writing to
        // views that were removed.
        content.removeAllViews();
        discoveryLayout = null;
        nearbyList = null;
        pairingStatus = null;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        modesAdapter = new ControlPadAdapter(this, client, monetization,
                new MainActionRunner(8, this), new MainActionRunner(11, this), new MainActionRunner(12, this),
                new MainActionRunner(13, this), new MainActionRunner(14, this), new MainActionRunner(7, this),
                new ControlCallbacks(1, this), new MainActionRunner(16, this), new MainActionRunner(17, this),
                new MainActionRunner(18, this), new MainActionRunner(9, this));
        // The header starts from the application's last connection status instead of waiting for
        // the next onStatus.
        modesAdapter.status = ((WingDeckApplication) getApplication()).connectionStatus;
        modesPager = new ViewPager2(this);
        modesPager.setTag("modes-pager");
        modesPager.setAdapter(modesAdapter);
        pageIndicator = new PageIndicatorView(this);
        // Keeps the dot indicator in step with swipes. The null check covers callbacks arriving
        // after pageIndicator was nulled.
        modesPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (pageIndicator != null) {
                    pageIndicator.selectedPage = position;
                    pageIndicator.invalidate();
                }
            }
        });
        // Weight 1 with zero height lets the pager take all the height except the indicator's 20
        // dp strip.
        root.addView(modesPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(pageIndicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
        content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        modesAdapter.applyState(state);
        modesAdapter.updateHeader();
        applyInsets();
    }

    public void enterDemoMode() {
        demoMode = true;
        discovery.stopDiscovery();
        // Demo data replaces the live state. onStateChanged ignores the desktop from here on,
        // because demoMode is set first.
        state = ModelsKt.demoState();
        showModesUi();
        // Applied again because showModesUi returns early when the pager already exists and would
        // not show the demo state.
        modesAdapter.applyState(state);
        modesAdapter.updateHeader();
    }

    public void showSwitchDialog() {
        String activeId = client.prefs.getString("active-desktop-id");
        List<TrustedDesktopCredential> credentials = new ArrayList<>(client.loadTrustedDesktops());
        Collections.sort(credentials, new SortComparator(1));
        List<SwitchTarget> targets = new ArrayList<>();
        // Each stored credential is matched to a nearby result by id. If several results share the
        // id, the last one wins.
        for (TrustedDesktopCredential credential : credentials) {
            NearbyDesktop nearby = null;
            for (NearbyDesktop desktop : nearbyDesktops) {
                if (desktop.id.equals(credential.getId())) {
                    nearby = desktop;
                }
            }
            // A desktop that is not nearby is built from the stored credential, with its URL as
            // the only address.
            NearbyDesktop desktop = nearby != null ? nearby
                    : new NearbyDesktop(credential.getId(), credential.getName(), credential.getUrl(), CollectionsKt.listOf(credential.getUrl()));
            targets.add(new SwitchTarget(desktop, credential, credential.getId().equals(activeId), nearby != null));
        }
        // Active first, then the ones found nearby, then by name.
        Collections.sort(targets, new ChainedComparator(0, new ChainedComparator(1, new SortComparator(0))));
        // With no stored credentials, a message offers pairing instead of an empty list.
        if (targets.isEmpty()) {
            showMessage("Switch Computer", "No paired computers yet. Pair one from the pairing screen.",
                    "Pair New Computer", new SettingsDialogListener(this, 3));
            return;
        }
        CharSequence[] labels = new CharSequence[targets.size()];
        for (int index = 0; index < labels.length; index++) {
            SwitchTarget target = targets.get(index);
            // The active desktop is labelled "(current)" even when it is also nearby. "(nearby)"
            // marks only the other desktops that were found.
            labels[index] = target.desktop.name + (target.active ? "  (current)" : target.discovered ? "  (nearby)" : "");
        }
        AlertDialog switchDialog = new AlertDialog.Builder(this).setTitle("Switch Computer")
                .setItems(labels, new SelectionClickListener(targets, 1, this))
                .setNeutralButton("Pair New Computer", new SettingsDialogListener(this, 3))
                .setNegativeButton("Cancel", null).create();
        switchDialog.setOnDismissListener(new DismissClearListener(this));
        dialog = switchDialog;
        switchDialog.show();
    }

    // --- Overlays ----------------------------------------------------------------------------------

    public void openControlSurface(String mode) {
        // Any open surface is removed first, so at most one exists.
        closeControlSurface();
        String activeId = client.prefs.getString("active-desktop-id");
        // The active desktop's name goes into the surface header. More than one stored credential
        // tells the surface that switching is possible.
        TrustedDesktopCredential active = activeId == null ? null : client.findTrustedDesktop(activeId);
        String platform = state.getDesktopPlatform() == null ? "" : state.getDesktopPlatform();
        TrackpadView view = new TrackpadView(this, client, platform, active == null ? null : active.getName(),
                client.loadTrustedDesktops().size() > 1, mode, new MainActionRunner(19, this),
                new ControlCallbacks(2, this), new MainActionRunner(20, this));
        controlSurface = view;
        // The surface is added invisible and fully transparent. The AnimationTask is posted so it
        // runs after the view has been attached and laid out.
        view.setAlpha(0f);
        view.setVisibility(View.INVISIBLE);
        // Opened straight into the gamepad, the surface never switches into controller mode (where
        // gamepad mode is turned on), so the desktop is told here; closing the surface turns it off.
        if ("controller".equals(mode)) {
            client.setGamepadMode(true);
        }
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.post(new AnimationTask(this, view, 0));
    }

    public void closeControlSurface() {
        TrackpadView view = controlSurface;
        if (view == null) {
            return;
        }
        controlSurface = null;
        content.removeView(view);
        // Orientation is handed back to the system, in case the surface had requested one.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void removeLyrics() {
        if (lyricsView != null) {
            content.removeView(lyricsView);
            lyricsView = null;
        }
    }

    public void startSecondScreen(boolean userInitiated) {
        // A second call while a view exists does nothing, so streaming is never started twice.
        if (secondScreenView != null) {
            return;
        }
        // Opening a screen clears an earlier phone-side stop request, so the desktop's display
        // reports are accepted again.
        secondScreenStopRequested = false;
        String platform = state.getDesktopPlatform() == null ? "" : state.getDesktopPlatform();
        SecondScreenView view = new SecondScreenView(this, client, platform, new MainActionRunner(3, this),
                new MainActionRunner(22, this), new MainActionRunner(3, this));
        secondScreenView = view;
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.startStreaming();
        secondScreenPending = true;
        secondScreenConnected = false;
        usbWaitFinished = false;
        // The desktop gets 24 s to start the display once the view is up.
        secondScreenDeadline = SystemClock.elapsedRealtime() + 24_000L;
        applyInsets();
        // A start the user asked for polls at once; any other start polls after 300 ms.
        scheduleRefresh(userInitiated ? 0L : 300L);
    }

    public void stopSecondScreen(boolean notifyDesktop) {
        SecondScreenView view = secondScreenView;
        // A stop the phone asks for stays asked for: a later report that the desktop's display is
        // active gets another stop (DesktopClient) instead of a new screen, until one is opened.
        secondScreenStopRequested = notifyDesktop;
        // Flags and both Runnables are cleared before the null check. A stop with no view still
        // cancels pending polls and retries.
        secondScreenPending = false;
        secondScreenConnected = false;
        secondScreenActive = false;
        usbReconnecting = false;
        reconnectScheduled = false;
        content.removeCallbacks(refreshTask);
        content.removeCallbacks(reconnectRunnable);
        if (view == null) {
            return;
        }
        // The field is cleared before stopStreaming, so anything that runs during the stop already
        // sees no second screen.
        secondScreenView = null;
        view.stopStreaming(notifyDesktop);
        content.removeView(view);
        hideSystemUi();
    }

    public void scheduleSecondScreenReconnect(long delayMs) {
        // Stays true until retrySecondScreen runs and clears it.
        reconnectScheduled = true;
        content.removeCallbacks(reconnectRunnable);
        content.postDelayed(reconnectRunnable, delayMs);
    }

    // While the USB link is lost the second screen waits up to the deadline, retrying every 1.2 s.
    void retrySecondScreen() {
        // Cleared on entry, because this run is the scheduled one.
        reconnectScheduled = false;
        // The loop ends quietly if the reconnect phase is over or the screen was closed.
        if (!usbReconnecting || secondScreenView == null) {
            return;
        }
        if (SystemClock.elapsedRealtime() >= reconnectDeadline) {
            stopSecondScreen(false);
            showMessage("Second Screen Disconnected", "The USB connection did not come back. Reconnect the cable and open Second Screen again.");
            return;
        }
        // When the link is back, the screen returns to the pending phase and must show video
        // before the same reconnect deadline. Polling restarts at once.
        if (client.usbTransport.getConnected()) {
            secondScreenConnected = false;
            secondScreenPending = true;
            secondScreenDeadline = reconnectDeadline;
            scheduleRefresh(0L);
        } else {
            // Otherwise the client is asked to resume the USB link, and the next check comes 1.2 s
            // later.
            client.resumeUsb();
        }
        // Rescheduled in both branches. Only the deadline, a stop or the end of the reconnect
        // phase ends the loop, with checks about every 1.2 s.
        scheduleSecondScreenReconnect(1_200L);
    }

    public void startCamera(JsonObject request, boolean userInitiated) {
        if (cameraView != null) {
            // An open camera takes the new command directly instead of being rebuilt.
            if (request != null) {
                cameraView.handleCommand(request);
            }
            return;
        }
        // From API 23 the camera permission is asked at run time. The request is parked and
        // sessionStopped cleared, so the grant in onRequestPermissionsResult can start the camera.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCameraRequest = request;
            permissionRequested = true;
            sessionStopped = false;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        cameraStopped = false;
        sessionStopped = false;
        permissionRequested = false;
        pendingCameraRequest = null;
        // The close callback is a Kotlin function type, so the lambda returns Unit.INSTANCE after
        // stopping the camera.
        CameraOverlayView view = new CameraPanel(this, client, new MainActionRunner(5, this),
                new MainActionRunner(2, this), () -> {
                    stopCamera();
                    return Unit.INSTANCE;
                }, new ControlCallbacks(3, this));
        cameraView = view;
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (request != null) {
            view.handleCommand(request);
        }
    }

    public void stopCamera() {
        CameraOverlayView view = cameraView;
        // The parked request is dropped and sessionStopped set even when no camera is open. A
        // permission answer still pending then starts nothing.
        pendingCameraRequest = null;
        sessionStopped = true;
        if (view == null) {
            return;
        }
        cameraView = null;
        view.release();
        content.removeView(view);
        // Orientation is released, as in closeControlSurface.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void hideCamera() {
        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts. An empty array, as when the request is interrupted, is
        // treated as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PermissionUtils.RECORD_AUDIO_REQUEST) {
            if (cameraView != null) {
                // The microphone answer belongs to the open camera. It is dropped if the camera
                // has closed.
                cameraView.onAudioPermissionResult(granted);
            }
            return;
        }
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        JsonObject request = pendingCameraRequest;
        if (granted && !sessionStopped) {
            // userInitiated true marks the start as coming from the user's own grant.
            startCamera(request, true);
        } else {
            permissionRequested = false;
            pendingCameraRequest = null;
            if (!granted) {
                // On denial, the desktop gets a camera state report before the message with a
                // Settings shortcut appears. A grant after stopCamera only clears the parked
                // request.
                client.sendCameraState(false, true, monetization.remainingSeconds(), false, null);
                showMessage("Camera Unavailable", "Allow camera access to use this phone as a webcam.",
                        "Settings", new SettingsDialogListener(this, 0));
            }
        }
    }

    /**
     * Media frames from the desktop, from the USB reader thread or the WebSocket: channel 3 is the
     * second screen's video, 5 its cursor, and 6 the desktop's audio for the camera's speaker.
     */
    public void onMediaFrame(MediaPacket packet) {
        switch (packet.header.channel) {
            case 3: {
                SecondScreenView view = secondScreenView;
                if (view != null) {
                    // This method can run off the main thread, so the state change is posted. The
                    // video packet is handed to the surface callback directly.
                    if (secondScreenPending) {
                        content.post(this::markSecondScreenActive);
                    }
                    view.surfaceCallback.submitPacket(packet);
                }
                return;
            }
            case 5: {
                SecondScreenView view = secondScreenView;
                if (view != null) {
                    view.onCursorPacket(packet);
                }
                return;
            }
            case 6: {
                CameraOverlayView camera = cameraView;
                byte[] payload = packet.payload;
                // The payload must be longer than the 12-byte sub-header, so at least one PCM byte
                // follows.
                if (camera != null && payload.length > 12) {
                    // The same 12-byte sub-header as the microphone's: rate, channels, format,
                    // reserved, then the audio session id.
                    ByteBuffer header = ByteBuffer.wrap(payload, 0, 12);
                    // ByteBuffer reads big-endian by default. The session id is bytes 8 to 11 of
                    // the payload.
                    int sessionId = header.getInt(8);
                    // For example, a 972-byte payload yields 960 PCM bytes.
                    byte[] pcm = new byte[payload.length - 12];
                    System.arraycopy(payload, 12, pcm, 0, pcm.length);
                    camera.audio.offerSpeakerPcm(sessionId, pcm);
                }
                return;
            }
            default:
        }
    }

    void markSecondScreenActive() {
        // Several posts can queue before the first runs. The recheck makes only the first one
        // switch the view to connected.
        if (secondScreenView != null && secondScreenPending) {
            secondScreenPending = false;
            secondScreenActive = true;
            secondScreenView.setConnected(true, null);
        }
    }

    public void sendClipboardToDesktop() {
        if (!client.isClipboardSharingEnabled()) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the clip is read. coerceToText also turns URI and intent items
        // into text.
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        // A clip that came from the desktop is not echoed back to it.
        if (text == null || text.length() == 0 || Objects.equals(text.toString(), client.clipboardText)) {
            return;
        }
        // A fresh random id is stored with the text, so a later copy of the same text is
        // recognized as already sent.
        String id = UUID.randomUUID().toString();
        client.clipboardId = id;
        client.clipboardText = text.toString();
        client.sendMessage(DesktopClient.Companion.clipboardUpdate(id, text.toString()));
    }

    public void onUsbPaired() {
        Toast.makeText(this, "Paired over USB", Toast.LENGTH_SHORT).show();
        // Moves from the pairing screen to the modes unless already there or in demo mode. The
        // reconnect request is made in every case.
        if (modesAdapter == null && !demoMode) {
            discovery.stopDiscovery();
            showModesUi();
        }
        client.reconnectIfNeeded();
    }

    // View Premium shows the settings page, whose Premium card buys it through the store's billing
    // service.
    public void openPremium() {
        // Runs the settings listener directly with no dialog and button index 0.
        new SettingsDialogListener(this, 1).onClick(null, 0);
    }

    public void watchAdForSecondScreen() {
        showMessage("No Ad Available", "Rewarded ads are not available in this edition.");
    }

    // --- ControlPadListener ------------------------------------------------------------------------

    @Override
    public void onStatus(String status) {
        // The USB flag is refreshed on every status report, whatever the status is.
        usbConnected = client.usbTransport.getConnected();
        if ("USB Pairing Required".equals(status)) {
            usbPairingPending = true;
            // The USB pairing prompt appears once per activity instance, because nothing in this
            // file resets the flag.
            if (!pairingPromptShown) {
                pairingPromptShown = true;
                showMessage("USB Pairing Required", "Approve this device in WingDeck on the computer to pair over USB.");
            }
        }
        if (pairingStatus != null) {
            pairingStatus.setText(status.toUpperCase(Locale.ROOT));
        }
        // The demo header keeps its own status.
        if (modesAdapter != null && !demoMode) {
            modesAdapter.status = status;
            modesAdapter.updateHeader();
        }
        if (controlSurface != null) {
            String activeId = client.prefs.getString("active-desktop-id");
            TrustedDesktopCredential active = activeId == null ? null : client.findTrustedDesktop(activeId);
            // The surface header counts as connected only for the exact status "Connected".
            controlSurface.updateHeader("Connected".equals(status), active == null ? null : active.getName());
        }
    }

    @Override
    public void onStateChanged(ControlPadState state) {
        if (demoMode) {
            return;
        }
        this.state = state;
        if (modesAdapter != null) {
            modesAdapter.applyState(state);
        }
        if (lyricsView != null) {
            // Lyrics are rebound from the same state, together with the music info.
            lyricsView.bind(state.getLyrics(), state.getMusic());
        }
    }

    @Override
    public void onTextReceived(String text, String updateId) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        // Recorded first, so the clip change it causes is not sent back.
        client.clipboardId = updateId;
        client.clipboardText = text;
        // The clip label is fixed text. Only the plain text itself is shared.
        clipboard.setPrimaryClip(ClipData.newPlainText("WingDeck", text));
    }

    @Override
    public void onReset() {
        demoMode = false;
        // Overlays are stopped without notifying the desktop, and the state is reset before the
        // pairing screen is built.
        stopCamera();
        stopSecondScreen(false);
        state = new ControlPadState();
        showPairingScreen("Disconnected");
    }

    @Override
    public void onActionResult(boolean success, String message) {
        if (message != null) {
            // Failures stay on screen longer than successes. A null message shows nothing.
            Toast.makeText(this, message, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGamepadStatus(boolean available, String message) {
        if (!available) {
            // Unavailability gets a dialog, with fallback text when the desktop sent none.
            // Availability shows a toast only when a message came with it.
            showMessage("Gamepad Unavailable", message != null ? message : "The computer cannot create a virtual gamepad right now.");
        } else if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    // --- Small view helpers for the pairing screen --------------------------------------------------

    private int dp(int value) {
        // Rounds dp to pixels. For example, 24 dp at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        // The int overload of setTextSize takes sp, so labels follow the user's font scale.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setTypeface(DiscoveryProtocol.mediumTypeface(this), Typeface.NORMAL);
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    private LinearLayout.LayoutParams margins(int horizontal, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Horizontal margin on both sides, top margin as given, no bottom margin. For example,
        // margins(0, 20) gives only 20 dp above.
        params.setMargins(dp(horizontal), dp(top), dp(horizontal), 0);
        return params;
    }
}
