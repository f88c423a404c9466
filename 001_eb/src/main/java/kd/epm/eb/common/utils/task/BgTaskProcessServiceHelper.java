/*
 * Loads the task processes of one task pack, optionally narrowed by model, org, assigner and
 * deadline, and groups them by org and subtask for pages. Each group holds the org and subtask
 * ids, the modifier and date of its most recently modified process, and a dist list with one row
 * per process and supervisor. Groups come out in the order the load sorts them, by org, then
 * subtask, then template order.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务处理（eb_taskprocess）的查询：按组织、子任务归集某分配人名下的处理及其分配情况。
 */
public class BgTaskProcessServiceHelper {

    private BgTaskProcessServiceHelper() {
    }

    /**
     * Same query with no deadline filter.
     */
    public static Collection<Map<String, Object>> queryProcess(Long taskPackId, Long modelId, Long orgId, Long userId) {
        return queryProcess(taskPackId, modelId, orgId, userId, null);
    }

    /**
     * 任务包下分配人为 userId 的任务处理，每个“组织_子任务”一项：org.id、task.id、最近的 modifier 与 modifydate，
     * 以及 dist（每条处理、每个监督人一条：executor、assigner、supervisor）。
     *
     * @param isInProcess true 只取未到截止日期的子任务，false 只取已到截止日期的，null 不限
     */
    public static Collection<Map<String, Object>> queryProcess(Long taskPackId, Long modelId, Long orgId, Long userId, Boolean isInProcess) {
        // The LinkedHashMap keeps groups in first-seen order; without a task pack id the result is
        // an empty collection.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        if (taskPackId == null) {
            return result.values();
        }
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("task.tasklist", "=", taskPackId));
        if (modelId != null) {
            filters.add(new QFilter("task.model", "=", modelId));
        }
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        if (userId != null) {
            filters.add(new QFilter("assigner", "=", userId));
        }
        if (isInProcess != null) {
            // The deadline is compared with the time of the call: after now means still running,
            // at or before now means due.
            filters.add(new QFilter("task.deadline", isInProcess ? ">" : "<=", new Date()));
        }
        // Sorting by org, task and tempseq fixes both the group order and the order of dist rows
        // inside each group.
        DynamicObject[] processes = BusinessDataServiceHelper.load("eb_taskprocess",
                "id,org,task,template,executor,assigner,entryentity.supervisor,modifier,modifydate",
                filters.toArray(new QFilter[0]), "org,task,tempseq");
        for (DynamicObject process : processes) {
            long org = process.getLong("org");
            long task = process.getLong("task");
            // The key is org_task, for example org 1001 and subtask 2002 give "1001_2002". The
            // first process of a group creates its map with an empty dist list.
            Map<String, Object> item = result.computeIfAbsent(org + "_" + task, k -> {
                Map<String, Object> map = new HashMap<>(8);
                map.put("org.id", org);
                map.put("task.id", task);
                map.put("dist", new ArrayList<Map<String, Object>>(4));
                return map;
            });
            Date modifyDate = process.getDate("modifydate");
            Date lastDate = (Date) item.get("modifydate");
            // The first process always sets the pair, even with a null date. A later process
            // replaces it only with a strictly later date, or when the stored date is still null.
            if (lastDate == null || (modifyDate != null && modifyDate.after(lastDate))) {
                item.put("modifydate", modifyDate);
                item.put("modifier", process.getLong("modifier"));
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> dist = (List<Map<String, Object>>) item.get("dist");
            Long executor = process.getLong("executor");
            Long assigner = process.getLong("assigner");
            DynamicObjectCollection supervisors = process.getDynamicObjectCollection("entryentity");
            // A process without supervisors still gives one row with a null supervisor, so every
            // process appears in dist. A process with two supervisors gives two rows.
            if (supervisors == null || supervisors.isEmpty()) {
                dist.add(distRow(executor, assigner, null));
            } else {
                for (DynamicObject supervisor : supervisors) {
                    dist.add(distRow(executor, assigner, supervisor.getLong("supervisor")));
                }
            }
        }
        return result.values();
    }

    private static Map<String, Object> distRow(Long executor, Long assigner, Long supervisor) {
        Map<String, Object> row = new HashMap<>(4);
        row.put("executor", executor);
        row.put("assigner", assigner);
        row.put("supervisor", supervisor);
        return row;
    }
}
