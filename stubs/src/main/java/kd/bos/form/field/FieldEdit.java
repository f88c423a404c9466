// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private String caption;
    private String entryKey;

    public FieldEdit() {
    }

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getFieldKey() {
        return key;
    }

    public void setFieldKey(String fieldKey) {
        this.key = fieldKey;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption == null ? null : caption.getLocaleValue();
    }

    /** The entry the field belongs to (for an entry column's edit). */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
