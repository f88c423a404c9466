package kd.epm.eb.common.utils.ApproveBill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Helpers for approval bills (eb_approvebill).
 */
public class ApproveBillUtil {

    private ApproveBillUtil() {
    }

    /**
     * The task process ids an approval bill entry holds in its taskprocessjson: a JSON list of
     * ids, as numbers or as text. Ids that are empty or 0 are left out.
     */
    public static Set<Long> getTaskProcessIdSet(String taskProcessJson) {
        Set<Long> ids = new HashSet<>(16);
        // A null or blank text returns a new, empty set without reaching the parser; the set may
        // be changed by the caller.
        if (taskProcessJson == null || taskProcessJson.trim().isEmpty()) {
            return ids;
        }
        JSONArray array = JSON.parseArray(taskProcessJson);
        // Repeated ids collapse into one, and the list's order is not kept.
        for (Object value : array) {
            Long id = IDUtils.toLong(value);
            if (IDUtils.isNotNull(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The reporting status (BgTaskStateEnum number) of every task process of the view's model
     * (page cache KEY_MODEL_ID), keyed by task process id as text; processes without a report
     * process count as unprepared.
     */
    public static Map<String, String> loadTaskProcessStatusMap(IFormView view) {
        // The model id is read from the page cache as text, so the cache entry must hold the id in
        // a form IDUtils.toLong accepts.
        Long modelId = IDUtils.toLong(view.getPageCache().get("KEY_MODEL_ID"));
        return ReportProcessUtil.getReportProcessStatus(modelId, null, true);
    }

    /**
     * The status panel around a status count control of the task execution page: "allnum" sits in
     * "allpanel", "submittednum" in "submittedpanel" and so on.
     */
    public static String getPanelKey(String numberKey) {
        // Null and keys not ending in "num" come back unchanged. Example: "allnum" loses its
        // 3-letter suffix to "all" and becomes "allpanel".
        if (numberKey == null || !numberKey.endsWith("num")) {
            return numberKey;
        }
        return numberKey.substring(0, numberKey.length() - "num".length()) + "panel";
    }
}
