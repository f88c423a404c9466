package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters that all apply together.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    /** A builder holding the one filter. */
    public QFBuilder(String property, String cp, Object value) {
        // The value is not checked, so even a null value adds a filter.
        add(property, cp, value);
    }

    /** A builder holding the given filter. */
    public QFBuilder(QFilter filter) {
        add(filter);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /** Adds each of the filters (null ones skipped). */
    public QFBuilder add(java.util.Collection<QFilter> filters) {
        if (filters != null) {
            // Resolves to add(QFilter), so null entries are skipped.
            filters.forEach(this::add);
        }
        return this;
    }

    /**
     * Same as {@link #toArray()}.
     */
    public QFilter[] toArrays() {
        return toArray();
    }

    /**
     * The builder's own list of filters.
     */
    public List<QFilter> getFilters() {
        // The live list: adding or removing through it changes the builder.
        return filters;
    }

    /**
     * The filters added so far, in the order they were added; changing the returned array does
     * not change the builder.
     */
    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /**
     * A new list holding the filters added so far.
     */
    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }
    /** A new, empty builder. */
    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    /** Same as {@link #add(String, String, Object)}: all filters apply together. */
    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    /** Adds the filters of the other builder. */
    public QFBuilder and(QFBuilder other) {
        if (other != null) {
            // The other builder's filters are shared, not copied. Its list holds no nulls, since
            // add skips them.
            filters.addAll(other.filters);
        }
        return this;
    }

    public QFBuilder clear() {
        filters.clear();
        return this;
    }

    /** The filters added so far joined into one filter (each and-ed to a copy of the first), or null when none. */
    public QFilter toFilter() {
        QFilter result = null;
        for (QFilter filter : filters) {
            // The first filter is copied, so and-ing the rest never changes a filter held in the
            // list. With one filter, the result is a copy of it.
            result = result == null ? filter.copy() : result.and(filter);
        }
        return result;
    }
}
