/*
 * Holds one select option as a label and a value, both plain strings stored as given; nothing ties
 * them together or checks them.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * An option of a front-end select: its label and value.
 */
public class OptionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String labelString;
    private String valueString;

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
