/*
 * Drives the edit form of the "eb_approvebill" approval bill. After data loads, it caches the
 * model id and decodes a Base64-serialized map of dimension selections from "dimensionjson" into
 * readable per-dimension texts and a data-type lookup filter. It also shows the creator's avatar.
 * After binding, it renders the template report with the workflow approvers and current node name,
 * collapses the side panel and toggles the submit and cancel buttons by bill status. Clicking a
 * dimension field opens a modal member picker seeded from page cache. The submit button runs the
 * "submit" operation, asking for confirmation first on rejected bills.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ApproveBill.ApproveTempPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 预算编制审批单编辑界面
 *
 */
public class ApproveBillEditPlugin extends AbstractBasePlugin
    implements ClickListener, BeforeF7SelectListener {

    /**
     * Dimension key that the organisation field keys are redirected to when opening the member
     * picker.
     */
    protected static final String CON_CTL_DIMORG = "dim_entity";

    private static final String CON_CTL_DIMDATATYPE = "dim_datatype";

    /**
     * Button key checked by substring containment in click, so any key contained in this text maps
     * to the organisation dimension.
     */
    private static final String CON_CTL_EBORG = "eborgid";

    /**
     * Bill field holding the Base64-serialized map from dimension key to selected members; it is
     * kept equal to the returnDataMessage page cache entry.
     */
    protected static final String CON_CTL_DIMENSTIONJSON = "dimensionjson";

    private static final String CON_CTL_CREATERID = "createrid";

    private static final String CON_CTL_BTNSAVE = "bnt_save";

    private static final String CON_CTL_BTNSUBMIT = "btn_submit";

    private static final String CON_CTL_BTNAUDIT = "btn_audit";

    private static final String CON_CTL_BTNCANCEL = "btn_cancel";

    private static final String SPLITCONTAINERAP = "splitcontainerap";

    private static final String SPLITPANELAP = "splitpanelap";

    private static final String CON_NUMBER = "number";

    // 缓存关联的维度数据类型
    private static final String CON_CACHE_DATATYPE = "cachedatatype";

    /**
     * Page cache key for the same Base64 map stored in dimensionjson, read back when a dimension
     * picker is opened.
     */
    private static final String CON_CACHE_RETURNDATA = "returnDataMessage";

    /**
     * Resource project name passed to every ResManager text lookup in this plugin.
     */
    protected static final String CON_LANGEUAGE = "epm-eb-formplugin";

    protected static final String ENTRYENTITY = "entryentity";


    /**
     * Basedata field holding the model, read only when the page cache has no "modelid" entry.
     */
    protected static final String CON_MODEL = "modelId";

    @Override
    public boolean isCheckModel(){
        return true;
    }
    @Override
    public Long getModelId(){
        // The cache entry is written in afterLoadData, so after loading this returns the cached id
        // rather than reading the field again.
        String modelId = getPageCache().get("modelid");
        if(modelId == null){
            DynamicObject model = (DynamicObject) getModel().getValue(CON_MODEL);
            return model.getLong("id");
        }else{
            return Long.valueOf(modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 更新协同意见显示和层级的显示


        Object pkId = ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        List<Long> auditors = new ArrayList<>();
        String nodeName = "";
        if (pkId != null) {
            auditors.addAll(getAuditorId(String.valueOf(pkId)));
            nodeName = ApproveCommon.getCurrentNodeName(String.valueOf(pkId));
        }
        ApproveBillShowRptBGM rptBGM = new ApproveBillShowRptBGM();
        String billstatus = String.valueOf(this.getModel().getValue("billstatus"));
        rptBGM.showTplReport(this.getView(), auditors, nodeName, billstatus);

        // 更改右侧协同意见栏的展开收起状态
        SplitContainer splitcontainerap = this.getControl(SPLITCONTAINERAP);
        // The right-hand opinion panel always starts collapsed.
        splitcontainerap.setCollapse(SPLITPANELAP, true);

        changeBtnStatus();
    }


    /**
     * Status A (new) or C (rejected) shows submit and hides cancel, B (in approval) does the
     * reverse, and any other value hides both; the status string is also cached for other
     * handlers.
     */
    private void changeBtnStatus() {
        String billStatus = (String) this.getModel().getValue("billStatus");
        this.getPageCache().put("billstatus",String.valueOf(this.getModel().getValue("billStatus")) );
        if (StringUtils.equals("A", billStatus)||StringUtils.equals("C", billStatus)) { // 新建/审批拒绝
            this.getView().setVisible(true, CON_CTL_BTNSUBMIT);
            this.getView().setVisible(false, CON_CTL_BTNCANCEL);
        } else if (StringUtils.equals("B", billStatus)) { // 审批中
            this.getView().setVisible(true, CON_CTL_BTNCANCEL);
            this.getView().setVisible(false, CON_CTL_BTNSUBMIT);
        } else { // 审批通过
            this.getView().setVisible(false, CON_CTL_BTNCANCEL,CON_CTL_BTNSUBMIT);
        }
    }

    /**
     * 刷新用户信息
     */
    private void updataUserInfoShow() {
        IDataModel dataModel = this.getModel();
        DynamicObject user = (DynamicObject) dataModel.getValue(CON_CTL_CREATERID);
        // The avatar control is fetched before the null check, but nothing is changed when the
        // bill has no creator.
        Image pic = this.getControl("userpic");
        if (user == null) {
            return;
        }
        Long userId = user.getLong("id");
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // Avatar paths are looked up for a one-element id list and read back by the same id.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        pic.setUrl(userPics.get(userId));
        // The handler field is set to the creator, so both controls are refreshed afterwards.
        dataModel.setValue("handler", user.getLong("id"));
        this.getView().updateView("userpic");
        this.getView().updateView("handler");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every dimension field key supplied by ApproveCommon gets a click listener, which routes
        // to click below.
        this.addClickListeners(ApproveCommon.SetAlldimsionValue(ApproveCommon.Alldimsion));
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Buttons are re-evaluated right after the submit attempt; on the direct path the
            // status has already been set to B, so cancel becomes visible.
            case CON_CTL_BTNSUBMIT:
                isBeforeSubmit();
                changeItemStatusByFormType();
                break;
        }
    }

    /**
     * @apiNote 提交前校验
     */
    private void isBeforeSubmit() {
        // Only rejected bills (status C) ask whether everything has been saved; that path closes
        // the page after success, while other statuses submit at once and stay open.
        if (StringUtils.equals("C", String.valueOf(this.getModel().getValue("billstatus")))) {
            this.getView()
                    // 提交前是否确认全部数据已经保存？
                    .showConfirm(
                            ResManager.loadKDString("提交前是否确认全部数据已经保存？", "ApplyBgApplybillListPlugin_9", CON_LANGEUAGE),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("submit", this));
        } else {
            submitAndClosePage(false);
        }
    }

    /**
     * @param messageBoxClosedEvent
     * @apiNote 提示框之后的回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Cancelling the dialog does nothing; only Yes with the "submit" callback id proceeds.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String eventId = messageBoxClosedEvent.getCallBackId();
            switch (eventId) {
                // 提交操作
                case "submit":
                    submitAndClosePage(true);
                    break;
            }
        }
    }

    private void submitAndClosePage(boolean needClose) {
        // 提交
        OperateOption op = OperateOption.create();
        // The operation runs in the "eb" business application context.
        op.setVariableValue("currbizappid", "eb");
        // A single-element id array, so the operation acts on this bill only.
        Object[] ids = new Object[] {IDUtils.toLong(getModel().getValue("id"))};
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", ids, op);
        if (operationResult.isSuccess()) {
            // The parent receives "success" whether the page then closes or stays open.
            this.getView().returnDataToParent("success");
            if (needClose) {
                this.getView().close();
            } else {
                // The local status is moved to B so the following button refresh shows cancel
                // instead of submit.
                getModel().setValue("billstatus","B");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", CON_LANGEUAGE));
            }
        } else {
            getView().showOperationResult(operationResult);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opType = ((FormOperate) afterDoOperationEventArgs.getSource()).getType();
        if ("save".equalsIgnoreCase(opType) || "submit".equalsIgnoreCase(opType)
                || "unsubmit".equalsIgnoreCase(opType) || "close".equalsIgnoreCase(opType)) {
            // Clearing the dirty flag after these operations stops a pending-changes prompt when
            // the user leaves.
            getModel().setDataChanged(false);
            changeItemStatusByFormType();
        }
    }

    /**
     * @param rowIndex 行
     * @return 流程id字符串
     * @apiNote 获取指定行的流程id
     */
    protected String getTaskProcessId(int rowIndex) {
        // A negative row index yields "0" instead of reading the entry.
        String taskProcessId = "0";
        if (rowIndex >= 0) {
            taskProcessId = getModel().getValue("taskprocessid_id", rowIndex).toString();
        }
        return taskProcessId;
    }

    /**
     * 根据单据状态更改按钮状态
     */
    private void changeItemStatusByFormType() {
        changeBtnStatus();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The model id must be cached first, because the data-type filter and the dimension lookup
        // both read "modelid" from page cache and do nothing or fail without it.
        setModelTempToPageChache("modelid");// 设置模型值到缓存
        fillDataToPage(e);
        updataUserInfoShow();
        // Filling dimension texts and the json field with setValue marks the model dirty, so the
        // flag is reset last.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String buttonkey = ((Control) evt.getSource()).getKey();
        String dimkey = buttonkey;
        // Substring check: a button key such as "eborgid" maps to dimension "dim_entity", while
        // other keys are used unchanged.
        if (CON_CTL_EBORG.contains(buttonkey)) {
            dimkey = CON_CTL_DIMORG;
        }
        // Only keys in ApproveCommon.Alldimsion open a picker; the previous selection is cached
        // under the button key before the form opens.
        if (ApproveCommon.Alldimsion.contains(dimkey)) {
            addSelectInfoToChache(buttonkey);
            openDimensionPage(dimkey, buttonkey);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * 将模型传递到缓存
     *
     * @param strCtlKey
     */
    private void setModelTempToPageChache(String strCtlKey) {
        // With a value present, the field's id is cached; otherwise the field is restored from the
        // cached id, if any.
        if (this.getModel().getValue(strCtlKey) != null) {
            this.getPageCache().put(strCtlKey,
                    ((DynamicObject) this.getModel().getValue(strCtlKey)).getString("id"));
        } else {
            this.getModel().setValue(strCtlKey, this.getPageCache().get(strCtlKey));
        }

    }

    /**
     * 打开维度下钻页面
     */
    private void openDimensionPage(String dimension, String buttonkey) {
        FormShowParameter para = new FormShowParameter();
        // dim_datatype 取number，取第一个dim字段并截掉
        String subdimension = dimension.substring(4, dimension.length());
        // 获取点击的维度dto
        DynamicObject clickDimension = getClickDimension(subdimension);

        Map<String, Object> params = new HashMap<>(16);
        if (clickDimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有相关维度，请确定是否设置了组织。", "ApproveBillEditPlugin_7", CON_LANGEUAGE));
            return;
        }
        // 参数设置
        params.put("sign", buttonkey);
        // 维度打开表单
        para.setFormId("eb_mulmemberf7base_tem");

        // 内部公司维度打开特定表单
        if (subdimension.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }

        // The picker receives the dimension's dseq as a string, together with the button key under
        // "sign".
        params.put("dimension", clickDimension.getInt("dseq") + "");
        para.setCustomParams(params);
        // The model id is also stored under KEY_MODEL_ID in this page's cache.
        getPageCache().put("KEY_MODEL_ID", getPageCache().get("modelid"));

        // 多语言化
        para.setCaption(ResManager.loadResFormat("成员选择 - %1", "ApproveBillEditPlugin_8",
                CON_LANGEUAGE, clickDimension.getString("name")));

        // The button key is used as the close callback id, so the returned selection can be tied
        // to the field that opened the picker.
        para.setCloseCallBack(new CloseCallBack(this, buttonkey));
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }

    private DynamicObject getClickDimension(String dimensionNumber) {
        // Linear scan of the model's dimensions, matching number case-insensitively; null leads
        // the caller to show a tip and open nothing.
        DynamicObjectCollection dimension = ApproveCommon.getIntiDimension(Long.parseLong(getPageCache().get("modelid")));
        for (DynamicObject doc : dimension) {
            if (doc.getString(CON_NUMBER).equalsIgnoreCase(dimensionNumber)) {
                return doc;
            }
        }
        return null;
    }


    /**
     * 将json数据缓存
     *
     * @param strValue
     *            当前编辑器json数据
     */
    private void setJsonCache(String strValue) {
        // The cache and the bill field are written together so later picker openings see the same
        // map that will be saved.
        this.getPageCache().put(CON_CACHE_RETURNDATA, strValue);
        getModel().setValue(CON_CTL_DIMENSTIONJSON, strValue);
    }

    /**
     * 序列化选择的数据结构
     *
     * @param buttonkey
     */
    private void addSelectInfoToChache(String buttonkey) {
        Map<String, List<ApproveTempPojo>> returnDataMap = null;
        // Before any map has been cached, nothing is written, and any entry already stored under
        // this button key is left untouched.
        if (this.getPageCache().get(CON_CACHE_RETURNDATA) == null) {
            return;
        }
        returnDataMap = (Map) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get(CON_CACHE_RETURNDATA));
        // Selected members are converted to a JSON list of maps for the picker; a dimension with
        // no selection has its cache entry cleared to null.
        if (returnDataMap.get(buttonkey) != null) {
            List<Map<String, String>> list = new ArrayList<>(16);
            setReturnDataToList(returnDataMap.get(buttonkey), list);
            this.getPageCache().put(buttonkey, SerializationUtils.toJsonString(list));
        } else {
            this.getPageCache().put(buttonkey, null);
        }
    }

    /**
     * 把维度数据转换为键值集合
     *
     * @param EBApproveTempPojos
     *            数据列表
     * @param list
     *            数据转换集合
     */
    private void setReturnDataToList(List<ApproveTempPojo> EBApproveTempPojos, List<Map<String, String>> list) {
        // Each member becomes a map of id, scope (as text), number and name, with an empty pid.
        for (ApproveTempPojo pojo : EBApproveTempPojos) {
            Map<String, String> messageMap = new HashMap<>(16);
            messageMap.put("id", pojo.getDimid());
            messageMap.put("scope", pojo.getScope() + "");
            messageMap.put(CON_NUMBER, pojo.getDimNumber());
            messageMap.put("name", pojo.getDimName());
            messageMap.put("pid", "");
            list.add(messageMap);
        }
    }

    /**
     * 在afterload中填充数据
     *
     * @param e
     */
    private void fillDataToPage(EventObject e) {
        // The bill primary key comes from the show parameter of the view that raised the event.
        Object pkid = ((BillShowParameter) ((BillView) e.getSource()).getFormShowParameter()).getPkId();
        getBillAndFilldimension(IDUtils.toLong(pkid));
    }

    /**
     * 填充子表字段值
     *
     * @param billId
     */
    private void getBillAndFilldimension(Long billId) {
        // Only the dimensionjson field is loaded; a missing bill leaves the page untouched.
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("eb_approvebill", CON_CTL_DIMENSTIONJSON,
                new QFilter[] {new QFilter("id", "=", billId)});
        if (doc != null) {
            fillDimensionRangAndValue(doc, CON_CTL_DIMENSTIONJSON);
        }
    }

    /**
     * 设置数据类型的范围控制
     *
     * @param lstScope
     */
    private void setDataTypeControlFilter(List<ApproveTempPojo> lstScope) {
        // Empty or missing scopes, or no cached model id, leave the data-type lookup unfiltered.
        if (lstScope == null || lstScope.size() == 0) {
            return;
        }
        String model = getPageCache().get("modelid");
        if (StringUtils.isEmpty(model)) {
            return;
        }
        // Expands the saved scope entries into concrete member ids for this model.
        List<Long> idfilter = ApproveCommon.getListMemberFromScope(lstScope, 0L, Long.valueOf(model));


        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(CON_CTL_DIMDATATYPE);
        // Restricts the data-type lookup to those member ids and caches the scope list as JSON.
        basedataEdit.setQFilter(new QFilter("id", "in", idfilter));
        // 缓存一下
        getPageCache().put(CON_CACHE_DATATYPE, SerializationUtils.toJsonString(lstScope));
    }

    /**
     * 把模型中记录的查询的字段值拆解出来对应显示
     *
     * @param doc
     *            数据实体
     * @param jsonField
     *            保存维度json的字段
     */
    private void fillDimensionRangAndValue(DynamicObject doc, String jsonField) {
        String saveDimension = doc.getString(jsonField);
        if (saveDimension == null || saveDimension.trim().length() == 0) {
            return;
        }
        // The payload is deserialized once just to inspect its string form; content containing
        // "bcm" stops the fill entirely.
        String dimString = SerializationUtils.deSerializeFromBase64(saveDimension).toString();
        if (dimString.contains("bcm")) {// 跳过原有的格式导致的问题
            return;
        }
        Map<String, List<ApproveTempPojo>> dimMap = (Map<String, List<ApproveTempPojo>>) SerializationUtils
                .deSerializeFromBase64(saveDimension);
        String[] defaultDimesion = new String[dimMap.size()];
        int i = 0;
        for (Map.Entry<String, List<ApproveTempPojo>> dimKey : dimMap.entrySet()) {
            // Keys are lower-cased before comparison, so keys differing only in case still match
            // the field keys.
            String dim = dimKey.getKey().toLowerCase(Locale.getDefault());
            if (!ApproveCommon.Alldimsion.contains(dim)) {
                continue;
            }
            // 设置数据类型维度过滤
            if (dim.equalsIgnoreCase(CON_CTL_DIMDATATYPE)) {
                // The data-type dimension only drives the lookup filter and gets no summary text.
                setDataTypeControlFilter(dimKey.getValue());
                continue;
            }
            String text = null;
            List<ApproveTempPojo> tempPojos = dimKey.getValue();
            // 设置自定义维度的caption
            if (dim.startsWith("dim_userdefind") && !tempPojos.isEmpty()) {
                TextEdit textEdit = (TextEdit) this.getControl(dim);
                textEdit.setCaption(new LocaleString(tempPojos.get(0).getDimensionName()));
            }
            for (ApproveTempPojo tempPojo : tempPojos) {
                // The first member starts the text and later ones are appended with commas, e.g.
                // members A (range X) and B (range Y) give "A的X,B的Y".
                if (text == null) {
                    // 多语言化
                    text = ResManager.loadResFormat("%1的%2", "ApproveBillEditPlugin_9", CON_LANGEUAGE,
                            new Object[] {tempPojo.getDimName(),
                                    RangeEnum.getRangeByVal(tempPojo.getScope()).getName()});
                } else {
                    // 多语言化
                    String strName = ResManager.loadResFormat("%1的%2", "ApproveBillEditPlugin_9", CON_LANGEUAGE,
                            new Object[] {tempPojo.getDimName(),
                                    RangeEnum.getRangeByVal(tempPojo.getScope()).getName()});
                    text = String.format("%1$s,%2$s", text, strName);
                }
            }
            // An empty member list leaves text null, which clears the field.
            getModel().setValue(dim, text);
            if (!tempPojos.isEmpty()) {
                defaultDimesion[i] = tempPojos.get(0).getDimensionId();
            }
            i++;
        }
        // The whole map, including keys skipped above, is re-serialized into cache and field.
        setJsonCache(SerializationUtils.serializeToBase64(dimMap));
    }

    /**
     * 获取审批者ID
     *
     * @param pkId 单据ID
     * @return 审批者ID
     */
    private List<Long> getAuditorId(String pkId) {

        List<Long> auditorsId = WorkflowServiceHelper
            .getApproverByBusinessKey(pkId);
        // Null or empty results become an empty list, so the caller can always addAll.
        if (auditorsId == null || auditorsId.size() == 0) {
            auditorsId = Collections.EMPTY_LIST;
        }
        return auditorsId;
    }

}
