/*
 * One selection group: its key and name, the CustomSelectItem list it offers, a
 * CustomSelectItemSetting, and a divide-show flag. CustomShowParam holds a list of these groups.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.List;

public class CustomSelectGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CustomSelectItem> customSelectItems;
    private String key;
    /**
     * setting is null until set, and nothing here supplies a default.
     */
    private CustomSelectItemSetting setting;
    private String name;
    private boolean divideShow;

    public List<CustomSelectItem> getCustomSelectItems() {
        return customSelectItems;
    }

    public void setCustomSelectItems(List<CustomSelectItem> customSelectItems) {
        this.customSelectItems = customSelectItems;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public CustomSelectItemSetting getSetting() {
        return setting;
    }

    public void setSetting(CustomSelectItemSetting setting) {
        this.setting = setting;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getDivideShow() {
        return divideShow;
    }

    /**
     * divideShow is a primitive, so an unset group reads false.
     */
    public void setDivideShow(boolean divideShow) {
        this.divideShow = divideShow;
    }
}
