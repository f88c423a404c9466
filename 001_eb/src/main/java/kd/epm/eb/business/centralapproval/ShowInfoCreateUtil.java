/*
 * Fills a CentralAppShowInfo step by step for the central approval form. initBaseShowInfo sets
 * bill numbers, templates and organizations and resets current plans and schemes. filterDataByPlan
 * and filterDataByPerm then narrow those sets through AppBillDataFilterService,
 * initShowInfoBaseData loads accounts only while none are set, and initApproveInfo merges the
 * current user's processed plans. Because initBaseShowInfo replaces the plan set, initApproveInfo
 * must run after it, or its merge is lost. The class is a stateless singleton held by a lazy
 * holder class.
 */
package kd.epm.eb.business.centralapproval;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 组装归口审批单界面显示的信息（CentralAppShowInfo）：单据、模板、组织、科目，并按方案、权限收窄。
 */
public class ShowInfoCreateUtil {

    private static class InnerClass {
        private static final ShowInfoCreateUtil INSTANCE = new ShowInfoCreateUtil();
    }

    public static ShowInfoCreateUtil getInstance() {
        return InnerClass.INSTANCE;
    }

    private ShowInfoCreateUtil() {
    }

    /**
     * @param entries 要显示的分录，为 null 时取审批单的全部分录
     */
    public void initBaseShowInfo(CentralAppShowInfo showInfo, ApproveBill approveBill, List<ApproveBillEntry> entries) {
        List<ApproveBillEntry> showEntries = entries == null ? approveBill.getApproveBillEntries() : entries;
        Set<String> reportBillNos = new LinkedHashSet<>(16);
        Set<Long> templates = new LinkedHashSet<>(16);
        Set<Long> orgSet = new HashSet<>(16);
        // getEntryInfos fills the three collections passed in, and nothing else populates them
        // here.
        AppBillDataFilterService.getInstance().getEntryInfos(showEntries, reportBillNos, templates, orgSet, approveBill.getModel());
        // The string "0" is dropped, and the first remaining number in insertion order becomes the
        // central bill number, or null when none remains.
        reportBillNos.remove("0");
        showInfo.setBillNo(approveBill.getBillNo());
        showInfo.setCentralBillNo(reportBillNos.isEmpty() ? null : reportBillNos.iterator().next());
        showInfo.setReportBillNos(reportBillNos);
        showInfo.setTemplates(templates);
        showInfo.setEntitySet(orgSet);
        // Both sets are replaced with new empty ones, discarding whatever the show info held
        // before.
        showInfo.setCurPlans(new HashSet<>(16));
        showInfo.setCurCentralScheme(new HashSet<>(16));
    }

    /**
     * 未按方案限定科目时，显示模板所属业务模型的全部明细科目。
     */
    public void initShowInfoBaseData(CentralAppShowInfo showInfo, ApproveBill approveBill) {
        // Only a null account set triggers loading; an empty set left by plan filtering is kept as
        // it is.
        if (showInfo.getAccountSet() == null) {
            showInfo.setAccountSet(AppBillDataFilterService.getInstance().getAllAccounts(getBizModels(showInfo.getTemplates())));
        }
    }

    public void filterDataByPlan(CentralAppShowInfo showInfo, ApproveBill approveBill, List<ApprovePlan> plans) {
        AppBillDataFilterService.getInstance().filterByPlans(approveBill, plans, showInfo);
    }

    /**
     * 组织、科目只留当前用户有该权限的成员；模型管理员不过滤。
     */
    public void filterDataByPerm(CentralAppShowInfo showInfo, Long modelId, DataPermTypeEnum permType) {
        Long userId = UserUtils.getUserId();
        // The admin check uses this model and the current user; admins keep the full organization
        // and account sets.
        if (CentralAppBillService.getInstance().isModelAdmin(modelId, userId)) {
            return;
        }
        AppBillDataFilterService filterService = AppBillDataFilterService.getInstance();
        Set<Long> bizModels = getBizModels(showInfo.getTemplates());
        Set<Long> entities = filterService.getDimMemInPerm(SysDimensionEnum.Entity.getNumber(), bizModels, modelId, permType, userId);
        // A null permission result leaves the set unchanged. Otherwise it is intersected, e.g.
        // entities {1,2,3} with permitted {2,3,9} become {2,3}.
        if (entities != null && showInfo.getEntitySet() != null) {
            showInfo.getEntitySet().retainAll(entities);
        }
        Set<Long> accounts = filterService.getDimMemInPerm(SysDimensionEnum.Account.getNumber(), bizModels, modelId, permType, userId);
        if (accounts != null) {
            Set<Long> accountSet = showInfo.getAccountSet();
            if (accountSet == null) {
                // With no account set yet, the permitted accounts become the set, copied into a
                // new HashSet so later retainAll calls never change the set that getDimMemInPerm
                // returned.
                showInfo.setAccountSet(new HashSet<>(accounts));
            } else {
                accountSet.retainAll(accounts);
            }
        }
    }

    /**
     * 本人在该审批单上处理过的方案并入当前方案。
     */
    public void initApproveInfo(ApproveBill approveBill, CentralAppShowInfo showInfo) {
        Map<Long, Set<String>> processPlan = approveBill.getCentralProcessPlan();
        if (processPlan == null) {
            return;
        }
        // Only the entry keyed by the current user's id is merged; plans recorded for other users
        // are ignored.
        Set<String> plans = processPlan.get(UserUtils.getUserId());
        if (plans == null || plans.isEmpty()) {
            return;
        }
        if (showInfo.getCurPlans() == null) {
            showInfo.setCurPlans(new HashSet<>(plans));
        } else {
            showInfo.getCurPlans().addAll(plans);
        }
    }

    /** 模板数据集所属的业务模型。 */
    private Set<Long> getBizModels(Set<Long> templates) {
        Set<Long> bizModels = new HashSet<>(4);
        if (templates == null || templates.isEmpty()) {
            return bizModels;
        }
        // Reads each template's dataset business model; an id of 0 means none and is dropped.
        QueryServiceHelper.query("eb_applytemplate", "dataset.businessmodel", new QFilter("id", "in", templates).toArray())
                .forEach(e -> {
                    Long bizModel = IDUtils.toLong(e.get("dataset.businessmodel"));
                    if (bizModel != 0L) {
                        bizModels.add(bizModel);
                    }
                });
        return bizModels;
    }
}
