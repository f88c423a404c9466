// Stand-in for the host platform: a column of a list: the list field it shows, its caption, alignment and visibility.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String listFieldKey);

    void setFieldName(String fieldName);

    void setEntityName(String entityName);

    void setCaption(LocaleString caption);

    void setTextAlign(String textAlign);

    /** Visibility flags (0 hides the column). */
    void setVisible(int visible);
}
