// Part of the stand-ins for the desktop companion and the reward and analytics services: the ordered
// record of what they received (and sent), kept in memory and optionally written to a file as JSON lines.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class ReceivedLog implements AutoCloseable {
    /** One record. dir is "in" (received), "out" (sent) or "note"; channel says where it came in. */
    public static final class Entry {
        public final long index;
        public final Instant at;
        public final String dir;
        /** http, ws, ws-binary, usb, media, udp-input, udp-discovery, reward, analytics */
        public final String channel;
        /** The message type ("client.hello"), the route ("POST /pair/confirm") or the packet kind. */
        public final String type;
        public final JsonObject data;
        /** Raw bytes where there were some (a media frame's payload, a datagram); not written to the file. */
        public final byte[] bytes;

        Entry(long index, String dir, String channel, String type, JsonObject data, byte[] bytes) {
            this.index = index;
            this.at = Instant.now();
            this.dir = dir;
            this.channel = channel;
            this.type = type;
            this.data = data == null ? new JsonObject() : data;
            this.bytes = bytes;
        }

        public JsonObject toJson() {
            JsonObject line = new JsonObject();
            line.addProperty("i", index);
            line.addProperty("at", at.toString());
            line.addProperty("dir", dir);
            line.addProperty("channel", channel);
            line.addProperty("type", type);
            line.add("data", data);
            return line;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    private static final Gson GSON = new Gson();
    private final List<Entry> entries = new ArrayList<>();
    private Writer file;

    /** Also writes every entry, as one JSON line, to path (its folder is created; the file is replaced). */
    public synchronized ReceivedLog writeTo(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        file = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        for (Entry entry : entries) {
            writeLine(entry);
        }
        return this;
    }

    public Entry in(String channel, String type, JsonObject data) {
        return add("in", channel, type, data, null);
    }

    public Entry in(String channel, String type, JsonObject data, byte[] bytes) {
        return add("in", channel, type, data, bytes);
    }

    public Entry out(String channel, String type, JsonObject data) {
        return add("out", channel, type, data, null);
    }

    public Entry note(String channel, String text) {
        JsonObject data = new JsonObject();
        data.addProperty("text", text);
        return add("note", channel, "note", data, null);
    }

    private synchronized Entry add(String dir, String channel, String type, JsonObject data, byte[] bytes) {
        Entry entry = new Entry(entries.size(), dir, channel, type, data, bytes);
        entries.add(entry);
        writeLine(entry);
        notifyAll();
        return entry;
    }

    private void writeLine(Entry entry) {
        if (file == null) {
            return;
        }
        try {
            file.write(GSON.toJson(entry.toJson()));
            file.write('\n');
            file.flush();
        } catch (IOException e) {
            System.err.println("[stand-in] log write failed: " + e);
            file = null;
        }
    }

    /** Everything received, in order. */
    public synchronized List<Entry> received() {
        return select(e -> e.dir.equals("in"));
    }

    /** Everything received on one channel, in order. */
    public synchronized List<Entry> received(String channel) {
        return select(e -> e.dir.equals("in") && e.channel.equals(channel));
    }

    /** Everything recorded (received, sent and notes), in order. */
    public synchronized List<Entry> all() {
        return new ArrayList<>(entries);
    }

    public synchronized List<Entry> select(Predicate<Entry> filter) {
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries) {
            if (filter.test(entry)) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The first entry with index at least fromIndex that matches, waiting up to timeoutMillis for it;
     * null when none came. Pass size() taken before an action to wait only for what follows it.
     */
    public synchronized Entry await(long fromIndex, Predicate<Entry> filter, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int next = (int) Math.max(0, fromIndex);
        while (true) {
            for (; next < entries.size(); next++) {
                if (filter.test(entries.get(next))) {
                    return entries.get(next);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The first received entry of this channel and type, waiting up to timeoutMillis; null when none came. */
    public Entry awaitReceived(String channel, String type, long timeoutMillis) throws InterruptedException {
        return await(0, e -> e.dir.equals("in") && e.channel.equals(channel) && e.type.equals(type), timeoutMillis);
    }

    public synchronized int size() {
        return entries.size();
    }

    @Override
    public synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
    }
}
