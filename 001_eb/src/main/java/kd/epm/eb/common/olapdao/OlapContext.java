package kd.epm.eb.common.olapdao;

/**
 * The cube request context of the current thread: the business event of its saves and the
 * analysis canvas it works for. Callers set a context before the request and clear it after.
 */
public class OlapContext {

    /**
     * Each thread sees only its own value. A pooled thread keeps a value until it is cleared, so
     * clearing belongs in a finally block.
     */
    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<AnalysisContext> ANALYSIS_CONTEXT = new ThreadLocal<>();

    private OlapContext() {
    }

    public static void setSaveDataContext(SaveDataContext context) {
        // Replaces any context set earlier on this thread.
        SAVE_DATA_CONTEXT.set(context);
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }

    public static void clearSaveDataContext() {
        // remove drops the thread's entry entirely rather than storing null.
        SAVE_DATA_CONTEXT.remove();
    }

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS_CONTEXT.set(context);
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS_CONTEXT.get();
    }

    public static void clearAnalysisContext() {
        ANALYSIS_CONTEXT.remove();
    }
}
