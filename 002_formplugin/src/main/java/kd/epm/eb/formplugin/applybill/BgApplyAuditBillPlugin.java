/*
 * Audit view of an apply bill: on top of the parent's button and control states it hides save,
 * submit, unsubmit, data init, import and entry add/delete buttons, and through setEntityDisable
 * makes the entries read only.
 */
package kd.epm.eb.formplugin.applybill;

import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillFieldStatus;

/**
 * 申报单审核页面：显示申报单，分录只读，不能保存、提交或导入。
 */
public class BgApplyAuditBillPlugin extends BgApplyBillPluginNew implements IApAuditBill {

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        // The parent's states are collected first; the keys here are then added to the hide set.
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys("save", "submit", "unsubmit", "btn_datainit");
        fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
    }

    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);
        setEntityDisable(fieldStatus);
    }
}
