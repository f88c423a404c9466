// Stand-in for the host platform: a filter grid: the entity and filter columns it offers, and the condition set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGrid() {
    }

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The condition the user set in the grid. */
    public static class FilterGridState {
        private Object filterCondition = new kd.bos.entity.filter.FilterCondition();

        /** The condition (a kd.bos.entity.filter.FilterCondition; empty until one is set). */
        @SuppressWarnings("unchecked")
        public <T> T getFilterCondition() {
            return (T) filterCondition;
        }

        public void setFilterCondition(Object filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    @SuppressWarnings("unchecked")
    public void setFilterColumns(List<?> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) filterColumns);
    }

    /** Shows a condition in the grid (it becomes the grid's state). */
    public void SetValue(Object condition) {
        filterGridState.setFilterCondition(condition);
    }

    /** Binds the grid to its columns (the condition stays). */
    public void bindData(Object data) {
        // the grid shows its columns and condition; nothing else to bind here
    }
}
