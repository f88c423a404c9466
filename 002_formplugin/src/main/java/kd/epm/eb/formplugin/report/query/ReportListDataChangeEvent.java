package kd.epm.eb.formplugin.report.query;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Posted on the event bus when the report query list of a page (by its page id) has (re)loaded: the count of reports
 * by status number, with ReportQueryStatusEnum.ALL's number for the total.
 */
public class ReportListDataChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pageId;

    private final Map<String, Integer> statusMap;

    public ReportListDataChangeEvent(String pageId, Map<String, Integer> statusMap) {
        this.pageId = pageId;
        this.statusMap = statusMap == null ? new HashMap<>() : statusMap;
    }

    public String getPageId() {
        return pageId;
    }

    public Map<String, Integer> getStatusMap() {
        return statusMap;
    }
}
