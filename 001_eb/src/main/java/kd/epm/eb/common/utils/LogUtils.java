package kd.epm.eb.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A logger of one class that writes "prefix message" lines, and the time a step took.
 */
public class LogUtils {

    private final Log log;
    private String beginPrefix = "";
    private long beginTime;

    /**
     * getInstance always makes a new instance. The begin/end state belongs to that instance alone.
     */
    private LogUtils(Class<?> type) {
        this.log = LogFactory.getLog(type);
    }

    public static LogUtils getInstance(Class<?> type) {
        return new LogUtils(type);
    }

    /** Milliseconds from a System.nanoTime() start until now, as text. */
    public static String use(long start) {
        return use(start, System.nanoTime());
    }

    /** Milliseconds between two System.nanoTime() readings, as text. */
    public static String use(long start, long end) {
        // Integer division truncates, so 1,999,999 ns gives "1ms".
        return (end - start) / 1_000_000L + "ms";
    }

    public void info(String prefix, String message) {
        // The prefix is joined to the message with no separator. A null prefix is written as the
        // text "null".
        log.info(prefix + message);
    }

    public void warn(String prefix, String message) {
        log.warn(prefix + message);
    }

    public void error(String prefix, String message, Throwable error) {
        log.error(prefix + message, error);
    }

    public void error(String prefix, String message) {
        log.error(prefix + message);
    }

    /** Logs the start of a step; {@link #end(String)} logs its end with the time it took. */
    public void begin(String prefix, String message) {
        beginPrefix = prefix == null ? "" : prefix;
        beginTime = System.nanoTime();
        log.info(beginPrefix + message);
    }

    /**
     * Only the latest begin is kept: a second begin before end replaces the first one's prefix and
     * start time.
     */
    public void end(String message) {
        log.info(beginPrefix + message + " use=" + use(beginTime));
    }
}
