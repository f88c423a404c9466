// Stand-in for the host platform: the high-availability options of a distributed cache (kept, not acted on).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean alwaysGetFromLocal;
    private final boolean putToLocal;

    public DistributeCacheHAPolicy(boolean alwaysGetFromLocal, boolean putToLocal) {
        this.alwaysGetFromLocal = alwaysGetFromLocal;
        this.putToLocal = putToLocal;
    }

}
