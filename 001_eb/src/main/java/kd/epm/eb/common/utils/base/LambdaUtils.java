package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Small helpers for writing plugin code as lambdas: run or compute a block in place, find in lists, split by a test.
 */
public class LambdaUtils {

    private LambdaUtils() {
    }

    /** Runs the block in place (keeps a block of statements together). */
    public static void run(Runnable block) {
        block.run();
    }

    /** Runs the block in place; an error it throws goes to the handler instead of the caller. */
    public static void run(Runnable block, Consumer<Throwable> onError) {
        try {
            block.run();
        } catch (Throwable throwable) {
            // Throwable includes Errors, so an OutOfMemoryError also goes to the handler and not
            // to the caller.
            onError.accept(throwable);
        }
    }

    /** The value the block computes, in place. */
    public static <T> T get(Supplier<T> block) {
        return block.get();
    }

    /** The value applied to the function. */
    public static <T, R> R apply(T value, Function<T, R> function) {
        return function.apply(value);
    }

    /** The given values as one list, handed to {@link #apply(Object, Function)}. */
    public static List<Object> getParamPojo(Object... values) {
        // The values are copied into an ArrayList because Arrays.asList is fixed-size; the result
        // can grow.
        return new ArrayList<>(Arrays.asList(values));
    }

    /** The first element that passes the test, or null. */
    public static <T> T getTarget(Collection<T> values, Predicate<T> test) {
        if (values == null) {
            return null;
        }
        for (T value : values) {
            // Null elements are passed to the test as they are.
            if (test.test(value)) {
                return value;
            }
        }
        return null;
    }

    /** The first element of the array that passes the test, or null. */
    public static <T> T getTarget(T[] values, Predicate<T> test) {
        return values == null ? null : getTarget(Arrays.asList(values), test);
    }

    /** The index of the first element that passes the test, or null. */
    public static <T> Integer getTargetIndexInteger(List<T> values, Predicate<T> test) {
        if (values == null) {
            return null;
        }
        for (int i = 0; i < values.size(); i++) {
            if (test.test(values.get(i))) {
                // The index is boxed, so no match gives null rather than -1.
                return i;
            }
        }
        return null;
    }

    /** The elements that pass the test (left) and those that don't (right), each in the given order. */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> values, Predicate<T> test) {
        List<T> matched = new ArrayList<>();
        List<T> notMatched = new ArrayList<>();
        // A null collection gives two empty lists, never null.
        if (values != null) {
            for (T value : values) {
                (test.test(value) ? matched : notMatched).add(value);
            }
        }
        return Pair.of(matched, notMatched);
    }

    /**
     * Identity function, for example as the value mapper of Collectors.toMap.
     */
    public static <T> Function<T, T> selfFunction() {
        return value -> value;
    }

    /** A stream filter that lets through only the first element of each key. */
    public static <T> Predicate<T> distinct(Function<? super T, ?> key) {
        // Each predicate has one set that remembers keys across uses, so create a new filter for
        // each stream. The concurrent set lets a parallel stream use it. It rejects a null key
        // with a NullPointerException.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return value -> seen.add(key.apply(value));
    }

    /** The list of the function's values for the indexes 0 .. size-1. */
    public static <T> List<T> getList(int size, IntFunction<T> function) {
        // A negative size makes the ArrayList constructor throw IllegalArgumentException; zero
        // gives an empty list.
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(function.apply(i));
        }
        return values;
    }

    /** Does nothing: marks a branch that is left empty on purpose. */
    public static void doNothing() {
        // nothing to do
    }

    /** Does nothing with the value (an error that is dropped on purpose). */
    public static void doNothing(Object ignored) {
        // nothing to do
    }
}
