/*
 * Reads approval bills and report-process rows through the platform query services and turns bill
 * rows into ApproveBillInfo summaries. Bills are found in one of two ways. One way loads them by
 * ID through queryBillInfsByIds and then narrows them to one model with the first
 * getApproveBillInfos. The other way, the second getApproveBillInfos, matches the submit
 * dimensions for the submitting organization and some of its ancestors. Both paths share
 * toBillInfo, which marks a bill as second-submitted when its organization differs from the
 * submitting one; getSecondSubmitBills filters on that mark.
 */
package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 查询审批单（eb_approvebill）及报表流程（eb_reportprocess）上与审批有关的信息。
 */
public class ApproveBillQuery {

    private static final String APPROVE_BILL = "eb_approvebill";
    private static final String REPORT_PROCESS = "eb_reportprocess";
    /**
     * toBillInfo and the model check in getApproveBillInfos read these columns, so any new field
     * read from a loaded bill must be added here too.
     */
    private static final String BILL_FIELDS = "id,billno,billstatus,eborgid,modelid,entryentity.tempid";
    /** 暂存（未提交）的审批单状态 */
    private static final String STATUS_SAVED = "A";

    /** 按 ID 取审批单（含分录的模板）。 */
    public DynamicObject[] queryBillInfsByIds(Set<Long> billIds) {
        // An empty ID set returns an empty array without querying, so no empty in filter is ever
        // sent.
        if (billIds == null || billIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(APPROVE_BILL, BILL_FIELDS,
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(billIds))});
    }

    /**
     * 报表关联的审批单中属于提交维度的体系（模型）的那些，按审批单 ID。
     */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim submitDim, DynamicObject[] bills) {
        Map<Long, ApproveBillInfo> result = new LinkedHashMap<>(16);
        if (bills == null) {
            return result;
        }
        for (DynamicObject bill : bills) {
            // When a model ID is given, a bill whose modelid differs or is empty is skipped; with
            // no submitDim or no model ID, every bill is kept.
            if (submitDim != null && submitDim.getModelId() != null
                    && !submitDim.getModelId().equals(getRefId(bill, "modelid"))) {
                continue;
            }
            // With no submitDim, the submitting organization is null, so no bill is marked
            // second-submitted.
            ApproveBillInfo info = toBillInfo(bill, submitDim == null ? null : submitDim.getOrgId());
            // A repeated bill ID replaces the earlier info but keeps its first position in the
            // LinkedHashMap.
            result.put(info.getId(), info);
        }
        return result;
    }

    /**
     * 与提交维度（体系、期间、版本、数据类型及模板）相同、由提交组织或其上级组织提交的审批单。
     *
     * @param orgLevels        组织的层数：1 只查提交组织，2 再加其上级组织，依此类推
     * @param includeSaved     是否包含暂存（未提交）的审批单
     */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim submitDim, int orgLevels,
            boolean includeSaved) {
        Map<Long, ApproveBillInfo> result = new LinkedHashMap<>(16);
        // Without a model and an organization there is nothing to match, so an empty map is
        // returned before any query runs.
        if (submitDim == null || submitDim.getModelId() == null || submitDim.getOrgId() == null) {
            return result;
        }
        // For example, orgLevels 2 searches the bills of the submitting organization and of its
        // direct parent.
        List<Long> orgIds = getOrgIds(submitDim, orgLevels);
        QFilter filter = new QFilter("modelid", "=", submitDim.getModelId());
        filter.and("dim_period", "=", submitDim.getYearPeriodId());
        filter.and("dim_version", "=", submitDim.getVersionId());
        filter.and("dim_datatype", "=", submitDim.getDataTypeId());
        filter.and("eborgid", "in", orgIds);
        // The template condition applies only when template IDs are given; otherwise bills of any
        // template match.
        if (submitDim.getTempIds() != null && !submitDim.getTempIds().isEmpty()) {
            filter.and("entryentity.tempid", "in", new ArrayList<>(submitDim.getTempIds()));
        }
        // Bills in STATUS_SAVED are excluded unless includeSaved is true.
        if (!includeSaved) {
            filter.and("billstatus", "!=", STATUS_SAVED);
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(APPROVE_BILL, BILL_FIELDS, filter.toArray())) {
            // Bills of ancestor organizations differ from the submitting organization, so they
            // come out marked second-submitted.
            ApproveBillInfo info = toBillInfo(bill, submitDim.getOrgId());
            result.put(info.getId(), info);
        }
        return result;
    }

    /** 由上级组织提交的审批单。 */
    public Collection<ApproveBillInfo> getSecondSubmitBills(Collection<ApproveBillInfo> bills) {
        // Keeps the input order; a null collection gives an empty list.
        List<ApproveBillInfo> result = new ArrayList<>(4);
        if (bills != null) {
            for (ApproveBillInfo bill : bills) {
                if (bill.isSecondSubmit()) {
                    result.add(bill);
                }
            }
        }
        return result;
    }

    /** 报表流程的状态（BgTaskStateEnum 的编号）；流程不存在或无状态时为 0。 */
    public int getProcessStatus(long reportProcessId) {
        DynamicObject process = QueryServiceHelper.queryOne(REPORT_PROCESS, "status",
                new QFilter[]{new QFilter("id", "=", reportProcessId)});
        if (process == null) {
            return 0;
        }
        String status = process.getString("status");
        // Status text is trimmed and parsed as an integer; null or blank text gives 0, the same as
        // a missing process, and text that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        return status == null || status.trim().isEmpty() ? 0 : Integer.parseInt(status.trim());
    }

    /** 报表流程 ID - "状态!审批单ID"（没有审批单时审批单 ID 为 0）。 */
    public Map<Long, String> getProcessOtherInfos(Set<Long> reportProcessIds) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        if (reportProcessIds == null || reportProcessIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(REPORT_PROCESS, "id,status,approvebill",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(reportProcessIds))});
        for (DynamicObject row : rows) {
            long billId = row.getLong("approvebill");
            String status = row.getString("status");
            // A null status becomes an empty string, so status B with bill 123 gives "B!123", and
            // no status with bill 123 gives "!123".
            result.put(row.getLong("id"), (status == null ? "" : status) + "!" + billId);
        }
        return result;
    }

    /**
     * Puts the submitting organization first, then walks up getParent at most orgLevels - 1 times.
     * For example, orgLevels 3 gives [org, parent, grandparent], or fewer when the root comes
     * first, and orgLevels 0 or less gives only the org.
     */
    private static List<Long> getOrgIds(ApproveBillSubMitDim submitDim, int orgLevels) {
        List<Long> orgIds = new ArrayList<>(Math.max(orgLevels, 1));
        orgIds.add(submitDim.getOrgId());
        Member member = ModelCacheContext.getOrCreate(submitDim.getModelId())
                .getMember(SysDimensionEnum.Entity.getNumber(), submitDim.getOrgId());
        // The loop stops once no member or parent exists, so an organization missing from the
        // model cache still leaves the submitting org in the list.
        for (int level = 1; level < orgLevels && member != null; level++) {
            member = member.getParent();
            if (member != null) {
                orgIds.add(member.getId());
            }
        }
        return orgIds;
    }

    private static ApproveBillInfo toBillInfo(DynamicObject bill, Long submitOrgId) {
        ApproveBillInfo info = new ApproveBillInfo();
        info.setId(bill.getLong("id"));
        info.setBillNo(bill.getString("billno"));
        info.setBillStatus(bill.getString("billstatus"));
        Long orgId = getRefId(bill, "eborgid");
        info.setOrgId(orgId);
        Set<Long> tempIds = new LinkedHashSet<>(8);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Long tempId = getRefId(entry, "tempid");
                // Entries without a template are skipped, and a repeated template is kept once.
                if (tempId != null) {
                    tempIds.add(tempId);
                }
            }
        }
        info.setTempIds(tempIds);
        // A bill counts as second-submitted only when both organization IDs are known and differ;
        // a null on either side gives false.
        info.setSecondSubmit(submitOrgId != null && orgId != null && !submitOrgId.equals(orgId));
        return info;
    }

    /** 字段值的 ID：基础资料字段取其 id，否则按数值取。 */
    private static Long getRefId(DynamicObject row, String field) {
        // A base-data field yields the referenced object's id; any other value is parsed from its
        // text, so a non-numeric value throws NumberFormatException, and null stays null.
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
