/*
 * Forwards log calls to the platform Log of the given class. Info and debug calls are dropped when
 * watch is off, and every text message or format string gets a prefix with the elapsed
 * milliseconds.
 */
package kd.epm.eb.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A logger that can be switched off (watch = false drops info and debug lines, errors and warnings
 * are always written) and that stamps each line with the time since the logger was made.
 */
public class WatchLogger implements Log {

    private final Log log;
    private final boolean watch;
    /**
     * Read once at construction, so stamps count from when the factory made this logger, not from
     * each call.
     */
    private final long start = System.currentTimeMillis();

    WatchLogger(Class<?> cls, boolean watch) {
        this.log = LogFactory.getLog(cls);
        this.watch = watch;
    }

    private String stamp(String msg) {
        // Example: a call 1500 ms after construction turns "done" into "[+1500ms] done".
        return "[+" + (System.currentTimeMillis() - start) + "ms] " + msg;
    }

    @Override
    public void info(String msg) {
        if (watch) {
            log.info(stamp(msg));
        }
    }

    @Override
    public void info(String format, Object... args) {
        if (watch) {
            // Only the format is stamped; the wrapped log fills in the args after the prefix.
            log.info(stamp(format), args);
        }
    }

    @Override
    public void warn(String msg) {
        log.warn(stamp(msg));
    }

    @Override
    public void warn(String format, Object... args) {
        log.warn(stamp(format), args);
    }

    @Override
    public void warn(Throwable t) {
        // Throwable-only calls pass through unstamped, having no message to prefix.
        log.warn(t);
    }

    @Override
    public void error(String msg) {
        log.error(stamp(msg));
    }

    @Override
    public void error(Throwable t) {
        log.error(t);
    }

    @Override
    public void error(String msg, Throwable t) {
        log.error(stamp(msg), t);
    }

    @Override
    public void error(String format, Object... args) {
        log.error(stamp(format), args);
    }

    @Override
    public void debug(String msg) {
        if (watch) {
            log.debug(stamp(msg));
        }
    }

    @Override
    public void debug(String format, Object... args) {
        if (watch) {
            log.debug(stamp(format), args);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        // Returns false whenever watch is off, so callers that guard costly debug text skip
        // building it.
        return watch && log.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return watch && log.isInfoEnabled();
    }
}
