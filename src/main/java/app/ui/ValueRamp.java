/*
 * Estimates a moving position between sparse reports: update stores a base value, timestamp, rate
 * and bound, and positionAt extrapolates from them, clamped to zero and, when positive, to
 * maxValue. Reports for the same track and play state while playing are reconciled with the
 * estimate rather than replacing it.
 */
package app.ui;

// Extrapolates a position from the last update at the current rate, clamped to the known maximum.
public final class ValueRamp {
    public double value;
    public long timestamp;
    public double maxValue;
    public double rate;
    public boolean playing;
    public boolean initialized;
    public String trackKey = "";

    public final long positionAt(long now) {
        if (!initialized) return 0L;

        long elapsed = now - timestamp;
        // A now earlier than timestamp counts as no elapsed time, so the stored value is returned.
        if (elapsed < 0L) elapsed = 0L;

        double position = elapsed * rate + value;
        if (maxValue <= 0.0d) {
            if (position < 0.0d) position = 0.0d;
        } else {
            position = kotlin.ranges.RangesKt.coerceIn(position, 0.0d, maxValue);
        }
        if (Double.isNaN(position)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(position);
    }

    public final void update(String nextTrackKey, Long position, Long duration, boolean playing, long now) {
        long durationValue = duration != null ? duration : 0L;
        double target = durationValue < 0L ? 0L : durationValue;
        long positionValue = position != null ? position : 0L;
        double reported = positionValue >= 0L ? positionValue : 0L;
        double current = positionAt(now);
        boolean sameTrack = initialized && trackKey.equals(nextTrackKey);
        boolean sameState = initialized && this.playing == playing;
        this.maxValue = target;

        if (sameTrack && sameState && playing && position == null) {
            this.value = current;
            this.rate = 1.0d;
        } else if (sameTrack && sameState && playing) {
            double drift = reported - current;
            // Example: current 10000 and reported 13000 give a drift of 3000, which is at least
            // 2750, so the value jumps to the report.
            if (Math.abs(drift) >= 2750.0d) {
                this.value = reported;
                this.rate = 1.0d;
            } else {
                // Small drift is absorbed by nudging the rate instead of jumping.
                this.value = current;
                // A drift of 1000 gives 1.2, clamped to 1.1; a drift of -250 gives 0.95, which
                // slows the estimate toward the report.
                this.rate = kotlin.ranges.RangesKt.coerceIn(drift / 5000.0d + 1.0d, 0.9d, 1.1d);
            }
        } else {
            this.value = reported;
            // A first update, a new track or a changed play state takes the report directly, and a
            // paused ramp gets rate zero.
            this.rate = playing ? 1.0d : 0.0d;
        }

        double clamped = 0.0d;
        if (maxValue <= 0.0d) {
            if (!(value < 0.0d)) clamped = value;
        } else {
            clamped = kotlin.ranges.RangesKt.coerceIn(value, 0.0d, maxValue);
        }
        this.value = clamped;
        this.timestamp = now;
        this.trackKey = nextTrackKey;
        this.playing = playing;
        this.initialized = true;
    }
}
