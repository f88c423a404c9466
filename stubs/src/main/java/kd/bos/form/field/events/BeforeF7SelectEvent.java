// Stand-in for the host platform: before an F7 picker opens; listeners may change its list parameter or cancel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final BasedataProp property;
    private final int row;
    private final Object originalValue;
    private FormShowParameter formShowParameter;
    private final String sourceMethod;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, BasedataProp property, int row, Object originalValue,
            FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.property = property;
        this.row = row;
        this.originalValue = originalValue;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    /** An event of an F7 field (the source) at a row, with no list parameter yet. */
    public BeforeF7SelectEvent(Object source, int row, Object originalValue) {
        this(source, null, row, originalValue, null, null);
    }

    public BasedataProp getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    /** The field's value before the pick. */
    public Object getOriginalValue() {
        return originalValue;
    }

    /** The list parameter the picker opens with (a ListShowParameter). */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** How the pick came: "click" for the F7 button, else the client method (getLookUpList, setItemByIdFromClient, ...). */
    public String getSourceMethod() {
        return sourceMethod;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
