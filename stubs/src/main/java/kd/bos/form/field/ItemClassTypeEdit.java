// Stand-in for the host platform: the edit control of the field that names the entity of an item class field.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class ItemClassTypeEdit extends ComboEdit {
    public ItemClassTypeEdit() {
    }

    public ItemClassTypeEdit(String key, IFormView view) {
        super(key, view);
    }
}
