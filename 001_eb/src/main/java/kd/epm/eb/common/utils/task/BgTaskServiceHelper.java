/*
 * Helpers for subtasks: check whether tasks are used as predecessors or already dispatched, delete
 * tasks together with their template links in one transaction, shift dates by planned days, and
 * lay tasks out as chains of columns. getChannels collects each connected group of tasks through
 * both dependency maps. It then asks level for each task's depth among its group's predecessors,
 * with results memoised in a map shared across the group. Those depths become the columns.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 子任务（eb_task）的服务：引用与下达检查、删除、起止日期推算和任务链分组。
 */
public class BgTaskServiceHelper {

    private static final Log log = LogFactory.getLog(BgTaskServiceHelper.class);

    private BgTaskServiceHelper() {
    }

    /**
     * 任务是否被其它任务作为前置任务引用（引用者本身也在删除之列的不算）。
     */
    public static boolean checkRefTask(Long[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        // References from tasks that are themselves in ids are excluded, so a task deleted
        // together with its dependents passes.
        QFilter filter = new QFilter("relytasks.fbasedataid", "in", ids);
        filter.and(new QFilter("id", "not in", ids));
        return QueryServiceHelper.exists("eb_task", filter.toArray());
    }

    /**
     * 任务是否已下达：下达到组织（eb_taskorg）或已生成任务处理（eb_taskprocess）。
     */
    public static boolean checkTaskDisPatch(Long[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        // A record in either store is enough; eb_taskorg is queried first.
        return QueryServiceHelper.exists("eb_taskorg", new QFilter("taskid", "in", ids).toArray())
                || QueryServiceHelper.exists("eb_taskprocess", new QFilter("task", "in", ids).toArray());
    }

    /**
     * 删除任务及其关联模板，成功返回 true；失败时回滚并返回 false。
     */
    public static boolean delete(Long[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        // The handle is closed by try-with-resources. On an exception it is marked for rollback,
        // so the link delete is undone along with the task delete.
        try (TXHandle tx = TX.required("deleteBgTask")) {
            try {
                // The template link rows, keyed by fid, are deleted before the tasks themselves.
                SqlBuilder sql = new SqlBuilder();
                sql.append("DELETE FROM t_eb_taskreftemplate WHERE ");
                sql.appendIn("fid", ids);
                DB.execute(BgBaseConstant.epm, sql);
                return DeleteServiceHelper.delete("eb_task", new QFilter("id", "in", ids).toArray()) > 0;
            } catch (Exception e) {
                tx.markRollback();
                log.error("delete task " + Arrays.toString(ids) + " failed", e);
                return false;
            }
        }
    }

    /**
     * 截止日期 = 开始日期 + 计划耗时（天）；无开始日期时为 null。
     */
    public static Date calcDeadTime(Date begin, Integer use) {
        // A null duration counts as zero days. For example, a begin of 1 March with use 5 gives 6
        // March at the same time of day.
        return addDays(begin, use == null ? 0 : use);
    }

    /**
     * 开始日期 = 截止日期 - 计划耗时（天）；无截止日期时为 null。
     */
    public static Date calcBeginTime(Date dead, Integer use) {
        // The duration is subtracted. For example, a deadline of 10 March with use 3 gives 7
        // March.
        return addDays(dead, use == null ? 0 : -use);
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_YEAR rolls over month and year ends and keeps the time of day.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * 任务链：由依赖关系连在一起的任务为一条链（按任务的先后取链的次序）；链内按依赖层级分列，
     * 没有（链内）前置任务的在第一列，其余在其最深前置任务的下一列；列内保持任务原来的次序。
     *
     * @param tasks   全部任务
     * @param taskMap 任务id - 任务
     * @param relyMap 任务id - 它依赖的任务id
     * @param refMap  被依赖的任务id - 依赖它的任务id
     */
    public static List<List<DynamicObject[]>> getChannels(DynamicObject[] tasks, Map<Long, DynamicObject> taskMap,
                                                          Map<Long, Set<Long>> relyMap, Map<Long, Set<Long>> refMap) {
        List<List<DynamicObject[]>> channels = new ArrayList<>(16);
        // With no tasks there are no chains.
        if (tasks == null || tasks.length == 0) {
            return channels;
        }
        Set<Long> placed = new HashSet<>(16);
        // Chains are ordered by the position of each chain's first task in tasks.
        for (DynamicObject task : tasks) {
            Long taskId = task.getLong("id");
            if (placed.contains(taskId)) {
                continue;
            }
            // 连通的任务（依赖或被依赖）
            Set<Long> group = new LinkedHashSet<>(16);
            // A depth-first walk with an explicit stack. Ids missing from taskMap are never added,
            // so dependencies outside the given tasks do not join groups.
            List<Long> stack = new ArrayList<>(16);
            stack.add(taskId);
            while (!stack.isEmpty()) {
                Long id = stack.remove(stack.size() - 1);
                if (!taskMap.containsKey(id) || !group.add(id)) {
                    continue;
                }
                // Both directions are followed, so the group is everything connected to the
                // starting task.
                if (relyMap.get(id) != null) {
                    stack.addAll(relyMap.get(id));
                }
                if (refMap.get(id) != null) {
                    stack.addAll(refMap.get(id));
                }
            }
            placed.addAll(group);

            // levels is shared across the group so each task is computed once; every start gets a
            // fresh visiting set.
            Map<Long, Integer> levels = new HashMap<>(16);
            int maxLevel = 0;
            for (Long id : group) {
                maxLevel = Math.max(maxLevel, level(id, group, relyMap, levels, new HashSet<>(16)));
            }
            // Column i holds the tasks of level i, for 0 up to maxLevel.
            List<List<DynamicObject>> columns = new ArrayList<>(maxLevel + 1);
            for (int i = 0; i <= maxLevel; i++) {
                columns.add(new ArrayList<>(4));
            }
            // Walking tasks again keeps their original order inside each column. For example, with
            // A, B relying on A, and C relying on A and B, the levels are A 0, B 1 and C 2.
            for (DynamicObject t : tasks) {
                Long id = t.getLong("id");
                if (group.contains(id)) {
                    columns.get(levels.get(id)).add(t);
                }
            }
            List<DynamicObject[]> channel = new ArrayList<>(columns.size());
            for (List<DynamicObject> column : columns) {
                // A level with no tasks adds no column.
                if (!column.isEmpty()) {
                    channel.add(column.toArray(new DynamicObject[0]));
                }
            }
            channels.add(channel);
        }
        return channels;
    }

    /** 依赖层级：无链内前置任务为 0，否则为最深前置任务的层级 + 1；循环依赖处按 0 截断。 */
    private static int level(Long id, Set<Long> group, Map<Long, Set<Long>> relyMap, Map<Long, Integer> levels, Set<Long> visiting) {
        // A memoised level is returned as it is.
        Integer known = levels.get(id);
        if (known != null) {
            return known;
        }
        // A task already on the current path returns 0 without being stored, which cuts the cycle.
        if (!visiting.add(id)) {
            return 0;
        }
        int level = 0;
        Set<Long> relys = relyMap.get(id);
        if (relys != null) {
            for (Long rely : relys) {
                // Only predecessors inside the group that are not on the current path add depth.
                if (group.contains(rely) && !visiting.contains(rely)) {
                    level = Math.max(level, level(rely, group, relyMap, levels, visiting) + 1);
                }
            }
        }
        // The task leaves the path before its level is stored, so other branches can still reach
        // it.
        visiting.remove(id);
        levels.put(id, level);
        return level;
    }
}
