/*
 * Manages eb_reportprocess rows through one shared instance that holds no state. Each request
 * names templates with an entity and a range. Each entity is expanded into members through
 * MemberHelper under the request's view, and every member, combined with the request's year, data
 * type and version, identifies one row. getReportProcessList is the common lookup.
 * saveReportProcess uses its combination keys to skip existing rows, and delete, check and enrich
 * calls build on its result. Rows with approvebill other than null or 0 are kept by delete and
 * dropped by filterApproveBill.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;

/**
 * 报表流程（eb_reportprocess）的生成、删除、查询与状态更新。请求中的每个“模板 - 组织（范围）”按请求的
 * 组织视图展开成组织成员，与请求的期间、数据类型、版本组成一条报表流程。
 */
public class ReportProcessAggService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String REPORT_PROCESS = "eb_reportprocess";

    /**
     * These are the columns createProcessFromDynamicObjectV2 reads, so this list and that method
     * must be kept in step.
     */
    private static final String SELECT = "id,template,entity,version,datatype,period,status,model,submitdate,"
            + "submituser,submitentity,modifier,modifydate,approvebill";

    /**
     * Created eagerly. The class has no mutable instance fields, so one instance serves every
     * caller.
     */
    private static final ReportProcessAggService instance = new ReportProcessAggService();

    private ReportProcessAggService() {
    }

    public static ReportProcessAggService getInstance() {
        return instance;
    }

    /**
     * 按方案下达记录（eb_schemeassign：方案、年、数据类型、版本；方案的组织视图）及方案的模板 - 组织
     * （eb_templateorg）重新生成缺少的报表流程。
     */
    public void createReportProcessBySchemeAssign(Long modelId, Set<Long> schemeAssignIdSet) {
        // Null or empty input returns before any query runs.
        if (schemeAssignIdSet == null || schemeAssignIdSet.isEmpty()) {
            return;
        }
        // scheme.orgview reads the view through the scheme reference, so each request gets the
        // view of its own scheme.
        List<DynamicObject> assigns = QueryServiceHelper.query("eb_schemeassign",
                "id,scheme,scheme.orgview,year,datatype,version",
                new QFilter[]{new QFilter("id", "in", schemeAssignIdSet)});
        // Schemes are collected into a set so eb_templateorg is queried once for all assigns.
        Set<Long> schemeIds = new HashSet<>(16);
        for (DynamicObject assign : assigns) {
            schemeIds.add(assign.getLong("scheme"));
        }
        if (schemeIds.isEmpty()) {
            return;
        }
        Map<Long, List<TemplateEntityDto>> schemeTemplateEntities = new HashMap<>(16);
        for (DynamicObject templateOrg : QueryServiceHelper.query("eb_templateorg", "scheme,template,org,orgrange",
                new QFilter[]{new QFilter("scheme", "in", schemeIds)})) {
            long templateId = templateOrg.getLong("template");
            long orgId = templateOrg.getLong("org");
            // Rows whose template or org reads as 0 add nothing.
            if (templateId == 0L || orgId == 0L) {
                continue;
            }
            // The org range is boxed from getInt's int and passed as the entity range, so
            // MemberHelper expands by range rather than returning the org alone.
            schemeTemplateEntities.computeIfAbsent(templateOrg.getLong("scheme"), k -> new ArrayList<>(16))
                    .add(new TemplateEntityDto(templateId, orgId, templateOrg.getInt("orgrange")));
        }
        List<BaseRptProcessRequest> requests = new ArrayList<>(16);
        for (DynamicObject assign : assigns) {
            List<TemplateEntityDto> templateEntities = schemeTemplateEntities.get(assign.getLong("scheme"));
            // An assign whose scheme has no usable template-org rows produces no request.
            if (templateEntities == null) {
                continue;
            }
            // One request per assign. Assigns of the same scheme share the same list object from
            // the map.
            requests.add(new BaseRptProcessRequest(modelId, assign.getLong("scheme.orgview"), assign.getLong("year"),
                    assign.getLong("datatype"), assign.getLong("version"), templateEntities));
        }
        // Because saveReportProcess skips rows that already exist, running this again for the same
        // assigns adds only what is missing.
        saveReportProcess(requests, modelId);
    }

    /**
     * 生成请求对应、尚不存在的报表流程（状态“未编制”）；停用的组织成员不生成。
     */
    public void saveReportProcess(List<BaseRptProcessRequest> requests, Long modelId) {
        if (requests == null || requests.isEmpty()) {
            return;
        }
        // One model cache, taken from the modelId argument, serves every request in this call.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Seeded with the keys of stored rows. add returns false for any key already present,
        // which also drops duplicates produced within this call, for example when two overlapping
        // ranges yield the same member.
        Set<String> existing = new HashSet<>(16);
        for (ReportProcess process : getReportProcessList(requests)) {
            existing.add(process.getReportProcessCombination());
        }
        // Read once and written as both creator and modifier of every new row.
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        for (BaseRptProcessRequest request : requests) {
            for (TemplateEntityDto dto : request.getTemplateEntityDtos()) {
                for (Member member : MemberHelper.getEntityMemberByView(modelCache, request.getViewId(),
                        dto.getEntityId(), dto.getEntityRange())) {
                    // Disabled members are skipped even when the range includes them.
                    if (member.isDisable()) {
                        continue;
                    }
                    // Uses the same key format as rows loaded from the table, so an existing row
                    // and a new candidate with equal ids produce equal keys.
                    String combination = ReportProcess.buildCombination(modelId, dto.getTemplateId(), member.getId(),
                            request.getYearId(), request.getDataTypeId(), request.getVersionId());
                    if (!existing.add(combination)) {
                        continue;
                    }
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(REPORT_PROCESS);
                    obj.set("model", modelId);
                    obj.set("template", dto.getTemplateId());
                    obj.set("entity", member.getId());
                    obj.set("period", request.getYearId());
                    obj.set("datatype", request.getDataTypeId());
                    obj.set("version", request.getVersionId());
                    // New rows start as unprepared with approvebill 0, meaning no approval bill.
                    obj.set("status", BgTaskStateEnum.UNPREPARED.getNumber());
                    obj.set("approvebill", 0L);
                    obj.set("creater", userId);
                    obj.set("createdate", TimeServiceHelper.now());
                    obj.set("modifier", userId);
                    obj.set("modifydate", TimeServiceHelper.now());
                    saveObjs.add(obj);
                }
            }
        }
        // Everything is saved in one batch at the end; when no key was new, no save call is made.
        if (!saveObjs.isEmpty()) {
            SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除请求对应的报表流程；已关联审批单的保留。
     */
    public void deleteReportProcess(List<BaseRptProcessRequest> requests, Long modelId) {
        Set<Long> ids = new HashSet<>(16);
        for (ReportProcess process : getReportProcessList(requests)) {
            // Only rows without an approval bill are collected, so bill-linked rows stay in the
            // table.
            if (!hasApproveBill(process)) {
                ids.add(process.getId());
            }
        }
        if (!ids.isEmpty()) {
            // A single delete by id set; nothing is called when there is nothing to delete.
            DeleteServiceHelper.delete(REPORT_PROCESS, new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    /**
     * 请求对应的报表流程中是否有已关联审批单的。
     */
    public boolean checkRequestHasApproveBill(List<BaseRptProcessRequest> requests, Long modelId) {
        // getReportProcessList runs in full before this loop; the loop then stops at the first
        // bill-linked row.
        for (ReportProcess process : getReportProcessList(requests)) {
            if (hasApproveBill(process)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 去掉已关联审批单的报表流程。
     */
    public List<ReportProcess> filterApproveBill(List<ReportProcess> reportProcessList, Long modelId) {
        // Returns a new list and leaves the input unchanged; a null input gives an empty list.
        List<ReportProcess> result = new ArrayList<>(16);
        if (reportProcessList != null) {
            for (ReportProcess process : reportProcessList) {
                if (!hasApproveBill(process)) {
                    result.add(process);
                }
            }
        }
        return result;
    }

    private boolean hasApproveBill(ReportProcess process) {
        // Null and 0 both mean no bill, so a row with approveBillId 0 counts as unlinked.
        return process.getApproveBillId() != null && process.getApproveBillId() != 0L;
    }

    /**
     * 组织（视图中的成员 ID）是否已下达生成报表流程。
     */
    public boolean checkEntityIsHasRptProcess(Long modelId, Long viewId, Set<Long> entityIds) {
        // No entities gives false without a query.
        if (entityIds == null || entityIds.isEmpty()) {
            return false;
        }
        // Only the model and the entity are filtered, so a row under any template, period, data
        // type or version counts.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("entity", "in", entityIds);
        return QueryServiceHelper.exists(REPORT_PROCESS, filter.toArray());
    }

    /**
     * 请求对应的已有报表流程（组织按请求的视图和范围展开），带上请求的组织视图。
     */
    public List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> requests) {
        List<ReportProcess> result = new ArrayList<>(16);
        // Null requests give an empty list.
        if (requests == null) {
            return result;
        }
        // Row ids already added across all requests, so a row covered by two requests appears only
        // once.
        Set<Long> found = new HashSet<>(16);
        for (BaseRptProcessRequest request : requests) {
            List<TemplateEntityDto> dtos = request.getTemplateEntityDtos();
            if (dtos == null || dtos.isEmpty()) {
                continue;
            }
            // Each request uses the cache of its own model here.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            // wanted holds the exact template#member pairs, while templateIds and entityIds only
            // narrow the query, which can also return cross pairs. For example, dtos (T1,E1) and
            // (T2,E2) also fetch a (T1,E2) row, and the wanted check then drops it.
            Set<String> wanted = new HashSet<>(16);
            Set<Long> templateIds = new HashSet<>(16);
            Set<Long> entityIds = new HashSet<>(16);
            for (TemplateEntityDto dto : dtos) {
                for (Member member : MemberHelper.getEntityMemberByView(modelCache, request.getViewId(),
                        dto.getEntityId(), dto.getEntityRange())) {
                    templateIds.add(dto.getTemplateId());
                    entityIds.add(member.getId());
                    wanted.add(dto.getTemplateId() + "#" + member.getId());
                }
            }
            // A request whose entities all expand to nothing is skipped without a query.
            if (wanted.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", request.getModelId());
            filter.and("period", "=", request.getYearId());
            filter.and("datatype", "=", request.getDataTypeId());
            filter.and("version", "=", request.getVersionId());
            filter.and("template", "in", templateIds);
            filter.and("entity", "in", entityIds);
            for (DynamicObject obj : QueryServiceHelper.query(REPORT_PROCESS, SELECT, filter.toArray())) {
                ReportProcess process = ReportProcess.createProcessFromDynamicObjectV2(obj);
                // Keeps only requested pairs and each row id once; the first request that reaches
                // a row sets its view.
                if (wanted.contains(process.getTemplateId() + "#" + process.getEntityId()) && found.add(process.getId())) {
                    process.setEntityViewId(request.getViewId());
                    result.add(process);
                }
            }
        }
        return result;
    }

    /**
     * 同 {@link #getReportProcessList}，另带提交人名称、提交组织名称和审批单编号。
     */
    public List<ReportProcess> getReportProcessListWithOtherMsg(List<BaseRptProcessRequest> requests) {
        // Runs the plain lookup first, then resolves names with one batched query per table
        // instead of one per row.
        List<ReportProcess> result = getReportProcessList(requests);
        Set<Long> userIds = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        for (ReportProcess process : result) {
            // Null and 0 submitters are not looked up.
            if (process.getSubmitUser() != null && process.getSubmitUser() != 0L) {
                userIds.add(process.getSubmitUser());
            }
            if (hasApproveBill(process)) {
                billIds.add(process.getApproveBillId());
            }
        }
        Map<Long, String> userNames = new HashMap<>(16);
        if (!userIds.isEmpty()) {
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,name",
                    new QFilter[]{new QFilter("id", "in", userIds)})) {
                userNames.put(user.getLong("id"), user.getString("name"));
            }
        }
        Map<Long, String> billNos = new HashMap<>(16);
        if (!billIds.isEmpty()) {
            for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "id,billno",
                    new QFilter[]{new QFilter("id", "in", billIds)})) {
                billNos.put(bill.getLong("id"), bill.getString("billno"));
            }
        }
        for (ReportProcess process : result) {
            // Ids that were never looked up, such as null or 0, are absent from the maps, so the
            // names come back null.
            process.setSubmitUserName(userNames.get(process.getSubmitUser()));
            process.setBillno(billNos.get(process.getApproveBillId()));
            if (process.getSubmitEntityId() != null && process.getSubmitEntityId() != 0L) {
                // The submitting entity's name comes from the cache of the row's own model and is
                // looked up without a view.
                Member entity = ModelCacheContext.getOrCreate(process.getModelId())
                        .getMember(SysDimensionEnum.Entity.getNumber(), process.getSubmitEntityId());
                process.setSubmitEntityName(entity == null ? null : entity.getName());
            }
        }
        return result;
    }

    /**
     * 以维度组合键（体系#模板#组织#期间#数据类型#版本）索引报表流程。
     */
    public Map<String, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcessList) {
        // LinkedHashMap keeps list order. A later row with the same key replaces the earlier value
        // but keeps the earlier position.
        Map<String, ReportProcess> result = new LinkedHashMap<>(16);
        if (reportProcessList != null) {
            for (ReportProcess process : reportProcessList) {
                result.put(process.getReportProcessCombination(), process);
            }
        }
        return result;
    }

    /**
     * 把请求所指的报表流程改为目标状态，并关联请求中的审批单（0 为不关联）；提交（进行中）时记下提交人、
     * 提交组织和时间。
     */
    public void updateReportProcessStatus(UpdateRptProcessStatusRequest request) {
        // No templates or no status ends the call before any query.
        if (request.getTemplateIdSet() == null || request.getTemplateIdSet().isEmpty() || request.getStatus() == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", request.getModelId());
        filter.and("template", "in", request.getTemplateIdSet());
        filter.and("entity", "=", request.getEntityId());
        filter.and("period", "=", request.getPeriodId());
        filter.and("datatype", "=", request.getDataTypeId());
        filter.and("version", "=", request.getVersionId());
        // Rows are loaded through BusinessDataServiceHelper.load so the same objects can be
        // changed and passed back to save.
        DynamicObject[] processes = BusinessDataServiceHelper.load(REPORT_PROCESS, SELECT, filter.toArray());
        if (processes.length == 0) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject process : processes) {
            // Status and bill are overwritten on every matched row, so passing 0 as the bill
            // removes any existing link.
            process.set("status", request.getStatus().getNumber());
            process.set("approvebill", request.getApproveBillId());
            process.set("modifier", userId);
            process.set("modifydate", TimeServiceHelper.now());
            // Only UNDERWAY records the submitter, the submitting entity (the request's entity)
            // and the date; other statuses leave earlier submit fields as they were.
            if (request.getStatus() == BgTaskStateEnum.UNDERWAY) {
                process.set("submituser", userId);
                process.set("submitentity", request.getEntityId());
                process.set("submitdate", TimeServiceHelper.now());
            }
        }
        // All matched rows are saved in one call.
        SaveServiceHelper.save(processes);
    }
}
