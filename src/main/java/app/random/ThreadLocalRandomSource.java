package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import platform.BaseRandom;

/**
 * Each call returns the calling thread's generator; don't share it across threads.
 */
public final class ThreadLocalRandomSource extends BaseRandom {
    @Override
    public final Random newRandom() {
        // ThreadLocalRandom rejects setSeed, so callers can't make this sequence repeatable.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
