/*
 * Lists version copy execution records for one model, with model selection, refresh and cancel.
 * The selected model id is kept in the page cache under "model" and drives the list filter, the
 * stale-record check in updateStatus, and whether the business-model and org-view columns are
 * hidden. A custom data provider fills the entity text column from each record's entity entries.
 * Refreshing and changing the model both run updateStatus before reloading the list, so an overdue
 * running record shows as failed.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 描述：执行记录列表动态表单插件
 */
public class VersionCopyRecordListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CreateListColumnsListener, CreateListDataProviderListener {


    private static final String TOOLBARAP="toolbarap";
    private static final String MODEL="model";
    private static final String BILLLIST="billlistap";
    private static final String REFRESH="refresh";
    private static final String CANCEL="cancel";

    @Override
    public void initialize() {
        BillList billList = (BillList) getControl(BILLLIST);
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        BasedataEdit modelBaseDate = (BasedataEdit) getView().getControl(MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
        BillList billList = (BillList) getControl(BILLLIST);
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter1 = getqFilter();
                setFilterEvent.getQFilters().add(qFilter1);
            }
        });

    }

    /**
     * Without a cached model id the filter asks for model -1; otherwise getModelId supplies the
     * id.
     */
    protected QFilter getqFilter() {
        Long modelIdLong = -1L;
        if (StringUtils.isNotEmpty(getPageCache().get(MODEL))) {
            modelIdLong = getModelId();
        }
        return new QFilter(MODEL, "=", modelIdLong);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model comes from the show parameter first, then from the user's last choice saved
        // against the parent view; propertyChanged saves that choice whenever the user picks a
        // model.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(MODEL));
        if(IDUtils.isNull(modelId)){
            modelId= UserSelectUtils.getUserSelectModelId(this.getView().getParentView());
        }
        if(IDUtils.isNotNull(modelId)){
            getModel().setValue(MODEL,modelId);
            getPageCache().put(MODEL,modelId.toString());
            updateStatus();
            modelChanged(modelId);
        }else{
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "VersionCopyRecordListPlugin_1", "epm-eb-formplugin"));
        }
        refreshBillList();
    }

    public void modelChanged(Long modelId){
        getPageCache().put(MODEL, modelId.toString());
        updateStatus();
        refreshBillList();
    }


    /**
     * Checks only the model's newest record by executetime. If that record still shows executing
     * and has no lasttime, it is marked failed at once, with lasttime set to now. Otherwise it is
     * marked failed when lasttime is at least 1200 seconds old: a lasttime of 10:00:00 and a now
     * of 10:25:00 give 1500 seconds, so it fails, while a now of 10:15:00 gives 900 seconds, so it
     * stays executing.
     */
    private void updateStatus(){
        DynamicObjectCollection ds =QueryServiceHelper.query("query_top1",
                "eb_versioncopyrecord",
                "id,lasttime,status",
                new QFilter[]{
                        new QFilter(MODEL,"=",getModelId())
                },
                "executetime desc",
                1);
        if(ds!=null && ds.size()>0){
            DynamicObject latestRecord = ds.get(0);
            if( CopyDataEnum.EXECUTING.getIndex().equals(latestRecord.getString("status"))){
                Date now = TimeServiceHelper.now();
                if(latestRecord.getDate("lasttime")==null){
                    Long id = latestRecord.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
                    record.set("msg", ResManager.loadKDString("版本复制执行失败", "VersionCopyRecordListPlugin_2", "epm-eb-formplugin"));
                    record.set("lasttime", TimeServiceHelper.now());
                    record.set("status",CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                    return;
                }
                Date begin = latestRecord.getDate("lasttime");
                long second = (now.getTime()-begin.getTime())/1000;
                if(second>=1200){
                    Long id = latestRecord.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
                    record.set("msg", ResManager.loadKDString("版本复制执行失败", "VersionCopyRecordListPlugin_2", "epm-eb-formplugin"));
                    record.set("status",CopyDataEnum.FAILED.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{record});
                }
            }
        }
    }

    private void refreshBillList(){
        QFilter qFilter1 = getqFilter();
        BillList billList = (BillList) getView().getControl(BILLLIST);
        billList.setFilter(qFilter1);
        billList.setClearSelection(true);
        billList.refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(MODEL.equals(key)){
            DynamicObject model =(DynamicObject) getModel().getValue(MODEL);
            if(model != null){
                Long modelId = model.getLong("id");
                UserSelectUtils.saveUserSelectModelId(this.getView().getParentView(),modelId);
                modelChanged(modelId);
            }else{
                // Clearing the model empties the cached id, so the list filter falls back to model
                // -1.
                getPageCache().put(MODEL,null);
                refreshBillList();
            }
        }

    }


    @Override
    public Long getModelId() {
        // Reads the cached id first, then the model field, and caches what it finds; it returns 0
        // when neither is set.
        String modelId = getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject  model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model==null) {
                return 0L;
            }
             modelId = model.getString("id");
            this.getPageCache().put(MODEL, modelId);
        }
        return Long.valueOf(modelId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key =  evt.getItemKey();
        if(CANCEL.equals(key)){
            BillList billList = (BillList) getControl(BILLLIST);
            // Acts on the focused row, not on checked rows.
            Object pkid = billList.getFocusRowPkId();
            if(pkid==null){
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "VersionCopyRecordListPlugin_3", "epm-eb-formplugin"));
                return;
            }
            Long id =(Long) pkid;
            DynamicObject record =BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
            if(record!=null){
                // Only an executing record can be cancelled. It is saved with the cancel status, a
                // message, and the iscancel flag set to true.
                if(!CopyDataEnum.EXECUTING.getIndex().equals(record.getString("status"))){
                    getView().showTipNotification(ResManager.loadKDString("已执行的任务无法取消", "VersionCopyRecordListPlugin_4", "epm-eb-formplugin"));
                    return;
                }
                record.set("status", CopyDataEnum.CANCEL.getIndex());
                record.set("msg", ResManager.loadKDString("已取消执行", "VersionCopyRecordListPlugin_5", "epm-eb-formplugin"));
                record.set("iscancel",true);//取消标识
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
            refreshBillList();
        }else if(REFRESH.equals(key)){
            updateStatus();
            refreshBillList();
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)){
            PluginUtils.setModelFilter(e,getView().getParentView());
        }
    }


    /**
     * 绑定列表数据之前过滤列
     *
     * @param args
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // Hides the business-model and org-view name columns for new forms or BG models.
        // getModelId returns 0 here when no model is chosen yet.
        if (isNewEbForm()|| ModelUtil.isBGModel(getModelId())) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(iListColumn -> "businessmodel.name".equals(iListColumn.getListFieldKey()));
            listColumns.removeIf(iListColumn -> "orgview.name".equals(iListColumn.getListFieldKey()));
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // Wraps the default paging. For each page, it loads the same records with their ent_entity
        // rows and writes the entity names, joined by commas, into entitytext; entries named A and
        // B give "A,B". Rows without a loaded match keep their current value.
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                List<Long> ids = allRows.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                DynamicObject[] entValueByIds = getEntityInfoByIds(ids);
                for(DynamicObject allRow : allRows){
                    for(DynamicObject entValueById : entValueByIds){
                        if(allRow.getLong("id") == entValueById.getLong("id")){
                            List<String> ent_entity = entValueById.getDynamicObjectCollection("ent_entity").stream().map(x -> x.getString("entity.name")).collect(Collectors.toList());
                            allRow.set("entitytext", String.join(",", ent_entity));
                        }
                    }
                }
                return allRows;
            }
        });

    }

    /**
     * Loads the whole page in one call, by the ids of its rows, including each record's entity
     * entries.
     */
    private DynamicObject[] getEntityInfoByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in" ,ids);
        return BusinessDataServiceHelper.load("eb_versioncopyrecord", "id,ent_entity,ent_entity.entity", qFilter.toArray());
    }

}
