/*
 * Looks up report processes in eb_reportprocess through direct queries. It checks whether a
 * process exists by ID, reads the entity, period, version and data type members of one process,
 * and finds the process ID of a template under given dimension members. Organization numbers are
 * turned into member IDs through the model cache, optionally through an org view.
 * getReportProcessStatus joins task processes with report processes by a
 * template#entity#period#version#datatype key, reading the task package year as the period.
 */
package kd.epm.eb.common.reportprocess.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 报表流程（eb_reportprocess）的查找：按模板、组织、期间、版本、数据类型定位流程，及取流程的维度成员。
 */
public class ReportProcessUtil {

    private static final String REPORT_PROCESS = "eb_reportprocess";

    private ReportProcessUtil() {
    }

    /** 报表流程是否存在。 */
    public static boolean checkReportProcessStatus(Long reportProcessId) {
        // A null or 0 ID returns false without a database call.
        return reportProcessId != null && reportProcessId != 0L
                && QueryServiceHelper.exists(REPORT_PROCESS, new QFilter[]{new QFilter("id", "=", reportProcessId)});
    }

    /** 报表流程的维度成员 ID：组织、期间、版本、数据类型（按维度编码）；流程不存在时为空。 */
    public static Map<String, Long> getDimensionIdByReportProcess(Long reportProcessId) {
        Map<String, Long> result = new HashMap<>(8);
        // A null ID, or an ID with no row, leaves the map empty. Otherwise the map holds four
        // entries keyed by the dimension numbers of Entity, BudgetPeriod, Version and DataType.
        if (reportProcessId == null) {
            return result;
        }
        DynamicObject process = QueryServiceHelper.queryOne(REPORT_PROCESS, "entity,period,version,datatype",
                new QFilter[]{new QFilter("id", "=", reportProcessId)});
        if (process != null) {
            result.put(SysDimensionEnum.Entity.getNumber(), process.getLong("entity"));
            result.put(SysDimensionEnum.BudgetPeriod.getNumber(), process.getLong("period"));
            result.put(SysDimensionEnum.Version.getNumber(), process.getLong("version"));
            result.put(SysDimensionEnum.DataType.getNumber(), process.getLong("datatype"));
        }
        return result;
    }

    /**
     * 模板在某组织（按组织视图取成员）及期间、版本、数据类型下的报表流程 ID；没有时为 0。
     */
    public static long getReportProcessId(Long modelId, Long templateId, String entityNumber, Long periodId,
            Long versionId, Long dataTypeId, Long entityViewId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // A null or 0 view ID looks the organization up by number alone. Any other value takes the
        // member from that view.
        Member entity = entityViewId == null || entityViewId == 0L
                ? modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityNumber)
                : modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
        // An organization number not found in the model gives 0 without querying.
        return entity == null ? 0L : queryProcessId(modelId, templateId, entity.getId(), periodId, versionId, dataTypeId);
    }

    /**
     * 再按组织的原成员（不按视图取，视图中的组织可能是共享成员，ID 与原成员不同）找报表流程；没有时为 0。
     */
    public static long checkVimReportProcessStatus(Long modelId, Long templateId, String entityNumber, Long periodId,
            Long versionId, Long dataTypeId, Long entityViewId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The organization's own member, found without a view, is searched first.
        Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
        if (entity == null) {
            return 0L;
        }
        long processId = queryProcessId(modelId, templateId, entity.getId(), periodId, versionId, dataTypeId);
        // The view member is tried only when nothing was found and a view is given, and only if
        // its ID differs from the original, so the same query is never repeated.
        if (processId == 0L && entityViewId != null && entityViewId != 0L) {
            Member viewEntity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
            if (viewEntity != null && !viewEntity.getId().equals(entity.getId())) {
                processId = queryProcessId(modelId, templateId, viewEntity.getId(), periodId, versionId, dataTypeId);
            }
        }
        return processId;
    }

    private static long queryProcessId(Long modelId, Long templateId, Long entityId, Long periodId, Long versionId,
            Long dataTypeId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("template", "=", templateId);
        filter.and("entity", "=", entityId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        // queryOne reads a single row, and 0 stands for no process.
        DynamicObject process = QueryServiceHelper.queryOne(REPORT_PROCESS, "id", filter.toArray());
        return process == null ? 0L : process.getLong("id");
    }

    /**
     * 任务处理（eb_taskprocess，可再加过滤）的编报状态：任务处理的模板、组织及任务所在任务包的年、版本、
     * 数据类型对应的报表流程的状态（BgTaskStateEnum 编码），按任务处理 ID 索引。
     *
     * @param includeUnprepared 为 true 时，没有报表流程的任务处理记为“未编制”；否则不在结果中
     */
    public static Map<String, String> getReportProcessStatus(Long modelId, QFilter taskProcessFilter,
            boolean includeUnprepared) {
        Map<String, String> result = new HashMap<>(16);
        // Only task processes of the model are read, and the caller's extra filter is ANDed onto
        // that.
        QFilter filter = new QFilter("task.tasklist.model", "=", modelId);
        if (taskProcessFilter != null) {
            filter.and(taskProcessFilter);
        }
        DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess",
                "id,template,org,task.tasklist.year,task.tasklist.version,task.tasklist.datatype", filter.toArray());
        if (taskProcesses.isEmpty()) {
            return result;
        }
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        for (DynamicObject taskProcess : taskProcesses) {
            templateIds.add(taskProcess.getLong("template"));
            entityIds.add(taskProcess.getLong("org"));
        }
        // Processes are narrowed by every template and org seen, while period, version and data
        // type are matched through the key rather than in the query.
        QFilter processFilter = new QFilter("model", "=", modelId);
        processFilter.and("template", "in", templateIds);
        processFilter.and("entity", "in", entityIds);
        Map<String, String> statusByKey = new HashMap<>(16);
        for (DynamicObject process : QueryServiceHelper.query(REPORT_PROCESS, "template,entity,period,version,datatype,status",
                processFilter.toArray())) {
            // If two processes share a key, the one read last sets the status.
            statusByKey.put(process.getLong("template") + "#" + process.getLong("entity") + "#" + process.getLong("period")
                    + "#" + process.getLong("version") + "#" + process.getLong("datatype"), process.getString("status"));
        }
        for (DynamicObject taskProcess : taskProcesses) {
            // For example, task process 7 on template 10 and org 20, in a package with year 30,
            // version 40 and data type 50, gets the status stored under "10#20#30#40#50".
            String status = statusByKey.get(taskProcess.getLong("template") + "#" + taskProcess.getLong("org") + "#"
                    + taskProcess.getLong("task.tasklist.year") + "#" + taskProcess.getLong("task.tasklist.version") + "#"
                    + taskProcess.getLong("task.tasklist.datatype"));
            // When nothing matches, includeUnprepared set to true records UNPREPARED's number, and
            // false leaves the task process out of the result.
            if (status == null && includeUnprepared) {
                status = BgTaskStateEnum.UNPREPARED.getNumber();
            }
            if (status != null) {
                // The map is keyed by the task process ID read as a string.
                result.put(taskProcess.getString("id"), status);
            }
        }
        return result;
    }
}
