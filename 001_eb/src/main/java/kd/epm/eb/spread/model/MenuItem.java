package kd.epm.eb.spread.model;

import java.io.Serializable;

/**
 * An item of the spread's context menu, by its number.
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    public MenuItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
