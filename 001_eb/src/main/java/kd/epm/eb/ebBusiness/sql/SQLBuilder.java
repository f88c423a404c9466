/*
 * Collects what a cube query needs: the cube number fixed at construction, the dimensions to group
 * by and the measures, each kept once in the order first added, and member filters per dimension.
 * The getters hand them to OlapServiceHelper.queryData as arrays; toString renders them as
 * readable text.
 */
package kd.epm.eb.ebBusiness.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.Pair;

/**
 * 多维查询的构建：从哪个立方体，按哪些维度取哪些度量，以及各维度的成员过滤。
 */
public class SQLBuilder {

    private final String cubeNumber;
    private final List<String> selectFields = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<Pair<String, String[]>> filters = new ArrayList<>();

    public SQLBuilder(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    /** Adds a dimension whose members the rows give. */
    public void addSelectField(String dimension) {
        // A dimension added twice is kept once, so it yields one column.
        if (!selectFields.contains(dimension)) {
            selectFields.add(dimension);
        }
    }

    public String[] getSelectField() {
        return selectFields.toArray(new String[0]);
    }

    public void addMeasures(String... names) {
        for (String name : names) {
            if (!measures.contains(name)) {
                measures.add(name);
            }
        }
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    /** Keeps the cells whose member of the dimension is one of these. */
    public void addFilter(String dimension, String[] members) {
        // Filters are not merged: two filters on one dimension stay two entries.
        filters.add(new Pair<>(dimension, members));
    }

    /** The filters: p1 the dimension number, p2 its members. */
    public List<Pair<String, String[]>> getFilters() {
        // Returns the live list, so changes by the caller reach the builder.
        return filters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("select ").append(measures).append(" by ").append(selectFields)
                .append(" from ").append(cubeNumber);
        for (Pair<String, String[]> f : filters) {
            // Each filter adds its own "where", e.g. two filters give "... where Entity in [a]
            // where Account in [b]".
            sb.append(" where ").append(f.p1).append(" in ").append(Arrays.toString(f.p2));
        }
        return sb.toString();
    }
}
