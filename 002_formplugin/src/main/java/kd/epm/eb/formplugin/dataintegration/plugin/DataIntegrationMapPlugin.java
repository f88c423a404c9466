/*
 * Edits one dimension member mapping scheme. The visible grid ENTRYENTITY holds the mapping rows,
 * and the persisted sub-entry ENTRY holds the same rows as
 * souname/sounumber/objname/objnumber/status. On binding, saved ENTRY rows are copied into the
 * grid and the layout is switched by the mapping type. On save, chcekData validates the form,
 * setEntryData copies the grid back into ENTRY, the scheme is created or updated, and its
 * referenced members are sent to a member-quote business service. Member selection, Excel import
 * and view changes each open a dialog whose answer arrives in a later callback, so the page cache
 * carries state between requests: the selected row, the serialized import list, the previous view
 * id, the loaded and saved scheme numbers, the dimension number and the "0"/"1" type flag.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dataintegration.entity.DataIntegrationMemberMapObj;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 数据集成维度成员映射关系表单插件
 */
public class DataIntegrationMapPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, EbMembPerm
{
    private  static  final String TOOLBARID = "toolbarap";
    /**
     * Key of the editable grid the user works in; it is rebuilt from, and written back to, the
     * persisted ENTRY sub-entry.
     */
    private  static  final String ENTRYENTITY = "entryentity";
    /**
     * Dimension number for which chcekData skips its final rule that every row has a distinct
     * source code.
     */
    private  static  final String METRIC = "Metric";//指标
    /**
     * Base data field holding the mapped dimension; it is the target dimension for input mappings
     * and the source dimension for output mappings.
     */
    private  static  final String DIMTARGET = "dimtarget";
    private  static  final String DIMVIEW = "dimview";
    private  static  final String DATASET = "dataset"; //数据集
    
    /**
     * Value of the TYPE field for an input mapping. It is also the page cache key under which
     * alterViewInput and alterViewOutput store "0" or "1" for getTypeState.
     */
    public  static  final String INPUT = "input";
    public  static  final String TYPE = "type";
    /**
     * TYPE value for an output mapping; in that layout the grid uses the aim columns as the source
     * side and the goal columns as the target side.
     */
    public  static  final String OUTPUT = "output";
    /**
     * Persisted sub-entry of the scheme; each row stores one mapping as source name/number, object
     * name/number and status.
     */
    public  static  final String ENTRY = "entry";
    
    /**
     * Callback id of the confirm shown when the view changes while the grid has rows;
     * confirmCallBack routes it to confirmCallBack_dimView.
     */
    public  static  final String CALLBACK_CLEAR_ENTRY = "CALLBACK_CLEAR_ENTRY";
    /**
     * Page cache key for the id of the view selected before the last change, so that a No answer
     * can put it back.
     */
    public  static  final String CACHE_DIM_VIEW_OLD = "CACHE_DIM_VIEW_OLD";
    
    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Toolbar clicks are routed to itemClick and clicks on aimname to click(). The three base data
     * fields get this plugin as their F7 listener so beforeF7Select can narrow their lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARID, "advcontoolbarap");
        this.addClickListeners("aimname");
        this.addItemClickListeners("btn_addrow", "btn_delrow", "btn_import", "btn_export");
        BasedataEdit f7 = getControl(DIMTARGET);
        BasedataEdit dimViewF7 = getControl(DIMVIEW);
        BasedataEdit datasetF7 = getControl("dataset");
        f7.addBeforeF7SelectListener(this);
        dimViewF7.addBeforeF7SelectListener(this);
        datasetF7.addBeforeF7SelectListener(this);
    }
    
    /**
     * 弹出维度的过滤
     * */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String key = e.getProperty().getName();
        Long modelId = getmodelId();
        switch (key) {
            case DIMTARGET: {
                List<QFilter> qFilters = new ArrayList<>(10);
                // With no model id, the filter falls back to the id of the modelid field's object;
                // otherwise the resolved id is used directly.
                if (modelId == null || modelId == 0) {
                    DynamicObject model = (DynamicObject) getModel().getValue("modelid");
                    qFilters.add(new QFilter("model", "=", model.getLong("id")));
                } else {
                    qFilters.add(new QFilter("model", "=", modelId));
                }
                // On the newer budget form, the internal company dimension cannot be chosen here.
                if(isNewEbForm()){
                    // 集成中 去掉内部公司维度
                    qFilters.add(new QFilter("number", "!=", SysDimensionEnum.InternalCompany.getNumber()));
                }
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                break;
            }
            // Views are narrowed to the current model and to the dimension chosen in dimtarget, so
            // the dimension must be picked before the view.
            case DIMVIEW: {
                DynamicObject dimTarget = (DynamicObject) getModel().getValue(DIMTARGET);
                ListFilterParameter filterParameter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
                filterParameter.getQFilters().add(new QFilter("model", "=", modelId));// 过滤模型
                filterParameter.getQFilters().add(new QFilter("dimension", "=", dimTarget.getLong("id")));// 过滤维度
                break;
            }

            // Datasets are limited to those of the current model.
            case ("dataset"):{
                QFBuilder qfb = new QFBuilder();
                qfb.add("model", "=", modelId);
                showParameter.setListFilterParameter(new ListFilterParameter(qfb.getFilters(), null));
                break;
            }
        }
    }
    
    /**
     * Handles two dialogs. "aimname" comes from the member picker opened in click().
     * "import_close" comes from the import form opened in importExcel.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if("aimname".equals(actionId)){
            //引入维度成员被映射的目标拉单选框
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection)e.getReturnData();
            // click() stored the index of the first selected grid row under "selectRows"; this
            // callback needs it because the picker's return data carries no row index.
            String selectRows = this.getPageCache().get("selectRows");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, Integer.parseInt(selectRows));
            // Only the first returned member is used. An empty or null selection clears both the
            // aim name and the aim number of that row.
            if(selectedRow != null && !selectedRow.isEmpty()){
                ListSelectedRow primaryKeyValue = selectedRow.get(0);
                entryRowEntity.set("aimname", primaryKeyValue.getName());
                entryRowEntity.set("aimnumber", primaryKeyValue.getNumber());
            }else{
                entryRowEntity.set("aimname", null);
                entryRowEntity.set("aimnumber", null);
            }
            // The cells were written on the row entity directly rather than through setValue, so
            // the grid is refreshed explicitly.
            this.getView().updateView(ENTRYENTITY);
        } else if ("import_close".equals(actionId)) {
            List<DataIntegrationMemberMapObj> mapObjList = (List<DataIntegrationMemberMapObj>) e.getReturnData();
            // A null return (the import form closed without data) leaves the grid untouched.
            if (mapObjList != null) {
                // With no source code clash, the import is merged at once. A clash first asks the
                // user whether existing rows may be overwritten.
                boolean result = checkHasSameSourceNumber(mapObjList);
                if (!result) {
                    refreshDataEntity(mapObjList);
                    getView().showSuccessNotification(ResManager.loadKDString("引入成功", "DataModelImportBillPlugin_6", "epm-eb-budget"));
                } else {
                    // The list is serialized into the page cache because the confirm answer
                    // arrives in a later request, in confirmCallBack.
                    getPageCache().put("cover_data", SerializationUtils.serializeToBase64(mapObjList));
                    String str = ResManager.loadKDString("已有数据与新引入数据存在相同编码的情况，是否直接覆盖原数据？",
                            "DataIntegration_Import_0", "epm-eb-budget");
                    this.getView().showConfirm(str, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isCover", this));
                }
            }
        }
    }

    /**
     * "isCover" finishes a pending import, and CALLBACK_CLEAR_ENTRY finishes a view change; other
     * callback ids are ignored.
     */
    @Override
    public void confirmCallBack( MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "isCover":
                // Only a "Yes" result merges the cached import list; any other answer drops the
                // import and keeps the grid as it was.
                if (StringUtils.equals(evt.getResultValue(), "Yes")) {
                    List<DataIntegrationMemberMapObj> mapObjList = (List<DataIntegrationMemberMapObj>) SerializationUtils
                            .deSerializeFromBase64(getPageCache().get("cover_data"));
                    refreshDataEntity(mapObjList);
                    getView().showSuccessNotification(
                            ResManager.loadKDString("引入成功", "DataModelImportBillPlugin_6", "epm-eb-budget"));
                }
                break;
            case CALLBACK_CLEAR_ENTRY: {
                confirmCallBack_dimView(evt);
                break;
            }
            default:
                break;
        }
    }

    /** 编辑参数页面时， 切换视图弹出框确认 */
    protected void confirmCallBack_dimView(MessageBoxClosedEvent evt) {
        if (evt.getResult() == MessageBoxResult.Yes) {
            getModel().deleteEntryData(ENTRYENTITY);
        } else {
            //恢复旧视图
            String dimViewId = this.getPageCache().get(CACHE_DIM_VIEW_OLD);
            // When the view field was empty before the change, no id was cached and the new view
            // simply stays.
            if (StringUtils.isNotEmpty(dimViewId)) {
                // beginInit and endInit stop this programmatic restore from raising
                // propertyChanged again, which would ask the same question once more.
                getModel().beginInit();
                getModel().setValue(DIMVIEW, IDUtils.toLong(dimViewId));
                getView().updateView(DIMVIEW);
                getModel().endInit();
            }
        }
    }

    /**
     * 检查当前引入数据是否在表体存在相同源编码的行，如果存在返回true，否则返回false
     */
    private boolean checkHasSameSourceNumber(List<DataIntegrationMemberMapObj> mapObjList) {
        IDataModel dataModel = this.getModel();
        // The full data entity is read so that every grid row is checked, not just one page of
        // rows.
        DynamicObject dataEntity = dataModel.getDataEntity(Boolean.TRUE);
        DynamicObjectCollection oldDataList = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        Set<String> oldNumbers = new HashSet<String>(16);
        for (DynamicObject dynamicObject : oldDataList) {
            oldNumbers.add(dynamicObject.getString("sourcenumber"));
        }
        for (DataIntegrationMemberMapObj dataIntegrationMemberMapObj : mapObjList) {
            if (oldNumbers.contains(dataIntegrationMemberMapObj.getSourcenumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges imported rows into the grid. An input mapping matches an existing row on the source
     * code alone, and an output mapping on the source and target codes together. A
     * matched row is overwritten in place, and the matched import item is removed from the list,
     * so only unmatched items are left for the append loop below. For example, 5 imported items of
     * which 2 match existing rows give 2 overwritten rows and 3 new rows.
     */
    private void refreshDataEntity(List<DataIntegrationMemberMapObj> mapObjList) {
        IDataModel dataModel = this.getModel();
        String type = (String) dataModel.getValue(TYPE);
        DynamicObject dataEntity = dataModel.getDataEntity(Boolean.TRUE);
        DynamicObjectCollection oldDataList = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        // update
        for (int i = 0; i < oldDataList.size(); i++) {
            DynamicObject row = oldDataList.get(i);
            if (INPUT.equals(type)) {
                String sourcenumber = row.getString("sourcenumber");
                String aimnumber = row.getString("aimnumber");
                // Each existing row consumes at most one import item because of the break. If two
                // imported items share a key, the first overwrites the row and the second is
                // appended later as a new row.
                for (Iterator<DataIntegrationMemberMapObj> ite = mapObjList.iterator(); ite.hasNext();) {
                    DataIntegrationMemberMapObj obj = ite.next();
                    if (obj.getSourcenumber().equals(sourcenumber)) {
                        dataModel.setValue("sourcenumber", obj.getSourcenumber(), i);
                        dataModel.setValue("sourcename", obj.getSourcename(), i);
                        dataModel.setValue("aimnumber", obj.getAimnumber(), i);
                        dataModel.setValue("aimname", obj.getAimname(), i);
                        dataModel.setValue("state", obj.getState(), i);
                        // 已覆盖直接删除
                        ite.remove();
                        break;
                    }
                }
            } else {
                String aimnumber = row.getString("aimnumber");
                String goalnumber = row.getString("goalnumber");
                for (Iterator<DataIntegrationMemberMapObj> ite = mapObjList.iterator(); ite.hasNext();) {
                    DataIntegrationMemberMapObj obj = ite.next();
                    // For output mappings an item must equal the row on both aimnumber and
                    // goalnumber; the same source mapped to another target is appended, not
                    // overwritten.
                    if (obj.getAimnumber().equals(aimnumber) && obj.getGoalnumber().equals(goalnumber)) {
                        dataModel.setValue("aimnumber", obj.getAimnumber(), i);
                        dataModel.setValue("aimname", obj.getAimname(), i);
                        dataModel.setValue("goalnumber", obj.getGoalnumber(), i);
                        dataModel.setValue("goalname", obj.getGoalname(), i);
                        dataModel.setValue("state", obj.getState(), i);
                        // 已覆盖直接删除
                        ite.remove();
                        break;
                    }
                }
            }
        }

        // 能覆盖的已覆盖完，覆盖不掉的直接加
        for (DataIntegrationMemberMapObj obj : mapObjList) {
            int newRowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            if (INPUT.equals(type)) {
                dataModel.setValue("sourcenumber", obj.getSourcenumber(), newRowIndex);
                dataModel.setValue("sourcename", obj.getSourcename(), newRowIndex);
                dataModel.setValue("aimnumber", obj.getAimnumber(), newRowIndex);
                dataModel.setValue("aimname", obj.getAimname(), newRowIndex);
                dataModel.setValue("state", obj.getState(), newRowIndex);
            } else {
                dataModel.setValue("aimnumber", obj.getAimnumber(), newRowIndex);
                dataModel.setValue("aimname", obj.getAimname(), newRowIndex);
                dataModel.setValue("goalnumber", obj.getGoalnumber(), newRowIndex);
                dataModel.setValue("goalname", obj.getGoalname(), newRowIndex);
                dataModel.setValue("state", obj.getState(), newRowIndex);
            }
        }
    }
    
    
    
    
    /**
     * The number is cached as loaded so that saveDimenMap can find the stored scheme even after
     * the user edits the number field.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        IDataModel model = this.getModel();
        //将编码暂存下来，为判重做准备
        getPageCache().put("number", (String)model.getValue("number"));
        DynamicObject dimTarget = (DynamicObject)this.getModel().getValue(DIMTARGET);  
        // isInit is true so that dimTargetChange keeps the view already saved with the scheme
        // instead of clearing it.
        dimTargetChange(dimTarget, true);
        alterBackfillData();
        // 是否被引用
        getView().setEnable(!hasRef(), new String[] {"dimview", "dataset"});
    }
    
    /**
     * Returns true when the scheme's id appears as fdimmembmapid in t_eb_integration_mapdim. Only
     * the existence of a row matters. An unsaved scheme with no id returns false without a query.
     */
    private boolean hasRef(){
        boolean check = false;
        Long id = (Long)this.getModel().getValue("id");
        if (IDUtils.isNotNull(id)) {
            String ref = "select fdimmembmapid from t_eb_integration_mapdim where fdimmembmapid = ?";
            DataSet ds = DB.queryDataSet("quryRef", BgBaseConstant.epm, ref, new Object[] {id});
            try {
                if (ds != null && ds.hasNext()) {
                    check = true;
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        return check;
    }
    
    /**
     * Runs only when the form was opened without the eb_integration_mapcat custom parameter.
     * saveDimenMap treats that case as editing an existing scheme. Each saved ENTRY row becomes a
     * grid row.
     */
    private void alterBackfillData(){
        
        Object mapcat = this.getView().getFormShowParameter().getCustomParam("eb_integration_mapcat");
        if(mapcat == null){
            String type = (String)this.getModel().getValue(TYPE);
            DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
            if(entry != null && entry.size() > 0){
                // All grid rows are created in one batch first and then filled by index. For
                // example, 3 entry rows give grid rows 0 to 2, filled in the same order.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, entry.size());
                int index = 0;
                for(DynamicObject dynamicObject: entry){
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
                    // For input mappings the saved source fills the sourcename/sourcenumber
                    // columns and the saved object fills aim. For output mappings the saved source
                    // fills aim and the saved object fills goal. This is the reverse of
                    // setEntryData.
                    if(INPUT.equals(type)){
                        rowEntity.set("sourcename", dynamicObject.getString("souname"));
                        rowEntity.set("sourcenumber", dynamicObject.getString("sounumber"));
                        rowEntity.set("aimname", dynamicObject.getString("objname"));
                        rowEntity.set("aimnumber", dynamicObject.getString("objnumber"));
                    }else{
                        rowEntity.set("aimname", dynamicObject.getString("souname"));
                        rowEntity.set("aimnumber", dynamicObject.getString("sounumber"));
                        rowEntity.set("goalname", dynamicObject.getString("objname"));
                        rowEntity.set("goalnumber", dynamicObject.getString("objnumber"));
                    }
                    rowEntity.set("state", dynamicObject.getString("status"));
                    index++;
                }
                // The layout switch also stores the "0"/"1" flag that getTypeState reads. It runs
                // only when saved rows exist.
                if(INPUT.equals(type)){
                    this.alterViewInput();
                } else{
                    this.alterViewOutput();
                }
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        // The model's changed flag is cleared on every close, whatever was edited.
        this.getModel().setDataChanged(false);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // A new dimension invalidates every mapped member, so the grid is reset to a single
            // empty row after the captions and the view and dataset fields are adjusted.
            case DIMTARGET:{
                //维度改变时，重新设置字段并清空表体
                DynamicObject dimTarget = (DynamicObject)e.getChangeSet()[0].getNewValue();
                dimTargetChange(dimTarget, false);
                getModel().deleteEntryData(ENTRYENTITY);
                getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
                this.getView().updateView(ENTRYENTITY);
                break;
            }
            // Changing the dataset also resets the grid to one empty row.
            case DATASET:
                getModel().deleteEntryData(ENTRYENTITY);
                getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
                this.getView().updateView(ENTRYENTITY);
                break;
            // Switching between input and output changes which columns are shown. clearModel then
            // clears the dimension and name and leaves one empty row, so no row keeps columns of
            // the other layout.
            case TYPE:{
                //切换输入映射与输出映射
                String type = (String)this.getModel().getValue(TYPE);
                if(OUTPUT.equals(type)){
                    //将输入映射的字段隐藏
                    this.alterViewOutput();
                }else{
                    this.alterViewInput();
                }
                
                this.clearModel();
                //将表体中的数据更新
                this.getView().updateView(ENTRYENTITY);
                break;
            }
            case DIMVIEW:{
                propertyChanged_dimView(e);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Caches the previous view id only when the old value was an object, so
     * confirmCallBack_dimView can restore it.
     */
    protected void propertyChanged_dimView(PropertyChangedArgs e) {
        ChangeData[] data = e.getChangeSet();
        if (data != null && data.length > 0 && (data[0].getOldValue() instanceof DynamicObject)) {
            getPageCache().put(CACHE_DIM_VIEW_OLD, ((DynamicObject) data[0].getOldValue()).getString("id"));
        }
        // The prompt is shown whenever the grid has any row, including the single empty row left
        // by a reset. With zero rows the new view is kept without asking.
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
        if (rowCount > 0) {
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACK_CLEAR_ENTRY, this);
            getView().showConfirm(ResManager.loadKDString("重新选择视图会清除当前的所有维度成员映射关系，是否继续？",
                    "DataIntegrationMapPlugin_19", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    callBack);
        }
    }
    
    /**
     * Used on the newer form for dimensions that map without a user-chosen view. The base view is
     * looked up by dimension number and set only when it exists and differs from the current one,
     * so an equal id causes no change on the view field.
     */
    private void setDefView4NewEb(String dimNum){
        Long oldViewId = (Long) this.getValue(DIMVIEW, "id");
        Long baseViewId = DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(getModelId(), dimNum);
        if(notEmpty(baseViewId) && !baseViewId.equals(oldViewId)){
            this.getModel().setValue(DIMVIEW, baseViewId);
        }
    }

    /**
     * Switches to the input layout: the dimension caption reads as the target dimension, the
     * source columns are shown and the goal columns are hidden. The flag "0" is stored so
     * getTypeState returns false.
     */
    private void alterViewInput(){
        //我们需要将维度改为目标字段
        BasedataEdit dimtarget = this.getControl(DIMTARGET);
        dimtarget.setCaption(new LocaleString(ResManager.loadKDString("目标维度", "DataIntegrationMapPlugin_0", "epm-eb-formplugin")));
        //将状态保留下来
        this.getPageCache().put(INPUT, "0");
        //源名称、源编码显示出来
        this.getView().setVisible(Boolean.TRUE, new String[]{"sourcename","sourcenumber"});
        //目标名称、目标编码隐藏起来
        this.getView().setVisible(Boolean.FALSE, new String[]{"goalname","goalnumber"});
        //将名称列标题改为名称(目标)
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // The third and fourth grid items are taken as the name and number columns; a different
        // column order would retitle other columns or fail the TextEdit cast.
        TextEdit nameItems = (TextEdit)entryGrid.getItems().get(2);
        nameItems.setCaption(new LocaleString(ResManager.loadKDString("名称(目标)", "DataIntegrationMapPlugin_1", "epm-eb-formplugin")));
        //将编码列标题改为编码(目标)
        TextEdit numberItems = (TextEdit)entryGrid.getItems().get(3);
        numberItems.setCaption(new LocaleString(ResManager.loadKDString("编码(目标)", "DataIntegrationMapPlugin_2", "epm-eb-formplugin")));
    }
    
    /**
     * 切换为输出映射的界面显示
     */
    private void alterViewOutput(){
        //我们需要将维度改为源字段
        BasedataEdit dimtarget = this.getControl(DIMTARGET);
        dimtarget.setCaption(new LocaleString(ResManager.loadKDString("源维度", "DataIntegrationMapPlugin_3", "epm-eb-formplugin")));
        //将状态保留下来
        this.getPageCache().put(INPUT, "1");
        //源名称、源编码隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"sourcename","sourcenumber"});
        //目标名称、目标编码显示出来
        this.getView().setVisible(Boolean.TRUE, new String[]{"goalname","goalnumber"});
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        //名称(源)
        TextEdit nameItems = (TextEdit)entryGrid.getItems().get(2);
        nameItems.setCaption(new LocaleString(ResManager.loadKDString("名称(源)", "DataIntegrationMapPlugin_4", "epm-eb-formplugin")));
        //编码(源)
        TextEdit numberItems = (TextEdit)entryGrid.getItems().get(3);
        numberItems.setCaption(new LocaleString(ResManager.loadKDString("编码(源)", "DataIntegrationMapPlugin_5", "epm-eb-formplugin")));
    }
    
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // btn_save is the only path that persists the scheme.
            case  "btn_save":{
                this.saveDimenMap();
                break;
            }
            case "btn_addrow":{
                getModel().createNewEntryRow(ENTRYENTITY);
                break;
            }
            // Deletes every selected row in one call. With no selection, only a tip is shown and
            // nothing is removed.
            case "btn_delrow":{
                EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                if(null == selectRows || selectRows.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "DataIntegrationMapPlugin_6", "epm-eb-formplugin"));
                    return;
                }
                getModel().deleteEntryRows(ENTRYENTITY, selectRows);
                break;
            }
            case "btn_import":{
                importExcel();
                break;
            }
            case "btn_export":{
                exportExcel();
                break;
            }
        }
    }
    
    /**
     * Checks the same preconditions as the member picker in click(). Then it opens the modal
     * epm_import form with DataIntegrationUploadPlugin attached. The list it returns is handled
     * under "import_close" in closedCallBack.
     */
    private void importExcel() {
        DynamicObject dimtarget = (DynamicObject) getModel().getValue(DIMTARGET);
        if (dimtarget == null) {
            // getTypeState true means an output mapping, where the dimension field plays the
            // source role, so the tip names the source dimension.
            if (getTypeState()) {
                getView().showTipNotification(ResManager.loadKDString("请选择源维度。", "DataIntegrationMapPlugin_7", "epm-eb-formplugin"));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择目标维度。", "DataIntegrationMapPlugin_8", "epm-eb-formplugin"));
            }
            return;
        }
        String dimNumber = dimtarget.getString("number");
        Long viewId = 0L;
        Long datasetId = 0L;
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        // Entity, change type, internal company and any dimension that is not a system dimension
        // need a view; the account dimension needs a dataset. Other system dimensions send 0 for
        // both ids.
        if (null == dimEnum || SysDimensionEnum.Entity == dimEnum || SysDimensionEnum.ChangeType == dimEnum
                || SysDimensionEnum.InternalCompany == dimEnum) {
            DynamicObject dimViewObj = (DynamicObject) getModel().getValue(DIMVIEW);
            if (dimViewObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择映射视图。", "DataIntegrationMapPlugin_9", "epm-eb-formplugin"));
                return;
            }
            viewId = dimViewObj.getLong("id");
        } else if (SysDimensionEnum.Account == dimEnum) {
            DynamicObject datasetObj = (DynamicObject) getModel().getValue(DATASET);
            if (datasetObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择科目数据集。", "DataIntegrationMapPlugin_10", "epm-eb-formplugin"));
                return;
            }
            datasetId = datasetObj.getLong("id");
        }

        // The import form receives the model, mapping type, dimension number and the view or
        // dataset id it needs to look up members.
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "epm_import");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getmodelId());
        showParameter.setCustomParam("type", getModel().getValue("type"));
        showParameter.setCustomParam("dimNumber", dimNumber);
        showParameter.setCustomParam("viewId", viewId);
        showParameter.setCustomParam("datasetId", datasetId);
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationUploadPlugin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "import_close"));
        getView().showForm(showParameter);

    }

    /**
     * 维度成员导出
     * */
    private void exportExcel() {
        // 导出当前已经设置好的维度成员映射
        String type = (String) getModel().getValue(TYPE);
        List<String[]> dataList = new ArrayList<String[]>(10);
        DynamicObject dataEntity = getModel().getDataEntity(Boolean.TRUE);
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(ENTRYENTITY)) {
            String[] data = null;
            // The state is exported as the localized enabled or disabled text rather than as a raw
            // value.
            String stateStr = row.getBoolean("state") ? ResManager.loadKDString("启用", "DataIntegrationMapPlugin_11", "epm-eb-formplugin")
                    : ResManager.loadKDString("禁用", "DataIntegrationMapPlugin_12", "epm-eb-formplugin");
            if (INPUT.equals(type)) {
                String sourcenumber = row.getString("sourcenumber");
                String sourcename = row.getString("sourcename");
                String aimnumber = row.getString("aimnumber");
                String aimname = row.getString("aimname");
                data = new String[] {sourcenumber, sourcename, aimnumber, aimname, stateStr};
            } else {
                String aimnumber = row.getString("aimnumber");
                String aimname = row.getString("aimname");
                String goalnumber = row.getString("goalnumber");
                String goalname = row.getString("goalname");
                data = new String[] {aimnumber, aimname, goalnumber, goalname, stateStr};
            }
            dataList.add(data);
        }
        String tempPath = "dataintegration/membermap.xlsx";
        // The file name carries the export day formatted as yyyyMMdd.
        String filename = ResManager.loadResFormat("数据集成成员映射_%1", "DataIntegrationMapPlugin_new_01", "epm-eb-formplugin", new Object[] {DateFormatUtils.format(new Date(), "yyyyMMdd")});
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, dataList, sheet);
        // The browser download is triggered only when the template write returned a URL.
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        }

    }

    /**
     * A click on aimname opens a single-select member picker for the first selected grid row. The
     * choice comes back in closedCallBack under "aimname".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("aimname".equals(key)) {
            // 打开维度成员单选
            EntryGrid control = (EntryGrid) getControl(ENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            // selectRows[0] assumes a selected row. Its index is kept in the page cache because
            // the picker's callback arrives in a later request.
            this.getPageCache().put("selectRows", String.valueOf(selectRows[0]));
            // 获得目标维度
            DynamicObject dimtarget = (DynamicObject) getModel().getValue(DIMTARGET);
            if (dimtarget == null) {
                if (getTypeState()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择源维度。", "DataIntegrationMapPlugin_7", "epm-eb-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择目标维度。", "DataIntegrationMapPlugin_8", "epm-eb-formplugin"));
                }
                return;
            }
            String dimNumber = dimtarget.getString("number");
            // 当前行已选择的成员编码
            String memberNum = (String) this.getModel().getValue("aimnumber", selectRows[0]);
            Long modelId = getmodelId();
            // When getmodelId yields no id, the id of the modelid field's object is used.
            if (IDUtils.isNull(modelId)) {
                DynamicObject model = (DynamicObject) getModel().getValue("modelid");
                modelId = model.getLong("id");
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "aimname");
            long viewId = 0L;
            long datasetId = 0L;
            // 实体、变动类型、内部公司维度需选择视图，科目维度需选择数据集
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
            // A dimension with no system enum is treated like entity, change type and internal
            // company and needs a view.
            if (null == dimEnum || SysDimensionEnum.Entity == dimEnum || SysDimensionEnum.ChangeType == dimEnum
                    || SysDimensionEnum.InternalCompany == dimEnum) {
                // 视图为空时给出提示
                DynamicObject dimViewObj = (DynamicObject) getModel().getValue(DIMVIEW);
                if (dimViewObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择映射视图。", "DataIntegrationMapPlugin_9", "epm-eb-formplugin"));
                    return;
                }
                viewId = dimViewObj.getLong("id");
            } else if (SysDimensionEnum.Account == dimEnum) {
                DynamicObject datasetObj = (DynamicObject) getModel().getValue(DATASET);
                if (datasetObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择科目数据集。", "DataIntegrationMapPlugin_10", "epm-eb-formplugin"));
                    return;
                }
                datasetId = datasetObj.getLong("id");
            }
            // 单选F7参数
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setViewId(viewId);
            // A dataset id is sent only for the account dimension. Its business model is resolved
            // from the dataset so the picker can scope members to it.
            if (IDUtils.isNotNull(datasetId)) {
                f7Param.setDatasetId(datasetId);
                f7Param.setBusModelId(DatasetServiceHelper.getBusModelIdByDataset(datasetId));
            }
            if (StringUtils.isNotEmpty(memberNum)) {
                // The member is looked up by dimension, view and code in the model cache. A code
                // not found there simply preselects nothing.
                Member member = getIModelCacheHelper().getMember(dimNumber, viewId, memberNum);
                if (member != null) {
                    f7Param.setSelectId(member.getId());
                }
            }
            // The view cannot be switched inside the picker, only leaf members can be picked, the
            // tree is not cut and permission is not checked.
            f7Param.setEnableView(false);

            // 树形参数
            f7Param.setOnlySelLeaf(true);
            f7Param.setCutTree(false);
            f7Param.setVerifyPermission(false);
            NewF7Utils.openF7(getView(), f7Param, closeCallBack);
        }
    }
    
    /**
     * @Description 获取类型输入输出换状态，输入映射为false,输出映射为true
     * @return
     */
    private boolean getTypeState(){
        if("1".equals(this.getPageCache().get(INPUT))){
            return true;
        }
        return false;
    }
    
    /**
     * @Description 清空维度和表体数据
     */
    private void clearModel(){
        getModel().setValue(DIMTARGET, null);
        getModel().setValue("name", null);
        getModel().deleteEntryData(ENTRYENTITY);
        getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
    }
    
    /**
     * 维度改变时的处理
     * 1、目标维度改变时，请按情况隐藏视图字段
     * 2、维度改变，字段标题应当发生变化 如输出映射：[源维度]+编码（源）,[源维度]+名称（源）
     * @param dimTarget 选择的维度
     * @param isInit 是否为初始化绑定数据
     */
    private void dimTargetChange(DynamicObject dimTarget, boolean isInit){
        this.getView().setVisible(false, new String[] {DIMVIEW});
        if (dimTarget != null) {
            // 选择的目标维度不为空，需要改变表体中目标编码、名称字段标题
            EntryGrid control = (EntryGrid) getControl(ENTRYENTITY);
            String value = (String) getModel().getValue(TYPE);
            String numberText;
            String nameText;
            if (OUTPUT.equals(value)) {
                numberText = ResManager.loadKDString("编码(源)", "DataIntegrationMapPlugin_5", "epm-eb-formplugin");
                nameText = ResManager.loadKDString("名称(源)", "DataIntegrationMapPlugin_4", "epm-eb-formplugin");
            } else {
                numberText = ResManager.loadKDString("编码(目标)", "DataIntegrationMapPlugin_2", "epm-eb-formplugin");
                nameText = ResManager.loadKDString("名称(目标)", "DataIntegrationMapPlugin_1", "epm-eb-formplugin");
            }
            // Column headers become the dimension name plus the role suffix; for an output mapping
            // over a dimension named Account the number header reads Account followed by the
            // source number text.
            control.setColumnProperty("aimnumber", "header", new LocaleString(dimTarget.getString("name") + numberText));
            control.setColumnProperty("aimname", "header",
                    new LocaleString(dimTarget.getString("name") + nameText));
            //将维度存进去
            this.getPageCache().put("dimSion", dimTarget.getString("number"));
            
            String dimNumber = dimTarget.getString("number");
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
            // 除实体、变动类型、内部公司外的系统维度不需要选择视图
            if (dimEnum != null && SysDimensionEnum.Entity != dimEnum && SysDimensionEnum.ChangeType != dimEnum
                    && SysDimensionEnum.InternalCompany != dimEnum) {
                this.getModel().setValue(DIMVIEW, null);
            } else if (isNewEbForm() && SysDimensionEnum.Entity != dimEnum) {
                // 新版中非实体维度使用默认视图
                setDefView4NewEb(dimNumber);
            } else {
                this.getView().setVisible(true, new String[] {DIMVIEW});
                // During initial binding the saved view is kept; on a user change of dimension the
                // view is cleared so one from the new dimension must be chosen.
                if (!isInit) {
                    this.getModel().setValue(DIMVIEW, null);
                }
            }
            // Only the account dimension uses a dataset. On the newer form a default is filled in,
            // while any other dimension clears the dataset, even during binding.
            if (SysDimensionEnum.Account == dimEnum) {
                this.getView().setVisible(true, new String[] {DATASET});
                if (isNewEbForm()) {
                    setBgDefaultBM(DATASET, false);
                }
            } else {
                this.getModel().setValue(DATASET, null);
                this.getView().setVisible(false, new String[] {DATASET});
            }
        }
        
    }
    
    
    @Override
    public Long getModelId(){
        return getmodelId();
    }
    
    /**
     * @Description 获取模型id
     * @return
     */
    private Long getmodelId(){
        Object modelObj = getModel().getValue("modelid");
        if(modelObj != null){
            return ((DynamicObject)modelObj).getLong("id");
        }else{
            return (Long)this.getView().getFormShowParameter().getCustomParam("modelid");
        }
    }
    
    /**
     * 保存维度成员映射
     */
    private void saveDimenMap(){
        // 检查数据
        if(chcekData()){
            Object mapcat = this.getView().getFormShowParameter().getCustomParam("eb_integration_mapcat");
            
            // 新增时校验编码唯一并创建方案，否则更新已有方案
            String saveNumber = getPageCache().get("saveNumber");
            // A grid with no rows is refused before either path runs.
            if (getModel().getEntryEntity(ENTRYENTITY).isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("维度成员映射不能为空", "DataIntegrationMapPlugin_20", "epm-eb-formplugin"));
                return;
            }
          if(mapcat == null || (StringUtils.isNotEmpty(saveNumber))){
              DynamicObject mapcat1 = (DynamicObject)this.getModel().getValue("mapcat");
              DynamicObject modelid = (DynamicObject)this.getModel().getValue("modelid");
              // The stored scheme is found by model, mapping category and number. After a first
              // save the number last saved is used; otherwise it is the number cached when the
              // form was bound, so an edited number still finds the record.
              QFilter ctIdQf = new QFilter("modelid", "=", modelid.getLong("id"));
              ctIdQf.and(new QFilter("mapcat", "=", mapcat1.getLong("id")));
              if (StringUtils.isNotEmpty(getPageCache().get("saveNumber"))) {
                  ctIdQf.and(new QFilter("number", "=", getPageCache().get("saveNumber")));
              } else {
                  ctIdQf.and(new QFilter("number", "=", getPageCache().get("number")));
              }
              DynamicObject[] integrationMaps = BusinessDataServiceHelper.load("eb_integration_map", selectFilter(), ctIdQf.toArray());
              for (DynamicObject doc : integrationMaps) {
                  String number = doc.getString("number");
                  // 维度映射方案编码唯一
                  if (!number.equals((String)this.getModel().getValue("number"))) {
                      checkNumber((String)this.getModel().getValue("number"));
                  }
                  doc.set("number", this.getModel().getValue("number"));
                  doc.set("name", this.getModel().getValue("name"));
                  doc.set("dimview", this.getModel().getValue("dimview"));
                  doc.set("dimsource", this.getModel().getValue("dimsource"));
                  doc.set("dimtarget", this.getModel().getValue("dimtarget"));
                  doc.set("dataset", this.getModel().getValue("dataset"));
                  doc.set("type", this.getModel().getValue("type"));
                  doc.set("modifier", UserUtils.getUserId());
                  doc.set("modifytime", TimeServiceHelper.now());
                  doc.set("modelid", this.getModel().getValue("modelid"));
                  // ENTRY is rebuilt from the grid just before it is copied onto the loaded
                  // scheme, so the saved rows match what the user sees.
                  setEntryData();
                  DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
                  doc.set(ENTRY, entryEntity);
                  List<DynamicObject> dynamicObjec = new ArrayList<DynamicObject>(entryEntity.size());
                  dynamicObjec.add(doc);
                  SaveServiceHelper.save(dynamicObjec.toArray(new DynamicObject[]{}));
                  // 处理成员引用
                  saveMemberQuote(doc);
                  // The number just saved is cached, so the next save queries under the new
                  // number.
                  getPageCache().put("saveNumber", doc.getString("number"));
              }
              this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataIntegrationMapPlugin_14", "epm-eb-formplugin"));
              getModel().setDataChanged(false);
          }else{
              String schemeName = (String)this.getModel().getValue("number");
              // A new scheme fails with an exception when its number already exists in the model.
              checkNumber(schemeName); 
              DynamicObject dob = BusinessDataServiceHelper.newDynamicObject("eb_integration_map");
              dob.set("name", this.getModel().getValue("name"));
              dob.set("number", schemeName);
              dob.set("dimview", this.getModel().getValue("dimview"));
              dob.set("dimsource", this.getModel().getValue("dimsource"));
              dob.set("dimtarget", this.getModel().getValue("dimtarget"));
              dob.set("type", this.getModel().getValue("type"));
              dob.set("creator", UserUtils.getUserId());
              dob.set("createtime", TimeServiceHelper.now());
              dob.set("modifier", UserUtils.getUserId());
              dob.set("modifytime", TimeServiceHelper.now());
              dob.set("modelid", this.getmodelId());
              dob.set("dataset", this.getModel().getValue("dataset"));
              // The mapping category comes from the custom parameter that selected this path.
              dob.set("mapcat", this.getView().getFormShowParameter().getCustomParam("eb_integration_mapcat"));
              setEntryData();
              DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);
              dob.set(ENTRY, entry);
              List<DynamicObject> dynamicObjec = new ArrayList<DynamicObject>(16);
              dynamicObjec.add(dob);
              SaveServiceHelper.save(dynamicObjec.toArray(new DynamicObject[]{}));
              // 处理成员引用
              saveMemberQuote(dob);
              // The new scheme number is returned to the parent form.
              this.getView().returnDataToParent(schemeName);
              //将参数去掉，确保再次保存走更新流程
              this.getView().getFormShowParameter().setCustomParam("eb_integration_mapcat", null);
              this.getPageCache().put("saveNumber", schemeName);
              this.getModel().setValue("mapcat", mapcat);
              this.getModel().setValue("modelid", getmodelId());
              
              this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataIntegrationMapPlugin_14", "epm-eb-formplugin"));
          }
        }else{
            // chcekData returned false: a row has a blank cell, no dimension is chosen, or source
            // codes are not distinct.
            this.getView().showTipNotification(ResManager.loadKDString("有数据未填写完整或存在相同的编码行。", "DataIntegrationMapPlugin_15", "epm-eb-formplugin"));
        }
        
    }

    /**
     * Registers which members of the mapped dimension the scheme uses. It returns without a
     * service call when the scheme has no model id, no dataset, no dimension or no entry rows; a
     * scheme for a dimension other than account, which has no dataset, records none.
     */
    private void saveMemberQuote(DynamicObject mapObj) {
        if(mapObj == null){
            return;
        }
        
        Long modelId = null;
        Long datasetId = null;
        
        // The model and dataset may be held as raw ids or as objects, depending on how the scheme
        // was built, so both forms are accepted.
        Object modelValue = mapObj.get("modelid");
        if(modelValue instanceof Long){
            modelId = (Long) modelValue; 
        } else if (modelValue instanceof DynamicObject){
            modelId = ((DynamicObject) modelValue).getLong("id");
        }
        Object datasetValue = mapObj.get("dataset");
        if(datasetValue instanceof Long){
            datasetId = (Long) datasetValue; 
        } else if (datasetValue instanceof DynamicObject){
            datasetId = ((DynamicObject) datasetValue).getLong("id");
        }
        if(modelId == null || datasetId == null){
            return;
        }
        
        DynamicObject dimensionObj = mapObj.getDynamicObject(DIMTARGET);
        if(dimensionObj == null){
            return;
        }
        Long dimensionId = dimensionObj.getLong("id");
        
        List<MemberQuoteDao> quotes = new LinkedList<MemberQuoteDao>();
        
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        
        DynamicObjectCollection entries = mapObj.getDynamicObjectCollection(ENTRY);
        if(entries == null || entries.isEmpty()){
            return;
        }
        
        Dimension dimension = modelCache.getDimension(dimensionId);
        
        Set<Long> memberIds = new LinkedHashSet<Long>();
        for(DynamicObject entryRow : entries){
            // The budget-side code is used. For output mappings that is the stored source code;
            // for input mappings it is the stored object code. Codes not found in the cached
            // dimension are skipped, and the set drops duplicates while keeping order.
            Member member = dimension.getMember(entryRow.getString(OUTPUT.equals(mapObj.getString(TYPE)) ? "sounumber" : "objnumber"));
            if(member != null){
                memberIds.add(member.getId());
            }
        }
        // One reference record is built per scheme, keyed by model, dataset and dimension, with
        // the Integration_Mapping resource type and the scheme's id.
        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memberIds, MemberQuoteResourceEnum.Integration_Mapping, mapObj.getLong("id")));
        
        if(quotes != null && quotes.size() > 0){
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
        
    }

    /**
     * 维度映射方案编码唯一
     * */
    private void checkNumber(String schemeName) {
        QFilter ctIdQf = new QFilter("modelid", "=", getmodelId());
        ctIdQf.and(new QFilter("number", "=", schemeName));
        boolean ebDimension = QueryServiceHelper.exists("eb_integration_map", ctIdQf.toArray());
        if(ebDimension){
            throw new KDBizException(ResManager.loadKDString("保存失败，方案编码已存在。", "DataIntegrationMapPlugin_16", "epm-eb-formplugin"));
        }
        
    }

    /**
     * 将表体数据写入子表entry
     */
    private void setEntryData() {
        this.getModel().deleteEntryData(ENTRY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity.isEmpty()){
            return;
        }
        // The target rows are created in one batch and filled by the same index as the grid rows.
        this.getModel().batchCreateNewEntryRow(ENTRY, entryEntity.size());
        int index = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject entry = this.getModel().getEntryRowEntity(ENTRY, index);
            //判断是否为输入映射，或输出映射
            if(this.getTypeState()){
                //输出映射：源为aimname/aimnumber，目标为goalname/goalnumber
                entry.set("souname", dynamicObject.getString("aimname"));
                entry.set("sounumber", dynamicObject.getString("aimnumber"));
                entry.set("objname", dynamicObject.getString("goalname"));
                entry.set("objnumber", dynamicObject.getString("goalnumber"));
            }else{
                //输入映射：源为sourcename/sourcenumber，目标为aimname/aimnumber
                entry.set("souname", dynamicObject.getString("sourcename"));
                entry.set("sounumber", dynamicObject.getString("sourcenumber"));
                entry.set("objname", dynamicObject.getString("aimname"));
                entry.set("objnumber", dynamicObject.getString("aimnumber"));
            }
            // The state column is stored as its string form in status.
            entry.set("status", dynamicObject.getString("state"));
            index += 1;
        }
    }
    
    /**
     * @Description 控制保存时的弹框提示
     * @return
     */
    private boolean chcekData(){
        String number = NumberCheckUtils.checkNumberRule((String)this.getModel().getValue("number"));
        if(StringUtils.isEmpty(number)){
            boolean ret;
            // 名称、目标维度不能为空
            String name = (String)this.getModel().getValue("name");
            DynamicObject dimtarget = (DynamicObject)this.getModel().getValue(DIMTARGET);
            if (org.apache.commons.lang3.StringUtils.isBlank(name)) {
                throw new KDBizException(ResManager.loadKDString("请输入名称。","DataIntegrationPlugin_8", "epm-eb-formplugin"));
            }
            if (dimtarget == null) {
                return Boolean.FALSE;
            }
            // 表体源编码、目标编码必须填写，且不能重复
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            Set<String> source = new HashSet<String>(entryEntity.size());
            Set<String> target = new HashSet<String>(entryEntity.size());
            ret = true;
            for (DynamicObject dynamicObject : entryEntity) {
                String sourcenumber = null;
                String sourcename = null;
                // For output mappings the goal columns act as the "source" pair checked here,
                // while the aim columns are the other side in both layouts.
                if (this.getTypeState()) {
                    sourcenumber = dynamicObject.getString("goalnumber");
                    sourcename = dynamicObject.getString("goalname");
                } else {
                    sourcenumber = dynamicObject.getString("sourcenumber");
                    sourcename = dynamicObject.getString("sourcename");
                }
                String aimnumber = dynamicObject.getString("aimnumber");
                String aimname = dynamicObject.getString("aimname");
                // 判断名称及编码不能为空
                boolean anyBlank = org.apache.commons.lang3.StringUtils.isAnyBlank(sourcenumber, sourcename, aimnumber, aimname);
                if (anyBlank) {
                    ret = false;
                    break;
                }
                // 判断源编码是否重复
                if (!source.add(sourcenumber)) {
                    throw new KDBizException(ResManager.loadResFormat("编码%1重复。", "DataIntegrationPlugin_9", "epm-eb-formplugin", new Object[] {sourcenumber}));
                }
                // 判断目标编码是否重复
                if (!target.add(aimnumber)) {
                    throw new KDBizException(ResManager.loadResFormat("编码%1重复。", "DataIntegrationPlugin_9", "epm-eb-formplugin", new Object[] {aimnumber}));
                }
            }
            // 非指标维度时，源编码数量需与行数一致
            String dimSion = getPageCache().get("dimSion");
            if (getPageCache().get("dimSion") == null) {
                DynamicObject dimtar = (DynamicObject) this.getModel().getValue("dimtarget");
                dimSion = dimtar.getString("number");
            }
            // Outside the metric dimension the result becomes whether every row added a source
            // code. Since repeats already threw, this is false only after a blank row stopped the
            // loop. For example, 4 rows with the third blank leave 2 codes, 2 does not equal 4,
            // and the result is false.
            if (!METRIC.equals(dimSion)) {
                ret = source.size() == entryEntity.size();
            }
            return ret;
        }else{
           throw new KDBizException(number);
        }
        
    }
    
    /**
     * @Description 构建查询
     * @return
     */
    private String selectFilter(){
        return "name,"
                +"number,"//编码
                +"dimsource,"//源维度
                +"dimtarget,"//目标维度
                +"dataset,"
                +"dimview,"//映射视图
                +"type,"//映射类型
                +"creator,"
                +"createtime,"
                +"modifier,"
                +"modifytime,"//修改时间
                +"modelid,"//模型
                +"mapcat,"//映射方案
                +"entry.id,"//子表id
                +"entry.seq,"//行号
                +"entry.souname,"//源名称
                +"entry.sounumber,"//源编码
                +"entry.objname,"//目标名称
                +"entry.objnumber,"//目标编码
                +"entry.status";//状态
    }
}
