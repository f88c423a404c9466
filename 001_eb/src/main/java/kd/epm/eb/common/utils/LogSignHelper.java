/*
 * Answers whether a logging sign of a group is enabled, from eb_logsign rows with enable "1",
 * caching each group's set of sign numbers in one static map. needLog looks up the group's set,
 * filling it on the first request; cleanCache empties the map so the next lookup queries again.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 日志简易标签（eb_logsign：分组编码 group、标签编码 number、启用 enable）：
 * 打开了某个标签，对应的代码才记那一段日志。按分组缓存，标签维护后清掉缓存。
 */
public class LogSignHelper {

    private static final String ENTITY = "eb_logsign";
    private static final Map<String, Set<String>> CACHE = new HashMap<>();

    private LogSignHelper() {
    }

    /** The enabled signs of the group. */
    public static Set<String> getLogSignByGropNum(String groupNumber) {
        // The query runs while the lock is held, so callers for other groups wait until it
        // finishes.
        synchronized (CACHE) {
            Set<String> signs = CACHE.get(groupNumber);
            if (signs == null) {
                signs = new HashSet<>();
                QFilter filter = new QFilter("group", QCP.equals, groupNumber).and(new QFilter("enable", QCP.equals, "1"));
                for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number", filter.toArray())) {
                    signs.add(row.getString("number"));
                }
                // Read-only, so no caller can alter the set other callers share.
                signs = Collections.unmodifiableSet(signs);
                CACHE.put(groupNumber, signs);
            }
            return signs;
        }
    }

    /** Whether the sign of the group is enabled. */
    public static boolean needLog(String groupNumber, String sign) {
        return getLogSignByGropNum(groupNumber).contains(sign);
    }

    public static void cleanCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
