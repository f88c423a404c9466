package kd.epm.eb.common.utils;

/**
 * Collects the steps of one run with the time each took since the step before, to be logged as one line
 * (for example "budget-shrek-log : query:12ms; save:30ms; total:42ms").
 */
public class LogStats {

    private final String prefix;
    private final StringBuilder info = new StringBuilder();
    private final long start;
    private long last;

    public LogStats(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        this.start = System.currentTimeMillis();
        this.last = start;
    }

    /** Records a step with the milliseconds since the step before. */
    public void addInfo(String step) {
        long now = System.currentTimeMillis();
        // Only addInfo moves last. Time spent before an add(...) step is therefore counted into
        // the next addInfo step.
        info.append(step).append(':').append(now - last).append("ms; ");
        last = now;
    }

    /** Records a step without timing. */
    public void add(String text) {
        info.append(text).append("; ");
    }

    @Override
    public String toString() {
        // total is measured again at each call, so later calls show larger totals. A null prefix
        // leaves the line starting with a space.
        return prefix + ' ' + info + "total:" + (System.currentTimeMillis() - start) + "ms";
    }
}
