package kd.epm.eb.common.log;

/**
 * Makes the product's {@link WatchLogger}s.
 */
public final class BcmLogFactory {

    private BcmLogFactory() {
    }

    /** A logger of the class that writes every line. */
    public static WatchLogger getWatchLogInstance(Class<?> cls) {
        return getWatchLogInstance(true, cls);
    }

    /** A logger of the class; with watch false only warnings and errors are written. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> cls) {
        // Each call makes a new logger, so its time stamps count from this call.
        return new WatchLogger(cls, watch);
    }
}
