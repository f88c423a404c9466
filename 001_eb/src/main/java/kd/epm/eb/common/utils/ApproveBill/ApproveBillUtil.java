package kd.epm.eb.common.utils.ApproveBill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Set;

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
        if (taskProcessJson == null || taskProcessJson.trim().isEmpty()) {
            return ids;
        }
        JSONArray array = JSON.parseArray(taskProcessJson);
        for (Object value : array) {
            Long id = IDUtils.toLong(value);
            if (IDUtils.isNotNull(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
