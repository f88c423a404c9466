package kd.epm.eb.common.utils;

import kd.bos.logging.Log;

/**
 * Writes the steps of one run to a log, each line with the run's name, the time since the previous
 * step and since the start.
 */
public class LogHelper {

    private final String name;
    private final Log log;
    private final long start;
    private long last;

    public LogHelper(String name, Log log) {
        this.name = name;
        this.log = log;
        this.start = System.currentTimeMillis();
        this.last = start;
    }

    public void addInfoLog(String message) {
        long now = System.currentTimeMillis();
        // "step" is the time since the previous addInfoLog call, or since construction. "total" is
        // always the time since construction.
        log.info(String.format("%s: %s (step %d ms, total %d ms)", name, message, now - last, now - start));
        last = now;
    }
}
