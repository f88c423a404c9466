/*
 * A form plugin for configuring business-rule parameter variables. On new data it copies the model
 * id from the form's show parameters into "modelid" without marking the form modified. After a
 * successful save it closes the form. It shows a tip on any property change while the
 * dependency-calculation switch is off.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 描述：业务规则参数变量配置
 *
 */
public class BizRuleParamConfigPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {//添加的时候执行
        setValue();
    }

    private void setValue() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass a Long under "model"; an absent key leaves "modelid" null.
        Long modelId = (Long) customParams.get("model");

        IDataModel dataModel = this.getModel();
        dataModel.setValue("modelid", modelId);
        // The dirty flag is reset so the prefilled id alone does not count as a user change.
        dataModel.setDataChanged(false);
    }

    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // This reads the "model" field, not "modelid", and fails with NullPointerException if that
        // field is empty.
        return model.getLong("id");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Operations that produce no result are ignored.
        if( args.getOperationResult() == null ){
            return;
        }
        String operateKey = args.getOperateKey();
        boolean issuccess = args.getOperationResult().getValidateResult().isSuccess();
        switch(operateKey ) {
        case "save":
            // Only a save that passes validation closes the form; a failed save keeps it open.
            if( issuccess ) {
                this.getView().close();
            }
            break;
        default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // This runs for every property change, not only calcswitch, and toString throws if the
        // switch value is null.
        String value = this.getModel().getValue("calcswitch").toString();
        if("false".equals(value)){
            this.getView().showTipNotification(ResManager.loadKDString("当依赖计算开关关闭，规则仅计算当前报表范围内的数据。", "BizRuleOptimizePlugin_3" ,"epm-eb-formplugin", new Object[0]));
        }
    }
}
