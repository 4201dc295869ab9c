package util

/**
 * How long after the desktop's last acknowledgement the UDP input lane still counts as alive.
 * The desktop acknowledges every datagram it accepts, so a lane in use stays well inside it.
 */
const val HEARTBEAT_WINDOW_NANOS = 2_000_000_000L

/**
 * True while the UDP lane is alive: an acknowledgement arrived within the window before nowNanos
 * (both System.nanoTime values; 0 means none yet). Senders then let UDP carry the input and skip
 * the JSON copy; the JSON and UDP copies share one sequence number, so the desktop drops repeats.
 */
fun isUdpLaneAlive(nowNanos: Long, lastAckNanos: Long): Boolean =
    lastAckNanos != 0L && nowNanos - lastAckNanos in 0L..HEARTBEAT_WINDOW_NANOS
