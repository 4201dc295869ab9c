package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ReceivedLog;

/** Settings › Redeem Code, against the reward service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RedeemCodeTest {
    /**
     * The canonical form the service receives. The first test types it in lower case with spaces
     * and expects exactly this to be sent.
     */
    static final String CODE = "ABCDE-FGHIJ-KLMNO-PQRST";
    @Rule
    public final StandInSession session = new StandInSession();

    /**
     * Opens the redeem dialog from the settings page. The compatibility edition hides the purchase
     * row that holds Redeem Code (ControlPadAdapter.updateHeader), so its button is pressed as is.
     */
    static AlertDialog openRedeemDialog(MainActivity activity) {
        activity.modesPager.setCurrentItem(4, false);
        StandInSession.idle(100);
        // Redeem Code is the second child of the purchase row; its label is checked before it is
        // pressed.
        Button button = (Button) activity.modesAdapter.headerPanel.purchaseRow.getChildAt(1);
        assertEquals("Redeem Code", button.getText().toString());
        button.performClick();
        StandInSession.idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Redeem Premium Code", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static EditText codeField(AlertDialog dialog) {
        // Returns the first EditText found depth-first in the dialog's views, which is the code
        // field.
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    /**
     * Pre-order search: returns view itself if it matches, else the first match among its children
     * in order, else null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types code into a fresh redeem dialog and presses Redeem; returns the dialog. */
    static AlertDialog redeem(MainActivity activity, String code) {
        AlertDialog dialog = openRedeemDialog(activity);
        codeField(dialog).setText(code);
        Button redeem = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        redeem.performClick();
        return dialog;
    }

    /** Waits for the message dialog the app shows with the service's answer and returns its text. */
    static String awaitMessage(AlertDialog redeemDialog) throws InterruptedException {
        // Waits until a dialog other than the redeem dialog is the latest and showing, which is
        // the result message.
        StandInSession.idleUntil("the redeem result", () -> ShadowAlertDialog.getLatestAlertDialog() != redeemDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    int redeemRequests() {
        int count = 0;
        for (ReceivedLog.Entry entry : session.reward.requests()) {
            // Counts only requests whose type ends with the redeem path, ignoring any other calls
            // to the service.
            count += entry.type.endsWith("/v1/codes/redeem") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aCodeTheServiceCallsInvalidShowsTheAppsMessageAndLeavesTheEntitlementUnpaid() throws Exception {
        MainActivity activity = session.launchPaired();
        AlertDialog dialog = redeem(activity, "abcde fghij-klmno pqrst");
        assertEquals("This code is invalid, expired, or fully used", awaitMessage(dialog));
        JsonObject sent = session.reward.log().awaitReceived("reward", "POST /v1/codes/redeem", 1000).data;
        assertEquals(CODE, sent.getAsJsonObject("body").get("code").getAsString());
        // An invalid code grants nothing, so remaining ad-free time stays zero.
        assertEquals(0L, activity.monetization.remainingSeconds());
    }

    @Test
    public void theDialogRefusesAMalformedCodeAndHoldsRetriesDuringTheCooldown() throws Exception {
        MainActivity activity = session.launchPaired();
        AlertDialog dialog = redeem(activity, "ABCDE-FGHIJ");
        // Only two of the four groups are typed, so the field shows an error and the dialog stays
        // open instead of sending a request.
        assertEquals("Enter a complete 20-character WingDeck Premium code", codeField(dialog).getError().toString());
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        awaitMessage(redeem(activity, CODE));
        dialog = redeem(activity, CODE);
        // The first failure holds the next try for 10 s.
        assertTrue(codeField(dialog).getError().toString().matches("Please wait (9|10) seconds before trying again"));
        assertTrue(dialog.isShowing());
        // The one request is the failed attempt; neither the malformed code nor the held retry
        // reached the service.
        assertEquals(1, redeemRequests());
    }

    @Test
    public void anAcceptedCodeGrantsAdFreeTimeAndCannotBeUsedAgain() throws Exception {
        session.reward.acceptCode(CODE, 3600);
        MainActivity activity = session.launchPaired();
        redeem(activity, CODE);
        // Waiting for more than 3500 rather than 3600 leaves room for seconds passing between the
        // grant and the check.
        StandInSession.idleUntil("the granted time", () -> activity.monetization.remainingSeconds() > 3500);
        AlertDialog dialog = redeem(activity, CODE);
        assertEquals("This Premium code was already redeemed and cannot be reused", awaitMessage(dialog));
        // The refused reuse leaves the granted time in place.
        assertTrue(activity.monetization.remainingSeconds() > 3500);
    }
}
