/*
 * A click listener for the pairing screen that runs one of four actions on the activity, picked by
 * its action code. Code 0 retries connecting: it restarts the nearby search, clears the client's
 * attempted addresses, reconnects and restarts discovery. Code 1 enters demo mode. Code 2 enters
 * demo mode and then jumps to one page of the mode pager. Any other code opens the app's store
 * listing and then closes the activity.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.ralvovan.controlpad.MainActivity;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

public final class PairingScreenClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public PairingScreenClickListener(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0: {
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.startNearbySearch();
                DesktopClient desktopClient = mainActivity.client;
                // client and discovery are set up later. Clicking before that throws
                // UninitializedPropertyAccessException, not a plain NullPointerException.
                if (desktopClient == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("client");
                    throw null;
                }
                // Clearing the attempted addresses first lets the reconnect try every address
                // again, not only ones not yet tried.
                desktopClient.attemptedAddresses.clear();
                desktopClient.maybeReconnect();
                ServiceDiscovery serviceDiscovery = mainActivity.discovery;
                if (serviceDiscovery != null) {
                    serviceDiscovery.restart();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("discovery");
                    throw null;
                }
            }
            case 1: {
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.enterDemoMode();
                return;
            }
            case 2: {
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.enterDemoMode();
                ViewPager2 deckPager = mainActivity.modesPager;
                if (deckPager != null) {
                    // Jumps to page index 4 with no scroll animation. A missing pager or adapter
                    // is skipped without error.
                    deckPager.setCurrentItem(4, false);
                }
                ControlPadAdapter controlPadAdapter = mainActivity.modesAdapter;
                if (controlPadAdapter != null) {
                    // Rebuilds the pages so they show demo-mode content.
                    controlPadAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            default: {
                int screenFlag = MainActivity.DEFAULT_SCREEN_FLAG;
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.ralvovan.controlpad"));
                Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.ralvovan.controlpad"));
                Object result;
                try {
                    // The market: scheme opens the store app. startActivity throws, for example
                    // ActivityNotFoundException, when nothing handles it, and that failure chooses
                    // the fallback.
                    mainActivity.startActivity(intent);
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                // Fall back to the web store page when no market app handles the intent.
                if (result instanceof Failure) {
                    try {
                        mainActivity.startActivity(intent2);
                    } catch (Throwable e) {
                        // If the web page cannot open either, the error is dropped and the
                        // activity still finishes.
                        ResultKt.createFailure(e);
                    }
                }
                mainActivity.finish();
                return;
            }
        }
    }
}
