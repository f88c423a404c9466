/*
 * Backs the add/edit form for a scheme catalog entry. When a new entry is created, it copies the
 * model and parent passed in by the opener into the fields. After loading in edit mode, it locks
 * the number. Before a save in add-new mode, it checks the number's format and that the number is
 * unique within the model, and cancels the save with a tip if either check fails. After a save
 * that passes validation, it hands the saved primary keys back to the parent view and closes.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc: 方案目录模型页面插件
 */
public class EbSchemeGroupPlugin extends AbstractBasePlugIn {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The show status set by the opener decides whether the custom params are copied; only
        // add-new pre-fills model and parent.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("model", map.get("model"));
            this.getModel().setValue("parent", map.get("parent"));
        } else if (OperationStatus.EDIT.equals(status)) {
        }
        // Marks the data as unchanged, so the pre-filled values are not counted as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Validation success and the Save source are both required; other operations and failed
        // saves leave the form open.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess) {
            // The parent gets the list of primary keys that saved successfully, before the view
            // closes.
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            // Uniqueness is only checked in add-new mode, so locking the number in edit mode keeps
            // edits from introducing a duplicate through this form.
            this.getView().setEnable(false, new String[] { "number" });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opearate =((AbstractOperate)args.getSource()).getOperateKey();
        // A non-null result from checkBeforeSave is the message to show, and cancelling stops the
        // save.
        if (opearate.equals("save")) {
            String checkInfo = checkBeforeSave();
            if (checkInfo != null) {
                this.getView().showTipNotification(checkInfo);
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns null when the entry is valid or the status is not add-new; otherwise returns the
     * first failing message, with format checked before uniqueness.
     */
    public String checkBeforeSave() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //新增时校验编码格式，以及同一体系下编码是否重复
        if (OperationStatus.ADDNEW.equals(status)) {
            String number = dynamicObject.getString("number");
            StringBuilder errorInfo = new StringBuilder();
            String regEx = "[A-Za-z0-9_]+";
            Pattern pattern = Pattern.compile(regEx);
            // matches() tests the whole string, so "AB_1" passes while "AB-1" or "A1 " fails.
            Matcher matcher = pattern.matcher(number);
            if (!matcher.matches()) {
                errorInfo.append(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符", "EbSchemeGroupPlugin_0", "epm-eb-formplugin"));
                return errorInfo.toString();
            }
            QFilter qcfnumber = new QFilter("number", "=", number);
            Long modelId = dynamicObject.getLong("model.id");
            QFilter filtermodel = new QFilter("model", "=", modelId);
            // Both filters must hold, so the same number under a different model is still allowed.
            boolean exist = QueryServiceHelper.exists("eb_schemecatalog", new QFilter[] { qcfnumber, filtermodel });
            if (exist) {
                errorInfo.append(ResManager.loadKDString("同体系下已存在相同的编码。", "EbSchemeGroupPlugin_1", "epm-eb-formplugin"));
                return errorInfo.toString();
            }
        }
        return null;
    }
}
