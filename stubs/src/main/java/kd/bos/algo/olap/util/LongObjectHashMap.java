// Stand-in for the host platform: a map from long keys to values.
package kd.bos.algo.olap.util;

import java.util.HashMap;

public class LongObjectHashMap<V> extends HashMap<Long, V> {
    private static final long serialVersionUID = 1L;

    public V get(long key) {
        return super.get(key);
    }

    public V put(long key, V value) {
        return super.put(key, value);
    }

    public boolean containsKey(long key) {
        return super.containsKey(key);
    }

    public V remove(long key) {
        return super.remove(key);
    }
}
