/*
 * Null and empty count alike in each check, and the builders hand back new resizable collections
 * that later adds or removes may change freely.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-safe collection checks and literals.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> values) {
        return !isEmpty(values);
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> values) {
        return !isEmpty(values);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        // Copying into an ArrayList makes the list growable; Arrays.asList alone would give a
        // fixed-size view over the array.
        return new ArrayList<>(Arrays.asList(values));
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        // Duplicate values collapse into one element, and the given order is not kept.
        return new HashSet<>(Arrays.asList(values));
    }
}
