package app.ui;

/**
 * Counts units in use for one session; all methods lock on the instance.
 */
public final class BoundedCounter {
    public long count;
    public long sessionId;

    /**
     * A release from another session is ignored, and the count never goes below zero.
     */
    public final synchronized void release(long j, int i) {
        if (j == this.sessionId) {
            long j2 = this.count - i;
            if (j2 < 0) {
                j2 = 0;
            }
            this.count = j2;
        }
    }

    /**
     * Adds i only when it is positive and the total stays within i2. With count 8, i = 3 and i2 =
     * 10, the sum of 11 is refused.
     */
    public final synchronized boolean tryAcquire(int i, int i2, long j) {
        if (j == this.sessionId && i > 0) {
            long j2 = this.count + i;
            if (j2 <= i2) {
                this.count = j2;
                return true;
            }
        }
        return false;
    }

    public final synchronized void reset(long j) {
        this.sessionId = j;
        this.count = 0L;
    }
}
