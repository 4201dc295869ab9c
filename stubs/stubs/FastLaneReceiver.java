// Stands in for the desktop companion's UDP input lane: it takes the app's trackpad, gamepad and touch
// datagrams (AES-GCM "fast lane" after transport.ready, or the plain token-keyed form), records them and acks.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wire, as the app's InputStreamer, GamepadStateSender and ForwardingFunction build it (all little-endian):
 * <ul>
 * <li>fast lane: header (30 B, the AAD) = magic(4) | 01 | type | sessionId(16) | seq u64, then AES-256-GCM
 * ciphertext and 16 B tag. Nonce = noncePrefix(4) with byte 0 ^0x40 for gamepad (type 8), ^0x20 for touch
 * (type 9), then seq u64. Bodies: types 1-7 x f32 | y f32 | b0 | b1; type 8 u16 mask | 4 x i16 | 2 x u8;
 * type 9 x f32 | y f32 | pressure u8 | action u8.</li>
 * <li>fast-lane ack (45 B): magic(4) | 01 | sessionId(16) | seq u64 | tag(16), the tag over an empty
 * plaintext with the first 29 bytes as AAD; nonce = prefix with byte 0 ^0x80, plus ^0x40 for a gamepad ack
 * ("CPG3") or ^0x20 for a touch ack ("CPS3"); trackpad acks use "CPT3" (InputStreamer's MAGIC and ack magics).</li>
 * <li>plain lane (sent to the HTTP port + 1): magic(4) | 01 | type | seq u64 | x f32 | y f32 | b0 | b1 |
 * tokenLen u8 | token; any datagram starting with "CPT3" acks it.</li>
 * </ul>
 */
public final class FastLaneReceiver extends UdpStandIn {
    /** The keys of one fast-lane session, as announced in transport.ready. */
    public static final class Keys {
        public final byte[] sessionId;
        public final byte[] key;
        public final byte[] noncePrefix;
        public final int port;

        Keys(byte[] sessionId, byte[] key, byte[] noncePrefix, int port) {
            this.sessionId = sessionId;
            this.key = key;
            this.noncePrefix = noncePrefix;
            this.port = port;
        }

        /** The "fastLane" object of transport.ready. */
        public JsonObject toJson() {
            Base64.Encoder b64 = Base64.getEncoder();
            JsonObject lane = new JsonObject();
            lane.addProperty("sessionId", b64.encodeToString(sessionId));
            lane.addProperty("key", b64.encodeToString(key));
            lane.addProperty("noncePrefix", b64.encodeToString(noncePrefix));
            lane.addProperty("port", port);
            return lane;
        }
    }

    public static final int GAMEPAD_BIT = 0x40;
    public static final int TOUCH_BIT = 0x20;
    public static final int SERVER_BIT = 0x80;

    private static final String[] TYPE_NAMES = {"unknown", "contact", "move", "scroll", "click", "mode",
            "left_button", "system_gesture", "gamepad", "touch"};
    private static final String[] TOUCH_ACTIONS = {"down", "move", "up", "cancel"};
    // The app's button mask (InputStreamer.buttonMask).
    private static final String[] BUTTON_NAMES = {"dpad_up", "dpad_down", "dpad_left", "dpad_right", "start", "back",
            "left_stick", "right_stick", "left_bumper", "right_bumper", "guide", "reserved", "a", "b", "x", "y"};

    private final ReceivedLog log;
    private final Predicate<String> knownToken;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Keys> sessions = new ConcurrentHashMap<>();
    /** The app's magics (InputStreamer.MAGIC, GAMEPAD_ACK_MAGIC, TOUCH_ACK_MAGIC). */
    public static final byte[] MAGIC = {'C', 'P', 'T', '3'};
    public static final byte[] GAMEPAD_ACK_MAGIC = {'C', 'P', 'G', '3'};
    public static final byte[] TOUCH_ACK_MAGIC = {'C', 'P', 'S', '3'};

    private volatile byte[] baseAckMagic = MAGIC;
    private volatile byte[] gamepadAckMagic = GAMEPAD_ACK_MAGIC;
    private volatile byte[] touchAckMagic = TOUCH_ACK_MAGIC;

    public FastLaneReceiver(ReceivedLog log, Predicate<String> knownToken) {
        super("stand-in-udp-input");
        this.log = log;
        this.knownToken = knownToken;
    }

    /** A new fast-lane session with fresh random keys; packets of earlier sessions are still accepted. */
    public Keys newSession() {
        byte[] id = new byte[16];
        byte[] key = new byte[32];
        byte[] prefix = new byte[4];
        random.nextBytes(id);
        random.nextBytes(key);
        random.nextBytes(prefix);
        Keys keys = new Keys(id, key, prefix, port());
        sessions.put(hex(id), keys);
        return keys;
    }

    /**
     * Changes the ack magics (defaults "CPT3", "CPG3", "CPS3"): base for trackpad and plain-lane acks,
     * gamepad and touch for acks to types 8 and 9, which are sealed with the 0x40 / 0x20 nonce bit.
     * A null base repeats the magic of the packet answered; a null gamepad or touch magic uses the base one
     * with no variant bit.
     */
    public void ackMagics(byte[] base, byte[] gamepad, byte[] touch) {
        baseAckMagic = base;
        gamepadAckMagic = gamepad;
        touchAckMagic = touch;
    }

    @Override
    void receiveLoop(DatagramSocket ds) {
        byte[] buffer = new byte[2048];
        while (!ds.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ds.receive(packet);
            } catch (IOException e) {
                break;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            try {
                byte[] ack = handle(data, packet.getAddress().getHostAddress() + ":" + packet.getPort());
                if (ack != null) {
                    ds.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                JsonObject info = new JsonObject();
                info.addProperty("reason", e.toString());
                log.in("udp-input", "rejected", info, data);
            }
        }
    }

    /** Records one datagram and returns the ack to send, or null. */
    byte[] handle(byte[] p, String from) throws GeneralSecurityException {
        JsonObject info = new JsonObject();
        info.addProperty("from", from);
        info.addProperty("length", p.length);
        Keys keys = p.length >= 30 + 16 ? sessions.get(hex(Arrays.copyOfRange(p, 6, 22))) : null;
        if (keys != null && p[4] == 1) {
            return handleSealed(p, keys, info);
        }
        if (p.length >= 25 && p[4] == 1 && p.length == 25 + (p[24] & 0xFF)) {
            return handlePlain(p, info);
        }
        info.addProperty("reason", "neither a fast-lane packet of a known session nor a plain packet");
        info.addProperty("head", hex(Arrays.copyOf(p, Math.min(p.length, 32))));
        log.in("udp-input", "rejected", info, p);
        return null;
    }

    private byte[] handleSealed(byte[] p, Keys keys, JsonObject info) throws GeneralSecurityException {
        int type = p[5] & 0xFF;
        long seq = ByteBuffer.wrap(p, 22, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        byte[] magic = Arrays.copyOf(p, 4);
        info.addProperty("magic", magicText(magic));
        info.addProperty("encrypted", true);
        info.addProperty("kind", type);
        info.addProperty("seq", seq);
        int bits = type == 8 ? GAMEPAD_BIT : type == 9 ? TOUCH_BIT : 0;
        byte[] body;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys.key, "AES"),
                    new GCMParameterSpec(128, nonce(keys.noncePrefix, seq, bits)));
            cipher.updateAAD(p, 0, 30);
            body = cipher.doFinal(p, 30, p.length - 30);
        } catch (GeneralSecurityException e) {
            info.addProperty("reason", "decryption failed: " + e.getClass().getSimpleName());
            log.in("udp-input", "rejected", info, p);
            return null;
        }
        describeBody(type, body, info);
        log.in("udp-input", typeName(type), info, body);

        byte[] ackMagic = baseAckMagic != null ? baseAckMagic : magic;
        int ackBits = 0;
        if (type == 8 && gamepadAckMagic != null) {
            ackMagic = gamepadAckMagic;
            ackBits = GAMEPAD_BIT;
        } else if (type == 9 && touchAckMagic != null) {
            ackMagic = touchAckMagic;
            ackBits = TOUCH_BIT;
        }
        return sealAck(keys, ackMagic, seq, ackBits);
    }

    /** The 45-byte ack the app's isValidServerPacket accepts. */
    public static byte[] sealAck(Keys keys, byte[] magic, long seq, int variantBits) throws GeneralSecurityException {
        ByteBuffer header = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN);
        header.put(magic, 0, 4).put((byte) 1).put(keys.sessionId).putLong(seq);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.key, "AES"),
                new GCMParameterSpec(128, nonce(keys.noncePrefix, seq, SERVER_BIT | variantBits)));
        cipher.updateAAD(header.array());
        byte[] tag = cipher.doFinal(new byte[0]);
        return ByteBuffer.allocate(45).put(header.array()).put(tag).array();
    }

    private byte[] handlePlain(byte[] p, JsonObject info) {
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = Arrays.copyOf(p, 4);
        int type = p[5] & 0xFF;
        long seq = b.getLong(6);
        String token = new String(p, 25, p[24] & 0xFF, StandardCharsets.UTF_8);
        info.addProperty("magic", magicText(magic));
        info.addProperty("encrypted", false);
        info.addProperty("kind", type);
        info.addProperty("seq", seq);
        describeBody(type, Arrays.copyOfRange(p, 14, 24), info);
        if (!knownToken.test(token)) {
            info.addProperty("reason", "unknown token");
            log.in("udp-input", "rejected", info, p);
            return null;
        }
        log.in("udp-input", typeName(type), info, p);
        return ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put(baseAckMagic != null ? baseAckMagic : magic, 0, 4)
                .put((byte) 1).put((byte) type)
                .putLong(seq).array();
    }

    private static void describeBody(int type, byte[] body, JsonObject info) {
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        if (type == 8 && body.length == 12) {
            int mask = b.getShort() & 0xFFFF;
            JsonArray buttons = new JsonArray();
            for (int bit = 0; bit < 16; bit++) {
                if ((mask & (1 << bit)) != 0) {
                    buttons.add(BUTTON_NAMES[bit]);
                }
            }
            info.addProperty("mask", mask);
            info.add("buttons", buttons);
            info.addProperty("leftX", axis(b.getShort()));
            info.addProperty("leftY", axis(b.getShort()));
            info.addProperty("rightX", axis(b.getShort()));
            info.addProperty("rightY", axis(b.getShort()));
            info.addProperty("leftTrigger", (b.get() & 0xFF) / 255f);
            info.addProperty("rightTrigger", (b.get() & 0xFF) / 255f);
        } else if (type == 9 && body.length == 10) {
            info.addProperty("x", b.getFloat());
            info.addProperty("y", b.getFloat());
            info.addProperty("pressure", (b.get() & 0xFF) / 255f);
            int action = b.get() & 0xFF;
            info.addProperty("action", action < TOUCH_ACTIONS.length ? TOUCH_ACTIONS[action] : String.valueOf(action));
        } else if (body.length == 10) {
            info.addProperty("x", b.getFloat());
            info.addProperty("y", b.getFloat());
            info.addProperty("b0", b.get() & 0xFF);
            info.addProperty("b1", b.get() & 0xFF);
        } else {
            info.addProperty("body", hex(body));
        }
    }

    private static float axis(short value) {
        return value < 0 ? value / 32768f : value / 32767f;
    }

    static String typeName(int type) {
        return type < TYPE_NAMES.length ? TYPE_NAMES[type] : "type_" + type;
    }

    /** noncePrefix with byte 0 xor bits, then seq u64 little-endian (InputStreamer.buildNonce). */
    public static byte[] nonce(byte[] prefix, long seq, int bits) {
        byte[] head = prefix.clone();
        head[0] = (byte) (head[0] ^ bits);
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put(head).putLong(seq).array();
    }

    static String magicText(byte[] magic) {
        for (byte c : magic) {
            if (c < 0x20 || c > 0x7E) {
                return "0x" + hex(magic);
            }
        }
        return new String(magic, StandardCharsets.US_ASCII);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return text.toString();
    }
}
