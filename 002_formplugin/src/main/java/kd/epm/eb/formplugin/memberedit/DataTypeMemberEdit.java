/*
 * Drives the edit form for members of the data-type dimension. On a new member it takes the model
 * and parent ids from the form's custom parameters and caches the model id in the page cache. It
 * defaults the version to the model's "VNone" member. When an existing member is loaded for
 * editing, it locks the preset Actual and Budget members, fills in their scenario, version and
 * start date, and hides those fields. Both F7 fields are routed through beforeF7Select: the
 * scenario list is narrowed by model and excludes rolling budget, and the version opens a
 * leaf-only member picker on the model's Version dimension. A successful Save caches the dimension
 * id and the saved primary key.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 数据类型编辑界面
 */
public class DataTypeMemberEdit extends DimensionMemberBaseEdit implements ClickListener,BeforeF7SelectListener {

    /**
     * Page-cache key under which afterDoOperation stores the show parameter "dimensionId"; the
     * cache key and the parameter name differ in case.
     */
    private String dimensionKey = "dimensionID";

    @Override
    public void initialize() {
        super.initialize();
    }
    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the scenario and the version field register this class, so one beforeF7Select
        // handles both and branches on the property name.
        BasedataEdit bizModel = this.getView().getControl("bizmodel");
        bizModel.addBeforeF7SelectListener(this);
        // 版本号
        BasedataEdit dataversion = this.getView().getControl("dataversion");
        dataversion.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The model id arrives as the custom parameter "model" and is cached as a string under
        // "model" before the base setup runs.
        Long model = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        this.getPageCache().put("model", model.toString());

        // A new member has no children yet, so the add-child control is hidden.
        this.getView().setVisible(Boolean.FALSE, "aggoprt");
        super.initbefore();

        Long id = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("id"));
        // The parent defaults to the member id passed in the custom parameter "id".
        this.getModel().setValue("parent", id);
        // If the model field already holds a value, this overwrites the "model" cache entry with
        // that field's id.
        cacheModelId(); //缓存模型

        // The version defaults to the model's member numbered "VNone"; it stays null if the model
        // has no such member.
        this.getModel().setValue("dataversion", getIdByNumber(model));

        this.getView().setVisible(Boolean.FALSE, "customproperty");
        // Clearing the dirty flag keeps the defaults set above from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        Long id = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("id"));
        // For a loaded member, "pkid" in the page cache comes from the "id" custom parameter
        // rather than from the saved record.
        this.getPageCache().put("pkid", id.toString());

        //缓存模型
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        Long modelId = model.getLong("id");
        // The cached model id is replaced with the id of the model that the loaded member belongs
        // to.
        this.getPageCache().put("model", modelId.toString());

        this.getModel().setDataChanged(false);
        if (OperationStatus.EDIT.equals(os)) {
            // 当前维度成员不能新增子项
            this.getView().setVisible(Boolean.FALSE, "aggoprt");

            // In edit mode these three fields are enabled first; the Actual and Budget branch
            // below then hides them.
            this.getView().setEnable(Boolean.TRUE, "bizmodel", "dataversion", "datestart");
            // 实际数据Actual，预算数据Budget
            if ("Actual".equals(getModel().getValue("number")) || "Budget".equals(getModel().getValue("number"))) {
                // 不可修改
                this.getModel().setValue("edittype", "2");
                // Actual and Budget are preset members. Their edit type is forced to "2" and their
                // name is locked. Version, scenario and start date are filled from the model: its
                // VNone version member, its system-preset scenario, and the model's creation time.
                // All four fields are then hidden.
                this.getView().setEnable(Boolean.FALSE, "name");
                this.getModel().setValue("dataversion", this.getIdByNumber(modelId));
                this.getModel().setValue("bizmodel",this.getScenario(modelId));
                this.getModel().setValue("datestart",model.getDate("createtime"));
                this.getView().setVisible(Boolean.FALSE,"edittype","bizmodel","dataversion","datestart");
            }
            if ("RollBudget".equals(this.getModel().getValue("number"))) {
                // RollBudget hides only the version and start date, so its scenario field stays
                // visible and enabled.
                this.getView().setVisible(Boolean.FALSE,"dataversion","datestart");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In the EB application the scenario field is hidden; anywhere else it becomes mandatory.
        if(isEB()){
            this.getView().setVisible(Boolean.FALSE, "bizmodel");
        }else {
            BasedataEdit bizmodel = (BasedataEdit)this.getControl("bizmodel");
            bizmodel.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Any change to number, name or edit type sets both the "datachange" and "open" page-cache
        // flags to "1".
        if ("number".equals(name) || "name".equals(name) || "edittype".equals(name)) {
            this.getPageCache().put("datachange", "1");
            this.getPageCache().put("open", "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Unless the form was opened with actionName "baritemaddsub", the closing view's parent
        // page id is reset to the "pageid" passed in the custom parameters.
        if(!("baritemaddsub").equals(this.getView().getFormShowParameter().getCustomParam("actionName")))
            ((BaseView)e.getSource()).getFormShowParameter().setParentPageId((String) this.getView().getFormShowParameter().getCustomParam("pageid"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Stays false when the operation returns no result, which keeps the Save branch below from
        // running.
        boolean issuccess = false;
        if(e.getOperationResult() != null){
            issuccess = e.getOperationResult().getValidateResult().isSuccess();
        }

        if(e.getSource() instanceof Save && issuccess){
            this.getPageCache().put(dimensionKey,this.getView().getFormShowParameter().getCustomParam("dimensionId").toString());
            List<Object> list = e.getOperationResult().getSuccessPkIds();
            // Only the first successful primary key is cached as "pkid", replacing the id cached
            // at load time.
            String pkid = String.valueOf(list.get(0));
            this.getPageCache().put("pkid",pkid);
        }
    }

    @Override
    protected String getTreeModelType() {
        // Tree entity that the base edit form uses for data-type members.
        return "epm_datatypemembertree";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

        // 应用场景
        String key = beforeF7SelectEvent.getProperty().getName();
        // Scenario picker: with a model set, only that model's scenarios are listed; without one,
        // any scenario whose model is not 0 is listed. The rolling-budget scenario is always
        // excluded.
        if ("bizmodel".equals(key)) {

            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            QFilter modelQf;
            if(model != null) {
                modelQf = new QFilter("model", "=", model.getLong("id"));
            }else{
                modelQf = new QFilter("model", "!=", 0);
            }

            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(modelQf);
            // 滚动预算不能选择
            qFilterList.add(new QFilter("number", "!=", ApplicationScenarioEnum.ROLLBUDGET.getNumber()));

            this.setListFilterToF7(key,qFilterList,beforeF7SelectEvent);
        }else if ("dataversion".equals(key)) {
            // Version picker: a single-select member F7 on the current model's Version dimension.
            // Only leaf members can be picked.
            Long modelId = getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Version.getNumber()), ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Only the "parent" control is tied to the DataType dimension; every other control key
        // gets null.
        if("parent".equals(controlKey)) {
            return "DataType";
        } else {
            return null;
        }
    }

    // 新增时，以下成员不能作为父节点
    @Override
    protected void setParentFilter(BeforeF7SelectEvent evt) {
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        // When a parent is chosen, members numbered DataType, Actual or RollBudget are excluded
        // from the list.
        qFilters.add(new QFilter("number", "not in", new String[]{"DataType", "Actual", "RollBudget"}));
    }

    /**
     * Appends the given filters to the field's own filter list, or to a new list if the field has
     * none. It sets the caption for the scenario picker and replaces the F7 list filter with the
     * combined list.
     */
    private void setListFilterToF7(String entity, List<QFilter> qFilters, BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        List<QFilter> qFilterList = ((BasedataEdit)this.getControl(entity)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(qFilters);

        if (entity.equals("bizmodel")) {
            showParameter.setCaption(ResManager.loadKDString("应用场景列表", "DataTypeMemberEdit_0",
                    "epm-eb-formplugin", new Object[0]));
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Despite its name, this always looks up the number "VNone" in the model's version tree and
     * returns that member's id as a string, or null if it is absent.
     */
    private String getIdByNumber(Long modelId){
        String id = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("number", "=", "VNone");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_versionmembertree",
                "id", new QFilter[]{qFilter,qFilter1});
        if(dynamicObject != null){
            id = dynamicObject.getString("id");
        }
        return id;
    }

    /**
     * Returns the id of the model's system-preset application scenario (issyspreset = 1) as a
     * string, or null if there is none.
     */
    private String getScenario(Long modelId){
        String id = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("issyspreset", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_applicationscenario",
                "id", new QFilter[]{qFilter,qFilter1});
        if(dynamicObject != null){
            id = dynamicObject.getString("id");
        }
        return id;
    }

    private void cacheModelId() {
        // Writes the cache only when the model field is set, so an earlier "model" entry survives
        // an empty field.
        DynamicObject modelObj = (DynamicObject)getModel().getValue("model");
        if(modelObj != null) {
            getPageCache().put("model", modelObj.getString("id"));
        }
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
    	// After the base defaults are applied, the scenario field gets its default from the
    	// application-scenario entity.
    	setBgDefaultFieldVal("eb_applicationscenario", "bizmodel",false);
    }
}
