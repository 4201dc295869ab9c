package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.Analytics;
import app.ui.SettingsPanelView;

/** The settings page's privacy controls: clipboard sharing and anonymous analytics. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {
    @Rule
    public final StandInSession session = new StandInSession();

    @Before
    public void startTheStandIns() throws Exception {
        // The analytics queue is static; a flush left pending by an earlier test must not hold
        // this one's back.
        Analytics.flushScheduled = false;
        Analytics.queue.clear();
    }

    /**
     * Reset again after each test, so tests in other classes do not inherit queued events or a
     * pending flush.
     */
    @After
    public void stopTheStandIns() {
        Analytics.flushScheduled = false;
        Analytics.queue.clear();
    }

    /** Opens Settings › Privacy and picks item (0 clipboard, 1 analytics); returns its dialog. */
    static AlertDialog openPrivacyItem(MainActivity activity, int item) {
        // Page 4 of the modes pager is the settings page.
        activity.modesPager.setCurrentItem(4, false);
        StandInSession.idle(100);
        SettingsPanelView settings = activity.modesAdapter.headerPanel;
        // isShown fails if the Privacy button or any of its parents is hidden.
        assertTrue(settings.privacyButton.isShown());
        settings.privacyButton.performClick();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy", shadowOf(privacy).getTitle().toString());
        // clickOnItem takes the list index. The dialog that item opens then becomes the latest
        // one, which is returned.
        shadowOf(privacy).clickOnItem(item);
        StandInSession.idle(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the desktop's messages sent so far have been handled, with a state.patch behind them. */
    void awaitDesktopHandled(MainActivity activity, String marker) throws InterruptedException {
        // Only currentScene carries the marker. The other fields hold fixed values so the patch is
        // a complete obs state.
        JsonObject obs = new JsonObject();
        obs.addProperty("isConfigured", true);
        obs.addProperty("isConnected", true);
        obs.addProperty("currentScene", marker);
        obs.addProperty("isRecording", false);
        obs.addProperty("isStreaming", false);
        JsonObject patch = new JsonObject();
        patch.add("obs", obs);
        session.desktop.sendStatePatch(patch);
        StandInSession.idleUntil(marker, () -> marker.equals(activity.state.getObs().getCurrentScene()));
    }

    @Test
    public void clipboardSharingIsOffByDefaultAndThePrivacyToggleTurnsItOn() throws Exception {
        MainActivity activity = session.launchPaired();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Sent while sharing is still off, so it must not reach the phone's clipboard.
        session.desktop.sendClipboard("desktop-1", "secret while off");
        awaitDesktopHandled(activity, "after the first clip");
        assertFalse(clipboard.hasPrimaryClip());

        AlertDialog sharing = openPrivacyItem(activity, 0);
        assertEquals("Clipboard Sharing", shadowOf(sharing).getTitle().toString());
        assertEquals("Enable Sharing", sharing.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled Enable Sharing, turns sharing on.
        sharing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInSession.idle(100);

        session.desktop.sendClipboard("desktop-2", "from the desktop");
        StandInSession.idleUntil("the desktop's clip", () -> clipboard.hasPrimaryClip());
        assertEquals("from the desktop", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Records the log index before the phone copies, so only updates caused by this copy are
        // awaited.
        long from = session.desktop.log().size();
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "copied on the phone"));
        JsonObject update = session.desktop.awaitMessage(from, "clipboard.update", 5000);
        assertNotNull(update);
        assertEquals("copied on the phone", update.get("text").getAsString());
        // The desktop's own clip was not sent back to it.
        assertEquals(1, session.desktop.messages("clipboard.update").size());
    }

    @Test
    public void withSharingOnARepeatedIdOrAnOversizeClipIsIgnored() throws Exception {
        MainActivity activity = session.launchPaired();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        openPrivacyItem(activity, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        session.desktop.sendClipboard("same-id", "first");
        session.desktop.sendClipboard("same-id", "second with the same id");
        StringBuilder big = new StringBuilder();
        // Appends 16 characters until the length exceeds 262144. 16384 rounds give exactly 262144,
        // and one more gives 262160, just over 256 KiB.
        while (big.length() <= 256 * 1024) {
            big.append("0123456789abcdef");
        }
        session.desktop.sendClipboard("big", big.toString());
        awaitDesktopHandled(activity, "after the ignored clips");
        // Only "first" stays on the clipboard: the second clip reuses its id and the big one is
        // oversize, so both are ignored.
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void analyticsSendsNothingWhileOffAndOnceEnabledOnlyAllowListedEventsInABatch() throws Exception {
        MainActivity activity = session.launchPaired();
        // Presses Next while analytics is off, then idles 31 s. That press must not appear in the
        // batch checked below.
        MusicModeTest.showMusicPage(activity).getNextButton().performClick();
        StandInSession.idle(31_000);

        AlertDialog consent = openPrivacyItem(activity, 1);
        assertEquals("Anonymous Analytics", shadowOf(consent).getTitle().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MusicModeTest.showMusicPage(activity).playButton.performClick();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("action_type", "button");
        params.put("buttonId", "btn-copy");
        // deck_action carries an extra buttonId. The button_label event is tracked with the same
        // parameters.
        Analytics.instance.track("wingdeck_deck_action", params);
        Analytics.instance.track("wingdeck_button_label", params);
        StandInSession.idle(30_000);

        JsonObject batch = session.analytics.awaitBatch(0, 5000);
        assertNotNull(batch);
        assertTrue(batch.get("consent").getAsBoolean());
        List<String> events = new ArrayList<>();
        for (com.google.gson.JsonElement element : batch.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            events.add(event.get("name").getAsString() + " " + event.get("params"));
        }
        // Expected batch: the enabled event from the consent, play_pause from the Play button, and
        // deck_action with buttonId removed. button_label and the earlier Next press are absent,
        // and every event gains legacy true.
        assertEquals(List.of(
                "wingdeck_analytics_enabled {\"source\":\"android_preferences\",\"legacy\":true}",
                "wingdeck_media_control {\"command\":\"play_pause\",\"legacy\":true}",
                "wingdeck_deck_action {\"action_type\":\"button\",\"legacy\":true}"), events);
        // The batch also came as one request, not one per event.
        assertEquals(1, session.analytics.batches().size());
    }

    @Test
    public void theAnalyticsQueueKeepsTheLatest25DropsLongTextAndIsEmptiedWhenTurnedOff() throws Exception {
        MainActivity activity = session.launchPaired();
        Analytics.instance.setEnabled(true);
        // Queued and then switched off, so this event must be discarded, not kept for the next
        // flush.
        Analytics.instance.track("wingdeck_media_control", Map.of("command", "sent-never"));
        Analytics.instance.setEnabled(false);
        StandInSession.idle(31_000);

        Analytics.instance.setEnabled(true);
        // 30 media events plus one update_check make 31. Keeping the latest 25 drops c0 to c5, so
        // the batch runs from c6 to update_check.
        for (int i = 0; i < 30; i++) {
            Analytics.instance.track("wingdeck_media_control", Map.of("command", "c" + i));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // A 65-character source value is expected to be dropped. The stored legacy false comes out
        // as true in the sent parameters.
        params.put("source", "x".repeat(65));
        params.put("result", "ok");
        params.put("legacy", false);
        Analytics.instance.track("wingdeck_update_check", params);
        StandInSession.idle(30_000);

        JsonObject batch = session.analytics.awaitBatch(0, 5000);
        JsonArray events = batch.getAsJsonArray("events");
        assertEquals(25, events.size());
        assertEquals("{\"command\":\"c6\",\"legacy\":true}", events.get(0).getAsJsonObject().get("params").toString());
        assertEquals("{\"result\":\"ok\",\"legacy\":true}", events.get(24).getAsJsonObject().get("params").toString());
        // The event tracked before switching off appears nowhere in the batch.
        assertFalse(batch.toString().contains("sent-never"));
    }
}
