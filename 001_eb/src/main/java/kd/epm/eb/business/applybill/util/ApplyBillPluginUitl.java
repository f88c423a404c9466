/*
 * Groups per-row updates of an apply bill's data table into batches keyed by the SQL text, so each
 * distinct update statement can run once with all of its rows' parameters.
 */
package kd.epm.eb.business.applybill.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 申请单插件的数据表辅助方法。
 */
public class ApplyBillPluginUitl {

    private ApplyBillPluginUitl() {
    }

    /**
     * 把一行改动的列（列标识 -> 值）排成一条更新：按 "update 表 set f列=?,...,fmodifier=?,fmodifydate=? where fentryid=?"
     * 归入 toUpdateVals（语句 -> 各行参数），同一组改动列的行共用一条语句，便于批量执行。
     */
    public static void selectToUpdateVal(Map<String, Object> modifiedVals, String tableName, Long userId, Timestamp now,
            Long rowId, Map<String, List<Object[]>> toUpdateVals) {
        if (modifiedVals == null || modifiedVals.isEmpty()) {
            return;
        }
        // Sorting column keys makes rows that change the same columns produce identical SQL
        // whatever the map order. For example, {b, a} and {a, b} both give "set fa = ?, fb = ?,
        // ..." and share one batch.
        Map<String, Object> sorted = new TreeMap<>(modifiedVals);
        StringBuilder sql = new StringBuilder("update ").append(tableName).append(" set ");
        // Three extra slots hold the modifier, the modify time and the row id, in the order of the
        // trailing placeholders.
        Object[] params = new Object[sorted.size() + 3];
        int index = 0;
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            sql.append('f').append(entry.getKey()).append(" = ?, ");
            params[index++] = entry.getValue();
        }
        sql.append("fmodifier = ?, fmodifydate = ? where fentryid = ?");
        params[index++] = userId;
        params[index++] = now;
        params[index] = rowId;
        toUpdateVals.computeIfAbsent(sql.toString(), k -> new ArrayList<>(16)).add(params);
    }
}
