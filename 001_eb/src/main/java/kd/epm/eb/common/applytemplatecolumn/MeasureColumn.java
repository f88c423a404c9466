package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;
import kd.bos.form.field.ComboItem;

public class MeasureColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private ColumnEnum type;
    private FieldTypeEnum fieldtype;
    private int sort;
    private String category;
    private String title;
    private boolean ismustinput;
    private Object dataMapDimensions; // TYPE? UNKNOWN
    private List<ComboItem> enumdata;

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public Object getDataMapDimensions() {
        return dataMapDimensions;
    }

    public List<ComboItem> getEnumdata() {
        return enumdata;
    }
}
