/*
 * Reads report processes from eb_reportprocess through one private query that turns each row into
 * a ReportProcess. It offers lookups by ID, by model with an optional status filter, and by
 * template and organization under a fixed period, data type and version. The overloads built on
 * dimFilter share the model, period, data type and version conditions and add their own template
 * and entity conditions.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 报表流程（eb_reportprocess）的查询。
 */
public class ReportProcessServiceImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String REPORT_PROCESS = "eb_reportprocess";

    /**
     * These are the fields read for every row, and createProcessFromDynamicObjectV2 receives rows
     * holding only these fields.
     */
    private static final String SELECT = "id,template,entity,version,datatype,period,status,model,submitdate,"
            + "submituser,submitentity,modifier,modifydate,approvebill";

    private static final ReportProcessServiceImpl instance = new ReportProcessServiceImpl();

    private ReportProcessServiceImpl() {
    }

    public static ReportProcessServiceImpl getInstance() {
        return instance;
    }

    /** 按 ID 取报表流程。 */
    public List<ReportProcess> getReportProcess(Collection<Long> ids) {
        // Null or empty ids return a new empty list without touching the database.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        return query(new QFilter("id", "in", ids));
    }

    /** 同 {@link #getReportProcess(Collection)}。 */
    public List<ReportProcess> getReportProcessList(Set<Long> ids) {
        return getReportProcess(ids);
    }

    /** 模板在组织、期间、数据类型、版本下的报表流程；没有时为 null。 */
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId,
            Long versionId) {
        // When several rows match, the first row the query returns is used.
        QFilter filter = dimFilter(modelId, periodId, dataTypeId, versionId);
        filter.and("template", "=", templateId);
        filter.and("entity", "=", entityId);
        List<ReportProcess> list = query(filter);
        return list.isEmpty() ? null : list.get(0);
    }

    /** 一组组织、模板在期间、数据类型、版本下的报表流程。 */
    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
            Set<Long> entityIds, Set<Long> templateIds) {
        // An empty or null template set or entity set returns an empty list before any query, so
        // no "in" condition is ever built on nothing.
        if (entityIds == null || entityIds.isEmpty() || templateIds == null || templateIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = dimFilter(modelId, periodId, dataTypeId, versionId);
        filter.and("entity", "in", entityIds);
        filter.and("template", "in", templateIds);
        return query(filter);
    }

    /** 同上，结果带上组织视图。 */
    public List<ReportProcess> getReportProcessList(Long modelId, Long viewId, Set<Long> entityIds,
            Set<Long> templateIds, Long periodId, Long dataTypeId, Long versionId) {
        // This overload takes the entity and template sets before period, data type and version,
        // which is the reverse of the overload it calls. The view ID is then set on each returned
        // process.
        List<ReportProcess> result = getReportProcessList(modelId, periodId, dataTypeId, versionId, entityIds, templateIds);
        for (ReportProcess process : result) {
            process.setEntityViewId(viewId);
        }
        return result;
    }

    /**
     * 体系的报表流程；onlyValid 时只取已开始编制的（状态不是“未编制”）。
     */
    public List<ReportProcess> getReportProcessList(Long modelId, boolean onlyValid) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (onlyValid) {
            // With onlyValid, the status must differ from UNPREPARED's number. Without it, every
            // process of the model is returned.
            filter.and("status", "!=", BgTaskStateEnum.UNPREPARED.getNumber());
        }
        return query(filter);
    }

    /**
     * The parameter order is model, period, data type, version, which differs from the order used
     * by the public methods.
     */
    private QFilter dimFilter(Long modelId, Long periodId, Long dataTypeId, Long versionId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("datatype", "=", dataTypeId);
        filter.and("version", "=", versionId);
        return filter;
    }

    private List<ReportProcess> query(QFilter filter) {
        List<ReportProcess> result = new ArrayList<>(16);
        for (DynamicObject obj : QueryServiceHelper.query(REPORT_PROCESS, SELECT, filter.toArray())) {
            result.add(ReportProcess.createProcessFromDynamicObjectV2(obj));
        }
        return result;
    }
}
