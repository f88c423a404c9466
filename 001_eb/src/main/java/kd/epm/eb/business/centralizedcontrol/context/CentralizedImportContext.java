package kd.epm.eb.business.centralizedcontrol.context;

/**
 * Static-only holder for import state; the private constructor blocks instantiation, including by
 * subclasses.
 */
public abstract class CentralizedImportContext {
    private CentralizedImportContext() {
    }

    /**
     * Every thread's initial value is the one shared ContextParams instance.
     */
    private static final ThreadLocal<ContextParams> centralizedContext = ThreadLocal.withInitial(ContextParams::getInstance);

    public static ContextParams get() {
        return centralizedContext.get();
    }

    /**
     * Clears the lists and maps, then drops this thread's slot so the next get() runs the
     * initializer again.
     */
    public static void reset() {
        centralizedContext.get().reset();
        centralizedContext.remove();
    }


}
