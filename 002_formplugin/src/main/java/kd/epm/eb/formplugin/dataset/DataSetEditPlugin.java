/*
 * Edit form for a dataset. The form registers itself as F7 listener on the businessmodel field and
 * seeds new data with the model and catalog from the opening form. Saving cancels when the model
 * is missing, when the number is badly formed or already used in the same model, or when the name
 * is empty. The close operation and beforeClosed mark the data unchanged. A successful save
 * returns the first key to the parent and closes. Business-model picking goes through a custom
 * modal form whose result closedCallBack writes back. getModelId caches the model id in the page
 * cache under model.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/***
 * 数据集编辑界面
 */
public class DataSetEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册业务模型Ｆ７选择
        BasedataEdit businessModel = this.getView().getControl("businessmodel");
        // Registering here routes businessmodel F7 events to beforeF7Select below.
        businessModel.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get("model");
        Object objParent = map.get("catalog");
        //初始默认值
        if(!"0".equals(objModel)){
            getModel().setValue("model", objModel);
        }
        if(!"0".equals(objParent)){
            getModel().setValue("catalog", (String) objParent);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        //部分动作控制
        if("save".equals(opType)) {
            //判断编码唯一性
            IDataModel dataModel = this.getModel();
            DynamicObject model	= (DynamicObject) dataModel.getValue("model");
            // A missing model stops the save before any other check, since the uniqueness query
            // needs its id.
            if(model == null){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("读取体系失败，请返回后重试", "DataSetEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long  modelId  	= model.getLong("id");
            String Number 	= (String) dataModel.getValue("number");
            if(!CheckStringsUtil.check(Number)){
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试", "DataSetEditPlugin_1", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", modelId);
            qb.add("number", "=", Number);
            //新增时编码查重，修改时排除自身
            Object id = dataModel.getValue("id");
            // An existing Long id is excluded so an edited dataset does not collide with itself.
            if(id instanceof Long) {
                qb.add(new QFilter("id", "!=", id));
            }

            // A duplicate cancels the save but does not return, so the name check below still runs
            // and may show its own tip as well.
            if(QueryServiceHelper.exists("eb_dataset", qb.toArrays())){
                this.getView().showErrorNotification(ResManager.loadKDString("同一体系下已存在相同编码的数据集。", "DataSetEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }
            OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
            // The name is checked only in the current locale's value.
            if(StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if("close".equals(opType)) {
            // Marking the data unchanged lets the form close without an unsaved-changes prompt;
            // beforeClosed does the same for other ways of closing.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        // Only a non-null, non-zero primary key is cached under datasetid, so a new record leaves
        // that key unset.
        Long datasetid = IDUtils.toLong(param.getPkId());
        if(datasetid != null && datasetid != 0){
            getPageCache().put("datasetid", datasetid.toString());
        }
        String	Number	= (String) this.getModel().getValue("number");
        //编码不可修改
        this.getView().setEnable(false, "number");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean			issuccess 		= e.getOperationResult().getValidateResult().isSuccess();
        List<Object>	ids 			= e.getOperationResult().getSuccessPkIds();
        // Only the first saved key, as a string, is returned to the parent; the size check avoids
        // reading from an empty list.
        if(e.getSource() instanceof Save && issuccess && ids.size() > 0) {
            getView().returnDataToParent(String.valueOf(ids.get(0)));
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click( evt);

    }
    /**
     * beforeF7Select事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if("businessmodel".equals(key)) {
            OperationContext context = OperationContext.get();
            // The op method tells how the F7 was triggered. A lookup-list request is narrowed to
            // business models of the current model. A click or show-more cancels the standard
            // picker and opens eb_bizmodelselect as a modal dialog instead.
            if(context.getOpMethod().equals("getLookUpList")) {
                QFilter qf = new QFilter("model", "=", getModelId());
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                param.getListFilterParameter().setFilter(qf);
            }else if((context.getOpMethod().equals("click") || context.getOpMethod().equals("showMore"))) {
                beforeF7SelectEvent.setCancel(true);

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_bizmodelselect");
                formShowParameter.setCustomParam("model",String.valueOf(getModelId()));
                // The action id key_bizmodel ties the dialog's result to closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this,"key_bizmodel");
                formShowParameter.setCloseCallBack(closeCallBack);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("key_bizmodel".equals(key)) {
            // The dialog's return data is cast to String; null or empty means nothing was chosen,
            // and the field is left as it was.
            String id = (String) closedCallBackEvent.getReturnData();
            if(StringUtils.isEmpty(id)){
                return;
            }
            this.getModel().setValue("businessmodel", id);
            return;
        }
    }

    /**
     * 获取体系id
     */
    @Override
    public Long getModelId() {
        Long modelid = 0L;
        // A non-zero page cache entry under model takes precedence. Otherwise the id is read from
        // the model field and cached, so once cached, later changes to that field are not seen.
        // Example: a field id of 1001 is cached as "1001" and returned directly on the next call.
        // With no model set it returns 0 without caching, so a lookup then filters on model 0. A
        // non-numeric cache entry makes parseLong throw.
        if(getPageCache().get("model") != null && Long.parseLong(getPageCache().get("model")) != 0L){
            modelid = Long.valueOf(getPageCache().get("model"));
        }else{
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if(model == null){
                return 0L;
            }
            modelid = model.getLong("id");
            getPageCache().put("model", modelid.toString());
        }
        return modelid;
    }
}
