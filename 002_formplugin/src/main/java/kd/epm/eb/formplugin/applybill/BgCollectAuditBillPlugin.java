/*
 * Shows a collect-type bill read-only for audit. Its rows come from getAuditBillData, and its
 * template list comes from the central approval display info when that info has any. The editing
 * and submitting buttons are hidden. Implementing IApAuditBill marks it as an audit view.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

/**
 * 汇总单审核页面：数据为方案下（或集中审批所列）已提交单据的行，模板取集中审批显示的模板；不能保存提交。
 */
public class BgCollectAuditBillPlugin extends BgApplyBillMultColTreePlugin implements IApAuditBill {

    @Override
    public String getBillType() {
        return ApplyBillType.COLLECY.getNumber();
    }

    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        return getAuditBillData(bgApplyENtryInfo, true);
    }

    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        CentralAppShowInfo showInfo = getCentralAppShowInfo();
        // A null or empty template list in the display info falls back to the templates in the
        // form's show parameter; the ids are copied into a new list.
        if (showInfo != null && showInfo.getTemplates() != null && !showInfo.getTemplates().isEmpty()) {
            return new ArrayList<>(showInfo.getTemplates());
        }
        return super.getTempIdsFromFormParam(formShowParameter);
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys("save", "submit", "unsubmit", "btn_datainit");
        // The row-adding and row-deleting buttons are hidden as well, so the audit view cannot
        // change the set of rows.
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
    }

    @Override
    protected boolean needCheckCollectOrg() {
        return false;
    }
}
