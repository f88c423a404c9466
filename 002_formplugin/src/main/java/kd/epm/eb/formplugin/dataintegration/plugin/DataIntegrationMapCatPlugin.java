/*
 * Form for a data-integration mapping catalog. A new record takes its parent and model from the
 * opener's custom parameters, and the form closes itself after any successful operation.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 数据集成映射目录插件
 */
public class DataIntegrationMapCatPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if(parameter.getStatus() == OperationStatus.ADDNEW){
            // parentid goes through IDUtils.toLong, but modelid is cast directly, so the opener
            // must pass modelid as a Long or the cast throws.
            Long parentid = IDUtils.toLong(parameter.getCustomParam("parentid"));
            Long modelid = (Long)parameter.getCustomParam("modelid");
            this.getModel().setValue("parentid",parentid);
            this.getModel().setValue("modelid",modelid);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // With a missing or failed result the form stays open so the user can correct it.
        if(e.getOperationResult()!=null && e.getOperationResult().isSuccess()){
            this.getView().close();
        }
    }
}
