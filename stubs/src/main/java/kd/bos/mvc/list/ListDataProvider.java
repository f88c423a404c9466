// Stand-in for the host platform: the provider of a list's rows: the store's rows of the list's entity through its filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** What the list asks for: its entity, filters and order (the list sets them before getData). */
    public void setContext(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
        this.orderBy = orderBy;
    }

    public String getEntityId() {
        return entityId;
    }

    private final kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();

    /** The filters the provider queries with. */
    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    /** What the provider queries: its entity, filters and order. */
    public kd.bos.entity.list.QueryBuilder getQueryBuilder() {
        kd.bos.entity.list.QueryBuilder qb = new kd.bos.entity.list.QueryBuilder();
        qb.setEntityName(entityId);
        qb.setFilters(filters.toArray(new QFilter[0]));
        qb.setOrderBy(orderBy);
        return qb;
    }

    /** The provider queries as the builder says from now on. */
    public void setQueryBuilder(kd.bos.entity.list.QueryBuilder queryBuilder) {
        if (queryBuilder.getEntityName() != null) {
            entityId = queryBuilder.getEntityName();
        }
        filters = new ArrayList<>(java.util.Arrays.asList(queryBuilder.getFilters()));
        orderBy = queryBuilder.getOrderBy();
    }

    /** The order the list asks for (e.g. "number asc"), or null. */
    public String getOrderByExpr() {
        return orderBy;
    }

    /** The result of the last query (its row count). */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    private List<kd.bos.entity.datamodel.ListField> listFields = new ArrayList<>();

    /** The fields the list queries (one a column); a sort type set on them orders the rows before the given order. */
    public List<kd.bos.entity.datamodel.ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<kd.bos.entity.datamodel.ListField> listFields) {
        this.listFields = listFields == null ? new ArrayList<>() : new ArrayList<>(listFields);
    }

    private List<DynamicObject> all() {
        if (entityId == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> rows = EntityStore.list(entityId, filters.toArray(new QFilter[0]));
        StringBuilder order = new StringBuilder();
        for (kd.bos.entity.datamodel.ListField field : listFields) {
            if (field.getSortType() == kd.bos.entity.filter.SortType.ASC || field.getSortType() == kd.bos.entity.filter.SortType.DESC) {
                order.append(order.length() == 0 ? "" : ",").append(field.getFieldName())
                        .append(field.getSortType() == kd.bos.entity.filter.SortType.ASC ? " asc" : " desc");
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            order.append(order.length() == 0 ? "" : ",").append(orderBy);
        }
        EntityStore.sort(rows, order.length() == 0 ? orderBy : order.toString());
        return rows;
    }

    /** The rows from start (0-based), at most limit of them: copies, as a query reads them (a change is not saved). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = all();
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entityId == null ? "list" : entityId), null);
        for (int i = Math.max(0, start); i < rows.size() && out.size() < Math.max(0, limit); i++) {
            out.add(EntityStore.copy(rows.get(i)));
        }
        queryResult.setDataCount(rows.size());
        queryResult.setBillDataCount(rows.size());
        return out;
    }

    /** How many rows the list's filters let through. */
    public int getRealCount() {
        return all().size();
    }

    /** How many bills the list shows (one row a bill here). */
    public int getBillDataCount() {
        return getRealCount();
    }
}
