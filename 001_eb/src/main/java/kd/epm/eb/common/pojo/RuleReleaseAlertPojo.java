/*
 * Holds the page title, message text and a read-only flag for the rule release alert, each set and
 * read as given.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * What the rule release alert shows.
 */
public class RuleReleaseAlertPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private String messageString;
    /**
     * Boxed Boolean, so unset is null; unboxing it in a condition throws NullPointerException.
     */
    private Boolean readOnlyBoolean;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }
}
