/*
 * Per-thread holder: get() creates a ContextParams for the calling thread on first use, and
 * reset() discards it.
 */
package kd.epm.eb.business.centralizedcontrol.context;

public abstract class CentralizedImportContext {
    private CentralizedImportContext() {
    }

    /**
     * Every thread starts on a ContextParams of its own.
     */
    private static final ThreadLocal<ContextParams> centralizedContext = ThreadLocal.withInitial(ContextParams::new);

    public static ContextParams get() {
        return centralizedContext.get();
    }

    /**
     * Clears the fields first, so any reference still held sees them emptied. Then removes the
     * entry, so the next get() builds a new instance.
     */
    public static void reset() {
        centralizedContext.get().reset();
        centralizedContext.remove();
    }


}
