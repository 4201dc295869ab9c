package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueRampTest {
    @Test
    public void extrapolatesThePlaybackPositionAndClampsItToTheDuration() {
        ValueRamp ramp = new ValueRamp();
        assertEquals(0L, ramp.positionAt(5_000L));
        ramp.update("a|b|10000", 1_000L, 10_000L, true, 0L);
        assertEquals(1_500L, ramp.positionAt(500L));
        assertEquals(1_000L, ramp.positionAt(-200L));
        assertEquals(10_000L, ramp.positionAt(60_000L));
        // Paused, the position stays where it was reported.
        ramp.update("a|b|10000", 4_000L, 10_000L, false, 1_000L);
        assertEquals(4_000L, ramp.positionAt(9_000L));
    }

    @Test
    public void smallDriftNudgesTheRateWhileLargeDriftSnaps() {
        ValueRamp ramp = new ValueRamp();
        ramp.update("t", 0L, 100_000L, true, 0L);
        // At 1000 ms the ramp expects 1000; a report of 750 is a drift of -250, so rate 0.95.
        ramp.update("t", 750L, 100_000L, true, 1_000L);
        assertEquals(0.95d, ramp.rate, 1e-9);
        assertEquals(1_000L + 950L, ramp.positionAt(2_000L));
        // A drift of +1000 clamps the rate to 1.1.
        ramp.update("t", ramp.positionAt(2_000L) + 1_000L, 100_000L, true, 2_000L);
        assertEquals(1.1d, ramp.rate, 1e-9);
        // A drift of 2750 or more snaps to the report at normal speed.
        ramp.update("t", 50_000L, 100_000L, true, 3_000L);
        assertEquals(1.0d, ramp.rate, 1e-9);
        assertEquals(50_000L, ramp.positionAt(3_000L));
        // A new track snaps too, whatever the drift.
        ramp.update("u", 100L, null, true, 4_000L);
        assertEquals(100L, ramp.positionAt(4_000L));
        assertEquals(1_100L, ramp.positionAt(5_000L));
    }
}
