package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;

import animation.DiscoveryProtocol;
import app.core.StateHolder;
import app.ui.HttpUrlHelper;
import app.ui.NearbyDesktop;
import app.ui.NsdResolveListener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvovan.controlpad.model.ControlPadState;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import security.FakeAndroidKeyStore;
import stubs.ReceivedLog;

/**
 * The rules the pairing and the connection rest on: the secure preferences that keep the
 * credential, the desktop's messages as the socket delivers them, what is sent before the socket
 * opens, the address normalisation, and the discovery reply and the merging of what both searches
 * find.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    /**
     * Parses the text and requires an object at the top; the patches below are written as literals
     * through it.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void securePrefsKeepValuesEncryptedAndReadAnythingElseAsNull() {
        // Installed before any StateHolder is made, because Robolectric provides no Android
        // keystore of its own.
        FakeAndroidKeyStore.install();
        WingDeckApplication application = (WingDeckApplication) RuntimeEnvironment.getApplication();
        // A plain view of the same file, used to inspect what StateHolder actually stored.
        SharedPreferences raw = application.getSharedPreferences("control_pad_secure", Context.MODE_PRIVATE);
        StateHolder prefs = new StateHolder(application);

        prefs.putString("desktop-token", "token-\u00e9-42");
        String stored = raw.getString("desktop-token", null);
        // The stored form must not show the plain text.
        assertFalse(stored.contains("token"));
        // Read back by another holder, as after a restart.
        assertEquals("token-\u00e9-42", new StateHolder(application).getString("desktop-token"));
        // Writing null removes the key instead of storing anything.
        prefs.putString("desktop-token", null);
        assertFalse(raw.contains("desktop-token"));
        assertNull(prefs.getString("desktop-token"));

        // Flipping the lowest bit of the stored value's last byte gives a tampered copy. That
        // copy, a cut-down value, plain text and a legacy-prefixed value must each read as null
        // instead of throwing or returning altered text.
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        bytes[bytes.length - 1] ^= 1;
        raw.edit()
                .putString("tampered", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .putString("truncated", stored.substring(0, 12))
                .putString("not-base64", "plain text, never encrypted")
                .putString("legacy", "legacy-v1:" + Base64.encodeToString(new byte[64], Base64.NO_WRAP))
                .commit();
        assertNull(prefs.getString("tampered"));
        assertNull(prefs.getString("truncated"));
        assertNull(prefs.getString("not-base64"));
        assertNull(prefs.getString("legacy"));
        assertFalse("a legacy value is dropped, so the next write stores the new format", raw.contains("legacy"));
    }

    @Test
    public void statePatchReplacesOnlyTheKeysItCarriesAndEachListWhole() throws Exception {
        // The session is opened here and closed by try-with-resources when the test ends.
        try (StandInSession session = StandInSession.started()) {
            MainActivity activity = session.launchPaired();
            ControlPadState before = activity.state;

            // The first patch sets two devices; the second replaces that list with one device and
            // the music object with only availability and a title.
            session.desktop.sendStatePatch(json("{\"devices\":["
                    + "{\"id\":\"d1\",\"name\":\"One\",\"platform\":\"android\"},"
                    + "{\"id\":\"d2\",\"name\":\"Two\",\"platform\":\"ios\"}]}"));
            session.desktop.sendStatePatch(json("{\"music\":{\"isAvailable\":true,\"title\":\"Patched\"},"
                    + "\"devices\":[{\"id\":\"d3\",\"name\":\"Three\",\"platform\":\"android\"}]}"));
            // The second patch's title shows that both patches were applied.
            StandInSession.idleUntil("the patch", () -> "Patched".equals(activity.state.getMusic().getTitle()));

            ControlPadState after = activity.state;
            assertEquals(1, after.getDevices().size());
            assertEquals("d3", after.getDevices().get(0).getId());
            // Fields the second patch left out of music take their defaults: isPlaying is false
            // and the artist is null.
            assertFalse("a patched object is replaced whole", after.getMusic().isPlaying());
            assertNull(after.getMusic().getArtist());
            // Keys that neither patch carried are unchanged from before.
            assertEquals(before.getProfiles(), after.getProfiles());
            assertEquals(before.getActiveProfileId(), after.getActiveProfileId());
            assertEquals(before.getDesktopPlatform(), after.getDesktopPlatform());
            assertEquals(before.getLyrics(), after.getLyrics());
            assertEquals(before.getSystem(), after.getSystem());
            assertEquals(before.getObs(), after.getObs());
            // The application holds the same state as the activity.
            assertEquals(after, session.application.controlPadState);
        }
    }

    @Test
    public void desktopClipboardIsTakenOnlyWithSharingOnWithinTheSizeLimitAndOncePerId() throws Exception {
        try (StandInSession session = StandInSession.started()) {
            MainActivity activity = session.launchPaired();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            List<String> clips = new ArrayList<>();
            // Records the text of each new primary clip, in order.
            clipboard.addPrimaryClipChangedListener(
                    () -> clips.add(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));

            // Sharing is off by default: the text is dropped (the patch after it marks that it was handled).
            session.desktop.sendClipboard("c1", "while sharing is off");
            session.desktop.sendStatePatch(json("{\"music\":{\"title\":\"marker\"}}"));
            StandInSession.idleUntil("the marker", () -> "marker".equals(activity.state.getMusic().getTitle()));
            assertTrue(clips.isEmpty());

            // Sharing is switched on directly in the privacy preferences.
            session.application.getSharedPreferences("wingdeck_privacy", Context.MODE_PRIVATE).edit()
                    .putBoolean("clipboard_sharing", true).commit();
            // 262,144 ASCII characters are 262,144 UTF-8 bytes, exactly at the limit, so this clip
            // is taken.
            char[] limit = new char[256 * 1024];
            Arrays.fill(limit, 'x');
            // 87,382 three-byte characters are 262,146 UTF-8 bytes: over the limit in bytes, not in characters.
            char[] over = new char[87_382];
            Arrays.fill(over, '\u20ac');
            // c2 is taken once. Its repeat with the same id and c3, which is over the limit, are
            // dropped.
            session.desktop.sendClipboard("c2", "hello");
            session.desktop.sendClipboard("c2", "the same id again");
            session.desktop.sendClipboard("c3", new String(over));
            session.desktop.sendClipboard("c4", new String(limit));
            // Waits until the last clip taken is the 262,144-character one.
            StandInSession.idleUntil("the last clip", () -> clips.size() > 0 && clips.get(clips.size() - 1).length() == limit.length);

            List<String> taken = new ArrayList<>();
            for (String clip : clips) {
                // Long clips are shortened to their first character, " x " and their length, so
                // the list compares briefly.
                taken.add(clip.length() > 20 ? clip.charAt(0) + " x " + clip.length() : clip);
            }
            assertEquals(Arrays.asList("hello", "x x 262144"), taken);
            // Gives any echo 300 ms to appear before checking that none was sent.
            StandInSession.idle(300);
            assertTrue("the desktop's own text is not sent back", session.desktop.messages("clipboard.update").isEmpty());
        }
    }

    @Test
    public void messagesSentBeforeTheSocketOpensFollowTheHelloKeepingTheNewest64() throws Exception {
        try (StandInSession session = StandInSession.started()) {
            String token = session.desktop.pairDevice("Test phone", "android");
            StateHolder prefs = new StateHolder(session.application);
            prefs.putString("desktop-url", session.desktop.baseUrl());
            prefs.putString("desktop-token", token);
            session.application.onCreate();
            // Seventy messages are sent before the activity launches and before any socket opens.
            for (int i = 0; i < 70; i++) {
                session.application.getClient().sendMessageWithFields("deck.page.select", new Pair<>("pageId", "p" + i));
            }
            // Launching opens the socket; the queued messages follow the hello.
            session.launch();
            StandInSession.idleUntil("connected", () -> "Connected".equals(session.application.connectionStatus));
            // Sent in order, so the newest one arrives last.
            StandInSession.idleUntil("the newest message", () -> {
                List<JsonObject> sent = session.desktop.messages("deck.page.select");
                return !sent.isEmpty() && sent.get(sent.size() - 1).get("pageId").getAsString().equals("p69");
            });

            List<String> types = new ArrayList<>();
            for (ReceivedLog.Entry entry : session.desktop.log().received("ws")) {
                types.add(entry.type);
            }
            assertEquals("client.hello", types.get(0));
            List<JsonObject> sent = session.desktop.messages("deck.page.select");
            // Only the newest 64 remain: 70 - 64 = 6 are dropped, p0 to p5, so p6 comes first and
            // p69 last.
            assertEquals(64, sent.size());
            assertEquals("p6", sent.get(0).get("pageId").getAsString());
            assertEquals("p69", sent.get(63).get("pageId").getAsString());
        }
    }

    @Test
    public void addressesNormaliseToABaseUrlWithTheDesktopsPortAndStayStable() throws Exception {
        // With no port given, http gets 4177 and https gets 4180; spaces and a trailing slash are
        // removed, and IPv6 hosts keep their brackets.
        assertEquals("http://192.168.1.20:4177", HttpUrlHelper.normalize(" 192.168.1.20 "));
        assertEquals("http://desk.local:5000", HttpUrlHelper.normalize("desk.local:5000/"));
        assertEquals("https://desk.local:4180", HttpUrlHelper.normalize("https://desk.local"));
        assertEquals("http://[fe80::1]:4177", HttpUrlHelper.normalize("[fe80::1]"));
        assertEquals("http://[::1]:5000", HttpUrlHelper.normalize("http://[::1]:5000"));
        // A port the user typed is kept, even the scheme's own, however often the address is normalised again.
        assertEquals("http://192.168.1.20:80", HttpUrlHelper.normalize("192.168.1.20:80"));
        assertEquals("https://desk.local:443", HttpUrlHelper.normalize("https://desk.local:443/"));
        for (String address : new String[]{"192.168.1.20:80", "https://desk.local:443", "desk.local", "[::1]:80"}) {
            String once = HttpUrlHelper.normalize(address);
            assertEquals(address, once, HttpUrlHelper.normalize(once));
        }
        // What is not an http(s) address fails as an IOException, so a list of candidates moves on.
        for (String bad : new String[]{"", "   ", "ftp://desk", "http://"}) {
            assertThrows(bad, IOException.class, () -> HttpUrlHelper.normalize(bad));
        }
    }

    @Test
    public void aDiscoveryReplyGivesTheSendersAddressFirstAndOnlyHttpRoutes() {
        // The reply has spaces and a newline around it, an empty name, an ftp URL and a repeated
        // URL. The sender's address with the reply's port becomes the first route and the chosen
        // url. The ftp URL and the duplicate are dropped, and the empty name gives the default
        // name.
        NearbyDesktop desktop = DiscoveryProtocol.parseReply(" {\"type\":\"wingdeck.discovery\",\"id\":\"pc-1\",\"name\":\"\","
                + "\"port\":5000,\"urls\":[\"http://desk.local:5000\",\"ftp://desk\",\"http://10.0.0.7:5000\",\"http://desk.local:5000\"]}\n",
                "10.0.0.7");
        assertEquals("pc-1", desktop.id);
        assertEquals("WingDeck Desktop", desktop.name);
        assertEquals("http://10.0.0.7:5000", desktop.url);
        assertEquals(Arrays.asList("http://10.0.0.7:5000", "http://desk.local:5000"), desktop.candidateUrls);
        // With no port the default 4177 is used, and an IPv6 sender address is bracketed.
        assertEquals("http://[fe80::1]:4177",
                DiscoveryProtocol.parseReply("{\"type\":\"wingdeck.discovery\",\"id\":\"pc-1\"}", "fe80::1").url);

        // Rejected: another type, a missing id, port 70000 (beyond 65535), a plain text line and
        // cut-off JSON.
        for (String reply : new String[]{
                "{\"type\":\"other\",\"id\":\"pc-1\"}",
                "{\"type\":\"wingdeck.discovery\"}",
                "{\"type\":\"wingdeck.discovery\",\"id\":\"pc-1\",\"port\":70000}",
                "WINGDECK_DISCOVER_V1",
                "{\"type\":\"wingdeck.discovery\",\"id\":\"pc-1\""}) {
            assertNull(reply, DiscoveryProtocol.parseReply(reply, "10.0.0.7"));
        }
        // An empty sender address also yields null.
        assertNull(DiscoveryProtocol.parseReply("{\"type\":\"wingdeck.discovery\",\"id\":\"pc-1\"}", ""));
    }

    @Test
    public void oneDesktopFoundByBothSearchesIsOneRowWithAllItsRoutes() throws Exception {
        try (StandInSession session = StandInSession.started()) {
            MainActivity activity = session.launch();
            StandInSession.idleUntil("the stand-in's row", () -> PairingTest.row(activity) != null);
            int port = session.desktop.httpPort();

            // The same desktop announced over NSD under a renamed service, with its id in the TXT
            // record, at another address; and a second desktop without an id.
            NsdResolveListener resolved = new NsdResolveListener(activity.discovery, activity.discovery.generation);
            resolved.onServiceResolved(nsd("WingDeck Stand-in (2)", "127.0.0.2", port, PairingTest.STAND_IN_ID));
            // This record has no id, so its row takes "nsd:" plus the service name.
            resolved.onServiceResolved(nsd("Studio PC", "127.0.0.3", 4177, null));
            StandInSession.idleUntil("both rows", () -> activity.nearbyDesktops.size() == 2);

            NearbyDesktop standIn = activity.nearbyDesktops.get(1);
            assertEquals(PairingTest.STAND_IN_ID, standIn.id);
            assertEquals("WingDeck Stand-in", standIn.name);
            assertEquals(Arrays.asList(session.desktop.baseUrl(), "http://127.0.0.2:" + port), standIn.candidateUrls);
            NearbyDesktop studio = activity.nearbyDesktops.get(0);
            assertEquals("nsd:Studio PC", studio.id);
            assertEquals(Collections.singletonList("http://127.0.0.3:4177"), studio.candidateUrls);
            assertTrue(activity.discoveryLayout.findViewWithTag("nearby-nsd:Studio PC") != null);
        }
    }

    /**
     * Builds a resolved record of the _controlpad._tcp. type. The id attribute is set only when
     * one is given, as for a desktop that announces none.
     */
    static NsdServiceInfo nsd(String name, String host, int port, String id) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_controlpad._tcp.");
        info.setHost(InetAddress.getByName(host));
        info.setPort(port);
        if (id != null) {
            info.setAttribute("id", id);
        }
        return info;
    }
}
