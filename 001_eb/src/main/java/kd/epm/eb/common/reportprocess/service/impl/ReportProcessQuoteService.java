/*
 * Finds which budget tasks and scheme assignments refer to a set of report processes, grouped by
 * ProcessTypeEnum. getReportProcessQuote loads the processes through ReportProcessServiceImpl and
 * indexes their IDs by a template#entity#period#version#datatype key. addTaskQuotes and
 * addSchemeQuotes then each query their own records, build the same key from them and add a
 * ReportProcessQuote for every process ID under a matching key. Both helpers write into one shared
 * result map, which gets an entry for a type only when at least one quote of that type is found.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;

/**
 * 报表流程被谁引用：预算任务（eb_taskprocess 的模板、组织及任务包的年、版本、数据类型与流程一致）和
 * 报表方案下达（eb_schemeassign 的年、版本、数据类型与流程一致，方案的模板 - 组织范围含流程的模板、组织）。
 */
public class ReportProcessQuoteService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ReportProcessQuoteService instance = new ReportProcessQuoteService();

    private ReportProcessQuoteService() {
    }

    public static ReportProcessQuoteService getInstance() {
        return instance;
    }

    /**
     * 报表流程的引用，按流程类型（任务、报表）分组；任务引用的来源是任务包，报表引用的来源是方案下达记录。
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIds, Long modelId) {
        // The map is returned empty, not null, when no process is found or when nothing refers to
        // the processes.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new HashMap<>(4);
        List<ReportProcess> processes = ReportProcessServiceImpl.getInstance().getReportProcess(reportProcessIds);
        if (processes.isEmpty()) {
            return result;
        }
        // Several processes can share one key, and each of them gets its own quote for a matching
        // record. The template and entity sets only narrow the later queries, so they do not read
        // every record of the model.
        Map<String, List<Long>> processByKey = new HashMap<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        for (ReportProcess process : processes) {
            templateIds.add(process.getTemplateId());
            entityIds.add(process.getEntityId());
            processByKey.computeIfAbsent(key(process.getTemplateId(), process.getEntityId(), process.getPeriodId(),
                    process.getVersionId(), process.getDataTypeId()), k -> new ArrayList<>(1)).add(process.getId());
        }
        // The two helpers fill different enum entries, so their order does not change the result.
        addTaskQuotes(result, processByKey, templateIds, entityIds, modelId);
        addSchemeQuotes(result, processByKey, templateIds, modelId);
        return result;
    }

    private void addTaskQuotes(Map<ProcessTypeEnum, Set<ReportProcessQuote>> result, Map<String, List<Long>> processByKey,
            Set<Long> templateIds, Set<Long> entityIds, Long modelId) {
        QFilter filter = new QFilter("task.tasklist.model", "=", modelId);
        filter.and("template", "in", templateIds);
        filter.and("org", "in", entityIds);
        for (DynamicObject taskProcess : QueryServiceHelper.query("eb_taskprocess",
                "task,task.tasklist,template,org,task.tasklist.year,task.tasklist.version,task.tasklist.datatype",
                filter.toArray())) {
            // The task package year takes the place of the process period. For example, a task
            // process on template 10 and org 20, in a package with year 30, version 40 and data
            // type 50, matches processes keyed "10#20#30#40#50".
            List<Long> processIds = processByKey.get(key(taskProcess.getLong("template"), taskProcess.getLong("org"),
                    taskProcess.getLong("task.tasklist.year"), taskProcess.getLong("task.tasklist.version"),
                    taskProcess.getLong("task.tasklist.datatype")));
            // The query matched template and org but not year, version or data type, so rows whose
            // key holds no process are skipped.
            if (processIds == null) {
                continue;
            }
            for (Long processId : processIds) {
                // TASK quotes carry the task ID and the task package ID, with 0 in the last slot.
                result.computeIfAbsent(ProcessTypeEnum.TASK, k -> new LinkedHashSet<>(16)).add(new ReportProcessQuote(
                        ProcessTypeEnum.TASK, processId, taskProcess.getLong("task"), taskProcess.getLong("task.tasklist"), 0L));
            }
        }
    }

    private void addSchemeQuotes(Map<ProcessTypeEnum, Set<ReportProcessQuote>> result, Map<String, List<Long>> processByKey,
            Set<Long> templateIds, Long modelId) {
        // Template-org rows are filtered by template only and grouped by scheme, so each
        // assignment can reach the rows of its own scheme.
        Map<Long, List<DynamicObject>> templateOrgsByScheme = new HashMap<>(16);
        for (DynamicObject templateOrg : QueryServiceHelper.query("eb_templateorg", "scheme,template,org,orgrange",
                new QFilter[]{new QFilter("template", "in", templateIds)})) {
            templateOrgsByScheme.computeIfAbsent(templateOrg.getLong("scheme"), k -> new ArrayList<>(16)).add(templateOrg);
        }
        // When no scheme uses any of the templates, the assignment query and the model cache
        // lookup are both skipped.
        if (templateOrgsByScheme.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject assign : QueryServiceHelper.query("eb_schemeassign", "id,scheme,scheme.orgview,year,version,datatype",
                new QFilter[]{new QFilter("scheme", "in", templateOrgsByScheme.keySet())})) {
            long schemeId = assign.getLong("scheme");
            long orgViewId = assign.getLong("scheme.orgview");
            // The lookup finds a list here because assignments were queried only for schemes in
            // this map's key set.
            for (DynamicObject templateOrg : templateOrgsByScheme.get(schemeId)) {
                long templateId = templateOrg.getLong("template");
                // The row's org and org range are expanded through the scheme's org view into
                // entity IDs. Each of these IDs is tried as the entity part of the key.
                for (Long entityId : MemberHelper.getEntityIdSetByView(modelCache, orgViewId, templateOrg.getLong("org"),
                        templateOrg.getInt("orgrange"))) {
                    List<Long> processIds = processByKey.get(key(templateId, entityId, assign.getLong("year"),
                            assign.getLong("version"), assign.getLong("datatype")));
                    if (processIds == null) {
                        continue;
                    }
                    for (Long processId : processIds) {
                        // REPORT quotes carry the scheme ID, the assignment ID and the org view
                        // ID.
                        result.computeIfAbsent(ProcessTypeEnum.REPORT, k -> new LinkedHashSet<>(16)).add(
                                new ReportProcessQuote(ProcessTypeEnum.REPORT, processId, schemeId, assign.getLong("id"), orgViewId));
                    }
                }
            }
        }
    }

    /**
     * Every lookup has to pass its arguments in this same order. A null part becomes the text
     * "null" inside the key.
     */
    private static String key(Long templateId, Long entityId, Long periodId, Long versionId, Long dataTypeId) {
        return templateId + "#" + entityId + "#" + periodId + "#" + versionId + "#" + dataTypeId;
    }
}
