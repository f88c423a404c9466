/*
 * Backs the edit form for a report share scheme. New data takes the model from the "model" custom
 * parameter, and loaded data has number and name locked. Saves outside edit status first check the
 * number format, then number uniqueness within the model and form, then the name format. The
 * plugin registers itself as the F7 listener for the "user" field.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * 报告共享方案编辑插件
 */
public class RptShareSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, "user");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Runs when existing data is loaded, so a saved scheme's number and name cannot be
        // changed.
        this.getView().setEnable(Boolean.FALSE, new String[]{"number", "name"});
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // 保存校验
        if (!isEdit() && source instanceof Save) {
            if (!isValidatorOk()) {
                args.setCancel(true);
            }
        }
    }

    private boolean isValidatorOk() {
        String number = getModel().getValue("number").toString();
        boolean isCheck = AnalyseRptCommonService.numberFormatCheck(number, this.getView())
                && AnalyseRptCommonService.numberOnlyCheck(number, this.getModelId(), this.getView().getFormShowParameter().getFormId(), this.getView());
        return isCheck && checkNameOk();
    }

    private boolean checkNameOk() {
        String name = getModel().getValue("name").toString();
        return AnalyseRptCommonService.nameFormatCheck(name, this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    @Override
    public Long getModelId() {
        // Reads the model basedata field that afterCreateNewData fills from the custom parameter.
        return (Long) this.getValue("model", "id");
    }

    private boolean isEdit() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }
}
