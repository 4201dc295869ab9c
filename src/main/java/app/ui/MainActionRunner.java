/*
 * Bundles many MainActivity actions into one class, so that a single instance can act as a Kotlin
 * no-argument function chosen by variant, or as a two-argument message callback. The no-argument
 * form either starts, stops or opens activity features, or answers a query such as whether camera
 * or second screen is active, the remaining monetization seconds, or the demo flag. Lyrics views
 * created here receive a runner of variant 23, which falls to the default branch and fades the
 * view out. Lazily set activity fields are read directly, and a missing one raises
 * UninitializedPropertyAccessException instead of returning.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralvovan.controlpad.MainActivity;
import app.core.StateHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Variant numbers carry no names, so each caller must pass the number of the branch it wants; any
 * number not listed below reaches the lyrics fade-out.
 */
public final class MainActionRunner implements Function2, Function0, SectionState {
    // Selects which activity action invoke() runs.
    public final int variant;
    public final MainActivity activity;

    public MainActionRunner(int variant, MainActivity activity) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            // Variants 1, 5 and 21 return true whenever monetization has been set; they check only
            // that the field exists.
            case 1:
                if (this.activity.monetization != null) {
                    return Boolean.TRUE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("monetization");
                throw null;
            case 2: {
                StateHolder stateHolder = this.activity.monetization;
                if (stateHolder != null) {
                    // Variants 2 and 22 return the result of remainingSeconds from the
                    // monetization holder unchanged.
                    return stateHolder.remainingSeconds();
                }
                Intrinsics.throwUninitializedPropertyAccessException("monetization");
                throw null;
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.stopSecondScreen(true);
                return Unit.INSTANCE;
            }
            case 4: {
                MainActivity mainActivity = this.activity;
                // Returns true when a camera view exists, when permission was requested for a
                // session not yet stopped, when a second screen view exists, or when a second
                // screen start is pending. It returns false only when all four are absent.
                return Boolean.valueOf(!((mainActivity.cameraView == null && (!mainActivity.permissionRequested || mainActivity.sessionStopped)) && mainActivity.secondScreenView == null && !mainActivity.secondScreenPending));
            }
            case 5:
                if (this.activity.monetization != null) {
                    return Boolean.TRUE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("monetization");
                throw null;
            case 6: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                // This uses the same activity test as variant 4; nothing happens when neither the
                // camera nor the second screen is active or pending.
                if (mainActivity.cameraView != null || ((mainActivity.permissionRequested && !mainActivity.sessionStopped) || mainActivity.secondScreenView != null || mainActivity.secondScreenPending)) {
                    if (mainActivity.secondScreenView != null || mainActivity.secondScreenPending) {
                        // This flag is set only when the second screen was in use, and before the
                        // second screen is stopped.
                        mainActivity.usbWaitFinished = true;
                    }
                    mainActivity.stopCamera();
                    mainActivity.stopSecondScreen(true);
                    // Both features are stopped before the long toast (duration 1) tells the user
                    // why.
                    Toast.makeText(mainActivity, "Premium or rewarded access ended. Camera and Second Screen have closed.", 1).show();
                }
                return Unit.INSTANCE;
            }
            case 7: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.openControlSurface("trackpad");
                return Unit.INSTANCE;
            }
            case 8: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                DesktopClient desktopClient = mainActivity.client;
                if (desktopClient != null) {
                    // The lyrics view gets a variant-23 runner as its callback, which reaches the
                    // default branch below.
                    LyricsView lyricsView = new LyricsView(mainActivity, desktopClient, new MainActionRunner(23, mainActivity));
                    // The side and bottom insets are applied as padding, while the top padding
                    // stays 0.
                    lyricsView.setPadding(mainActivity.insetLeft, 0, mainActivity.insetRight, mainActivity.insetBottom);
                    mainActivity.lyricsView = lyricsView;
                    // The view starts fully transparent and is added with MATCH_PARENT (-1) in
                    // both directions. It is then bound to the current lyrics and music and faded
                    // in over 230 ms.
                    lyricsView.setAlpha(0.0f);
                    ViewGroup viewGroup = mainActivity.content;
                    if (viewGroup != null) {
                        viewGroup.addView(lyricsView, new FrameLayout.LayoutParams(-1, -1));
                        lyricsView.bind(mainActivity.state.getLyrics(), mainActivity.state.getMusic());
                        lyricsView.animate().alpha(1.0f).setDuration(230L).start();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("client");
                    throw null;
                }
                return Unit.INSTANCE;
            }
            case 9: {
                CompatHelper compatHelper = this.activity.storeUpdates;
                if (compatHelper != null) {
                    ((MainActionRunner) compatHelper.target).invoke("Compatibility edition", "This edition is not delivered by Google Play. Updates remain available from legacy-updates.example for supported legacy devices.");
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("storeUpdates");
                throw null;
            }
            case 10: {
                MainActivity mainActivity = this.activity;
                DesktopClient desktopClient = mainActivity.client;
                if (desktopClient != null) {
                    // The order is: forget the attempted addresses, reconnect, restart discovery,
                    // then reconnect again if needed. Each missing field throws before any later
                    // step runs.
                    desktopClient.attemptedAddresses.clear();
                    desktopClient.maybeReconnect();
                    ServiceDiscovery serviceDiscovery = mainActivity.discovery;
                    if (serviceDiscovery != null) {
                        serviceDiscovery.restart();
                        DesktopClient currentClient = mainActivity.client;
                        if (currentClient != null) {
                            currentClient.reconnectIfNeeded();
                            return Unit.INSTANCE;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("client");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("discovery");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("client");
                throw null;
            }
            case 11: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.openControlSurface("trackpad");
                return Unit.INSTANCE;
            }
            case 12: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.startSecondScreen(true);
                return Unit.INSTANCE;
            }
            case 13: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.startCamera(null, false);
                return Unit.INSTANCE;
            }
            case 14: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.openControlSurface("controller");
                return Unit.INSTANCE;
            }
            case 15:
                if (this.activity.monetization != null) {
                    // Variant 15 only checks that monetization is set and returns Unit.
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("monetization");
                throw null;
            case 16:
                // Returns the demo flag boxed; variant 17 clears it.
                return Boolean.valueOf(this.activity.demoMode);
            case 17: {
                MainActivity mainActivity = this.activity;
                mainActivity.demoMode = false;
                // Leaving demo mode clears the flag first and then shows the pairing screen with
                // "OFFLINE".
                mainActivity.showPairingScreen("OFFLINE");
                return Unit.INSTANCE;
            }
            case 18: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.showSwitchDialog();
                return Unit.INSTANCE;
            }
            case 19: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.showSwitchDialog();
                return Unit.INSTANCE;
            }
            case 20: {
                MainActivity mainActivity = this.activity;
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.closeControlSurface();
                return Unit.INSTANCE;
            }
            case 21:
                if (this.activity.monetization != null) {
                    return Boolean.TRUE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("monetization");
                throw null;
            case 22: {
                StateHolder stateHolder = this.activity.monetization;
                if (stateHolder != null) {
                    return stateHolder.remainingSeconds();
                }
                Intrinsics.throwUninitializedPropertyAccessException("monetization");
                throw null;
            }
            default: {
                MainActivity mainActivity = this.activity;
                View view = mainActivity.lyricsView;
                ViewPropertyAnimator animate;
                ViewPropertyAnimator alpha;
                ViewPropertyAnimator duration;
                // Every animator step is null-checked, so nothing runs if no lyrics view exists.
                // The fade lasts 180 ms, and MainActivityTask kind 4 runs only after it ends.
                if (view != null && (animate = view.animate()) != null && (alpha = animate.alpha(0.0f)) != null && (duration = alpha.setDuration(180L)) != null) {
                    ViewPropertyAnimator withEndAction = duration.withEndAction(new MainActivityTask(4, mainActivity));
                    if (withEndAction != null) {
                        withEndAction.start();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        String title = (String) first;
        String message = (String) second;
        int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
        Intrinsics.checkNotNullParameter(title, "title");
        this.activity.showMessage(title, message);
        return Unit.INSTANCE;
    }
}
