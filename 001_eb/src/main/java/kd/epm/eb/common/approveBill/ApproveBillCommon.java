/*
 * Stateless static helpers used when reports are submitted for approval. The runtime type of the
 * submit info picks both the form and the application, and report-template lists are reduced to
 * ordered, de-duplicated ID sets. The submitting organization's member is resolved from the model
 * cache, and check failures are written into an OperationResult. No state is kept between calls,
 * so the helpers can be called in any order.
 */
package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 报表提交审批单的公用方法：审批单的表单与应用（全面预算用 eb_approvebill_bg，预算编制用 eb_approvebill）、
 * 提交报表的模板/报表/审批单 ID 及检查错误的收集。
 */
public class ApproveBillCommon {

    /** 预算编制的审批单 */
    public static final String FORM_APPROVE_BILL = "eb_approvebill";
    /** 全面预算的审批单 */
    public static final String FORM_APPROVE_BILL_EB = "eb_approvebill_bg";

    private ApproveBillCommon() {
    }

    /**
     * An ApproveBillSubMitInfoEB instance, or any subclass of it, maps to eb_approvebill_bg; every
     * other submit info, including the base class, maps to eb_approvebill.
     */
    public static String getFormId(ApproveBillSubMitInfo rptInfo) {
        return rptInfo instanceof ApproveBillSubMitInfoEB ? FORM_APPROVE_BILL_EB : FORM_APPROVE_BILL;
    }

    /**
     * Uses the same instanceof test as getFormId, so the form and the application always agree for
     * one submit info.
     */
    public static String getAppId(ApproveBillSubMitInfo rptInfo) {
        return rptInfo instanceof ApproveBillSubMitInfoEB ? ApplicationTypeEnum.EB.getAppnum()
                : ApplicationTypeEnum.BGM.getAppnum();
    }

    public static void log(String message, Log log) {
        // A null logger makes the call do nothing.
        if (log != null) {
            log.info(message);
        }
    }

    /** 报表的模板 ID（去重，按报表顺序）。 */
    public static Set<Long> getTempIds(Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> tempIds = new LinkedHashSet<>(16);
        if (rptTemps != null) {
            for (ApproveBillRptTemp rptTemp : rptTemps) {
                // Template IDs are primitive longs, so an unset ID of 0 is included; the
                // LinkedHashSet keeps first-seen order, so templates 5, 7, 5 give [5, 7].
                tempIds.add(rptTemp.getTempId());
            }
        }
        return tempIds;
    }

    /** 报表已关联的审批单 ID（没有审批单的报表不计）。 */
    public static Set<Long> getApproveBillIds(Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> billIds = new LinkedHashSet<>(16);
        if (rptTemps != null) {
            for (ApproveBillRptTemp rptTemp : rptTemps) {
                Long billId = rptTemp.getApproveBillId();
                // Both null and 0 mean the report has no bill, so reports with bills 1001, null,
                // 0, 1001 give [1001].
                if (billId != null && billId != 0L) {
                    billIds.add(billId);
                }
            }
        }
        return billIds;
    }

    /** 某模板的报表（报表流程）ID。 */
    public static Set<Long> getRptIds(Collection<ApproveBillRptTemp> rptTemps, Long tempId) {
        Set<Long> rptIds = new LinkedHashSet<>(16);
        if (rptTemps != null) {
            for (ApproveBillRptTemp rptTemp : rptTemps) {
                // A null tempId matches nothing and yields an empty set; otherwise the Long is
                // unboxed and compared by value with each report's template ID.
                if (tempId != null && tempId == rptTemp.getTempId()) {
                    rptIds.add(rptTemp.getRptId());
                }
            }
        }
        return rptIds;
    }

    /**
     * 提交组织在体系中的成员：按给定视图取，未给视图时用提交维度中的组织视图；都没有时按 ID 取。
     */
    public static Member getOrgMember(ApproveBillSubMitInfo rptInfo, Long viewId) {
        ApproveBillSubMitDim dims = rptInfo.getSubmitDims();
        // A lookup needs both the model and the organization; without either, the caller gets null
        // rather than an exception.
        if (dims == null || dims.getModelId() == null || dims.getOrgId() == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dims.getModelId());
        // An explicit viewId wins over the view in the submit dimensions; a null or 0 view falls
        // back to the lookup by member ID alone, so viewId null with a dimension view of 0 uses
        // getMember(entity, orgId).
        Long view = viewId != null ? viewId : dims.getViewId();
        String entity = SysDimensionEnum.Entity.getNumber();
        return view == null || view == 0L ? modelCache.getMember(entity, dims.getOrgId())
                : modelCache.getMember(entity, view, dims.getOrgId());
    }

    /** 把一条检查错误加入操作结果，并置结果为不成功。 */
    public static void addErrIntoResult(String title, String message, OperationResult result) {
        // Each call adds one more error entry, so several checks can report into the same result;
        // success is set to false on every call and is never reset here.
        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
        errorInfo.setTitle(title);
        errorInfo.setMessage(message);
        result.addErrorInfo(errorInfo);
        result.setSuccess(false);
    }
}
