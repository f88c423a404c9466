/*
 * Edit form for a business rule whose script is edited in the "codeedit_content" code editor.
 * After binding, the stored "content" is copied into the editor, and before each operation the
 * editor text is copied back into the model. The execute toolbar item first checks that a saved
 * rule with the same name and number exists, then opens the execute form as a modal. When that
 * form closes with "OK", a notice is shown and an operation log entry is written. Rules generated
 * from account formulas are made read-only, and a MUTEX_OBJ_ID parameter hides the save and
 * execute buttons.
 */
package kd.epm.eb.formplugin.formula;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.enums.status.BizRuleStatusEnum;
import kd.epm.eb.common.utils.OperationLogUtil;

public class BizRuleEditPlugin extends AbstractBasePlugIn {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {

            // 执行
            case "bar_excute":
                // Execution needs a stored rule, because the execute form is given this rule's id.
                if(!checkIsSave()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存业务规则。","BizRuleEditPlugin_0", "epm-eb-formplugin", new Object[0]), 3000);
                    return;
                }
                executeBizRule();
                break;
        }
    }

    private boolean checkIsSave() {
        // Counts the rule as saved when any stored rule matches both name and number, not by
        // comparing ids.
        QFilter filter1 = new QFilter("name", "=", getModel().getValue("name").toString());
        QFilter filter2 = new QFilter("number", "=", getModel().getValue("number"));
        return QueryServiceHelper.exists("eb_bizruleentity", new QFilter[]{filter1,filter2});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "execute_closecallback"://执行页面返回动作
                // Only a return value of "OK" leads to the notice and the log entry; any other
                // return or a plain close does nothing.
                if ("OK".equals(closedCallBackEvent.getReturnData())) {
                    this.getView().showTipNotification(ResManager.loadKDString("业务规则执行完成，在业务规则列表可查看执行情况。","BizRuleEditPlugin_1", "epm-eb-formplugin", new Object[0]), 3000);
                    DynamicObject model = this.getModel().getDataEntity();
                    // The log entry names the rule as "number-name", for example "R01-Budget
                    // check".
                    OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(),
                            ResManager.loadKDString("执行业务规则","BizRuleEditPlugin_2", "epm-eb-formplugin", new Object[0]),
                            model.getString("number") + "-" + model.getString("name"));

                }
                break;
        }
    }

    private void executeBizRule() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_bizruleexecuteform");
        // The execute form receives the model id, a one-element list holding this rule's id, and
        // the catalog id as the node that gets focus.
        param.setCustomParam("KEY_MODEL_ID", ((DynamicObject)getModel().getValue("model")).getString("id"));
        List<Long> ids = new ArrayList<>(16);
        ids.add(Long.parseLong(getModel().getValue("id").toString()));
        param.setCustomParam("select_ids",ids);
        param.setCustomParam("FOCUS_NODE_ID", ((DynamicObject)getModel().getValue("catalog")).getString("id"));
        param.setParentPageId(this.getView().getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("成员选择","BizRuleEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        // The action id must match the case in closedCallBack, or the result is ignored.
        param.setCloseCallBack(new CloseCallBack(this, "execute_closecallback"));
        this.getView().showForm(param);
    }

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners(new String[]{"toolbarap"});
        OperationStatus status =this.getView().getFormShowParameter().getStatus();
        // An existing rule keeps its number, so the field is locked as soon as the form opens in
        // edit mode.
        if(OperationStatus.EDIT.equals(status)){
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status =this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            Map<String,Object> map =this.getView().getFormShowParameter().getCustomParams();
            getModel().setValue("model", map.get("KEY_MODEL_ID"));
            // The "catalog" parameter is a JSON string carrying both the catalog id and its
            // process catalog id.
            JSONObject obj = JSONObject.parseObject(map.get("catalog").toString());
            String catalogId = obj.getString("id");
            String processCatalogId = obj.getString("processcatalog");
            getModel().setValue("catalog",catalogId);
            getModel().setValue("processcatalog",processCatalogId);
        }else if(OperationStatus.EDIT.equals(status)){

        }
        // Clears the changed flag so the defaults filled in above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Both validation and the operation itself must succeed before the number is locked or the
        // success notice is shown.
        boolean isSuccess = (e.getOperationResult().getValidateResult().isSuccess())&&(e.getOperationResult().isSuccess());
        if(e.getSource() instanceof Save){
            if(isSuccess){
                this.getView().setEnable(false, "number");
            }
        }else if(e.getSource() instanceof Donothing && isSuccess && "excutescript".equals(((Donothing) e.getSource()).getOperateKey())){
            this.getView().showSuccessNotification(ResManager.loadKDString("业务规则执行完成，在业务规则列表可查看执行情况。","BizRuleEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // checkNumber4 runs on every save. Rules: letters, digits and
        // underscores only, with no leading or trailing underscore.
        if (args.getSource() instanceof Save) {
            String number = (String)this.getModel().getValue("number");

            if (!CheckStringsUtil.checkNumber4(number)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("校验编码只能以字母数字和下划线，且不能以下划线开头和结尾。", "BizRuleEditPlugin_7",
                                "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // Runs for every operation that is not cancelled, so the editor text is in "content"
        // before a save reads the model.
        updateDataToModel();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        updateDataToView();
        // Rules whose "generate" value marks them as generated from account formulas cannot be
        // saved or renamed here.
        if(BizRuleStatusEnum.ACCOUNT_RULE_FORMULA.index.equals(this.getModel().getValue("generate"))){
            this.getView().setEnable(false, "bar_save");
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "name");
            this.getView().setEnable(false, "description");
            this.getView().showTipNotification(ResManager.loadKDString("本条业务规则为自动生成，请到业务规则中修改。","BizRuleEditPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        // Any non-null MUTEX_OBJ_ID parameter counts as true, which hides the save and execute
        // buttons.
        boolean statu = this.getView().getFormShowParameter().getCustomParam("MUTEX_OBJ_ID") != null;
        SetStatu(statu);
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }



    private void updateDataToModel() {
        IDataModel model = this.getModel();
        CodeEdit edit =(CodeEdit)this.getControl("codeedit_content");
        model.setValue("content", edit.getText());
    }

    private void updateDataToView(){
        IDataModel model = this.getModel();
        // "content" is read with toString, so it must hold a value when the form binds.
        String content = model.getValue("content").toString();
        CodeEdit edit = (CodeEdit)this.getControl("codeedit_content");
        edit.setText(content);
    }
    /**
     * Passing true hides both buttons, and passing false shows them.
     */
    private void SetStatu(boolean eable){
        String[] btnItem = {"bar_save","bar_excute"};
        for(String btn:btnItem){
            this.getView().setVisible(!eable,btn);
        }
    }
}
