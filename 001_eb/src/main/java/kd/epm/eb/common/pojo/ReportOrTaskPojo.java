package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * The report or task a page was opened from: its type (a ProcessTypeEnum name), title and report process id.
 */
public class ReportOrTaskPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * If turned back with Enum.valueOf, it must match a ProcessTypeEnum constant name exactly,
     * case included.
     */
    private String typeString;
    private String titleString;
    /**
     * Boxed; null until set.
     */
    private Long reportProcessIdLong;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }
}
