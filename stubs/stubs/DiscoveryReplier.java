// Stands in for the desktop companion's UDP discovery answer: to the datagram "WINGDECK_DISCOVER_V1" it
// replies with the JSON that the app's DiscoveryProtocol.parseReply reads.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

public final class DiscoveryReplier extends UdpStandIn {
    public static final String REQUEST = "WINGDECK_DISCOVER_V1";
    public static final String REPLY_TYPE = "wingdeck.discovery";

    private final ReceivedLog log;
    /** The reply, made when a request comes in so that it carries the current ports. */
    private final Supplier<JsonObject> reply;

    public DiscoveryReplier(ReceivedLog log, Supplier<JsonObject> reply) {
        super("stand-in-discovery");
        this.log = log;
        this.reply = reply;
    }

    /** {"type":"wingdeck.discovery","id","name","port","urls":[…]}; parseReply takes the host from the sender. */
    public static JsonObject replyFor(String id, String name, int httpPort, String... urls) {
        JsonObject json = new JsonObject();
        json.addProperty("type", REPLY_TYPE);
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("port", httpPort);
        JsonArray list = new JsonArray();
        for (String url : urls) {
            list.add(url);
        }
        json.add("urls", list);
        return json;
    }

    @Override
    void receiveLoop(DatagramSocket ds) {
        byte[] buffer = new byte[512];
        while (!ds.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ds.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                JsonObject info = new JsonObject();
                info.addProperty("from", packet.getAddress().getHostAddress() + ":" + packet.getPort());
                info.addProperty("text", text);
                if (!text.trim().equals(REQUEST)) {
                    log.in("udp-discovery", "ignored", info, Arrays.copyOf(buffer, packet.getLength()));
                    continue;
                }
                log.in("udp-discovery", "discover", info);
                JsonObject answer = reply.get();
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                // The app reads at most 512 bytes of a reply.
                if (bytes.length > 512) {
                    log.note("udp-discovery", "reply over 512 bytes, not sent: " + answer);
                    continue;
                }
                ds.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                log.out("udp-discovery", REPLY_TYPE, answer);
            } catch (IOException e) {
                if (!ds.isClosed()) {
                    log.note("udp-discovery", "receive failed: " + e);
                }
            }
        }
    }
}
