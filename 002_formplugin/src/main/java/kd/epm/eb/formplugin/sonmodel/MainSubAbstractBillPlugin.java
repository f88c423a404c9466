/*
 * Base for bill forms that take part in main/sub model control. Before an operation it hands the
 * operation type to canDoOperation, and after it, it calls updateSubSign with the operate key and
 * the value of the main number field. Both hooks stop after the super call when isMainSubPlugin is
 * false for the view. The getBaseName, getControlTypeMap and getNumbers overrides all switch on
 * getBaseNameByView and answer only for eb_periodvariable and eb_dimensionvariable.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

import org.apache.commons.lang3.StringUtils;

/**
 * 一些单据形态主子插件的基类
 *
 **/
public abstract class MainSubAbstractBillPlugin extends AbstractBillPlugIn implements BgmdMainSubController, IBgmdMainSubPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        // 操作标识
        FormOperate formOperate = (FormOperate)(args.getSource());
        // 通用方法，阻止父子模型编辑
        canDoOperation(formOperate.getType());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }

        String baseName = getBaseNameByView(this.getView());
        // For eb_periodvariable, updateSubSign runs only on a successful save of a BudgetPeriod
        // dimension row whose main number key exists in the data entity; every other base name
        // calls it after any operation, whether or not it succeeded.
        if (StringUtils.equals(baseName, "eb_periodvariable")) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
            //只有预算期间维度的保存操作成功时才更新主子模型标识
            DynamicObject dimensionObj = (DynamicObject) getModel().getValue ( "dimension" );
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("number")) && isSuccess &&
                    "save".equals(afterDoOperationEventArgs.getOperateKey()) ){

                //自定义面板会有标识属性不存在情况
                if (StringUtils.isNotEmpty(getMainNumberKey())
                        && getModel().getDataEntity().containsProperty(getMainNumberKey())) {
                    this.updateSubSign(afterDoOperationEventArgs.getOperateKey(), (String) getModel().getValue(getMainNumberKey()), null);
                }

            }
        }else {
             this.updateSubSign(afterDoOperationEventArgs.getOperateKey(), (String) getModel().getValue(getMainNumberKey()), null);
        }
    }

    @Override
    public String getBaseName(String controlType) {
        String baseName = getBaseNameByView(this.getView());
        // controlType is not consulted; only the two known base names are returned, and any other
        // name gives null.
        switch (baseName) {
            case "eb_periodvariable":
                return "eb_periodvariable";
            case "eb_dimensionvariable":
                return "eb_dimensionvariable";
            default:
                return null;
        }
    }

    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        Map<String, MainSubControlMsg> map = new HashMap<>(16);
        String baseName = getBaseNameByView(this.getView());
        switch (baseName) {
            case "eb_periodvariable":
                // A zero id marks a record not yet saved, so a new record gets "0" for both save
                // keys and an existing one gets "1"; eb_dimensionvariable always gets "0" for save
                // only.
                boolean isSave = IDUtils.toLong(getModel().getValue("id")) == 0;
                map.put("bar_save", new MainSubControlMsg(isSave? "0": "1"));
                map.put("save", new MainSubControlMsg(isSave? "0": "1"));
                break;
            case "eb_dimensionvariable":
                map.put("save", new MainSubControlMsg("0"));
                break;
            default:
                break;
        }
        return map;
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> numberSet = new HashSet<>(16);
        String baseName = getBaseNameByView(this.getView());
        switch (baseName) {
            case "eb_periodvariable":
                // String.valueOf turns a null number into the text "null", which then goes into
                // the set; controlType and otherParams are ignored.
                numberSet.add(String.valueOf(getModel().getValue("number")));
                break;
            case "eb_dimensionvariable":
                numberSet.add(String.valueOf(getModel().getValue("number")));
                break;
            default:
                break;
        }
        return numberSet;
    }
}
