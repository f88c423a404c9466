package kd.epm.eb.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of the spread's context menu, by its number (which is also its name), with its sub items.
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * getSubMenuItems returns this list itself, so a caller's changes to it change this item.
     */
    private final List<MenuItem> subMenuItems = new ArrayList<>(4);

    public MenuItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The same value as getNumber; an item has no separate name.
     */
    public String getName() {
        return number;
    }

    public List<MenuItem> getSubMenuItems() {
        return subMenuItems;
    }

    public void addSubMenuItem(MenuItem item) {
        subMenuItems.add(item);
    }
}
