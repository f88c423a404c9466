// Stand-in for the host platform: a column of a filter container's scheme filter (the user's own conditions).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {
    private static final long serialVersionUID = 1L;
    private List<ComboItem> comboItems = new ArrayList<>();

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }
}
