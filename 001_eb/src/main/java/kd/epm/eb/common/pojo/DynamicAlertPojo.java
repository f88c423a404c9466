/*
 * Gathers the values the alert dialog needs into one serializable object: texts at several levels,
 * the operation type that picks the dialog's buttons, a parameter handed back, and a style. All
 * fields are plain references set through setters; none is required or checked here.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * What the dynamic alert dialog (eb_dynamic_alert) shows; operationTypeString "know" shows only an acknowledge button, "read_more" the whole message.
 */
public class DynamicAlertPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private String titleString;
    private String descriptionString;
    /**
     * Besides being shown, this text becomes the message of a DynamicAlertException built from
     * this pojo; it is read when the exception is constructed, so setting it afterwards does not
     * change that exception's message.
     */
    private String messageString;
    /**
     * Kept as a free string, so a value other than the two documented ones is not rejected here.
     */
    private String operationTypeString;
    private String returnBackParamString;
    private StylePojo stylePojo;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }

    public String getReturnBackParamString() {
        return returnBackParamString;
    }

    public void setReturnBackParamString(String returnBackParamString) {
        this.returnBackParamString = returnBackParamString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }
}
