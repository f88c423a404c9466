package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * Position of the rule editor's fuzzy-matching popup (px from the top and the left of the client area).
 */
public class StylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed so that an unset position is null rather than 0. Callers that unbox these must check
     * for null first.
     */
    private Integer topInteger;
    private Integer leftInteger;

    public Integer getTopInteger() {
        return topInteger;
    }

    public void setTopInteger(Integer topInteger) {
        this.topInteger = topInteger;
    }

    public Integer getLeftInteger() {
        return leftInteger;
    }

    public void setLeftInteger(Integer leftInteger) {
        this.leftInteger = leftInteger;
    }
}
