package app.ui;

/**
 * Counts units in use for one generation; all methods lock on the instance.
 */
public final class BoundedCounter {
    public long count;
    public long generation;

    /**
     * A release from another generation is ignored, and the count never goes below zero.
     */
    public final synchronized void release(long generation, int amount) {
        if (generation == this.generation) {
            long total = this.count - amount;
            if (total < 0) {
                total = 0;
            }
            this.count = total;
        }
    }

    /**
     * Adds amount only when it is positive and the total stays within limit. With count 8, amount =
     * 3 and limit = 10, the sum of 11 is refused.
     */
    public final synchronized boolean tryAcquire(int amount, int limit, long generation) {
        if (generation == this.generation && amount > 0) {
            long total = this.count + amount;
            if (total <= limit) {
                this.count = total;
                return true;
            }
        }
        return false;
    }

    public final synchronized void reset(long generation) {
        this.generation = generation;
        this.count = 0L;
    }
}
