package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class TextColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private ColumnEnum type;
    private FieldTypeEnum fieldtype;
    private int editStyle;
    private boolean ismustinput;
    private boolean ignoreDB;
    private boolean baseVisible;
    private boolean freeze;
    private String key;
    private boolean enable;
    private String category;
    private String title;

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
