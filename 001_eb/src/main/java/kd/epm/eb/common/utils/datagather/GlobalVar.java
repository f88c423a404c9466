package kd.epm.eb.common.utils.datagather;

/**
 * Values a data gather run carries on its thread: the fetch (period) that overrides the execute
 * schemes' own, and how many orgs one general ledger query takes.
 */
public final class GlobalVar {

    /** Orgs per general ledger query when the run sets none. */
    public static final int DEFAULT_SPLIT_SIZE = 50;

    /** The fetch of the run in progress; null when the schemes' own apply. */
    public static final ThreadLocal<Integer> fetch = new ThreadLocal<>();

    /** Orgs per general ledger query. */
    public static final ThreadLocal<Integer> splitSize = ThreadLocal.withInitial(() -> DEFAULT_SPLIT_SIZE);

    /**
     * Static holder only. A ThreadLocal value stays on its thread until it is removed, so a pooled
     * thread keeps the last run's fetch.
     */
    private GlobalVar() {
    }
}
