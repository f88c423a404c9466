package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * What the dynamic edit dialog (eb_dynamic_edit) shows and returns: a title and one text, at most maxLenthInteger long.
 */
public class DynamicEditPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String titleString;
    /**
     * The same field carries the text shown and the text returned.
     */
    private String messageString;
    /**
     * Boxed and nullable. setMessageString does not check the text against it.
     */
    private Integer maxLenthInteger;

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public Integer getMaxLenthInteger() {
        return maxLenthInteger;
    }

    public void setMaxLenthInteger(Integer maxLenthInteger) {
        this.maxLenthInteger = maxLenthInteger;
    }
}
