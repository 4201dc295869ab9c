/*
 * Robolectric tests of the music page (item 1) and the system page (item 2) of the modes pager,
 * and of the lyrics overlay opened from the music page. Paired tests press controls and check the
 * media.control messages session.desktop receives. Other paired tests push state patches and check
 * how the views format them, including fallbacks for blank, null and out-of-range readings. Demo
 * tests check that buttons change only local state and queue nothing. showMusicPage, lineText and
 * closeButton are package-visible statics that the tests share.
 */
package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.ui.LyricsView;
import app.ui.MediaControlView;
import app.ui.SystemStatsView;

/** The music and system pages of the modes pager, and the lyrics overlay. */
@RunWith(RobolectricTestRunner.class)
public class MusicModeTest {
    @Rule
    public final StandInSession session = new StandInSession();

    /**
     * Switches pages without animation, idles 100 ms, and only returns once the music panel is on
     * screen.
     */
    static MediaControlView showMusicPage(MainActivity activity) {
        activity.modesPager.setCurrentItem(1, false);
        StandInSession.idle(100);
        MediaControlView music = activity.modesAdapter.musicPanel;
        assertTrue(music.isShown());
        return music;
    }

    /**
     * Turns every single quote into a double quote so the JSON can be written inside Java strings;
     * a value containing an apostrophe would be changed too, so patch text must contain none.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    @Test
    public void aMusicButtonSendsMediaControl() throws Exception {
        MainActivity activity = session.launchPaired();
        MediaControlView music = showMusicPage(activity);
        long from = session.desktop.log().size();
        music.playButton.performClick();
        music.getNextButton().performClick();
        // awaitMessage returns only the first media.control message after from, so the second
        // command is read from the full message list once it holds two.
        JsonObject first = session.desktop.awaitMessage(from, "media.control", 5000);
        assertEquals("play_pause", first.get("command").getAsString());
        StandInSession.idleUntil("both commands", () -> session.desktop.messages("media.control").size() == 2);
        assertEquals("next", session.desktop.messages("media.control").get(1).get("command").getAsString());
        // The page keeps showing the desktop's state until the desktop says otherwise.
        assertEquals("Night Drive", music.titleView.getText().toString());
    }

    @Test
    public void inDemoModeAMusicButtonChangesTheLocalStateAndSendsNothing() throws Exception {
        MainActivity activity = session.launch();
        DemoModeTest.clickButton(activity.content, "Try demo");
        MediaControlView music = showMusicPage(activity);
        assertEquals("Starlight", music.titleView.getText().toString());
        music.getNextButton().performClick();
        music.getVolumeUpButton().performClick();
        music.playButton.performClick();
        // Next moves from Starlight to Midnight Drive, volume up shows 67%, and the play press
        // leaves the play icon showing.
        assertEquals("Midnight Drive", music.titleView.getText().toString());
        assertEquals("WingDeck Sessions", music.artistView.getText().toString());
        assertEquals("67%", music.volumeLabel.getText().toString());
        assertEquals("play", music.playButton.getIconId());
        // Read from the activity's state model rather than from a view.
        assertEquals(0L, (long) activity.state.getMusic().getPositionMs());
        assertTrue(session.desktop.messages("media.control").isEmpty());
        // Nothing is queued in the client either, so the commands were never made, not just left
        // unsent.
        assertTrue(activity.client.pendingMessages.isEmpty());
    }

    @Test
    public void demoVolumeStaysWithin0And100AndMuteRestores62() throws Exception {
        MainActivity activity = session.launch();
        DemoModeTest.clickButton(activity.content, "Try demo");
        MediaControlView music = showMusicPage(activity);
        // Nine presses overshoot, but the label stops at 100%.
        for (int i = 0; i < 9; i++) {
            music.getVolumeUpButton().performClick();
        }
        assertEquals("100%", music.volumeLabel.getText().toString());
        music.getMuteButton().performClick();
        assertEquals("0%", music.volumeLabel.getText().toString());
        // Volume down at 0 still shows 0%.
        music.getVolumeDownButton().performClick();
        assertEquals("0%", music.volumeLabel.getText().toString());
        music.getMuteButton().performClick();
        // Unmuting gives 62% even though the volume was 100% before muting.
        assertEquals("62%", music.volumeLabel.getText().toString());
        // Pressing previous on the starting track still shows Starlight.
        music.getPrevButton().performClick();
        assertEquals("Starlight", music.titleView.getText().toString());
    }

    @Test
    public void theLyricsOverlayOpensFromTheMusicPageShowsTheCurrentLineAndCloses() throws Exception {
        MainActivity activity = session.launchPaired();
        MediaControlView music = showMusicPage(activity);
        // The overlay is held in activity.lyricsView while it is open.
        music.getLyricsButton().performClick();
        LyricsView lyrics = activity.lyricsView;
        assertNotNull(lyrics);
        assertTrue(lyrics.isShown());
        // Position 64 s of the sample track falls in its third line, shown in the middle slot.
        assertEquals("Loopback home, one twenty seven", lineText(lyrics, 2));
        // Slots 1 and 3 hold the lines just before and after the current line.
        assertEquals("Every sign a number code", lineText(lyrics, 1));
        assertEquals("Zero zero one, we're nearly there", lineText(lyrics, 3));
        assertEquals("Night Drive", lyrics.titleView.getText().toString());
        closeButton(lyrics).performClick();
        // Idles 400 ms before checking, and afterwards the overlay has been removed from the
        // content view (indexOfChild returns -1).
        StandInSession.idle(400);
        assertNull(activity.lyricsView);
        assertEquals(-1, activity.content.indexOfChild(lyrics));
    }

    @Test
    public void theLyricsOverlayFollowsTheDesktopWhileLyricsLoadOrAreMissing() throws Exception {
        MainActivity activity = session.launchPaired();
        showMusicPage(activity).getLyricsButton().performClick();
        LyricsView lyrics = activity.lyricsView;
        // While lyrics load, the status view shows "Finding lyrics" and the lines container is
        // INVISIBLE, so it keeps its space.
        session.desktop.sendStatePatch(json("{'lyrics': {'isAvailable': false, 'status': 'loading', 'source': null, 'lines': []}}"));
        // Waits on the state model, then checks the views, which follow it.
        StandInSession.idleUntil("the loading lyrics", () -> !activity.state.getLyrics().isAvailable());
        assertEquals(View.VISIBLE, lyrics.findViewWithTag("lyric-status").getVisibility());
        assertEquals("Finding lyrics", lyrics.statusView.getText().toString());
        assertEquals(View.INVISIBLE, lyrics.linesContainer.getVisibility());
        session.desktop.sendStatePatch(json("{'lyrics': {'isAvailable': false, 'status': 'not_found', 'source': null, 'lines': []}}"));
        StandInSession.idleUntil("the missing lyrics", () -> "not_found".equals(activity.state.getLyrics().getStatus()));
        assertEquals(View.GONE, lyrics.findViewWithTag("lyric-status").getVisibility());
        assertEquals("Lyrics unavailable", lineText(lyrics, 0));
        assertEquals("Add synced .lrc files on desktop", lineText(lyrics, 1));
    }

    @Test
    public void aStatePatchFromTheDesktopUpdatesTheMusicAndSystemPages() throws Exception {
        MainActivity activity = session.launchPaired();
        MediaControlView music = showMusicPage(activity);
        SystemStatsView system = activity.modesAdapter.systemPanel;
        // The baseline before the patch, so the later 75% shows the patch took effect.
        assertEquals("19%", system.cpuView.value);
        session.desktop.sendStatePatch(json("{'music': {'isAvailable': true, 'isPlaying': false, 'title': 'Second Song',"
                + " 'artist': 'Other Band', 'album': 'B', 'artworkAssetId': null, 'durationMs': 120000, 'positionMs': 30000,"
                + " 'volumePercent': 30, 'source': 'music'},"
                + " 'system': {'cpuPercent': 75.4, 'memoryUsedBytes': 4294967296, 'memoryTotalBytes': 17179869184,"
                + " 'memoryPercent': 25.0, 'networkRxBytesPerSec': 1500000, 'networkTxBytesPerSec': 500000,"
                + " 'cpuTemperatureCelsius': 65.0, 'gpuTemperatureCelsius': 40.0, 'batteryPercent': 50.0,"
                + " 'batteryIsCharging': true, 'powerSource': 'AC', 'updatedAt': null}}"));
        // Waits on the title alone; the other music fields come from the same patch and are
        // checked right after.
        StandInSession.idleUntil("the patched title", () -> music.titleView.getText().toString().equals("Second Song"));
        assertEquals("Other Band", music.artistView.getText().toString());
        assertEquals("30%", music.volumeLabel.getText().toString());
        assertEquals("play", music.playButton.getIconId());
        activity.modesPager.setCurrentItem(2, false);
        StandInSession.idle(100);
        assertTrue(system.isShown());
        // 75.4 shows as 75%; 4294967296 and 17179869184 bytes are 4 and 16 times 1024³, giving
        // "4.0 GB / 16 GB"; network adds 1500000 and 500000 to get 2000000 B/s, shown as "2.0
        // MB/s", so network rates use steps of 1000.
        assertEquals("75%", system.cpuView.value);
        assertEquals("4.0 GB / 16 GB", system.ramView.subtitle);
        assertEquals("Charging", system.powerView.subtitle);
        assertEquals("65 C", system.cpuTempView.value);
        assertEquals("2.0 MB/s", system.networkView.value);
        assertEquals("Down 1.5 MB/s  Up 500 KB/s", system.networkView.subtitle);
        // The lyrics were not in the patch and stay as they were.
        assertEquals(4, activity.state.getLyrics().getLines().size());
    }

    @Test
    public void missingReadingsShowTheirFallbacks() throws Exception {
        MainActivity activity = session.launchPaired();
        MediaControlView music = showMusicPage(activity);
        SystemStatsView system = activity.modesAdapter.systemPanel;
        session.desktop.sendStatePatch(json("{'music': {'isAvailable': true, 'isPlaying': true, 'title': '  ',"
                + " 'artist': ' ', 'album': null, 'artworkAssetId': null, 'durationMs': null, 'positionMs': null,"
                + " 'volumePercent': 140, 'source': 'spotify'},"
                + " 'system': {'cpuPercent': 0, 'memoryUsedBytes': 0, 'memoryTotalBytes': 0, 'memoryPercent': 0,"
                + " 'networkRxBytesPerSec': 0, 'networkTxBytesPerSec': 0, 'cpuTemperatureCelsius': null,"
                + " 'gpuTemperatureCelsius': null, 'batteryPercent': null, 'batteryIsCharging': null,"
                + " 'powerSource': null, 'updatedAt': null}}"));
        // A title of only spaces shows "No track".
        StandInSession.idleUntil("the patched music", () -> music.titleView.getText().toString().equals("No track"));
        // A blank artist and no album fall back to the source; the volume is clamped to 100.
        assertEquals("spotify", music.artistView.getText().toString());
        assertEquals("100%", music.volumeLabel.getText().toString());
        // A null duration is read as 0.
        assertEquals(0L, music.durationMs);
        // Null battery and power readings show N/A and "Not applicable", a null CPU temperature
        // shows N/A, and zero memory and network still format as numbers.
        assertEquals("N/A", system.powerView.value);
        assertEquals("Not applicable", system.powerView.subtitle);
        assertEquals("N/A", system.cpuTempView.value);
        assertEquals("0 GB / 0 GB", system.ramView.subtitle);
        assertEquals("0 B/s", system.networkView.value);
        // Unknown volume shows as "--%", not 0%, and with neither artist, album nor source the
        // artist line says so.
        session.desktop.sendStatePatch(json("{'music': {'isAvailable': false, 'isPlaying': false, 'title': null,"
                + " 'artist': null, 'album': null, 'artworkAssetId': null, 'durationMs': null, 'positionMs': null,"
                + " 'volumePercent': null, 'source': null}}"));
        // Waits on the volume label, the field that becomes "--%" when the volume is null.
        StandInSession.idleUntil("the empty music", () -> music.volumeLabel.getText().toString().equals("--%"));
        assertEquals("Unknown artist", music.artistView.getText().toString());
        assertEquals("No track", music.titleView.getText().toString());
    }

    /**
     * Slot indexes match lineViews, where slot 2 is the current line; each slot must be a
     * TextView.
     */
    static String lineText(LyricsView lyrics, int slot) {
        return ((android.widget.TextView) lyrics.lineViews.get(slot)).getText().toString();
    }

    /**
     * Finds the button by its content description, not its text, and requires exactly one match.
     */
    static View closeButton(LyricsView lyrics) {
        ArrayList<View> found = new ArrayList<>();
        lyrics.findViewsWithText(found, "Close lyrics", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
