/*
 * Validates a request to submit report templates for approval, and whether a submit or revoke may
 * go ahead, by recording each problem as an error in the caller's OperationResult.
 * checkCommitRptTempNotValiad runs its checks in a fixed order and stops at the first group that
 * fails: unsaved reports, read-only templates, mixed organisations, then report status and
 * existing approval bills. Two checks change the request object as they go. The read-only check
 * removes reports whose templates are read-only from the report collection. The existing-bill
 * check stores on the request the bill ids that must be resubmitted. canBillDoOperate is a
 * separate entry point that checks already submitted bills for one set of submit dimensions.
 */
package kd.epm.eb.business.approveBill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.ebSpread.common.util.StringUtil;

/**
 * 检查提交内容的正确性，例如报表是否已经编辑、是否存在审批单等
 */
public class CommitCheck {

    private final static Log log = LogFactory.getLog(CommitCheck.class);

    // *************************************************** 检查提交报表 *********************************************

    /**
     * 检查要提交的报表
     */
    public boolean checkCommitRptTempNotValiad(final ApproveBillSubMitInfo bgmBill,
            final OperationResult out_refResult) {

        // A request without a report collection counts as invalid, but no error message is added
        // to the result.
        if (null == bgmBill.getRptTemps()) {
            return true;
        }

        // 是否有未编辑
        if (checkHasNoSaveRpt(bgmBill.getRptTemps(), out_refResult)) {
            return true;
        }

        // 检查要提交的模板（分析模板）
        if (checkReadonlyTemplate(bgmBill.getRptTemps(), out_refResult)) {
            // Checks that pass may still have removed reports on read-only templates, so the
            // checks below see only the remaining reports.
            return true;
        }

        // 是否不同组织
        if (!"orgcommit".equals(bgmBill.getBtnKey())) {
            // The same-organisation rule is skipped only when the button key is exactly
            // "orgcommit".
            if (checkIsNotSameOrg(bgmBill.getRptTemps(), out_refResult)) {
                return true;
            }
        }

        // 报表状态或已有审批单是否异常
        if (checkAppproveBillsIsNotOk(bgmBill, out_refResult)) {
            return true;
        }

        return false;
    }

    private boolean checkAppproveBillsIsNotOk(final ApproveBillSubMitInfo bgmBill,
            final OperationResult out_refResult) {

        // The bill map is looked up before the status check and is null when the request has no
        // report collection.
        final Map<Long, ApproveBillInfo> approveBillInfos = this.getApproveBillInfos(bgmBill);

        // 检查报表状态是否异常
        if (this.checkReportStatusNotOk(bgmBill, approveBillInfos, out_refResult)) {
            return true;
        }

        // 是否存在审批单
        if (this.checkHasAppproveBill(bgmBill, out_refResult)) {
            return true;
        }

        return false;
    }

    /**
     * 是否已经存在审批单
     */
    private boolean checkHasAppproveBill(final ApproveBillSubMitInfo bgmBill,
            final OperationResult out_refResult) {

        Boolean result = false;
        // Always written back to the request at the end, even when empty, so a value left by an
        // earlier call is replaced.
        final Set<Long> needReSubmitBills = new HashSet<Long>(16);

        // 查询是否存在
        final QFilter qFilter = getQFilter(bgmBill.getSubmitDims());
        final DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
                .query("eb_approvebill", "id,billno,entryentity,billstatus", qFilter.toArray());

        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            final String title = ResManager.loadKDString("检查报表是否存在审批单", "CommitCheck_1",
                    "epm-eb-formplugin");
            for (final DynamicObject dynamicObject : dynamicObjectCollection) {
                final String billno = (String) dynamicObject.get("billno");
                final String billstatus = dynamicObject.getString("billstatus");

                // 状态不是A或C的审批单视为已存在
                if (!StringUtil.equals("A", billstatus) && !StringUtil.equals("C", billstatus)) {
                    final String message = ResManager.loadResFormat("正在提交的报表已经存在审批单【%1】",
                            "CommitCheck_2", "epm-eb-formplugin", billno);
                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                    result = true;
                } else if (StringUtil.equals("A", billstatus) || StringUtil.equals("C", billstatus)) {
                    // Only the first A or C bill returned by the query is kept; later ones are
                    // ignored even if several match.
                    if (needReSubmitBills.isEmpty()) {
                        // 状态为A或C的审批单需要重新提交，只记录第一张
                        needReSubmitBills.add(dynamicObject.getLong("id"));
                    }
                }
            }
        }

        bgmBill.setNeedReSubmitBills(needReSubmitBills);

        return result;
    }

    /**
     * 获取审批单查询过滤条件
     */
    public QFilter getQFilter(final ApproveBillSubMitDim approveBillSubMitDim) {
        final QFilter qFilter = new QFilter("modelid", "=", approveBillSubMitDim.getModelId());
        qFilter.and("dim_period", "=", approveBillSubMitDim.getYearPeriodId());
        qFilter.and("dim_version", "=", approveBillSubMitDim.getVersionId());
        qFilter.and("dim_datatype", "=", approveBillSubMitDim.getDataTypeId());
        // The template id set is matched with "in" against the bill entry rows, so a bill matches
        // if any one of its entries uses a submitted template.
        qFilter.and("entryentity.tempid", "in", approveBillSubMitDim.getTempIds());
        qFilter.and("eborgid", "=", approveBillSubMitDim.getOrgId());
        return qFilter;
    }

    /**
     * 检查是否有未编辑的报表
     */
    private boolean checkHasNoSaveRpt(final Collection<ApproveBillRptTemp> rptTemps,
            final OperationResult out_refResult) {
        if (null == rptTemps) {
            return false;
        }

        boolean returns = false;
        final String title = ResManager.loadKDString("检查报表是否编辑", "CommitCheck_4",
                "epm-eb-formplugin");
        for (final ApproveBillRptTemp rptTemp : rptTemps) {
            // A report id that is null or zero marks a report that was never saved; the loop keeps
            // going so every unsaved report gets its own message.
            if (null == rptTemp.getRptId() || rptTemp.getRptId().compareTo(0L) == 0) {
                final String message = ResManager.loadResFormat("报表【%1】未编辑", "CommitCheck_5",
                        "epm-eb-formplugin", rptTemp.getTempName());
                ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                returns = true;
            }
        }

        return returns;
    }

    /**
     * 检查要提交的模板（分析模板）
     */
    private boolean checkReadonlyTemplate(final Collection<ApproveBillRptTemp> rptTemps,
            final OperationResult out_refResult) {
        boolean hasReadOnly = false;

        if (rptTemps != null && rptTemps.size() > 0) {

            // 检查要提交的模板（分析模板）
            final DynamicObjectCollection dynamicObjects = QueryServiceHelper
                    .query("eb_templateentity", "id, number, name", new QFilter[] {
                            new QFilter("id", "in", rptTemps.stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet())),
                            new QFilter("isreadonly", "=", Boolean.TRUE) });

            if (dynamicObjects != null && dynamicObjects.size() > 0) {

                // Compares the number of read-only rows with the number of distinct submitted
                // templates. If every report uses a read-only template, the submission fails.
                // Duplicate template ids are counted once.
                if (dynamicObjects.size() == rptTemps.stream().map(ApproveBillRptTemp::getTempId).distinct().count()) {
                    hasReadOnly = true;
                    final String title = ResManager.loadKDString("提交失败：", "BgApplyBillPlugin_8",
                            "epm-eb-formplugin");
                    final String message = ResManager.loadKDString("分析模板的报表不允许提交。",
                            "CommitCommandCommon_6", "epm-eb-formplugin");
                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                } else {
                    final Set<Long> readOnlyTemps = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    // Removes entries in place from the collection passed in, so the caller's
                    // collection shrinks rather than a filtered copy being made.
                    rptTemps.removeIf(e -> readOnlyTemps.contains(e.getTempId()));
                }
            }
        }

        return hasReadOnly;
    }

    private Map<Long, ApproveBillInfo> getApproveBillInfos(final ApproveBillSubMitInfo bgmBill) {
        final Collection<ApproveBillRptTemp> rptTemps = bgmBill.getRptTemps();
        if (null == rptTemps) {
            // A null result here is passed on unchanged to the status check.
            return null;
        }

        final ApproveBillQuery billQuery = new ApproveBillQuery();

        // 查询报表关联的审批单信息
        return billQuery.getApproveBillInfos(bgmBill.getSubmitDims(),
                billQuery.queryBillInfsByIds(ApproveBillCommon.getApproveBillIds(rptTemps)));

    }

    /***
     * 检查报表状态是否异常：已提交或已完成
     */
    private boolean checkReportStatusNotOk(final ApproveBillSubMitInfo bgmBill,
            final Map<Long, ApproveBillInfo> approveBillInfos, final OperationResult out_refResult) {

        final Collection<ApproveBillRptTemp> rptTemps = bgmBill.getRptTemps();
        if (null == rptTemps) {
            return false;
        }

        boolean returns = false;
        final String title = ResManager.loadKDString("检查报表的状态", "CommitCheck_6", "epm-eb-formplugin");
        String message = "";

        for (final ApproveBillRptTemp rptTemp : rptTemps) {

            // Only status codes "3" and "5" are rejected, and each such report gets a message; any
            // other status passes.
            switch (rptTemp.getStatus()) {
                case "3":
                case "5":

                    message = ResManager.loadResFormat("报表【%1】已提交或已完成，不需要提交", "CommitCheck_3",
                            "epm-eb-formplugin", rptTemp.getTempName());
                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                    returns = true;
                    break;
            }
        }

        return returns;
    }

    /**
     * 检查是否相同组织
     */
    private boolean checkIsNotSameOrg(final Collection<ApproveBillRptTemp> rptTemps,
            final OperationResult out_refResult) {
        // Zero or one report cannot span organisations, so the check passes at once.
        if (null == rptTemps || rptTemps.size() <= 1) {
            return false;
        }

        boolean returns = false;
        Long current_org = null;
        final String title = ResManager.loadKDString("检查提交是否同一组织", "CommitCheck_7",
                "epm-eb-formplugin");
        for (final ApproveBillRptTemp rptTemp : rptTemps) {
            // Each report's organisation is compared with the one before it, so the first
            // difference ends the loop and only one error is added, however many organisations
            // appear.
            if (null != current_org && current_org.compareTo(rptTemp.getOrgId()) != 0) {
                returns = true;
                break;
            }
            current_org = rptTemp.getOrgId();
        }

        if (returns) {
            ApproveBillCommon.addErrIntoResult(title,
                    ResManager.loadKDString("请选择同一个组织的报表提交。", "CommitCheck_8",
                            "epm-eb-formplugin"),
                    out_refResult);
        }

        return returns;
    }

    // *************************************************** 检查撤销的单据 *********************************************

    /***
     * 检查单据是否可以提交或撤销
     */
    public void canBillDoOperate(final ApproveBillSubMitDim submitDim, final OperationResult out_refResult,
            final String key) {
        final ApproveBillQuery queryObj = new ApproveBillQuery();
        // 已经存在的单据
        final Map<Long, ApproveBillInfo> appBills = queryObj.getApproveBillInfos(submitDim, 2,
                false);

        /*
         * 撤销的情况下：
         * 
         * 没有提交的单据或存在上级组织提交的单据时不能撤销
         */

        if (!StringUtil.equals("submit", key)) {
            final String title = ResManager.loadKDString("撤销检查", "CommitCheck_9",
                    "epm-eb-opplugin");

            // A revoke needs at least one existing bill, because with no submitted bill there is
            // nothing to undo.
            if (null == appBills || appBills.isEmpty()) {
                ApproveBillCommon.addErrIntoResult(title,
                        ResManager.loadKDString("没有提交的单据，不用撤销。", "CommitCheck_10",
                                "epm-eb-formplugin"),
                        out_refResult);
            } else {// 查找存在上级组织提交的
                // Whether revoking or submitting, a bill already submitted for a higher
                // organisation blocks the operation; only the first such bill number is shown.
                final Collection<ApproveBillInfo> appBillsSecond = queryObj.getSecondSubmitBills(appBills.values());
                if (null != appBillsSecond && !appBillsSecond.isEmpty()) {
                    final String message = ResManager.loadResFormat(
                            "存在上级组织提交的单据【%1】，不能撤销或反审核。", "CommitCheck_11",
                            "epm-eb-formplugin",
                            appBillsSecond.iterator().next().getBillNo());

                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                }

            }
        } else {// 提交
            // For a submit, having no existing bills is acceptable, so only the
            // higher-organisation case is checked.
            if (null != appBills && appBills.size() > 0) {

                // 查找存在上级组织提交的
                final Collection<ApproveBillInfo> appBillsSecond = queryObj.getSecondSubmitBills(appBills.values());
                if (null != appBillsSecond && !appBillsSecond.isEmpty()) {
                    final String title = ResManager.loadKDString("提交检查", "CommitCheck_12",
                            "epm-eb-opplugin");
                    final String message = ResManager.loadResFormat("存在上级组织提交的单据【%1】，不能再提交。",
                            "CommitCheck_13", "epm-eb-formplugin",
                            appBillsSecond.iterator().next().getBillNo());

                    ApproveBillCommon.addErrIntoResult(title, message, out_refResult);
                }
            }
        }
    }

}
