/*
 * Runs currency-conversion updates for the rows picked in a list and keeps the list's model filter
 * tied to the model id held under the page-cache key KEY_MODEL_ID. The cached id is set when the
 * list is created, used and re-checked when the filter container is built, replaced when a search
 * is run, and read by getModelId. Toolbar clicks route to schemeUpdate, which groups the chosen
 * rows by scheme. For each scheme it flips the rows' status before and after calling the
 * conversion service, then the list is refreshed.
 */
package kd.epm.eb.formplugin.currencyconvert;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.currencyConvert.CurrencyConvertServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 *汇率换算更新列表
 */
public class CurrencyConvertUpdateListPlugin extends AbstractListPlugin {

    /**
     * One shared service instance for all plugin instances; schemeUpdate calls it once per
     * distinct scheme.
     */
    private static final CurrencyConvertServiceImpl convertService = CurrencyConvertServiceImpl.getInstance();

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Rebuilds the model combo of the common filter, but only when afterCreateNewData has cached a
     * model id first.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (modelid == null) {
            return;
        }
        // The cached id is cleared here and put back further down only if the model can still be
        // loaded, so getModelId fails rather than returning a model that no longer exists.
        getPageCache().put("KEY_MODEL_ID", null);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Requires a common filter column named model.name; without one, get() throws
        // NoSuchElementException.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals("model.name")).findFirst().get();
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
        // The combo lists only the models that ModelUtil's filter allows for this view, each shown
        // by name with its id as the value.
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach((e) -> {
            comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
        });
        filterColumn.setComboItems(comboItems);
        if (this.isExistModel(modelid)) {
            filterColumn.setDefaultValue(modelid);
            getPageCache().put("KEY_MODEL_ID", modelid);
        }
    }

    /**
     * Parses the id with Long.parseLong, so a non-numeric id throws NumberFormatException; returns
     * false when the model cache or its model object is absent.
     */
    private boolean isExistModel(String modelId) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
        if (orCreate == null) {
            return Boolean.FALSE;
        }
        Model model = orCreate.getModelobj();
        if (model == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap1"});
    }

    /**
     * Asks UserSelectUtil for the model to start with and caches it as a string so
     * filterContainerInit can use it as the default.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long model = null;
        model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        if(IDUtils.isNotNull(model)){
            getPageCache().put("KEY_MODEL_ID",model.toString());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The model F7 in the filter gets the same model restriction as the combo built in
        // filterContainerInit.
        if("model.id".equals(args.getFieldName())){
            args.setCustomQFilters(ModelUtil.getModelFilter(this.getView()));
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // The refresh runs after the update has finished, or after it stopped on an error, and
            // clears the selection.
            case "barupdate":
                schemeUpdate();
                refreshBilllist();
                break;
            case "barrefresh":
                refreshBilllist();
                break;
            case "barexit":
                getView().close();
            default:
                break;
        }

    }

    /**
     * Converts the schemes behind the selected rows and records progress in each row's status
     * field. Status 0 or 2 is eligible, 1 is set while converting, 3 on success and 2 again on
     * failure.
     */
    private void schemeUpdate() {
        BillList control = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一行数据。", "CurrencyConvertUpdateListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The primary keys of the selected rows are turned into an id "in" filter, and status,
        // scheme and model are then read back from eb_currconvertupdate.
        Object[] objects = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).toArray();
        QFilter idFilter = new QFilter("id", "in", objects);
        DynamicObjectCollection dojCollection = QueryServiceHelper.query("eb_currconvertupdate", "status,scheme.id,model.id", idFilter.toArray());
        Set<Long> schemeIds = new HashSet<>(16);
        Set<String> contains = Sets.newHashSet("0", "2");
        Long modelId = null;
        Map<Long, Long> scheme2ModelId = new HashMap<>();
        // Rows whose status is not 0 or 2 are skipped, and each scheme is kept once. If rows of
        // the same scheme name different models, the model of the last row read wins.
        dojCollection.forEach(v -> {
            String status = v.getString("status");
            if (contains.contains(status)) {
                schemeIds.add(v.getLong("scheme.id"));
                scheme2ModelId.put(v.getLong("scheme.id"), v.getLong("model.id"));
            }
        });
        // Schemes come from a HashSet, so their processing order is unspecified.
        for (Long schemeId : schemeIds) {
            QFilter qFilter = new QFilter("scheme", "=", schemeId);
            qFilter.and("status", "in", contains);
            // Reloads every eligible row of the scheme, not only the selected ones. If row A
            // (scheme 5, status 0) is selected and row B (scheme 5, status 2) is not, both are set
            // to 1 and then to 3.
            DynamicObject[] eb_currconvertupdates = BusinessDataServiceHelper.load("eb_currconvertupdate", "id,status,modifier,modifytime", qFilter.toArray());
            // The rows are saved as status 1 before the conversion starts, so the list shows them
            // in progress while it runs.
            setStatusAndUpdate(eb_currconvertupdates, "1");
            try {
                modelId =scheme2ModelId.get(schemeId);
                convertService.executeConvertByScheme(modelId,schemeId);
            } catch (Throwable e) {
                setStatusAndUpdate(eb_currconvertupdates, "2");
                SaveServiceHelper.update(eb_currconvertupdates);
                getView().showErrorNotification(e.getMessage());
                return;
            }
            setStatusAndUpdate(eb_currconvertupdates, "3");
        }
    }

    /**
     * 改变换算更新状态并更新
     *
     * @param eb_currconvertupdates
     * @param status
     */
    private void setStatusAndUpdate(DynamicObject[] eb_currconvertupdates, String status) {
        // Stamps the current user and time together with the new status on every row, then saves
        // the whole array in one call.
        for (DynamicObject eb_currconvertupdate : eb_currconvertupdates) {
            eb_currconvertupdate.set("modifier", UserUtils.getUserId());
            eb_currconvertupdate.set("modifytime", TimeServiceHelper.now());
            eb_currconvertupdate.set("status", status);
        }
        SaveServiceHelper.update(eb_currconvertupdates);
    }

    private void refreshBilllist() {
        BillList control = (BillList) this.getControl("billlistap");
        // Clearing the selection first means a later update cannot reuse rows that were picked
        // before the refresh.
        control.clearSelection();
        control.refresh();
    }

    /**
     * Keeps the cached model id in step with the model the user searched on and saves that choice
     * through UserSelectUtil.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> qFilters = args.getFilterParameter().getQFilters();
        // Clears the cache first, so a search with no model condition and no main-org selection
        // leaves getModelId throwing.
        getPageCache().put("KEY_MODEL_ID", null);
        if (qFilters != null) {
            for (QFilter e : qFilters) {
                // The first model.id condition found sets the cached id and the method returns, so
                // the main-org fallback below is used only when no such condition exists.
                if(e.getProperty().equals("model.id")){
                    if (!e.getValue().equals(getPageCache().get("KEY_MODEL_ID"))) {
                        getPageCache().put("KEY_MODEL_ID", e.getValue().toString());
                        UserSelectUtil.saveUserSelectWhenModelChange(getView(), IDUtils.toLong(e.getValue()));
                    }
                    return;
                }
            }
            //兼容平台MainOrg选择列表
            SearchClickEvent searchClickEvent = args.getSearchClickEvent();
            // With several main orgs selected, only the first one becomes the model id.
            if (searchClickEvent.getSelectMainOrgIds() != null && searchClickEvent.getSelectMainOrgIds().size() > 0) {
                Long modelId = searchClickEvent.getSelectMainOrgIds().get(0);
                getPageCache().put("KEY_MODEL_ID", modelId.toString());
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            }
        }
    }

    /**
     * Parses the cached id. When it is null or empty, throws a KDBizException asking the user to
     * select a model first.
     */
    @Override
    public Long getModelId() {
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系", "CurrencyConvertUpdateListPlugin_1", "epm-eb-formplugin", new Object[0]));
    }
}
