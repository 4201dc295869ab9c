package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Actions a dialog leads to elsewhere in the app. */
@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {
    @Rule
    public final StandInSession session = new StandInSession();

    @Test
    public void viewPremiumInTheSecondScreensEntitlementDialogShowsTheSettingsPage() throws Exception {
        MainActivity activity = session.launchPaired();
        session.desktop.sendDisplayStatus(false, "requires_entitlement", null, null);
        StandInSession.idleUntil("the entitlement dialog", () -> activity.entitlementDialog != null);
        activity.entitlementDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the pager's position is read.
        StandInSession.idle(500);
        // Page 4 is the settings page, with the Premium card.
        assertEquals(4, activity.modesPager.getCurrentItem());
    }
}
