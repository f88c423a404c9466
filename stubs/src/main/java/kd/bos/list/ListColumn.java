// Stand-in for the host platform: a column of a list: the list field it shows, its caption, alignment, visibility.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private String fieldName;
    private String entityName;
    private LocaleString caption;
    private String textAlign;
    private int visible = 0b1111;

    public ListColumn() {
    }

    public ListColumn(String key, IFormView view) {
        super(key, view);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey != null ? listFieldKey : key;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getTextAlign() {
        return textAlign;
    }

    @Override
    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
        if (view != null && key != null) {
            view.setVisible(visible != 0, key);
        }
    }
}
