/*
 * Edit form for a business rule catalog. When adding, it copies "model" and "parent" from the show
 * parameters into the new record. On save outside edit status, the number is checked before the
 * save runs. After a save that passes validation, it returns the saved primary keys to the parent
 * and closes. In edit status the number field is locked.
 */
package kd.epm.eb.formplugin.formula;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.utils.CheckStringsUtil;

public class BizRuleCatalogEditPlugin extends AbstractBasePlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status =this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            Map<String,Object> map =this.getView().getFormShowParameter().getCustomParams();
            getModel().setValue("model", map.get("model"));
            getModel().setValue("parent",map.get("parent"));
        }else if(OperationStatus.EDIT.equals(status)){

        }
        // Clears the changed flag so the values filled in above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key=((FormOperate)e.getSource()).getOperateKey();
        // The number check runs only on "save" and only when the form is not in EDIT status, since
        // an existing number cannot be changed there.
        if("save".equals(key)&&!OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
            if(!CheckStringsUtil.checkNumber(this.getModel().getValue("number").toString())){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\"编码\" 只能以字母数字和小数点构成，且不能以小数点开端结尾和'..'存在。", "BizRuleCatalogEditPlugin_0",
                        "epm-eb-formplugin", new Object[0]));
                // Cancelling stops the save, so an invalid number is never stored.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the validation result is checked here, together with the source being a Save,
        // before the ids are returned.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if(e.getSource() instanceof Save && isSuccess){
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Locks the number in edit mode, which is why beforeDoOperation skips the number check in
        // that status.
        if(OperationStatus.EDIT.equals(status)){
            this.getView().setEnable(false, "number");
        }
    }
}
