// Stand-in for the integration platform (another program, not the host): its data copy service. A trigger names a
// data copy from a source object to a target object, tables of this machine's database named by the objects' numbers.
package kd.isc.iscb.mservice;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.BizServices;

/**
 * {@code syncExecute} runs a trigger: the rows of the copy's source table that pass its filters (each compares a column
 * "in" the list its variable holds, a JSON array) go into the target table, column by column as the copy maps them.
 * Then the trigger's callback ({@code CLASS.METHOD}, the class's getInstance()) hears the trigger id and the count.
 */
public class ISCDataCopyServiceImpl {
    private static final Log log = LogFactory.getLog(ISCDataCopyServiceImpl.class);
    /** The database of this machine (every route reaches the same one). */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    /** Answers success with the rows copied ({@code total_count}), or no success with the failure's message. */
    public Map<String, Object> syncExecute(String triggerNumber, Map<String, Object> variables) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "id",
                    new QFilter[] {new QFilter("number", "=", triggerNumber)});
            if (trigger == null) {
                throw new IllegalArgumentException("no trigger " + triggerNumber);
            }
            trigger = BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "isc_data_copy_trigger");
            int count = copy(BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").getPkValue(), "isc_data_copy"),
                    variables == null ? Collections.emptyMap() : variables);
            log.info("data copy " + triggerNumber + ": " + count + " row(s)");
            String callback = trigger.getString("callback");
            if (callback != null && !callback.isEmpty()) {
                Map<String, Object> done = new HashMap<>(4);
                done.put("trigger_id", trigger.getPkValue());
                done.put("total_count", count);
                int dot = callback.lastIndexOf('.');
                BizServices.call(Class.forName(callback.substring(0, dot)).getMethod("getInstance").invoke(null),
                        callback.substring(dot + 1), done);
            }
            result.put("success", Boolean.TRUE);
            result.put("total_count", count);
        } catch (RuntimeException | ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            log.error("data copy " + triggerNumber + " failed", cause);
            result.put("success", Boolean.FALSE);
            result.put("msg", cause.getMessage());
        }
        return result;
    }

    private static int copy(DynamicObject copy, Map<String, Object> variables) {
        List<String> from = new ArrayList<>();
        List<String> to = new ArrayList<>();
        for (DynamicObject field : copy.getDynamicObjectCollection("field_entries")) {
            from.add(field.getString("source_column"));
            to.add(field.getString("target_column"));
        }
        StringBuilder select = new StringBuilder("select ").append(String.join(",", from)).append(" from ")
                .append(copy.getDynamicObject("source_schema").getString("number"));
        List<Object> params = new ArrayList<>();
        String joiner = " where ";
        for (DynamicObject filter : copy.getDynamicObjectCollection("filter_entries")) {
            if (!"in".equals(filter.getString("filter_compare"))) {
                throw new IllegalArgumentException("filter compare not supported: " + filter.getString("filter_compare"));
            }
            List<Object> values = JSON.parseArray(String.valueOf(variables.get(filter.getString("filter_value_var"))));
            select.append(joiner).append(filter.getString("filter_column"))
                    .append(" in (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
            params.addAll(values);
            joiner = " and ";
        }
        List<Object[]> rows = DB.query(ROUTE, select.toString(), params.toArray(), (ResultSet rs) -> {
            List<Object[]> out = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[from.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                out.add(row);
            }
            return out;
        });
        if (!rows.isEmpty()) {
            DB.executeBatch(ROUTE, "insert into " + copy.getDynamicObject("target_schema").getString("number") + " ("
                    + String.join(",", to) + ") values (" + String.join(",", Collections.nCopies(to.size(), "?")) + ")", rows);
        }
        return rows.size();
    }
}
