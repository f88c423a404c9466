/*
 * A read-only holder for a selection's client height and its actual top and left positions. It has
 * no setters or constructor, so each field stays null unless something outside this class fills
 * it.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class SelectionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer clientHeightInteger;
    private Integer actualTopInteger;
    private Integer actualLeftInteger;

    public Integer getClientHeightInteger() {
        return clientHeightInteger;
    }

    public Integer getActualTopInteger() {
        return actualTopInteger;
    }

    public Integer getActualLeftInteger() {
        return actualLeftInteger;
    }
}
