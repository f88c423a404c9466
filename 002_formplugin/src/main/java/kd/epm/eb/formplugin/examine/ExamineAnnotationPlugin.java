/*
 * Backs a page for writing a single annotation on an examine check-report process. On creation it
 * records the current user in a mutex table and fills the model and process from caller
 * parameters, and on close it deletes that row. A save is refused when the remark is blank, or
 * when a new page finds an annotation already stored for the same model and process. Otherwise the
 * trimmed remark is saved and "success" goes to the parent.
 */
package kd.epm.eb.formplugin.examine;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ExamineAnnotationPlugin extends AbstractFormPlugin {
    private static final String REPORTPROCESS = "reportprocess";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The mutex row is written before the model is filled and removed in pageRelease. Closing
        // a page removes only the row of its own user for that process.
        insertMutexRecord();
        this.getModel().setValue("model", getFormCustomParam("model"));
        this.getModel().setValue(REPORTPROCESS, getFormCustomParam("reportprocess"));
        // Marks the page as creating a new annotation, which turns on the duplicate check at save
        // time until the first successful save.
        this.getPageCache().put("isAddNew", "true");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // After the first save this flag is "false", so later saves on the same page skip the
            // duplicate check.
            if ("true".equals(this.getPageCache().get("isAddNew"))) {
                DynamicObject annotation = ExamineCheckReportServiceImpl.getInstance()
                        .getAnnotationInfo(getModelId(), getReportProcessId());
                if (annotation != null) {
                    // Another page may have saved an annotation since this one opened, so the
                    // lookup is made at save time, not at creation.
                    args.setCancel(Boolean.TRUE);
                    this.getView().showTipNotification(ResManager.loadKDString("已存在批注信息，请关闭勾稽报告页面重新打开。",
                            "ExamineCheckReportPlugin_9", "epm-eb-formplugin"));
                    return;
                }
            }
            Object remark = this.getModel().getValue("remark");
            // Catches null, empty and whitespace-only text such as "   ".
            if (remark == null || StringUtils.isBlank(remark.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("批注信息不允许为纯空格。",
                        "ExamineCheckReportPlugin_12", "epm-eb-formplugin"));
                args.setCancel(true);
            } else {
                // Trimming happens before the save runs, so "  note " is stored as "note".
                this.getModel().setValue("remark", remark.toString().trim());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Both a passed validation and the save key are required; other operations never reset the
        // flag or notify the parent.
        if (isSuccess && "save".equals(e.getOperateKey())) {
            this.getPageCache().put("isAddNew", "false");
            this.getView().returnDataToParent("success");
        }
    }

    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // An empty model field yields 0, so the duplicate lookup still runs with an id of 0
        // instead of failing.
        if (model == null) {
            return 0L;
        }
        return model.getLong("id");
    }

    private Long getReportProcessId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(REPORTPROCESS);
        if (model == null) {
            return 0L;
        }
        return model.getLong("id");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        releaseMutex();
    }

    private void releaseMutex() {
        // Matches on the same process parameter and user id that insertMutexRecord wrote, so other
        // users' rows for that process stay in place.
        DeleteServiceHelper.delete("eb_exannotation_mutual",
                new QFilter("annotation_process", "=",
                        getFormCustomParam(REPORTPROCESS))
                        .and(new QFilter("annotation_user", "=", getUserId())).toArray());
    }

    private void insertMutexRecord() {
        DynamicObject mutexRecord = BusinessDataServiceHelper
                .newDynamicObject("eb_exannotation_mutual");
        mutexRecord.set("annotation_process", getFormCustomParam(REPORTPROCESS));
        mutexRecord.set("annotation_user", getUserId());
        SaveServiceHelper.save(new DynamicObject[] { mutexRecord });
    }
}
