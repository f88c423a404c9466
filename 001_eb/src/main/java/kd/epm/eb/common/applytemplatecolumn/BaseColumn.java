package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;
import kd.bos.form.field.ComboItem;

public class BaseColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private int sort;
    private boolean enable;
    private String title;
    private boolean ignoreDB;
    private ColumnEnum type;
    private FieldTypeEnum fieldtype;
    private boolean baseVisible;
    private boolean ismustinput;
    private String key;
    private Long baseEntityId;
    private String category;
    private String grouptitle;
    private List<ComboItem> enumdata;

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public ColumnEnum getType() {
        return type;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public boolean isBaseVisible() {
        return baseVisible;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }

    public boolean getIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getBaseEntityId() {
        return baseEntityId;
    }

    public String getCategory() {
        return category;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public List<ComboItem> getEnumdata() {
        return enumdata;
    }

    // TODO-MEMBERS: method getIspullfrommodel() | method isFinalVisible() | method setCategory(String) | method setBaseEntityId(Long) | CTOR found:    String,String,FieldTypeEnum,<null>
}
