package kd.epm.eb.common.guide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a guide bar and where the user stands. Indexes are one-based: the edit index is the
 * step being edited, the view index a step before it being viewed (0: none).
 */
public class GuideData implements Serializable {

    private static final long serialVersionUID = 1L;

    private int editIndex;
    private int viewIndex;
    /**
     * Starts empty rather than null. If a null list is set later, lookups give null or 0 instead
     * of failing.
     */
    private List<GuideItem> itemList = new ArrayList<>(16);

    public int getEditIndex() {
        return editIndex;
    }

    public void setEditIndex(int editIndex) {
        this.editIndex = editIndex;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    public List<GuideItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<GuideItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * The item at the one-based index, or null outside the list.
     */
    public GuideItem getItemByIndex(int index) {
        // Index 1 is the first item. 0, which means "none", and negatives give null, as does any
        // index past the end.
        if (itemList == null || index < 1 || index > itemList.size()) {
            return null;
        }
        return itemList.get(index - 1);
    }

    /**
     * Makes the item with the given key the one being edited; an unknown key leaves it unchanged.
     */
    public void setEditItem(String itemKey) {
        int index = indexOf(itemKey);
        // indexOf gives 0 for an unknown key, so only real one-based positions are ever stored.
        if (index > 0) {
            editIndex = index;
        }
    }

    /**
     * Makes the item with the given key the one being viewed; an unknown key leaves it unchanged.
     */
    public void setViewItem(String itemKey) {
        int index = indexOf(itemKey);
        if (index > 0) {
            viewIndex = index;
        }
    }

    private int indexOf(String itemKey) {
        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                // The item's key must not be null. When keys repeat, the first item with the key
                // wins.
                if (itemList.get(i).getKey().equals(itemKey)) {
                    return i + 1;
                }
            }
        }
        return 0;
    }
}
