// Stand-in for the host platform: what a list queries: its entity, fields, filters and order.
package kd.bos.entity.list;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * Filters start as an empty array; setting null stores an empty array, and any other array is kept
 * as given rather than copied.
 */
public class QueryBuilder implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityName;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
