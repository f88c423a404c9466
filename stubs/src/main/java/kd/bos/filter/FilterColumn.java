// Stand-in for the host platform: a column of a filter container: the field it filters, its caption and default
// value(s).
package kd.bos.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private LocaleString caption;
    private String defaultValue;
    private List<Object> defaultValues = new ArrayList<>();
    private FilterContext context = new FilterContext();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(defaultValues);
    }

    public void setDefaultValues(String... defaultValues) {
        setDefaultValues(defaultValues == null ? null : new ArrayList<Object>(java.util.Arrays.asList(defaultValues)));
    }

    /** The context of the container the column is in (its chosen values). */
    public FilterContext getContext() {
        return context;
    }

    public void setContext(FilterContext context) {
        this.context = context;
    }
}
