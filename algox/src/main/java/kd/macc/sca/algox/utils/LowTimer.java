package kd.macc.sca.algox.utils;

/**
 * Measures the time since it was created.
 */
public class LowTimer {

    private final long start = System.currentTimeMillis();

    public long msValue() {
        // Milliseconds elapsed since construction, measured by wall-clock time.
        return System.currentTimeMillis() - start;
    }
}
