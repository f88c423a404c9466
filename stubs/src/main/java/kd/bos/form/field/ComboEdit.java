// Stand-in for the host platform: a combo field's edit control: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean comboInputable;

    public ComboEdit() {
    }

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The items the field offers (the launcher prints them). */
    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public void setComboInputable(boolean comboInputable) {
        this.comboInputable = comboInputable;
    }

    public boolean isComboInputable() {
        return comboInputable;
    }
}
