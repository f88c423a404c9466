package kd.epm.eb.formplugin.sonmodel;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 一些form形态主子插件的基类: on the controlled forms of a main-sub model, the buttons, toolbar
 * items and operations that would edit data the main model hands down are refused, and after an
 * operation the sub models' sign of the saved record is updated.
 */
public abstract class MainSubAbstractFormPlugin extends AbstractFormPlugin implements BgmdMainSubController, IBgmdMainSubPlugin {

    /**
     * The base handler runs first for every form; the main-sub check applies only to forms of a
     * main-sub model.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }
        // The control key of the clicked button is checked as the operation key.
        canDoOperation(((Control) evt.getSource()).getKey());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }
        // Toolbar items are checked by their item key.
        canDoOperation(evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //非主子模型插件不处理
        if (!isMainSubPlugin(getView())) {
            return;
        }
        // Operations are checked by operate key, so this also covers operations not started by a
        // click.
        canDoOperation(((FormOperate) args.getSource()).getOperateKey());
    }

    /**
     * After a successful operation, the sign of the record (by its main number) is updated in
     * the sub models; forms whose data has no main number property are left alone.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (!isMainSubPlugin(getView())) {
            return;
        }
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A missing result is treated as success; only an explicitly failed operation returns
        // here.
        if (result != null && !result.isSuccess()) {
            return;
        }
        String mainNumberKey = getMainNumberKey();
        // With an empty key from getMainNumberKey there is no main number, and no update is made.
        if (StringUtils.isNotEmpty(mainNumberKey) && getModel().getDataEntity().containsProperty(mainNumberKey)) {
            Object mainNumber = getModel().getValue(mainNumberKey);
            // Null values are skipped; anything else goes on as a string.
            if (mainNumber != null) {
                updateSubSign(afterDoOperationEventArgs.getOperateKey(), String.valueOf(mainNumber), null);
            }
        }
    }
}
