/*
 * Drives the sub-model sync log report form: it fills the main-model and sub-model filter
 * drop-downs, narrows F7 lookups and deletes chosen log rows after confirmation. On filter
 * container init, main models come from a permission-filtered model query and are cached in the
 * page cache with their id set and an id-to-shownumber map. The chosen main model's number is
 * cached too and limits the sub-model list to models whose parentnumber matches. The F7 handler
 * reads those cache entries, so its limits apply only after init has run. Deletion spans two
 * calls: beforeDoOperation caches the selected row ids and confirmCallBack deletes them.
 */
package kd.epm.eb.formplugin.sonmodel.sync.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncLogService;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdSubModelSyncLogPlugin  extends AbstractReportFormPlugin implements FilterContainerInitListener{
    /**
     * Page cache keys written by setModelFilterContainer and read back both there, on later inits,
     * and in filterContainerBeforeF7Select.
     */
    private static final String MAIN_MODEL_COMBO_ITEMS = "main_model_comboItem";
    private static final String SELECT_MAIN_MODEL_NUMBERS = "select_main_model_numbers";
    private static final String MODEL_ID_NUMBER_MAP = "modelIdNumberMap";
    private static final String MAIN_MODEL_IDS = "mainModelIds";


    private static final Log log = LogFactory.getLog(BgmdSubModelSyncLogPlugin.class);

    @Override
    public void initialize() {
        super.initialize();

        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();

            // Registering here is what makes filterContainerInit, and so the whole combo setup,
            // run for this container; if the control is absent, no drop-downs are filled.
            fc.addFilterContainerInitListener(this);
        }
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // The cast assumes every operation source on this form is a FormOperate.
        FormOperate formOperate = (FormOperate) source;

        switch (formOperate.getOperateKey()){
            case "btn_delete":
                ReportList reportlistap = getControl("reportlistap");
                if(reportlistap != null){
                    // Selected rows are row indexes into the report model, turned into log ids
                    // below through each row's "id" value.
                    int[] selectedRows = reportlistap.getEntryState().getSelectedRows();
                    if(selectedRows != null && selectedRows.length != 0){
                        this.getView().showConfirm(ResManager.loadKDString("是否确认删除选中的日志？",
                                "", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteLog", this));
                        // A set, so a row id that appears twice is deleted only once.
                        Set<Long> ids = new HashSet<>(16);
                        for (int i : selectedRows) {
                            ids.add(IDUtils.toLong(reportlistap.getReportModel().getRowData(i).get("id")));
                        }
                        // The page cache holds strings, so the id set is stored as Base64 under
                        // "selectedIds" for confirmCallBack to read back.
                        this.getView().getPageCache().put("selectedIds", SerializationUtils.serializeToBase64(ids));
                    }else {
                        // With no row selected, only a tip is shown and no ids are cached, so no
                        // confirmation callback can delete anything.
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的同步日志。",
                                "", "epm-eb-formplugin"));
                        return;
                    }

                }
                break;
            default: break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // Acts only on the "deleteLog" confirmation raised in beforeDoOperation and only when the
        // result is Yes; any other answer leaves the logs untouched.
        if(StringUtils.equals(callBackId,"deleteLog") && MessageBoxResult.Yes == result){
            String selectedIdsStr = this.getView().getPageCache().get("selectedIds");
            // Nothing was cached, so there is nothing to delete.
            if (StringUtils.isBlank(selectedIdsStr)) {
                return;
            }
            // Unchecked cast; it matches the Set<Long> serialized in beforeDoOperation.
            Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(selectedIdsStr);
            BgmdMainSubModelSyncLogService.getInstance().deleteMainSubSyncLog(ids);

            ReportList reportlistap = this.getControl("reportlistap");
            // Reloads the list so the deleted rows no longer show.
            reportlistap.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "", "epm-eb-formplugin"));

        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent args) {
        setModelFilterContainer(args);
    }


    private void setModelFilterContainer(FilterContainerInitEvent contInitEvent) {
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();

        // get(0) below assumes the common filters include a "mainmodel.name" column; without it
        // the lookup throws.
        List<FilterColumn> mainModelFilterColList = commonFilterColumns.stream().filter(e->e.getFieldName().equals("mainmodel.name")).collect(Collectors.toList());

        CommonFilterColumn mainMainFilterCol = (CommonFilterColumn)mainModelFilterColList.get(0);
        Long userSelectModelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model",false);
        String selectModelFilterId = null;
        ControlFilters filters = mainMainFilterCol.getContext().getControlFilters();

        // If the filter already holds a main model id, its first value is taken as the current
        // selection.
        if(filters != null&&filters.getFilter("mainmodel.id")!=null&&filters.getFilter("mainmodel.id").size()>0){
            selectModelFilterId = String.valueOf(filters.getFilter("mainmodel.id").get(0));
        }

        List<ComboItem> mainModelItems = mainMainFilterCol.getComboItems();
        Set<Long> mainModelIds = new HashSet<>(16);
        Map<Long ,String> modelIdNumberMap = new HashMap<>(16);

        String comboItemsCache = this.getPageCache().get(MAIN_MODEL_COMBO_ITEMS);
        // The three cache entries are written together in the else branch, so on a later init the
        // combo items, id set and number map are all restored without querying the database again.
        if(comboItemsCache!=null){
            mainMainFilterCol.setComboItems(ObjectSerialUtil.deSerializedBytes(comboItemsCache));
            mainModelIds = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(MAIN_MODEL_IDS));
            modelIdNumberMap = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(MODEL_ID_NUMBER_MAP));
        }else {
            String algoKey = this.getPluginName() + ":setModelFilterContainer";
            //先查询权限控制的模型数据
            List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView(),true);
            log.info(this.getPluginName() + ":modelFilter:" + modelFilter.toString());
            DynamicObjectCollection col = QueryServiceHelper.query(algoKey, "epm_model",
                    "id,name,shownumber", modelFilter.toArray(new QFilter[0]), null);

            // The column's own list is cleared in place and refilled, so stale entries never mix
            // with the new ones.
            mainModelItems.clear();
            if(CollectionUtils.isNotEmpty(col)){
                for (DynamicObject object : col) {
                    // Each combo item shows the model name and carries its id as a string value.
                    mainModelItems.add(new ComboItem(new LocaleString(object.getString("name")), object.getString("id")));
                    mainModelIds.add(object.getLong("id"));
                    // The shownumber kept here is what sub models carry in their parentnumber
                    // field, so it is the link used to list sub models.
                    modelIdNumberMap.put(object.getLong("id"),object.getString("shownumber"));
                }
            }

            mainMainFilterCol.setComboItems(mainModelItems);
            this.getPageCache().put(MAIN_MODEL_COMBO_ITEMS,ObjectSerialUtil.toByteSerialized(mainModelItems));
            this.getPageCache().put(MAIN_MODEL_IDS,ObjectSerialUtil.toByteSerialized(mainModelIds));
            this.getPageCache().put(MODEL_ID_NUMBER_MAP,ObjectSerialUtil.toByteSerialized(modelIdNumberMap));
        }
        log.info(this.getPluginName()+":mainModelItems.size:"+mainModelItems.size());
        // isInitLoad is checked first and marks the page as loaded on its first call, so this
        // default is applied at most once per page, even if the other checks fail. The saved model
        // must also be among the permitted ones; e.g. saved model 100 in mainModelIds sets the
        // default "100" and overrides any filter value read above.
        if(isInitLoad()&&IDUtils.isNotEmptyLong(userSelectModelId)&&mainModelIds.contains(userSelectModelId)){
            mainMainFilterCol.setDefaultValue(String.valueOf(userSelectModelId));
            selectModelFilterId = String.valueOf(userSelectModelId);
        }
        Set<String> selMainModelNumbers = new HashSet<>(16);
        //将模型数据作为子模型的过滤条件
        if(selectModelFilterId != null){
            // An id that is missing from the map, such as "0", yields no number, so the set stays
            // empty and sub models are not narrowed to one main model.
            String number = modelIdNumberMap.get(IDUtils.toLong(selectModelFilterId));
            if(StringUtils.isNotEmpty(number)){
                selMainModelNumbers.add(number);
            }
        }
        // Cached for filterContainerBeforeF7Select, which applies the same main-model limit to the
        // sub-model F7 lookup.
        this.getPageCache().put(SELECT_MAIN_MODEL_NUMBERS,ObjectSerialUtil.toByteSerialized(selMainModelNumbers));
        setSubModelComboItems(commonFilterColumns,selMainModelNumbers,modelIdNumberMap.values());

        // The choice is saved as the user's model only for a real id, skipping empty and "0".
        if(StringUtils.isNotEmpty(selectModelFilterId)&&!"0".equals(selectModelFilterId)){
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),IDUtils.toLong(selectModelFilterId));
        }

    }


    /**
     * Rebuilds the sub-model drop-down from models whose parentnumber is among all permitted
     * main-model numbers and, if a main model is chosen, also among the chosen numbers. E.g.
     * permitted {A, B} with A chosen lists only sub models of A.
     */
    private void setSubModelComboItems(List<FilterColumn> commonFilterColumns,Set<String> selMainModelNumbers,Collection<String> mainModelSelCom){
        List<FilterColumn> subModelFilterColList = commonFilterColumns.stream().filter(e->e.getFieldName().equals("submodel.name")).collect(Collectors.toList());

        // Like the main column, this assumes a "submodel.name" column exists.
        CommonFilterColumn subMainFilterCol = (CommonFilterColumn)subModelFilterColList.get(0);
        String selectSubModelId = "";
        ControlFilters filters = subMainFilterCol.getContext().getControlFilters();

        if(filters != null&&filters.getFilter("submodel.id")!=null&&filters.getFilter("submodel.id").size()>0){
            selectSubModelId = String.valueOf(filters.getFilter("submodel.id").get(0));
        }

        List<ComboItem> subModelItems = subMainFilterCol.getComboItems();
        // Ids are kept as strings so they compare directly with selectSubModelId, which is also a
        // string.
        Set<String> subModelIds = new HashSet<>(16);

        subModelItems.clear();
        QFilter qFilter = new QFilter("parentnumber","in",mainModelSelCom);
        if(CollectionUtils.isNotEmpty(selMainModelNumbers)){
            qFilter.and("parentnumber","in",selMainModelNumbers);
        }
        DynamicObjectCollection col = QueryServiceHelper.query(this.getPluginName() + ":setModelFilterContainer", "epm_model",
                "id,name", qFilter.toArray(), null);

        if(CollectionUtils.isNotEmpty(col)){
            for (DynamicObject object : col) {
                subModelItems.add(new ComboItem(new LocaleString(object.getString("name")), object.getString("id")));
                subModelIds.add(object.getString("id"));
            }
        }

        subMainFilterCol.setComboItems(subModelItems);
        // A previously chosen sub model stays the default only if it is still listed; e.g. "200"
        // that is no longer under the chosen main model gets no default. An empty selection is set
        // as-is.
        if(subModelIds.contains(selectSubModelId)||"".equals(selectSubModelId)){
            subMainFilterCol.setDefaultValue(selectSubModelId);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Object busModelValue = args.getFilterValue("submodel.id");
        if(busModelValue!=null){
            //已在通用筛选中选了子模型时，去掉自定义筛选中的子模型条件
            ((List<?>) args.getFilterValues().get("customfilter")).removeIf(t -> {
                List<Object> tmpList = (List<Object>) ((Map) t).get("FieldName");
                if (tmpList != null && tmpList.size() > 0) {
                    if ("submodel.id".equals(tmpList.get(0))) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            });
        }
    }



    /**
     * True only on the first call per page: that call stores the "isInitLoad" flag, and every
     * later call sees it and returns false.
     */
    private boolean isInitLoad(){
        String isInitLoad = this.getPageCache().get("isInitLoad");

        if(isInitLoad == null){
            this.getPageCache().put("isInitLoad", "1");
            return true;
        }
        return false;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // A fresh list is attached to args before anything is added, so the additions below take
        // effect even when the event came without filters.
        List<QFilter> qFilters = args.getQfilters() == null ? new ArrayList<>(16) : args.getQfilters();
        args.setQfilters(qFilters);

        if (fieldName.startsWith("mainmodel")) {
            // Main-model lookups get the same permission filter used to fill the main-model
            // drop-down.
            qFilters.addAll(ModelUtil.getModelFilter(this.getView(),true));
        } else if (fieldName.startsWith("submodel")) {

            String modelIdNumberMapCache = this.getPageCache().get(MODEL_ID_NUMBER_MAP);
            if(modelIdNumberMapCache!=null){
                Map<Long,Long> modelIdNumberMap = ObjectSerialUtil.deSerializedBytes(modelIdNumberMapCache);
                if(CollectionUtils.isNotEmpty(modelIdNumberMap.values())){
                    // Limits any sub-model lookup to children of permitted main models; this is
                    // skipped until setModelFilterContainer has cached the map.
                    qFilters.add(new QFilter("parentnumber","in",modelIdNumberMap.values()));
                }
            }

            String selectMainModelNumbersCache = this.getPageCache().get(SELECT_MAIN_MODEL_NUMBERS);
            // Only the "submodel.id" field is further narrowed to the chosen main model's number;
            // other sub-model fields keep just the permitted-parent limit.
            if(selectMainModelNumbersCache!=null&&fieldName.equals("submodel.id")){
                Set<String> mainModelNumbers = ObjectSerialUtil.deSerializedBytes(selectMainModelNumbersCache);
                if(CollectionUtils.isNotEmpty(mainModelNumbers)){
                    qFilters.add(new QFilter("parentnumber","in",mainModelNumbers));
                }
            }
        }

        log.info(this.getPluginName() + ":filterContainerBeforeF7Select----" + qFilters.toString());
    }
}
