// Stand-in for the host platform: a field (column) of an analysis data source.
package kd.bos.entity.qing;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private LocaleString name;
    private int fieldType;
    private boolean hide;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The number of its {@link QingFieldType}. */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
