/*
 * Dialog for entering or editing a dynamic report built from a report template. Opening runs
 * setValueWhenEdit (afterCreateNewData for new, afterLoadData for edit), which loads the template
 * and stores its model and business model ids in the page cache. getModelId and getBizModelId
 * later read those ids; setValueWhenEdit then fills the number, name and variable entries.
 * Clicking varvaltext opens the variable value selector through the VarValSettingHandler methods,
 * and the "VarValSel" close callback writes the choice back. Confirming validates, then saves the
 * entity directly when editing or returns a map to the parent when new.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * 新建、编辑动态报告信息
 */
public class AnalyseReportEditPlugin extends AbstractBasePlugin implements VarValSettingHandler {
    
    private static final String BTN_OK = "btn_ok";
    
    @Override
    public void registerListener(EventObject e) {
        // Toolbar items route to itemClick and the varvaltext control to click; without these the
        // OK button and the value selector do nothing.
        addItemClickListeners("toolbarap");
        addClickListeners("varvaltext");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        setValueWhenEdit();
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case BTN_OK:
                confirm();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ctlKey = ((Control)evt.getSource()).getKey();
        if ("varvaltext".equals(ctlKey)) {
            // This plugin is passed as the handler, so the selector reads model ids, user records
            // and dimension variables from the overrides below; the result returns in
            // closedCallBack.
            openVarValSelForm(this);
        }
    }
    
    @Override
    public Long getModelId() {
        // Valid only after setValueWhenEdit has stored the id; an absent entry makes parseLong
        // throw.
        return Long.parseLong(getPageCache().get("rpt_modelId"));
    }
    
    @Override
    public Long getBizModelId() {
        return Long.parseLong(getPageCache().get("rpt_bizModelId"));
    }
    
    private Long getRptTemplateId() {
        return Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("tempid"));
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Only the selector's action with data is handled; a close without return data leaves the
        // entries unchanged.
        if (returnData != null &&
                "VarValSel".equals(actionId)) {
            fillBackVarVal((ListSelectedRowCollection)returnData);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        dealPropChange(e);
    }
    
    /**
     * 确定提交按钮
     */
    private void confirm() {
        if (!validator()) {
            return;
        }
        // Edit mode writes the loaded entity itself, and only when something changed; new mode
        // saves nothing here and hands the values to the parent.
        if (this.isEdit()) {
            //更新表单和缓存(编辑状态)
            if (this.getModel().getDataChanged()) {
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            }
        } else {
            //返回信息(新增状态)
            this.getView().returnDataToParent(getReportData());
        }
        // Reset after either branch so the view closes with no pending changes flagged.
        this.getModel().setDataChanged(false);
        this.getView().close();
    }
    
    /**
     * 1.分析报告编码的格式、唯一性检查
     * 2.必填：变量、变量值等的检查提醒
     */
    private boolean validator() {
        // 检查报告编码的格式
        String number = (String)this.getModel().getValue("number");
        if (!AnalyseRptCommonService.numberFormatCheck(number, this.getView())) {
            return false;
        }
        // 检查新增时的编码唯一性
        String tempid = (String)this.getView().getFormShowParameter().getCustomParam("tempid");
        // Uniqueness is scoped to the template, so the same number may exist under other
        // templates. The check is skipped when editing because the number is locked.
        QFBuilder qf = new QFBuilder("rpttemp", "=", Long.valueOf(Long.parseLong(tempid)));
        qf.add("number", "=", number);
        if (!isEdit() && QueryServiceHelper.exists("eb_analysereport", qf.toArrays())) {
            this.getView().showTipNotification(ResManager.loadKDString("报告编码在该模板下已经存在", "AnalyseReportEditPlugin_0", "epm-eb-formplugin"));
            return false;
        }
        // 检查变量值的必填性
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("varentryentity");
        Map<Long, Long> varValMap = new HashMap<>(entryRows.size());
        List<String> emptyRowIndex = new ArrayList<>(entryRows.size());
        // Row numbers are 1-based for the message; e.g. empty values in rows 2 and 4 report "2,4".
        int index = 1;
        for (DynamicObject row : entryRows) {
            Long varValId = row.getLong("varvalid");
            if (isEmpty(varValId)) {
                emptyRowIndex.add(String.valueOf(index));
            }
            Long varId = row.getLong("varitem.id");
            // Keyed by variable id, so a repeated variable keeps its last row's value.
            varValMap.put(varId, varValId);
            index++;
        }
        if (emptyRowIndex.size() > 0) {
            this.getView().showTipNotification(ResManager.loadResFormat("行[%1]的变量值未设置", "AnalyseReportEditPlugin_1", "epm-eb-formplugin", new Object[]{String.join(",", emptyRowIndex)}));
            return false;
        }
        // 添加用户习惯存储
        AnalyseRptTmpUtil.getInstance().addVarValUserRecord(getRptTemplateId(), varValMap);
        return true;
    }
    
    /**
     * 获取编辑结果
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getReportData() {
        // The parent receives rptnumber, rptname and tempid, plus the selected variable values
        // added by addVarValInfo4Params for a new report.
        Map<String, Object> map = new HashMap<>(4);
        // 报告编码、名称获取
        map.put("rptnumber", this.getValue("number", null));
        map.put("rptname", this.getValue("name", null));
        map.put("tempid", this.getView().getFormShowParameter().getCustomParam("tempid"));
        // 变量对应的变量值信息保存
        if (!isEdit()) {
            AnalyseReportUtil.getInstance().addVarValInfo4Params(selValInfo(), map);
        }
        return map;
    }
    
    private boolean isEdit() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }
    
    /**
     * 编辑界面数据赋值(编辑数据赋值/新建时模板配置的变量及变量值赋值)
     */
    @SuppressWarnings("unchecked")
    private void setValueWhenEdit() {
        // 缓存模型及业务模型
        Long tempId = this.getRptTemplateId();
        // A missing template aborts opening with a KDBizException naming the id.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(tempId, "eb_analysereporttemplate");
        if (tempObj == null) {
            throw new KDBizException(ResManager.loadResFormat("获取模板对象失败:%1", "AnalyseReportEditPlugin_2", "epm-eb-formplugin", new Object[]{tempId}));
        }
        // Must precede initVarEntry(getModelId()) below and any handler call, because those parse
        // these cached strings.
        this.getPageCache().put("rpt_modelId", tempObj.getString("model.id"));
        this.getPageCache().put("rpt_bizModelId", tempObj.getString("bizmodel.id"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When editing, name and description come from the bound entity and the number is locked;
        // when new, values come from the opener's custom parameters.
        if (isEdit()) {
            // 名称，描述赋值(交给页面元素绑定数据对象处理)
            // 编码只读不可编辑
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
        } else {
            // 编码赋值 编码不可编辑
            IDataModel iDataModel = this.getModel();
            Object number = customParams.get("rptnumber");
            // A number passed by the opener is fixed; without one the user types it, and
            // loadUserRecord stays true.
            if (notEmpty(number)) {
                iDataModel.setValue("number", number);
                this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            }
            // 名称赋值
            Object name = customParams.get("rptname");
            if (notEmpty(name)) {
                iDataModel.setValue("name", name);
            }
            // 分析器传入的变量及变量值数据赋值
            Map<String, List<MemberVarValObj>> varValInfo = AnalyseReportUtil.getInstance()
                    .getVarValInfoFromParam(customParams);
            // Variable values sent by the analyser prefill the entry; with none, the tips field is
            // hidden.
            if (notEmpty(varValInfo)) {
                // 初始化变量信息(结果返回给一个父级模板，父级模板通过获取变量及变量值生成动态报告)
                this.initVarEntry(varValInfo);
            } else {
                // 变量及变量值没有则不展示该提示信息
                this.getView().setVisible(false, new String[]{"tips"});
            }
        }
        // isReadOnly "1" locks the name and the entries and hides the OK button, so the dialog can
        // only be viewed and closed.
        if ("1".equals(customParams.get("isReadOnly"))) {
            // 报告名称分录编辑只读处理
            this.getView().setEnable(Boolean.FALSE, new String[]{"name"});
            // 调用处设置为只读编辑,隐藏确定按钮,不展示多行属性提示
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_OK});
            // 设置变量及变量值分录信息
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"varentryentity"});
            this.getView().setVisible(false, new String[]{"tips"});
        }
        // 初始化变量及变量值分录信息
        this.initVarEntry(getModelId());
        // 设置分录字段超出多行属性提醒
        this.getModel()
                .setValue("tips", ResManager.loadKDString("修改变量赋值后，需要重新点击【生成报告】才能更新报告内容。", "AnalyseReportEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        // Clears the flag after the programmatic filling so that getDataChanged in confirm
        // reflects only user edits.
        this.getModel().setDataChanged(false);
    }
    
    /**
     * 初始化变量值分录信息(变量及变量值信息)
     */
    private void initVarEntry(Map<String, List<MemberVarValObj>> varValObjs) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // 变量信息：模板对应的变量信息
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("varentryentity");
        // buildVarEntryRows fills the model's own entry collection from the map.
        AnalyseReportUtil.getInstance().buildVarEntryRows(varValObjs, entryRows, modelCacheHelper);
    }
    
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Existing reports come through here rather than afterCreateNewData, so both paths share
        // the same initialisation.
        this.setValueWhenEdit();
    }
    
    @Override
    public Map<Long, Long> getVarValUserRecord() {
        // Remembered selections are used only while no number is set; otherwise an empty map is
        // returned.
        if (this.loadUserRecord()) {
            return AnalyseRptTmpUtil.getInstance().getVarValUserRecord(getRptTemplateId());
        }
        return new HashMap<>(1);
    }
    
    @Override
    public Map<Long, Set<Long>> getDimVarInfo() {
        // 获取关联的维度中引用到的表达式变量
        Long rptTemplateId = getRptTemplateId();
        Set<Long> refDimGroupIds = AnalyseRptTmpUtil.getInstance().getRefDimGroupIds(rptTemplateId, 1);
        return AnalyseReportUtil.getInstance().getDimGroupVarInfos(refDimGroupIds);
    }
    
    @Override
    public boolean loadUserRecord() {
        // True for a new report opened without an rptnumber, since edit mode and prefilled numbers
        // leave the field set.
        return isEmpty(getModel().getValue("number"));
    }
}
