/*
 * A callable bound to a DesktopClient that sends one argument to the desktop in one of three ways,
 * chosen by kind. Kinds 0 and 1 pass a media packet to sendPacket. Kind 2 turns a touch message
 * into JSON and tries a small encrypted UDP datagram for single-point touches; it then chooses USB
 * delivery, where moves go out as a coalesced write and other actions as text. Any other kind
 * splits keyboard text into chunks of up to 64 characters and sends one keyboard.event message per
 * chunk. Touch handling reads and bumps the client's shared lastSeq counter.
 */
package app.ui;

import android.os.Build;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SlidingWindowKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.Charsets;
import util.HeartbeatKt;

public final class ForwardingFunction extends FunctionReferenceImpl implements Function1 {
    /**
     * Picks the branch in invoke: 0 and 1 send a media packet, 2 sends touch input, and any other
     * value, such as the 3 set by the one-argument constructor, sends keyboard text.
     */
    public final int kind;

    public ForwardingFunction(Object receiver) {
        super(1, receiver, DesktopClient.class, "keyboardText", "keyboardText(Ljava/lang/String;)V", 0);
        this.kind = 3;
    }

    /**
     * Kind 2 registers the reference under the name sendTouchInput; every other kind registers it
     * as sendMediaPacket. The name is only descriptive, and the kind field alone decides what
     * invoke does.
     */
    public ForwardingFunction(DesktopClient desktopClient, int kind) {
        super(1, desktopClient, DesktopClient.class, kind != 2 ? "sendMediaPacket" : "sendTouchInput", kind != 2 ? "sendMediaPacket(Lcom/ralvovan/controlpad/MediaPacket;)Z" : "sendTouchInput(Lcom/ralvovan/controlpad/TouchInputMessage;)V", 0);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                MediaPacket mediaPacket = (MediaPacket) obj;
                Intrinsics.checkNotNullParameter(mediaPacket, "p0");
                return Boolean.valueOf(((DesktopClient) this.receiver).sendPacket(mediaPacket));
            }
            case 1: {
                MediaPacket packet = (MediaPacket) obj;
                Intrinsics.checkNotNullParameter(packet, "p0");
                return Boolean.valueOf(((DesktopClient) this.receiver).sendPacket(packet));
            }
            case 2: {
                TouchInputMessage touchInputMessage = (TouchInputMessage) obj;
                Intrinsics.checkNotNullParameter(touchInputMessage, "p0");
                DesktopClient desktopClient = (DesktopClient) this.receiver;
                desktopClient.getClass();
                // Each touch message takes the next sequence number. The same value goes into the
                // JSON "seq" field and, through packetSeq, into the UDP header and nonce, so both
                // lanes carry matching numbers.
                long seq = desktopClient.lastSeq + 1;
                desktopClient.lastSeq = seq;
                Gson json = desktopClient.json;
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", "touch.input");
                jsonObject.addProperty("action", touchInputMessage.type);
                JsonArray touchArray = new JsonArray();
                List<NormalizedTouchPoint> touches = touchInputMessage.touches;
                for (NormalizedTouchPoint normalizedTouchPoint : touches) {
                    JsonObject touchObject = new JsonObject();
                    touchObject.addProperty("id", normalizedTouchPoint.id);
                    touchObject.addProperty("x", normalizedTouchPoint.x);
                    touchObject.addProperty("y", normalizedTouchPoint.y);
                    touchObject.addProperty("pressure", normalizedTouchPoint.pressure.floatValue());
                    touchArray.add(touchObject);
                }
                jsonObject.add("touches", touchArray);
                jsonObject.addProperty("timestampUs", touchInputMessage.timestampUs);
                jsonObject.addProperty("seq", seq);
                String payload = json.toJson(jsonObject);
                // Only the first point is read for the UDP packet. The size check below makes sure
                // it is the only one.
                NormalizedTouchPoint firstPoint = CollectionsKt.firstOrNull(touches);
                boolean handledByUdp = false;
                // The UDP path needs exactly one touch point (its packet carries one), the USB
                // transport in handshaking state, an open socket and a session.
                if (firstPoint != null && touches.size() == 1 && desktopClient.usbTransport.isDetecting()) {
                    InputStreamer inputStreamer = desktopClient.secondaryInputBatcher;
                    long packetSeq = desktopClient.lastSeq;
                    String type = touchInputMessage.type;
                    float x = firstPoint.x;
                    float y = firstPoint.y;
                    float pressure = (float) firstPoint.pressure;
                    inputStreamer.getClass();
                    DatagramSocket datagramSocket = inputStreamer.socket;
                    if (datagramSocket != null) {
                        SecureSession secureSession = inputStreamer.session;
                        if (secureSession != null) {
                            int actionCode;
                            // Maps the action text to the one-byte code in the packet body. Any
                            // other text gives -1, which skips UDP, and the message still goes
                            // through USB.
                            switch (type) {
                                case "down":
                                    actionCode = 0;
                                    break;
                                case "move":
                                    actionCode = 1;
                                    break;
                                case "up":
                                    actionCode = 2;
                                    break;
                                case "cancel":
                                    actionCode = 3;
                                    break;
                                default:
                                    actionCode = -1;
                                    break;
                            }
                            // Math.abs(v) <= Float.MAX_VALUE is false for NaN and for both
                            // infinities, so only finite coordinates and pressure reach the
                            // packet.
                            if (actionCode != -1 && Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE && Math.abs(pressure) <= Float.MAX_VALUE) {
                                byte[] packet = null;
                                // Below API 21 no packet is built. packet stays null and the touch
                                // is sent only through USB.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    try {
                                        // Plain header, used as associated data, followed by the encrypted touch body.
                                        byte[] header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).put(InputStreamer.MAGIC).put((byte) 1).put((byte) 9).put(secureSession.id).putLong(packetSeq).array();
                                        // The 10-byte body is x and y as 4-byte floats clamped to
                                        // 0..1, then pressure scaled to 0..255 and then the action
                                        // code. Example: pressure 0.5 gives 127.5, which rounds to
                                        // 128 and is stored as byte 0x80; pressure 1.3 clamps to
                                        // 1.0 and gives 0xFF.
                                        byte[] body = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putFloat(RangesKt.coerceIn(x, 0.0f, 1.0f)).putFloat(RangesKt.coerceIn(y, 0.0f, 1.0f)).put((byte) MathKt.roundToInt(RangesKt.coerceIn(pressure, 0.0f, 1.0f) * 255.0f)).put((byte) actionCode).array();
                                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                        SecretKeySpec secretKeySpec = new SecretKeySpec(secureSession.key, "AES");
                                        // The nonce comes from the session and this packet's
                                        // sequence number, so each sequence gets its own nonce
                                        // under the session key.
                                        byte[] nonce = InputStreamer.buildNonce(secureSession, packetSeq, false, false, true);
                                        // The header is authenticated but not encrypted.
                                        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, InputStreamer.createGcmSpec(nonce));
                                        cipher.updateAAD(header);
                                        Intrinsics.checkNotNull(header);
                                        // With GCM, the output is the encrypted 10-byte body
                                        // followed by the authentication tag.
                                        byte[] ciphertext = cipher.doFinal(body);
                                        Intrinsics.checkNotNullExpressionValue(ciphertext, "doFinal(...)");
                                        // The datagram is the plain header followed by ciphertext
                                        // and tag, so the receiver can read the session and
                                        // sequence before it decrypts.
                                        packet = ArraysKt.plus(header, ciphertext);
                                    } catch (Throwable e) {
                                        Object failure = ResultKt.createFailure(e);
                                        if (!(failure instanceof Failure)) {
                                            packet = (byte[]) failure;
                                        }
                                    }
                                }
                                if (packet != null) {
                                    // The datagram is sent in any case. handledByUdp is true only
                                    // if the UDP lane counts as alive from its last status time,
                                    // and only then is the USB copy of a move skipped.
                                    handledByUdp = HeartbeatKt.isUdpLaneAlive(System.nanoTime(), inputStreamer.lastStatusTime);
                                    // The socket send runs on the streamer's executor, so this
                                    // call does not block on network I/O.
                                    inputStreamer.sendExecutor.execute(new PacketSender(inputStreamer, datagramSocket, packet, 1));
                                }
                            }
                        }
                    }
                }
                // A move goes over USB only when UDP did not handle it. Down, up and cancel always
                // go over USB, even when a datagram was also sent.
                if (touchInputMessage.type.equals("move")) {
                    if (!handledByUdp) {
                        AccessoryConnection accessoryConnection = desktopClient.usbTransport;
                        Intrinsics.checkNotNull(payload);
                        synchronized (accessoryConnection) {
                            byte[] bytes = payload.getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            // The payload is sent only if USB is open and in detecting state, an
                            // output stream exists, and the payload is 1 byte to 12582912 bytes
                            // (12 × 1024 × 1024). If any check fails, the move is dropped with no
                            // error.
                            if (accessoryConnection.isUsbOpen() && accessoryConnection.isDetecting() && bytes.length != 0 && bytes.length <= 12582912 && accessoryConnection.output != null) {
                                // Moves are coalesced: a newer move overwrites pendingBytes. Only
                                // one write task is queued at a time, and it sends whatever bytes
                                // are latest when it runs.
                                accessoryConnection.pendingBytes = bytes;
                                if (!accessoryConnection.writeScheduled) {
                                    // The connection's current generation is read before
                                    // scheduling and handed to the write task together with the
                                    // connection.
                                    long generation = accessoryConnection.generation.get();
                                    accessoryConnection.writeScheduled = true;
                                    try {
                                        accessoryConnection.writeExecutor.execute(new ConnectionTask(accessoryConnection, generation, 3));
                                    } catch (RejectedExecutionException unused) {
                                        // If the executor refuses the task, writeScheduled and the pending
                                        // bytes are reset so the next move can schedule again.
                                        accessoryConnection.writeScheduled = false;
                                        accessoryConnection.pendingBytes = null;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Non-move actions go through sendText, not the coalescing path, so no down,
                    // up or cancel is overwritten by a later message.
                    AccessoryConnection connection = desktopClient.usbTransport;
                    Intrinsics.checkNotNull(payload);
                    connection.sendText(payload);
                }
                return Unit.INSTANCE;
            }
            default: {
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "p0");
                DesktopClient client = (DesktopClient) this.receiver;
                client.getClass();
                // Checks that the window size and step, both 64, are positive. This matches the
                // chunk size used below.
                SlidingWindowKt.checkWindowSizeStep(64, 64);
                int length = text.length();
                // Split the text into chunks of at most 64 characters.
                ArrayList chunks = new ArrayList((length / 64) + (length % 64 == 0 ? 0 : 1));
                int start = 0;
                // Example with 130 characters where index 63 is a high surrogate: the first end is
                // 64, moved back to 63, giving [0,63). The next chunk is [63,127), and the last
                // end of 191 is capped to 130. Empty text sends nothing.
                while (start >= 0 && start < length) {
                    int end = start + 64;
                    // end < 0 catches int overflow of start + 64. end > length caps the last
                    // chunk.
                    if (end < 0 || end > length) {
                        end = length;
                    } else if (Character.isHighSurrogate(text.charAt(end - 1))) {
                        // A surrogate pair stays whole in the next chunk.
                        end--;
                    }
                    CharSequence chunk = text.subSequence(start, end);
                    Intrinsics.checkNotNullParameter(chunk, "it");
                    chunks.add(chunk.toString());
                    start = end;
                }
                ArrayList nonEmptyChunks = new ArrayList();
                for (Object item : chunks) {
                    if (((String) item).length() > 0) {
                        nonEmptyChunks.add(item);
                    }
                }
                for (Object item : nonEmptyChunks) {
                    String part = (String) item;
                    JsonObject message = new JsonObject();
                    message.addProperty("type", "keyboard.event");
                    message.addProperty("event", "text");
                    message.addProperty("text", part);
                    // Each chunk is sent as its own message, in order, so the desktop rebuilds the
                    // text by joining them.
                    client.sendMessage(message);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
