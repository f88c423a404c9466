// Stand-in for the host platform: a field a list queries: its name and order.
package kd.bos.entity.datamodel;

import java.io.Serializable;

import kd.bos.entity.filter.SortType;

public class ListField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private SortType sortType = SortType.NotSort;

    public ListField() {
    }

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType == null ? SortType.NotSort : sortType;
    }
}
