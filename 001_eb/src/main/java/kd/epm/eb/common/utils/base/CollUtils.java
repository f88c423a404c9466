package kd.epm.eb.common.utils.base;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small conversions of collections.
 */
public class CollUtils {

    private CollUtils() {
    }

    /** The values as an array of their (common) class, e.g. a QFilter[] of filters. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> T[] getArray(T first, T... others) {
        // The array's type is the runtime class of first, so first must not be null. Every other
        // value must be an instance of that class, or storing it throws ArrayStoreException.
        T[] array = (T[]) Array.newInstance(first.getClass(), others.length + 1);
        array[0] = first;
        System.arraycopy(others, 0, array, 1, others.length);
        return array;
    }

    /** The entries of the map as a list, in the map's order. */
    public static <K, V> List<Map.Entry<K, V>> getMapEntryList(Map<K, V> map) {
        // A null map gives an empty list.
        return map == null ? new ArrayList<>(0) : new ArrayList<>(map.entrySet());
    }
}
