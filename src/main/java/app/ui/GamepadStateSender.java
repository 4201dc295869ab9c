/*
 * Turns one callback into one of two actions, chosen by kind. For kind 0 it takes a gamepad state,
 * bumps the trackpad view's sequence counter and builds a gamepad.state JSON message. It then
 * compares the state with the client's stored snapshot and overwrites that snapshot. When USB is
 * not connected and a socket and session exist, it queues an encrypted datagram on the input
 * streamer's executor. The change flag and the UDP result then decide whether and how the JSON
 * goes out. Any other kind maps a ControllerMode to a layout name for the view's layout switcher.
 */
package app.ui;

import android.os.Build;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import okhttp3.WebSocket;
import util.HeartbeatKt;

public final class GamepadStateSender implements Function1 {
    /**
     * 0 selects the gamepad-state path; every other value selects the layout path.
     */
    public final int kind;
    public final TrackpadView trackpad;

    public GamepadStateSender(TrackpadView trackpadView, int kind) {
        this.kind = kind;
        trackpad = trackpadView;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                TrackpadView view = this.trackpad;
                XboxInputState state = (XboxInputState) obj;
                // The counter is bumped before anything is sent, so the JSON seq and the UDP
                // header carry the same number; for example 41 becomes 42 in both.
                long seq = view.sequence + 1L;
                view.sequence = seq;
                DesktopClient client = view.client;
                Set buttons = state.buttons;
                float leftX = state.leftX;
                float leftY = state.leftY;
                float rightX = state.rightX;
                float rightY = state.rightY;
                float leftTrigger = state.leftTrigger;
                float rightTrigger = state.rightTrigger;
                JsonObject message = new JsonObject();
                message.addProperty("type", "gamepad.state");
                message.addProperty("seq", seq);
                // Buttons are sorted first, so equal sets always serialize to the same array
                // order.
                message.add("buttons", client.json.toJsonTree(CollectionsKt.sorted(buttons)));
                // Axes are clamped to [-1, 1] and triggers to [0, 1] only in the JSON copy; the
                // snapshot below stores the raw values.
                message.addProperty("leftX", RangesKt.coerceIn(leftX, -1.0F, 1.0F));
                message.addProperty("leftY", RangesKt.coerceIn(leftY, -1.0F, 1.0F));
                message.addProperty("rightX", RangesKt.coerceIn(rightX, -1.0F, 1.0F));
                message.addProperty("rightY", RangesKt.coerceIn(rightY, -1.0F, 1.0F));
                message.addProperty("leftTrigger", RangesKt.coerceIn(leftTrigger, 0.0F, 1.0F));
                message.addProperty("rightTrigger", RangesKt.coerceIn(rightTrigger, 0.0F, 1.0F));
                // last is overwritten in place just below, so every comparison with it must happen
                // before those assignments.
                GamepadSnapshot last = client.gamepadState;
                boolean sameButtons = last.buttons.equals(buttons);
                // axesChanged is 1 as soon as GamepadSnapshot.differs reports a difference for any
                // of the six analog values, and 0 only when none differs.
                int axesChanged = !GamepadSnapshot.differs(last.leftX, leftX) && !GamepadSnapshot.differs(last.leftY, leftY)
                        && !GamepadSnapshot.differs(last.rightX, rightX) && !GamepadSnapshot.differs(last.rightY, rightY)
                        && !GamepadSnapshot.differs(last.leftTrigger, leftTrigger)
                        && !GamepadSnapshot.differs(last.rightTrigger, rightTrigger) ? 0 : 1;
                last.buttons = CollectionsKt.toSet(buttons);
                last.leftX = leftX;
                last.leftY = leftY;
                last.rightX = rightX;
                last.rightY = rightY;
                last.leftTrigger = leftTrigger;
                last.rightTrigger = rightTrigger;
                // For example, the same buttons with unchanged axes give 0, while one new button
                // with still axes gives 1.
                int changed = sameButtons && axesChanged == 0 ? 0 : 1;
                int handledByUdp;
                // UDP is only tried when the USB accessory transport is not connected; otherwise
                // handledByUdp stays 0.
                if (!client.usbTransport.getConnected()) {
                    InputStreamer udp = client.inputBatcher;
                    DatagramSocket socket = udp.socket;
                    boolean handled;
                    // Both socket and session must be present. Without either, handled is false
                    // and the JSON fallback below decides.
                    if (socket != null) {
                        SecureSession session = udp.session;
                        if (session != null) {
                            byte[] packet = null;
                            build: {
                                Object result;
                                try {
                                    // Leaving the block here keeps packet null, so handled becomes
                                    // false on older platforms.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        break build;
                                    }
                                    // The header (magic, two fixed bytes, session id, sequence) is authenticated,
                                    // the 12-byte state is encrypted with AES-GCM.
                                    ByteOrder order = ByteOrder.LITTLE_ENDIAN;
                                    ByteBuffer header = ByteBuffer.allocate(30).order(order);
                                    header.put(InputStreamer.MAGIC);
                                    header.put((byte) 1);
                                    header.put((byte) 8);
                                    header.put(session.id);
                                    header.putLong(seq);
                                    byte[] headerBytes = header.array();
                                    // 12 bytes hold a 16-bit button mask, four 16-bit axes and two
                                    // one-byte triggers: 2 + 4 × 2 + 2 = 12.
                                    ByteBuffer payload = ByteBuffer.allocate(12).order(order);
                                    payload.putShort((short) UdpGamepadSender.buttonMask(buttons));
                                    payload.putShort(UdpGamepadSender.axisToShort(leftX));
                                    payload.putShort(UdpGamepadSender.axisToShort(leftY));
                                    payload.putShort(UdpGamepadSender.axisToShort(rightX));
                                    payload.putShort(UdpGamepadSender.axisToShort(rightY));
                                    // For example, a trigger of 0.5 becomes 127.5, rounds to 128
                                    // and is stored as the byte 0x80.
                                    payload.put((byte) RangesKt.coerceIn(MathKt.roundToInt(RangesKt.coerceIn(leftTrigger, 0.0F, 1.0F) * 255.0F), 0, 255));
                                    payload.put((byte) RangesKt.coerceIn(MathKt.roundToInt(RangesKt.coerceIn(rightTrigger, 0.0F, 1.0F) * 255.0F), 0, 255));
                                    byte[] payloadBytes = payload.array();
                                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                    SecretKeySpec spec = new SecretKeySpec(session.key, "AES");
                                    // The nonce is built from the session and the same seq that is
                                    // written into the header.
                                    cipher.init(Cipher.ENCRYPT_MODE, spec, InputStreamer.createGcmSpec(InputStreamer.buildNonce(session, seq, false, true, false)));
                                    cipher.updateAAD(headerBytes);
                                    byte[] encrypted = cipher.doFinal(payloadBytes);
                                    // The datagram is the clear header followed by the ciphertext,
                                    // which doFinal returns with the GCM tag appended.
                                    result = ArraysKt.plus(headerBytes, encrypted);
                                } catch (Throwable e) {
                                    // Any exception while building or encrypting ends here,
                                    // leaving packet null.
                                    result = ResultKt.createFailure(e);
                                }
                                if (!(result instanceof Result.Failure)) {
                                    packet = (byte[]) result;
                                }
                            }
                            if (packet == null) {
                                handled = false;
                            } else {
                                // The packet is queued whatever handled turns out to be; handled
                                // only depends on the time relative to lastGamepadAckTime.
                                handled = HeartbeatKt.isUdpLaneAlive(System.nanoTime(), udp.lastGamepadAckTime);
                                // The send runs on sendExecutor, so this callback does not wait on
                                // the socket.
                                udp.sendExecutor.execute(new PacketSender(udp, socket, packet, 2));
                            }
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                    handledByUdp = handled ? 1 : 0;
                } else {
                    handledByUdp = 0;
                }
                // A changed state always goes out as JSON; an unchanged one only when UDP did not carry it.
                if (changed != 0) {
                    client.sendMessage(message);
                } else if (handledByUdp == 0) {
                    // Tries the direct channel first, then the websocket only when connected;
                    // client.sendMessage is not used here.
                    String json = client.json.toJson(message);
                    AccessoryConnection channel = client.usbTransport;
                    // sendText returning false means the direct channel did not take the text;
                    // only then, with the websocket flagged open and present, is the same text
                    // sent over it.
                    if (!channel.sendText(json) && client.webSocketOpen) {
                        WebSocket webSocket = client.webSocket;
                        if (webSocket != null) {
                            webSocket.send(json);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                // ControllerMode is mapped by ordinal: 0 gives landscape, 1 vertical and 2 gyro;
                // any other ordinal throws.
                TrackpadView view = this.trackpad;
                ControllerMode mode = (ControllerMode) obj;
                ControlCallbacks switcher = view.layoutSwitcher;
                int ordinal = mode.ordinal();
                String layout;
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            throw new androidx.fragment.app.UnreachableBranchException(2);
                        }
                        layout = "controller_gyro";
                    } else {
                        layout = "controller_vertical";
                    }
                } else {
                    layout = "controller_landscape";
                }
                // The chosen layout name is passed as a plain string to the view's layoutSwitcher.
                switcher.invoke(layout);
                return Unit.INSTANCE;
            }
        }
    }
}
