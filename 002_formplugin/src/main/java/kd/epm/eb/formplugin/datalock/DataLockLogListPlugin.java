/*
 * Lists the data-lock log entries, scoped to one model whose id is kept in the page cache under
 * KEY_MODEL_ID. afterCreateNewData seeds that id from the form's model parameter or from the
 * user's last selected model. filterContainerInit turns the model.name filter into a dropdown of
 * permitted models and selects the cached id. A search click replaces the id from the model.id
 * filter or from the first selected main org. getModelId reads it back for the base list plugin.
 */
package kd.epm.eb.formplugin.datalock;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 封账日志列表
 */

public class DataLockLogListPlugin extends AbstractListPlugin{

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The id comes from the page cache written by afterCreateNewData or
        // filterContainerSearchClick; with nothing cached the filter panel keeps its default
        // columns.
        String modelid= getPageCache().get("KEY_MODEL_ID");
        if(modelid == null){
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // A common filter column with field name model.name must exist, otherwise the get call
        // throws NoSuchElementException.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream()
                .filter(c -> c.getFieldName().equals("model.name")).findFirst().get();

        List<QFilter> modelQFilters = new ArrayList<>(16);

        // Only models the user has permission on for eb_datalocklist are offered, and among those
        // only models with report type 4, newest modified first.
        Set<Long>  permIds	= ModelUtil.getModelIdsWithPerm("eb_datalocklist", ApplicationTypeEnum.EB);
        modelQFilters.add(new QFilter("id", "in", permIds));
        //按报表类型过滤
        modelQFilters.add(new QFilter("reporttype", "=", "4"));

        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), "modifytime desc");

        // The old combo items are cleared and replaced, so the dropdown holds exactly the queried
        // models, each keyed by its id string, with the cached id as the default selection.
        filterColumn.getComboItems().clear();
        List<ComboItem>   comboItems     = new ArrayList(16);

        String         modelId       = "";
        for (DynamicObject e : col) {
            modelId = e.getString("id");
            comboItems.add(new ComboItem(new LocaleString(e.getString("name")), modelId));
        }
        filterColumn.setComboItems(comboItems);
        filterColumn.setDefaultValue(modelid);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object formCustomParam = getFormCustomParam("model");
        String   model        = null;
        if (formCustomParam != null) {
            model = formCustomParam.toString();
        }

        // When the form is opened without a model parameter, the model last selected by the user
        // is used instead.
        if (StringUtils.isEmpty(model)) {
            model = String.valueOf(UserSelectUtils.getUserSelectModelId(this.getView()));
        }

        if (StringUtils.isNotEmpty(model)) {
            this.getPageCache().put("KEY_MODEL_ID", model);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("model.id".equals(args.getFieldName())) {
            args.setCustomQFilters(ModelUtil.getModelFilter(this.getView()));
        }
    }

    /**
     * 查询事件，修改模型ID
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> qFilters=args.getFilterParameter().getQFilters();
        // The cached id is cleared before each search, so a search with neither a model.id filter
        // nor a selected main org leaves getModelId throwing.
        this.getPageCache().put("KEY_MODEL_ID", null);
        if(qFilters!=null){
            for (QFilter e:qFilters){
                if(e.getProperty().equals("model.id")){
                    if(!e.getValue().equals(this.getPageCache().get("KEY_MODEL_ID"))){
                        this.getPageCache().put("KEY_MODEL_ID", e.getValue().toString());
                    }
                    return;
                }
            }
            // Without a model.id filter, the first id chosen in the search panel's main org
            // selector is cached as the model id.
            SearchClickEvent searchClickEvent = args.getSearchClickEvent();//选择下拉菜单
            if(searchClickEvent.getSelectMainOrgIds()!=null&&searchClickEvent.getSelectMainOrgIds().size()>0){
                Long modelId=searchClickEvent.getSelectMainOrgIds().get(0);
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            }
        }
    }

    @Override
    public Long getModelId() {
        // A missing or empty cache entry means no model has been chosen, and callers get a
        // business exception asking the user to pick one.
        String strModelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "CurrencyConvertUpdateListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }
}
