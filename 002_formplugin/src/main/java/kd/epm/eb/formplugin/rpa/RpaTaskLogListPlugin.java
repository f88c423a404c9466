/*
 * Drives a list of RPA task log records that is filtered by a model and an RPA scheme. The filter
 * panel's model and scheme drop-downs are filled from queries when it opens. The chosen model id
 * and scheme id are kept in the page cache, seeded from the form's show parameters. A search click
 * on the model rebuilds the scheme choices. The toolbar buttons open a task's log URL, sync its
 * status from the RPA service, or reload the grid with the scheme and model filter, newest id
 * first.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.rpa.RpaService;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaTaskLogDao;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rpa.constant.RpaPluginConstants;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.MapUtils;

public class RpaTaskLogListPlugin extends AbstractListPlugin {

    /**
     * Action id that closedCallBack compares against; a closed child form with this id causes a
     * list refresh.
     */
    private static final String TASK_LOG_CLOSE_CALLBACK = "taskLogCloseCallback";
    /**
     * Kept from filter init so a later model change in filterContainerSearchClick can rebuild the
     * scheme drop-down; it is null when the panel has no "scheme.name" column.
     */
    private CommonFilterColumn schemeFilterCol;

    /**
     * The model options are built first, because rpaSchemeFilterInit loads schemes for
     * getModelId().
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.modelFilterInit(args);
        this.rpaSchemeFilterInit(args);
    }

    /**
     * Replaces the items of the "model.name" common filter with every epm_model row that passes
     * ModelUtil's view filter, and selects the current model by default; it does nothing when the
     * column is absent.
     */
    private void modelFilterInit(FilterContainerInitArgs args){
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream()
                .filter(c -> c.getFieldName().equals("model.name"))
                .findFirst().orElse(null);
        if(filterColumn == null) {
            return;
        }
        String modelId = String.valueOf(this.getModelId());
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
                modelQFilters.toArray(new QFilter[0]), null);
        // Old items are cleared before the new list is set, so repeated inits do not pile up
        // entries.
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e-> comboItems.add(
                new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
        filterColumn.setComboItems(comboItems);
        filterColumn.setDefaultValue(modelId);
    }

    private void rpaSchemeFilterInit(FilterContainerInitArgs args){
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        this.schemeFilterCol = (CommonFilterColumn) commonFilterColumns.stream()
                .filter(c -> c.getFieldName().equals("scheme.name"))
                .findFirst().orElse(null);
        this.setSchemeFilterCol();
    }

    /**
     * Rebuilds the scheme options for the current model and picks a default. If the cached scheme
     * id is one of the options it stays; otherwise the first option is used, or "0" when the model
     * has no schemes. Example: cached id 5 with option values "3" and "7" gives count 0, so the
     * default becomes "3".
     */
    private void setSchemeFilterCol(){
        if(schemeFilterCol == null) {
            return;
        }
        Long rpaSchemeId = this.getRpaSchemeId();
        DynamicObjectCollection col = RpaSchemeDao.getInstance().loadByModel(this.getModelId());
        schemeFilterCol.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
        schemeFilterCol.setComboItems(comboItems);
        long count = comboItems.stream().filter(comboItem -> comboItem != null && rpaSchemeId.toString().equals(comboItem.getValue())).count();
        String rpaScheme = rpaSchemeId.toString();
        if(count == 0) {
            rpaScheme = comboItems.size() > 0 ? comboItems.get(0).getValue() : "0";
        }
        schemeFilterCol.setDefaultValue(rpaScheme);
        // The key "schemeId" equals RpaPluginConstants.RPA_SCHEME_ID, so getRpaSchemeId and
        // getQFilter then read this chosen default.
        this.getPageCache().put("schemeId", rpaScheme);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Model F7 lookups are limited by the same ModelUtil filter used for the combo, and scheme
        // lookups are limited to the current model.
        if("model.id".equals(args.getFieldName())){
            args.setCustomQFilters(ModelUtil.getModelFilter(this.getView()));
            args.getCustomParams().put("callFromRefBillEdit", true);
        }
        if("scheme.id".equals(args.getFieldName())){
            args.setCustomQFilters(Collections.singletonList(new QFilter("model", "=", this.getModelId())));
            args.getQfilters().add(new QFilter("model", "=", this.getModelId()));
            args.getCustomParams().put("callFromRefBillEdit", true);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // The current filter map holds parallel lists, and only the first FieldName and first
            // Value are read.
            if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                if(IDUtils.isNull(modelId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                            "RpaTaskLogListPlugin_4", "epm-eb-formplugin"));
                } else {
                    // A model change is remembered for the user, cached for getModelId, and then
                    // the scheme drop-down is rebuilt, which may reset the cached scheme id.
                    UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                    this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
                    DynamicObjectCollection col = RpaSchemeDao.getInstance().loadByModel(modelId);
                    if(col.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("该体系下不存在RPA机器人方案。",
                                "RpaTaskLogListPlugin_3", "epm-eb-formplugin"));
                    }
                    this.setSchemeFilterCol();
                }
            }
            else if("scheme.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                // A scheme choice only updates the cache that getQFilter reads on the next
                // refresh.
                this.getPageCache().put("schemeId", String.valueOf(currentCommonFilter.get("Value").get(0)));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds the page cache from the show parameters so later getters read cached strings. Both
        // parameters are unboxed by toString, so the caller must pass them as Long values.
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RpaPluginConstants.RPA_SCHEME_ID);
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.getPageCache().put(RpaPluginConstants.RPA_SCHEME_ID, rpaSchemeId.toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        ListGridView list = (ListGridView)this.getView().getControl("gridview");
        list.addClickListener(this);
    }

    /**
     * Each of the three action buttons acts on the grid's selected rows. Show-log and sync require
     * exactly one selected row; otherwise checkIsSelectOneData throws before get(0) is reached.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList)this.getControl(RpaPluginConstants.BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch(key) {
            case RpaPluginConstants.BTN_SHOW_LOG :
                this.checkIsSelectOneData(selectedRows);
                this.showLog(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            case RpaPluginConstants.BTN_SYNC_TASK_LOG :
                this.checkIsSelectOneData(selectedRows);
                this.syncLog(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                // falls through: the list is refreshed after syncing
            case RpaPluginConstants.BTN_REFRESH :
                this.refreshBillList();
                break;
            default :
                break;
        }
    }

    /**
     * Opens the RPA service's log page for the row's task id. A missing row or an empty task id
     * falls through to a tip notification.
     */
    private void showLog(Long id){
        DynamicObject dynamicObject = RpaTaskLogDao.getInstance().load(id);
        if(dynamicObject != null){
            String taskId = dynamicObject.getString("taskid");
            if(StringUtils.isNotEmpty(taskId)){
                String url = RpaService.getInstance().getTaskLogUrl(taskId);
                this.getView().openUrl(url);
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("该方案暂无日志。",
                "RpaTaskLogListPlugin_1", "epm-eb-formplugin"), 1500);
    }

    /**
     * Fetches the task's current info from the RPA service and writes it back through
     * updateStatus. A missing row, an empty task id or an empty info map shows the same tip as
     * showLog.
     */
    private void syncLog(Long id){
        DynamicObject dynamicObject = RpaTaskLogDao.getInstance().load(id);
        if(dynamicObject != null){
            String taskId = dynamicObject.getString("taskid");
            if(StringUtils.isNotEmpty(taskId)){
                Map<String, Object> taskInfo = RpaService.getInstance().getTaskInfo(taskId);
                if(MapUtils.isNotEmpty(taskInfo)){
                    RpaTaskLogDao.getInstance().updateStatus(taskId, taskInfo);
                    return;
                }
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("该方案暂无日志。",
                "RpaTaskLogListPlugin_1", "epm-eb-formplugin"), 1500);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (TASK_LOG_CLOSE_CALLBACK.equals(key)){
            this.refreshBillList();
        }
    }

    /**
     * Clears the selection so stale row ids are not reused, then applies the scheme and model
     * filter with the same "id desc" order that setFilter uses on the first load.
     */
    private void refreshBillList(){
        BillList billList =  this.getView().getControl(RpaPluginConstants.BILL_LIST);
        billList.setClearSelection(true);
        billList.setFilter(this.getQFilter());
        billList.setOrderBy("id desc");
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("id desc");
    }

    /**
     * Both filter values come from the page cache through the getters, so a refresh reflects the
     * latest search-click choices.
     */
    private QFilter getQFilter(){
        QFilter q1 = new QFilter("scheme", "=", this.getRpaSchemeId());
        QFilter q2 = new QFilter(RpaPluginConstants.MODEL, "=", this.getModelId());
        return q1.and(q2);
    }

    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows){
        if(selectedRows.size() != 1){
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。",
                    "RpaTaskLogListPlugin_0", "epm-eb-formplugin"));
        }
    }

    /**
     * Reads the cached model id and falls back to the show parameter, writing it back so later
     * calls are served from the cache.
     */
    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if(IDUtils.isEmptyLong(modelId)){
            modelId = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
        return modelId;
    }

    /**
     * Follows the same cache-then-show-parameter pattern as getModelId, under the "schemeId" key.
     */
    public Long getRpaSchemeId() {
        Long rpaSchemeId = IDUtils.toLong(this.getPageCache().get(RpaPluginConstants.RPA_SCHEME_ID));
        if(IDUtils.isEmptyLong(rpaSchemeId)){
            rpaSchemeId = (Long)this.getView().getFormShowParameter().getCustomParam(RpaPluginConstants.RPA_SCHEME_ID);
            this.getPageCache().put(RpaPluginConstants.RPA_SCHEME_ID, rpaSchemeId.toString());
        }
        return rpaSchemeId;
    }

}
