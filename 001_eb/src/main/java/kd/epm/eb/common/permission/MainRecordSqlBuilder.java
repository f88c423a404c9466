package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * Builds the condition on the member permission main records (eb_membpermmain) that a query or a
 * delete of records works on: by models, dimensions, users, control ranges and permission group;
 * conditions not set do not limit.
 */
public class MainRecordSqlBuilder {

    /**
     * Each setter adds one condition and all must hold, so calling a setter twice keeps only what
     * is in both collections.
     */
    private final List<QFilter> filters = new ArrayList<>(4);

    public MainRecordSqlBuilder setModelsFilter(Collection<Long> modelIds) {
        filters.add(new QFilter("model", "in", modelIds));
        return this;
    }

    public MainRecordSqlBuilder setDimsFilter(Collection<Long> dimIds) {
        filters.add(new QFilter("dimension", "in", dimIds));
        return this;
    }

    public MainRecordSqlBuilder setUsersFilter(Collection<Long> userIds) {
        filters.add(new QFilter("user", "in", userIds));
        return this;
    }

    public MainRecordSqlBuilder setBizCtrlRangesFilter(Collection<Long> bizCtrlRangeIds) {
        filters.add(new QFilter("bizctrlrange", "in", bizCtrlRangeIds));
        return this;
    }

    public MainRecordSqlBuilder setPermGroupFilter(PermGroupEnum group) {
        filters.add(new QFilter("permgroup", "=", group.getNumber()));
        return this;
    }

    /** The conditions set, all to hold. */
    public QFilter[] build() {
        // The array is empty when no setter was called, and such a condition selects every main
        // record.
        return filters.toArray(new QFilter[0]);
    }
}
