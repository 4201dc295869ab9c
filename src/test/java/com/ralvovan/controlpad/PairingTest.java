package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.StateHolder;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pairing through the pairing screen with the stand-in desktop, and the ways a paired desktop is
 * forgotten (the desktop revokes the phone or refuses its token, or the user pairs a new computer)
 * or kept (it cannot be reached).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    static final String STAND_IN_ID = "stand-in-desktop";

    @Rule
    public final StandInSession session = new StandInSession();

    /** Starts the app, picks the stand-in's row once discovery lists it, types code and presses Pair. */
    MainActivity pickTheStandInAndPair(String code) throws InterruptedException {
        MainActivity activity = session.launch();
        // Discovery fills the list asynchronously, so the row is polled for before it is clicked.
        StandInSession.idleUntil("the stand-in's row", () -> row(activity) != null);
        row(activity).performClick();
        View pair = activity.discoveryLayout.findViewWithTag("pair-button");
        // The assertion shows Pair turns on only after a row is picked.
        assertTrue("picking a computer enables Pair", pair.isEnabled());
        ((EditText) activity.discoveryLayout.findViewWithTag("pairing-code")).setText(code);
        pair.performClick();
        return activity;
    }

    static View row(MainActivity activity) {
        // Returns null when the pairing screen is gone, for instance while the modes are shown, so
        // idleUntil can poll this without a NullPointerException.
        return activity.discoveryLayout == null ? null : activity.discoveryLayout.findViewWithTag("nearby-" + STAND_IN_ID);
    }

    static View labelled(MainActivity activity, String label) {
        ViewGroup container = (ViewGroup) activity.discoveryLayout;
        // Scans only the direct children of the pairing layout and returns the first TextView
        // whose text matches exactly. Throwing instead of returning null makes a missing label
        // fail at the call.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("no view labelled " + label);
    }

    MainActivity pairAndConnect(String code) throws InterruptedException {
        MainActivity activity = pickTheStandInAndPair(code);
        // Waits for both the Connected status and a non-empty profile list, so callers start after
        // the desktop's state has arrived, not just the socket.
        StandInSession.idleUntil("connected after pairing",
                () -> "Connected".equals(session.application.connectionStatus) && !activity.state.getProfiles().isEmpty());
        return activity;
    }

    StateHolder securePrefs() {
        // A new StateHolder reads the same secure preferences the app wrote, as the next start of
        // the app would.
        return new StateHolder(session.application);
    }

    @Test
    public void pairingWithTheNearbyDesktopAndItsCodeEndsConnectedWithTheCredentialStored() throws Exception {
        String code = session.desktop.startPairing();
        MainActivity activity = pairAndConnect(code);

        assertNotNull("the modes replace the pairing screen", activity.modesPager);
        assertNull(activity.discoveryLayout);
        // The pin in the confirm request's body must be exactly the typed code.
        JsonObject confirm = session.desktop.log().awaitReceived("http", "POST /pair/confirm", 1000).data.getAsJsonObject("body");
        assertEquals(code, confirm.get("pin").getAsString());
        // The desktop issued exactly one token, and the phone presents that same token in its
        // first client.hello.
        assertEquals(1, session.desktop.tokens().size());
        String token = session.desktop.tokens().iterator().next();
        assertEquals(token, session.desktop.messages("client.hello").get(0).get("token").getAsString());

        // The credential is in the secure preferences, where the next start reads it.
        StateHolder prefs = securePrefs();
        assertEquals(token, prefs.getString("desktop-token"));
        assertEquals(session.desktop.baseUrl(), prefs.getString("desktop-url"));
        assertEquals(STAND_IN_ID, prefs.getString("active-desktop-id"));
        TrustedDesktopCredential trusted = activity.client.findTrustedDesktop(STAND_IN_ID);
        assertEquals(token, trusted.getToken());
        assertEquals("WingDeck Stand-in", trusted.getName());
    }

    @Test
    public void aWrongCodeShowsTheAppsMessageAndEnablesPairAgain() throws Exception {
        String code = session.desktop.startPairing();
        // Picks a six-digit code that always differs from the real one: 000000, or 111111 when the
        // real code happens to be 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        MainActivity activity = pickTheStandInAndPair(wrong);
        View pair = activity.discoveryLayout.findViewWithTag("pair-button");
        // Checked right after the click, before any idling, so the attempt is seen while it is
        // still running.
        assertFalse("Pair is off while the attempt runs", pair.isEnabled());
        // pairingInProgress turning false marks the end of the attempt, success or failure.
        StandInSession.idleUntil("the pairing result", () -> !activity.pairingInProgress);

        assertEquals("Pairing failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("That code is incorrect or expired. Check the code shown on the computer.", latestMessage());
        assertTrue(pair.isEnabled());
        // Alpha back to 1 shows Pair looks enabled again, not just accepts clicks.
        assertEquals(1f, pair.getAlpha(), 0f);
        assertNull(activity.modesPager);
        // No token was issued or stored, and the modes never replaced the pairing screen.
        assertTrue(session.desktop.tokens().isEmpty());
        assertNull(securePrefs().getString("desktop-token"));
    }

    @Test
    public void aMissingAddressOrACodeThatIsNotSixDigitsIsRefusedWithoutAskingTheDesktop() throws Exception {
        MainActivity activity = session.launch();
        // Opens manual entry without picking a row, so there is neither a chosen computer nor an
        // address yet.
        labelled(activity, "Can't find your computer?").performClick();
        View pair = activity.discoveryLayout.findViewWithTag("pair-button");
        EditText code = activity.discoveryLayout.findViewWithTag("pairing-code");
        code.setText("123456");
        pair.performClick();
        assertEquals("Choose a nearby computer or enter its address.", latestMessage());

        ((EditText) activity.discoveryLayout.findViewWithTag("desktop-address")).setText(session.desktop.baseUrl());
        // Too short, too long and a letter among six characters are all refused. Passing
        // notSixDigits as the assertion message names the failing case.
        for (String notSixDigits : new String[]{"12345", "1234567", "12a456"}) {
            code.setText(notSixDigits);
            pair.performClick();
            assertEquals(notSixDigits, "Enter the six-digit code shown in WingDeck on your computer.", latestMessage());
        }
        assertFalse(activity.pairingInProgress);
        assertTrue(pair.isEnabled());
        // After idling, a zero-wait lookup for GET /pair returns null, showing none of the refused
        // attempts reached the desktop.
        StandInSession.idle(500);
        assertNull(session.desktop.log().awaitReceived("http", "GET /pair", 0));
    }

    static String latestMessage() {
        // Reads only the most recently shown alert, so each check sees the dialog raised by the
        // click just before it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aWrongTypedAddressFallsBackToThePickedDesktopsOwnAddresses() throws Exception {
        MainActivity activity = session.launch();
        StandInSession.idleUntil("the stand-in's row", () -> row(activity) != null);
        row(activity).performClick();
        // The user then opens the manual address and types one where nothing listens.
        View manual = labelled(activity, "Can't find your computer?");
        manual.performClick();
        ((EditText) activity.discoveryLayout.findViewWithTag("desktop-address")).setText("127.0.0.1:1");
        ((EditText) activity.discoveryLayout.findViewWithTag("pairing-code")).setText(session.desktop.startPairing());
        activity.discoveryLayout.findViewWithTag("pair-button").performClick();

        StandInSession.idleUntil("connected after pairing", () -> "Connected".equals(session.application.connectionStatus));
        assertEquals(session.desktop.baseUrl(), securePrefs().getString("desktop-url"));
    }

    @Test
    public void aRevokedPhoneForgetsTheDesktopAndReturnsToPairing() throws Exception {
        MainActivity activity = pairAndConnect(session.desktop.startPairing());
        session.desktop.sendDeviceRevoked();
        StandInSession.idleUntil("the pairing screen", () -> activity.discoveryLayout != null);

        assertNull(activity.modesPager);
        // The pairing status label reads DISCONNECTED after the revocation.
        assertEquals("DISCONNECTED", activity.pairingStatus.getText().toString());
        assertNull(activity.client.getDesktopToken());
        StateHolder prefs = securePrefs();
        assertNull(prefs.getString("desktop-token"));
        assertNull(prefs.getString("desktop-url"));
        assertNull(prefs.getString("active-desktop-id"));
        // Every stored credential is cleared and no trusted desktop remains.
        assertTrue(activity.client.loadTrustedDesktops().isEmpty());
        // The desktop's open-socket count reaching zero shows the phone closed its connection.
        StandInSession.idleUntil("the socket closed", () -> session.desktop.openSockets() == 0);
        // Its row is offered for pairing again, no longer marked paired.
        StandInSession.idleUntil("the stand-in's row", () -> row(activity) != null);
        // The row shown again no longer contains "paired" in its text.
        assertFalse(((TextView) row(activity)).getText().toString().contains("paired"));
    }

    @Test
    public void pairNewComputerInSwitchComputerForgetsTheDesktopAndTheScreenPairsAgain() throws Exception {
        MainActivity activity = pairAndConnect(session.desktop.startPairing());
        String token = activity.client.getDesktopToken();
        // Page 4 of the modes pager is the settings page that holds the switch button.
        activity.modesPager.setCurrentItem(4, false);
        StandInSession.idle(100);
        activity.modesAdapter.headerPanel.switchButton.performClick();
        // Presses the neutral button of the dialog the switch button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StandInSession.idleUntil("the pairing screen", () -> activity.discoveryLayout != null);

        assertNull(activity.modesPager);
        assertNull(activity.client.getDesktopToken());
        assertNull(securePrefs().getString("desktop-token"));
        assertNull(securePrefs().getString("active-desktop-id"));
        StandInSession.idleUntil("the socket closed", () -> session.desktop.openSockets() == 0);
        // Waiting for the row first ensures discovery runs again before the manual re-pairing
        // below.
        StandInSession.idleUntil("the stand-in's row", () -> row(activity) != null);
        // Paired again by address and a new code, as on first start.
        labelled(activity, "Can't find your computer?").performClick();
        ((EditText) activity.discoveryLayout.findViewWithTag("desktop-address")).setText(session.desktop.baseUrl());
        ((EditText) activity.discoveryLayout.findViewWithTag("pairing-code")).setText(session.desktop.startPairing());
        activity.discoveryLayout.findViewWithTag("pair-button").performClick();
        StandInSession.idleUntil("connected after pairing again", () -> "Connected".equals(session.application.connectionStatus));
        // The second pairing got a new token, and the desktop has now issued two in all.
        assertNotEquals(token, securePrefs().getString("desktop-token"));
        assertEquals(2, session.desktop.tokens().size());
    }

    @Test
    public void aTokenTheDesktopRefusesOnDeviceStatusForgetsItWithoutOpeningTheSocket() throws Exception {
        StateHolder prefs = securePrefs();
        prefs.putString("desktop-url", session.desktop.baseUrl());
        prefs.putString("desktop-token", "token-the-desktop-forgot");
        session.application.onCreate();
        MainActivity activity = session.launch();
        StandInSession.idleUntil("the pairing screen", () -> activity.discoveryLayout != null);

        // The token was checked over HTTP, and no GET /ws was ever requested, so the socket was
        // never opened with the refused token.
        assertNotNull(session.desktop.log().awaitReceived("http", "GET /device/status", 0));
        assertNull(session.desktop.log().awaitReceived("http", "GET /ws", 0));
        assertNull(prefs.getString("desktop-token"));
        assertNull(prefs.getString("desktop-url"));
        assertNull(activity.client.getDesktopToken());
    }

    @Test
    public void aDesktopThatGoesAwayIsKeptAndRetried() throws Exception {
        MainActivity activity = session.launchPaired();
        String token = activity.client.getDesktopToken();
        session.desktop.close();
        // The closed socket schedules a retry; that retry fails too and schedules the next.
        StandInSession.idleUntil("reconnecting", () -> "Reconnecting".equals(session.application.connectionStatus)
                && activity.client.retryAttempt >= 2);

        // The modes stay shown and the token stays both in memory and in the preferences, unlike
        // the revoked and refused cases.
        assertNotNull(activity.modesPager);
        assertEquals(token, activity.client.getDesktopToken());
        assertEquals(token, securePrefs().getString("desktop-token"));
    }
}
