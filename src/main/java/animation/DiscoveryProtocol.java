package animation;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.ui.FontLoader;
import app.ui.MediaPacket;
import app.ui.MediaPacketHeader;
import app.ui.NearbyDesktop;

/**
 * The base class of the keyboard's key actions (CharacterKey, TextKey, ModifierKey, FunctionKey,
 * CapsLockAction), merged with the app's static helpers for typefaces, discovery replies, route
 * URLs and media frames.
 */
public abstract class DiscoveryProtocol {
    /** What the desktop answers the UDP "WINGDECK_DISCOVER_V1" datagram with: a JSON object. */
    public static final String REPLY_TYPE = "wingdeck.discovery";
    public static final int DEFAULT_PORT = 4177;
    // "WDMP", then channel, packet type, flags, payload length, sequence and timestamp, big-endian.
    public static final int MEDIA_MAGIC = 0x57444D50;
    public static final int MEDIA_HEADER_LENGTH = 24;

    // Typefaces: the app uses three weights of the system sans-serif and a monospace face, each
    // made once and kept in FontLoader.
    public static Typeface regularTypeface(Context context) {
        Typeface typeface = FontLoader.fontRegular;
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            FontLoader.fontRegular = typeface;
        }
        return typeface;
    }

    public static Typeface mediumTypeface(Context context) {
        Typeface typeface = FontLoader.fontMedium;
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            FontLoader.fontMedium = typeface;
        }
        return typeface;
    }

    public static Typeface boldTypeface(Context context) {
        Typeface typeface = FontLoader.fontBold;
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.BOLD);
            FontLoader.fontBold = typeface;
        }
        return typeface;
    }

    public static Typeface monoTypeface(Context context) {
        return Typeface.MONOSPACE;
    }

    public static Typeface getTypeface(Context context) {
        return regularTypeface(context);
    }

    public static Typeface getSecondaryTypeface(Context context) {
        return regularTypeface(context);
    }

    public static Typeface getInputTypeface(Context context) {
        return regularTypeface(context);
    }

    public static Typeface labelTypeface(Context context) {
        return regularTypeface(context);
    }

    public static Typeface getPrimaryTypeface(Context context) {
        return mediumTypeface(context);
    }

    public static Typeface appTypeface(Context context) {
        return mediumTypeface(context);
    }

    public static Typeface numberTypeface(Context context) {
        return mediumTypeface(context);
    }

    public static Typeface headingTypeface(Context context) {
        return boldTypeface(context);
    }

    // Lets the text shrink from maxSp down to minSp, in 1 sp steps, to fit its view.
    public static void applyTextSize(TextView view, int minSp, int maxSp) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Reads a desktop's answer to the discovery datagram:
     * {"type":"wingdeck.discovery","id":"…","name":"…","port":4177,"urls":["http://…", …]}. The
     * sender's address with the port gives the primary URL; "urls" lists the desktop's other
     * routes. Anything else gives null.
     */
    public static NearbyDesktop parseReply(String reply, String hostAddress) {
        try {
            JSONObject json = new JSONObject(reply.trim());
            if (!REPLY_TYPE.equals(json.optString("type")) || hostAddress.isEmpty()) {
                return null;
            }
            String id = json.optString("id");
            if (id.isEmpty()) {
                return null;
            }
            String name = json.optString("name");
            if (name.isEmpty()) {
                name = "WingDeck Desktop";
            }
            int port = json.optInt("port", DEFAULT_PORT);
            if (port <= 0 || port > 65535) {
                return null;
            }
            String host = hostAddress.indexOf(':') >= 0 ? "[" + hostAddress + "]" : hostAddress;
            String url = "http://" + host + ":" + port;
            List<String> urls = new ArrayList<>();
            urls.add(url);
            JSONArray routes = json.optJSONArray("urls");
            if (routes != null) {
                for (int index = 0; index < routes.length(); index++) {
                    String route = routes.optString(index);
                    if (route.startsWith("http://") || route.startsWith("https://")) {
                        if (!urls.contains(route)) {
                            urls.add(route);
                        }
                    }
                }
            }
            return new NearbyDesktop(id, name, url, urls);
        } catch (Exception e) {
            return null;
        }
    }

    /** Splits a "WDMP" frame into its header and payload; null when it is not a whole frame. */
    public static MediaPacket parseMediaFrame(byte[] frame) {
        if (frame == null || frame.length < MEDIA_HEADER_LENGTH) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        int magic = buffer.getInt();
        if (magic != MEDIA_MAGIC) {
            return null;
        }
        byte channel = buffer.get();
        byte packetType = buffer.get();
        short flags = buffer.getShort();
        int payloadLength = buffer.getInt();
        int sequence = buffer.getInt();
        long timestampUs = buffer.getLong();
        if (payloadLength < 0 || payloadLength > frame.length - MEDIA_HEADER_LENGTH) {
            return null;
        }
        byte[] payload = new byte[payloadLength];
        buffer.get(payload);
        return new MediaPacket(new MediaPacketHeader(magic, channel, packetType, flags, payloadLength, sequence, timestampUs), payload);
    }

    /**
     * H.264 from an encoder comes either as Annex-B (start codes) or as 4-byte big-endian length
     * prefixes; the desktop expects Annex-B, so length-prefixed NAL units get start codes. Data is
     * length-prefixed when its lengths add up to the whole buffer: the leading bytes alone cannot
     * tell, since a unit of 256 to 511 bytes has the length 00 00 01 xx, and one of 1 byte
     * 00 00 00 01. Anything else is taken as Annex-B and passed on as it is.
     */
    public static byte[] normalize(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        int offset = 0;
        while (offset + 4 <= data.length) {
            int length = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
            if (length <= 0 || length > data.length - offset - 4) {
                return data;
            }
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(data, offset + 4, length);
            offset += 4 + length;
        }
        return offset == data.length ? out.toByteArray() : data;
    }

    /** The display's refresh rate in Hz, 60 when it reports none. */
    public static float refreshRate(Context context) {
        Display display = null;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                display = context.getDisplay();
            } catch (UnsupportedOperationException notVisual) {
                // A context that is not tied to a display (not an activity or window context)
                // has none of its own; the window manager's default display is used below.
            }
        }
        if (display == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager == null ? null : windowManager.getDefaultDisplay();
        }
        float rate = display == null ? 0.0f : display.getRefreshRate();
        return rate > 0.0f ? rate : 60.0f;
    }

    // Route URLs, sorted mDNS, IPv4, IPv6, then anything else.
    public static Integer hostSortKey(String host) {
        String name = host.toLowerCase(Locale.ROOT);
        if (name.endsWith(".local") || name.endsWith(".local.")) {
            return 0;
        }
        if (isIpv4Host(name)) {
            return 1;
        }
        if (name.indexOf(':') >= 0) {
            return 2;
        }
        return 3;
    }

    public static boolean isMdnsRouteUrl(String url) {
        return hostSortKey(hostOf(url)) == 0;
    }

    public static boolean isIpv4RouteUrl(String url) {
        return hostSortKey(hostOf(url)) == 1;
    }

    public static boolean isIpv6RouteUrl(String url) {
        return hostSortKey(hostOf(url)) == 2;
    }

    /** Tags name one machine whatever the entry: the mDNS host names among its routes. */
    public static Set<String> annotationTagsOf(NearbyDesktop desktop) {
        Set<String> tags = new LinkedHashSet<>();
        for (String url : routesOf(desktop)) {
            String host = hostOf(url).toLowerCase(Locale.ROOT);
            if (hostSortKey(host) == 0) {
                tags.add(host.endsWith(".") ? host.substring(0, host.length() - 1) : host);
            }
        }
        return tags;
    }

    /** Keys are the IP addresses among its routes; two entries of one name sharing one are one desktop. */
    public static Set<String> annotationKeysOf(NearbyDesktop desktop) {
        Set<String> keys = new LinkedHashSet<>();
        for (String url : routesOf(desktop)) {
            String host = hostOf(url).toLowerCase(Locale.ROOT);
            int tier = hostSortKey(host);
            if (tier == 1 || tier == 2) {
                keys.add(host);
            }
        }
        return keys;
    }

    /** A desktop announced with the protocol's second version lists all of its routes. */
    public static boolean usesAnnotationProtocolV2(NearbyDesktop desktop) {
        return desktop.candidateUrls != null && desktop.candidateUrls.size() > 1;
    }

    /** True when every route of the desktop stays on the local network. */
    public static boolean isPrivate(NearbyDesktop desktop) {
        List<String> routes = routesOf(desktop);
        for (String url : routes) {
            String host = hostOf(url);
            if (hostSortKey(host) == 0) {
                continue;
            }
            if (hostSortKey(host) == 3) {
                return false;
            }
            try {
                InetAddress address = InetAddress.getByName(host);
                if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress()
                        && !(host.toLowerCase(Locale.ROOT).startsWith("fd") || host.toLowerCase(Locale.ROOT).startsWith("[fd"))) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return !routes.isEmpty();
    }

    /** Listed first among nearby desktops: those reachable on the local network by a stable route. */
    public static boolean isPreferred(NearbyDesktop desktop) {
        return isPrivate(desktop) && (usesAnnotationProtocolV2(desktop) || isMdnsRouteUrl(desktop.url));
    }

    private static List<String> routesOf(NearbyDesktop desktop) {
        List<String> routes = new ArrayList<>();
        routes.add(desktop.url);
        if (desktop.candidateUrls != null) {
            for (Object url : desktop.candidateUrls) {
                if (url instanceof String && !routes.contains(url)) {
                    routes.add((String) url);
                }
            }
        }
        return routes;
    }

    private static String hostOf(String url) {
        try {
            String host = new URI(url).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isIpv4Host(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int index = 0; index < part.length(); index++) {
                if (!Character.isDigit(part.charAt(index))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
