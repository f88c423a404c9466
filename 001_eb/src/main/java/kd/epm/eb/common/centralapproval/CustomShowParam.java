/*
 * Parameters for showing a custom selection: the groups to offer, a plugin, a caption and a
 * maximum length.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.List;

public class CustomShowParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CustomSelectGroup> selectGroup;
    private String plugin;
    private String caption;
    /**
     * maxLength is a primitive int, so an unset value reads 0, and nothing here checks that it is
     * positive.
     */
    private int maxLength;

    public List<CustomSelectGroup> getSelectGroup() {
        return selectGroup;
    }

    public void setSelectGroup(List<CustomSelectGroup> selectGroup) {
        this.selectGroup = selectGroup;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
