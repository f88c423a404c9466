/*
 * Drives the edit form for an RPA integration scheme: it validates the record on save, limits the
 * business-model picker to the current model, and tracks attachment uploads and removals in the
 * page cache. afterCreateNewData seeds the model and category from the caller's custom parameters
 * and sets the is_attachment flag. afterUpload and remove then update three string flags.
 * checkAttachExisted reads them during save validation, and checkAttach reads them when an
 * edit-mode form closes. A successful save returns the id to the parent, clears the modify flag
 * and closes the view. getModelId keeps the model id in the page cache under the same key as the
 * model field.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class RpaIntegrationEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,UploadListener {
    private static final String CATE_ID = "cateid";
    private static final String MODEL = "model";
    private static final String BIZ_MODEL = "bizmodel";
    private static final String KEY_BIZ_MODEL = "keyBizModel";
    private static final String ATTACHMENT_PANEL= "attachmentpanelap";
    /**
     * The attachment flags hold the strings "true" or "false". A flag that was never cached
     * matches neither, so the checks that compare against TRUE_STR or FALSE_STR let it pass.
     */
    private static final String ATTACHMENT_MODIFY_STATUS = "attachment_MODIFY_status";
    private static final String ATTACHMENT_DELETE_STATUS = "attachment_delete_status";
    private static final String IS_ATTACHMENT = "is_attachment";
    private static final String FALSE_STR="false";
    private static final String TRUE_STR="true";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听界面按钮事件
        this.addClickListeners("save","close");
        AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(ATTACHMENT_PANEL);
        // Registering as upload listener routes afterUpload and remove to this plugin, which is
        // the only place the attachment flags change after the form is created.
        panel.addUploadListener(this);
        BasedataEdit businessModel = (BasedataEdit) this.getView().getControl(BIZ_MODEL);
        // Lets beforeF7Select narrow the business-model list before it opens.
        businessModel.addBeforeF7SelectListener(this);
    }

    //已存在sheet映射数据时附件面板不可编辑
    @Override
    public void afterLoadData(EventObject e){
        super.afterLoadData(e);
        Long rpaIntegrationId = IDUtils.toLong(this.getModel().getValue("id"));
        // Once sheet mapping rows exist for this integration, the panel is disabled so the
        // attachment can no longer be uploaded or removed here.
        if (RpaIntegrationSheetDao.getInstance().existedSheetMappingData(rpaIntegrationId)){
            this.getView().setEnable(false,ATTACHMENT_PANEL);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取参数
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("KEY_MODEL_ID");
        Object objParent = map.get("key_cate_id");
        // The caller passes the string "0" when it has no model or category, and the field is then
        // left untouched. Any other value is written to the field. The model id is also cached so
        // getModelId can return it without reading the field.
        if(!"0".equals(objModel)) {
            this.getModel().setValue(MODEL, objModel);
            this.getPageCache().put(MODEL, objModel.toString());
        }
        if(!"0".equals(objParent)) {
            this.getModel().setValue(CATE_ID, objParent);
        }
        //编辑状态不触发
        if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getPageCache().put(IS_ATTACHMENT,TRUE_STR);
        }else {
            this.getPageCache().put(IS_ATTACHMENT,FALSE_STR);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (BIZ_MODEL.equals(key)){
            // The filter uses getModelId, so only business models whose model field equals the
            // current model are listed. If no model is known, the filter compares with 0.
            QFilter qf = new QFilter(MODEL,"=",this.getModelId());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is validated here; other operation types pass through unchanged.
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)){
            IDataModel dataModel = this.getModel();
            // The modifier is set before any check, so it stays on the model even when a later
            // check cancels the save.
            dataModel.setValue("modifier", getUserId());
            DynamicObject model = (DynamicObject) dataModel.getValue(MODEL);
            // The checks run in a fixed order and stop at the first failure: model, number
            // present, number format, number unique within the model, name, business model, then
            // attachment.
            if (model == null){
                args.setCancel(true);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("读取体系失败，请返回后重试。", //读取体系失败，请返回后重试。
                                "RpaIntegrationEditPlugin_1",
                                "epm-eb-formplugin",
                                new Object[0]));
                return;
            }
            //编码
            String number = (String) dataModel.getValue("number");
            if (StringUtils.isEmpty(number)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请输入编码。",
                                "RpaIntegrationEditPlugin_9",
                                "epm-eb-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }
            //编码符合规范
            if (!CheckStringsUtil.check(number)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。",
                                "RpaIntegrationEditPlugin_2",
                                "epm-eb-formplugin",
                                new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            //校验编码是否已存在
            if (RpaIntegrationDao.getInstance().checkNumberExisted(IDUtils.toLong(this.getModel().getValue("id")), model.getLong("id"), number)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("同一体系下已存在相同编码的RPA集成方案。",
                                "RpaIntegrationEditPlugin_3",
                                "epm-eb-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }
            //名称
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            // Only the current-locale text of the multilingual name is checked.
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请输入名称。",
                                "RpaIntegrationEditPlugin_4",
                                "epm-eb-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZ_MODEL);
            if (bizModel == null){
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择业务模型。",
                                "RpaIntegrationEditPlugin_8",
                                "epm-eb-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return;
            }
            // Unlike the checks above, a missing attachment is reported by throwing KDBizException
            // instead of cancelling with a tip.
            checkAttachExisted();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only edit-mode forms check for pending attachment changes. If checkAttach throws, the
        // dirty flag below is not cleared.
        if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            checkAttach();
        }
        //关闭数据改变弹窗
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Reacts only to a Save whose validation succeeded and that returned at least one primary
        // key. The first key is taken as this record's id.
        if ((e.getSource() instanceof Save) && isSuccess && ids.size() > 0) {
            Long rpaIntegrationId = (Long) ids.get(0);
            this.getView().returnDataToParent(rpaIntegrationId);
            // The modify flag is reset before close, so beforeClosed, which runs during the close,
            // does not reject it as an unsaved attachment change.
            this.getPageCache().put(ATTACHMENT_MODIFY_STATUS, FALSE_STR);
            this.getView().close();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // A new upload clears any pending deletion, marks the attachment as modified and satisfies
        // the required-attachment check on save.
        this.getPageCache().put(ATTACHMENT_DELETE_STATUS, FALSE_STR);
        this.getPageCache().put(ATTACHMENT_MODIFY_STATUS, TRUE_STR);
        this.getPageCache().put(IS_ATTACHMENT,TRUE_STR);
    }
    @Override
    public void remove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first removed entry is handled. Its billPkId is read from the map the panel
        // supplies, and that attachment record is deleted at once, before any save.
        if (urls.length > 0) {
            this.getPageCache().put(ATTACHMENT_DELETE_STATUS, TRUE_STR);
            this.getPageCache().put(IS_ATTACHMENT,FALSE_STR);
            LinkedHashMap map = (LinkedHashMap) urls[0];
            Long billPkId = IDUtils.toLong(map.get("billPkId"));
            //删除附件的数据
            RpaIntegrationAttachmentDao.getInstance().deleteAttachment(Collections.singletonList(billPkId));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Only the keyBizModel callback is handled. An empty returned id leaves the business model
        // as it was.
        if (KEY_BIZ_MODEL.equals(key)) {
            String id = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(id)) {
                return;
            }
            this.getModel().setValue(BIZ_MODEL, id);
        }
    }

    @Override
    public Long getModelId() {
        Long modelId;
        // A missing or zero cached value falls back to the model field, and the id read there is
        // cached. If the field is empty, 0 is returned and nothing is cached. Example: the cache
        // holds "0" and the field holds model 42, so "42" is cached and 42 is returned.
        if (getPageCache().get(MODEL) == null
                || Long.parseLong(getPageCache().get(MODEL)) == 0) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model == null) {
                return 0L;
            }
            modelId = model.getLong("id");
            getPageCache().put(MODEL, modelId.toString());
        } else {
            modelId = Long.valueOf(getPageCache().get(MODEL));
        }
        return modelId;
    }
    private void checkAttachExisted() {
        String attachmentStr = getPageCache().get(IS_ATTACHMENT);
        // Only an explicit "false" fails, so a form whose flag was never cached passes this check.
        if (FALSE_STR.equals(attachmentStr)) {
            throw new KDBizException(
                    ResManager.loadKDString("必须上传附件。",
                            "RpaIntegrationEditPlugin_5",
                            "fi-bcm-formplugin",
                            new Object[]{}));
        }

    }

    private void checkAttach() {
        String deleteStatus = getPageCache().get(ATTACHMENT_DELETE_STATUS);
        // The deletion test runs first, so a removal without a later upload shows the deletion
        // message rather than the modify message. Either exception blocks the close.
        if (TRUE_STR.equals(deleteStatus)) {
            throw new KDBizException(
                    ResManager.loadKDString("附件被删除，请重新上传并保存。", "RpaIntegrationEditPlugin_7",
                            "fi-bcm-formplugin", new Object[] {}));
        }
        String modifyStatus = getPageCache().get(ATTACHMENT_MODIFY_STATUS);
        if (TRUE_STR.equals(modifyStatus)) {
            throw new KDBizException(
                    ResManager.loadKDString("附件有修改，请保存。", "RpaIntegrationEditPlugin_6",
                            "fi-bcm-formplugin", new Object[] {}));
        }
    }
}
