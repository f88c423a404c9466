/*
 * Drives a form that keeps a remark and an attachment count for one report process and one cell
 * range or template. The custom show parameters supply every key. initialize sets the remark
 * caption from "type", new data is filled from the parameters, and after binding the process
 * status decides whether the content panel stays editable. The bound attachment count is cached in
 * the page cache and compared when the form closes; if it differs, the new count is written
 * straight to the table. Saving is blocked when the remark and the count are both empty. A
 * successful save sends the keys and remark back to the parent as Base64 and closes the form.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

public class ReportAttachmentPlugin extends AbstractFormPlugin {

    /**
     * Page cache key for the attachment count seen right after binding; it holds the same text as
     * the model field name read at close and save.
     */
    private static String ATTACHMENT_COUNT = "attachmentcount";

    @Override
    public void initialize() {
        super.initialize();
        setControlTitle();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValues();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the changed flag so values set while creating new data are not treated as user
        // edits.
        this.getModel().setDataChanged(false);
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        Long reportprocess = IDUtils.toLong(fromShowParams.getCustomParam("reportprocess"));
        // The process id comes from the "reportprocess" custom parameter, and the loaded
        // eb_reportprocess record supplies the status and the model.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportprocess, "eb_reportprocess");
        String status = dynamicObject.getString("status");
        Boolean readonly = (Boolean)fromShowParams.getCustomParam("readonly");
        // StringUtils.equals treats a null status as matching neither state, and
        // Boolean.TRUE.equals treats a missing readonly as false, so in those cases the panel is
        // left as it is.
        if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()) ||
                StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber()) || Boolean.TRUE.equals(readonly)) {

            DynamicObject modelDyn = (DynamicObject)dynamicObject.get("model");
            // Stays 0 when the process has no model, and 0 is then what approveEdit receives.
            long id = 0;
            if (modelDyn != null) {
                id = modelDyn.getLong("id");
            }

            // An underway process whose model passes approveEdit for the parent view's app id
            // re-enables the panel even when readonly is set; every other case in this block
            // disables it.
            if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()) &&
                    kd.epm.eb.common.utils.CommonUtils.approveEdit(id, getView().getParentView().getFormShowParameter().getAppId())) {
                getView().setEnable(true, "conentpanel");
            } else {
                getView().setEnable(false, "conentpanel");
            }
        }

        // Cleared again after the enablement work so the model is unmodified when the count is
        // cached.
        this.getModel().setDataChanged(false);
        // String.valueOf turns a null count into "null", the same way beforeClosed formats it, so
        // an unchanged null still compares equal.
        getPageCache().put(ATTACHMENT_COUNT, String.valueOf(this.getModel().getValue("attachmentcount")));
    }

    private void initValues() {
        IDataModel model = this.getModel();
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        Long modelId = IDUtils.toLong(fromShowParams.getCustomParam("modelId"));
        Long templateId = IDUtils.toLong(fromShowParams.getCustomParam("templateId"));
        String arearange = (String) fromShowParams.getCustomParam("arearange");
        String memberskey = (String) fromShowParams.getCustomParam("memberskey");
        String type = (String) fromShowParams.getCustomParam("type");

        // 1.新增时，初始化新值
        if (fromShowParams.getStatus() == OperationStatus.ADDNEW) {
            // Number and name share one value; for example, process 1001 and range A1:C3 give
            // 1001_A1:C3.
            String numberStr = String.format("%s_%s", getReportProcessId(), arearange);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("type", type);
            model.setValue("modelid_id", modelId);
            model.setValue("templateId_id", templateId);
            model.setValue("reportprocess", getReportProcessId());
            model.setValue("arearange", arearange);
            model.setValue("memberskey", memberskey);
            model.setValue("creator_id", UserUtils.getUserId());
            model.setValue("createtime", TimeServiceHelper.now());
        }

    }

    private Long getReportProcessId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("reportprocess"));
    }

    private void setControlTitle() {
        FormShowParameter fromShowParams = getView().getFormShowParameter();
        String type = (String) fromShowParams.getCustomParam("type");

        // Starts from the plain note caption; a cell or template type wraps it through a %1
        // format, and any other type leaves it unchanged.
        String caption = ResManager.loadKDString("附注：", "ReportAttachmentPlugin_0", "epm-eb-formplugin");
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            caption = ResManager.loadResFormat("单元格%1", "ReportAttachmentPlugin_1_repair", "epm-eb-formplugin", new Object[]{caption});
        } else if (AttachementTypeEnum.TEMPLATE.getValue().equals(type)) {
            caption = ResManager.loadResFormat("报表%1", "ReportAttachmentPlugin_2_repair", "epm-eb-formplugin", new Object[]{caption});
        }
        LocaleString captionLocal = new LocaleString();
        // The caption is stored only under the default language.
        captionLocal.put(Lang.defaultLang().toString(), caption);
        TextEdit edit = (TextEdit) getView().getControl("remark");
        edit.setCaption(captionLocal);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // The operation key picks the branch, and only "save" is handled here.
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        // 点击保存
        if (type.equals("save")) {
            // A validation failure shows an error and keeps the form open.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            if (issuccess) {
                Map<String, Object> backData = new HashMap<>(16);
                String memberskey = (String) getView().getFormShowParameter().getCustomParam("memberskey");
                String arearange = (String) getView().getFormShowParameter().getCustomParam("arearange");
                Long reportprocess = getReportProcessId();
                String tagType = (String) getView().getFormShowParameter().getCustomParam("type");

                backData.put("memberskey", memberskey);
                backData.put("arearange", arearange);
                backData.put("reportprocess", reportprocess);
                backData.put("type", tagType);
                // The parent receives a Base64 string and must decode this map with the keys
                // memberskey, arearange, reportprocess, type and remark.
                backData.put("remark", getModel().getValue("remark"));

                getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                getView().close();
            } else {
                getView().showErrorNotification(ResManager.loadKDString("保存失败", "ReportAttachmentPlugin_3", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String attachmentCount = String.valueOf(this.getModel().getValue("attachmentcount"));
        // An unchanged count matches the value cached after binding and skips the database write.
        if (!attachmentCount.equals(getPageCache().get(ATTACHMENT_COUNT))) {
            Object id = this.getModel().getValue("id");
            // Updates only fattachmentcount on the t_eb_reportattachment row whose fid is the
            // model id, through the epm route, without a model save.
            DB.execute(DBRoute.of("epm"), "update t_eb_reportattachment set fattachmentcount='" + attachmentCount + "' where fid=" + id);
        }
    }

    /**
     * 保存前的校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        // 点击保存
        if (type.equals("save")) {
            // Both values come from the data entity; isEmpty counts null and "" as empty, so a
            // blank remark with at least one attachment still saves.
            String remark = this.getModel().getDataEntity().getString("remark");
            int count = this.getModel().getDataEntity().getInt("attachmentcount");
            if (StringUtils.isEmpty(remark) && count == 0) {
                getView().showErrorNotification(ResManager.loadKDString("附注和附件信息不能同时为空。", "ReportAttachmentPlugin_4", "epm-eb-formplugin"));
                // Cancelling stops the save operation here.
                e.cancel = true;
            }
        }
    }

}
