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
}
