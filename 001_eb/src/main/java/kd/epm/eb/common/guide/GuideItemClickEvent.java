package kd.epm.eb.common.guide;

import java.io.Serializable;

/**
 * A click on a step of the guide bar: the one-based index and key of the step, and the index of the
 * step being edited at that moment.
 */
public class GuideItemClickEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One-based like GuideData, so it can be passed straight to getItemByIndex.
     */
    private int itemIndex;
    private String itemKey;
    /**
     * The edit index at the moment of the click, so a handler can tell whether the clicked step
     * lies before, at or after it.
     */
    private int editIndex;

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public int getEditIndex() {
        return editIndex;
    }

    public void setEditIndex(int editIndex) {
        this.editIndex = editIndex;
    }
}
