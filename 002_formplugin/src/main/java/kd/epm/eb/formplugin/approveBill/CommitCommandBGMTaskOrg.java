/*
 * Switches the task-page submit to organization scope. The button key becomes orgcommit, and the
 * bill parameters are marked with commit type 2 and the cached current organization. The rows
 * offered for submission are all entry rows of the form, not just the selected ones. When no
 * organization is cached or no row qualifies, a message is shown and null is returned instead of a
 * collection.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * 任务执行界面按组织提交：提交当前组织下列表中所有未提交、未审核的报表，而不只是勾选的行。
 */
public class CommitCommandBGMTaskOrg extends CommitCommandBGMTask implements ICommitCommandBGMOrg {

    public CommitCommandBGMTaskOrg(String key) {
        super(key);
    }

    @Override
    protected String getCommitBTNName() {
        return "orgcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(key, rptTemps);
        // "2" marks an organization-level submit.
        bgmBill.getSubmitDims().setCommitType("2");
        // The organization comes from the page-cache key current_org, the same value checked
        // before any rows are collected.
        bgmBill.getSubmitDims().setSelectOrg(pageCache.get("current_org"));
        return bgmBill;
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        if (StringUtils.isEmpty(pageCache.get("current_org"))) {
            formView.showMessage(ResManager.loadKDString("请选择具体组织", "CommitCommand_11", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        // Walks every entry row from 0 to the row count, so the grid selection plays no part.
        int rowCount = formView.getModel().getEntryRowCount(getFormEntity());
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            ApproveBillRptTemp rptTemp = batchGetTempInfo(row, formView);
            // 已提交/已审核的报表不能重复提交
            if (!BgTaskStateEnum.UNDERWAY.getNumber().equals(rptTemp.getStatus())
                    && !BgTaskStateEnum.COMPLETED.getNumber().equals(rptTemp.getStatus())) {
                returns.add(rptTemp);
            }
        }
        if (returns.isEmpty()) {
            formView.showMessage(ResManager.loadKDString("该组织下的报表均为已提交或已审核状态，无需再次提交。",
                    "CommitCommandCommon_3", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return returns;
    }
}
