/*
 * Fills a common-filter drop-down with the eb_businessmodel records (id and name) that belong to
 * one model, and limits the F7 lookup on bizctrlrange.id to the current model. The drop-down is
 * filled twice: first in filterContainerInit, using the model read from the view's "model" field,
 * and again after each search click, using the first selected main org id. Both passes use the
 * column list saved during init, so init must run before a search click. When the column is
 * single-select, it also gets a default value.
 */
package kd.epm.eb.formplugin.decomposescheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

public class DecomposefilterContainerModelListPlugin extends filterContainerModelListPlugin {
    /**
     * The column found by the most recent lookup; it is null when no column's field name matches
     * bizctrlrangeFilterKey.
     */
    private CommonFilterColumn bizctrlrangeFilterCol;
    /**
     * Matched against each column's field name. This class never assigns it, so a subclass must
     * set it before init runs, or the lookup finds nothing.
     */
    protected String bizctrlrangeFilterKey;
    /**
     * Saved during init and read again in filterContainerAfterSearchClick; it stays null until
     * init has run.
     */
    protected List<FilterColumn> filterColumnList = null;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        filterColumnList = filterContainerInitEvent.getCommonFilterColumns();

        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        bizctrlrangeFilterContainerInit(modelId, filterColumnList);
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {

        List<Long> selectMainOrgIds = args.getSelectMainOrgIds();
        if (!CollectionUtils.isEmpty(selectMainOrgIds)) {
            // The first selected main org id is used as the model id; any further selections are
            // ignored.
            Long modelId = selectMainOrgIds.get(0);
            bizctrlrangeFilterContainerInit(modelId, filterColumnList);
        }

        // The drop-down is refilled before the parent handles the search.
        super.filterContainerAfterSearchClick(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The null check lets events without a field name through unchanged. Only the bizctrlrange
        // lookup gets the extra model filter.
        if (fieldName != null && fieldName.equals("bizctrlrange.id")) {
            Long modelId = this.getModelId();
            args.getQfilters().add(new QFilter("model", "=", modelId));
        }

    }

    private void bizctrlrangeFilterContainerInit(Long modelId, List<FilterColumn> filterColumnList) {
        this.bizctrlrangeFilterCol = this.getFilterCol(this.bizctrlrangeFilterKey, filterColumnList);
        if (this.bizctrlrangeFilterCol == null) {
            // A missing column only sets the inherited strErrInfo; the method keeps going, still
            // loads the records, and skips filling the drop-down.
            strErrInfo = ResManager.loadResFormat("常用过滤中没有名称为%1的过滤项，请查看对应页面的常用过滤项。", "filterContainerModelListPlugin_0", "epm-eb-formplugin", new Object[] {this.bizctrlrangeFilterKey});
        }

        QFilter filter = new QFilter("model", "=", modelId);
        // Loads only id and name, which are the two values setFilterContainer reads.
        DynamicObject[] bizctrlrangeList = BusinessDataServiceHelper.load("eb_businessmodel", "id,name", new QFilter[]{filter});
        if (this.bizctrlrangeFilterCol != null) {
            this.setFilterContainer(bizctrlrangeList, this.bizctrlrangeFilterCol);
        }

    }

    private CommonFilterColumn getFilterCol(String FilterColName, List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            // The first column with a matching name wins. The cast assumes that column is a common
            // filter column.
            if (filterColumn.getFieldName().equals(FilterColName)) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }


    private void setFilterContainer(DynamicObject[] dynamicObjects, CommonFilterColumn FilterCol) {
        Map<Object, String> idAndName = new HashMap<>();
        List<Long> idList = new ArrayList<>(16);

        // Records with no primary key are skipped. idList keeps load order, because the HashMap
        // alone would not preserve order.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object id = dynamicObject.getPkValue();
            if (id != null) {
                // The cast assumes primary keys are Long values.
                idList.add((Long)id);
                String name = dynamicObject.getString("name");
                if (name == null) {
                    // A record with no name gets a caption built from its id; for example, id 42
                    // shows as "id:42".
                    name = "id:" + id;
                }

                idAndName.put(id, name);
            }
        }

        List<ComboItem> combos = new ArrayList<>(16);
        this.setCombos(idList, combos, idAndName);
        FilterCol.setComboItems(combos);
        this.setFilterContainerDefaultValue(FilterCol);
    }


    private void setCombos(List<Long> filterId, List<ComboItem> combos, Map<Object, String> idAndName) {
        // One combo item per id, in load order: the caption comes from the map and the value is
        // the id as a string.
        for (Long id : filterId) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(idAndName.get(id)));
            item.setValue(String.valueOf(id));
            combos.add(item);
        }

    }

    private void setFilterContainerDefaultValue(CommonFilterColumn filterCol) {
        List<ComboItem> comboItems = filterCol.getComboItems();
        // A default is set only when the column is single-select, the view is not opened with
        // custom param "jc" equal to "2", and there is at least one combo item.
        if (!filterCol.isMulti() && this.isPandectView() && comboItems != null && comboItems.size() > 0) {
            Long modelId =UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
            if (IDUtils.isNotNull(modelId)) {
                // The model id is also written to the page cache under the model cache key, so it
                // is recorded alongside the default.
                this.getPageCache().put(this.getModelCacheKey(), modelId.toString());
                filterCol.setDefaultValue(modelId.toString());
            } else {
                // When there is no model id, the first combo item becomes the default.
                filterCol.setDefaultValue(comboItems.get(0).getValue());
            }
        }

    }

    private boolean isPandectView() {
        // Returns false only when the custom param "jc" is exactly the string "2"; a missing value
        // or any other value returns true.
        return !"2".equals(this.getView().getFormShowParameter().getCustomParam("jc"));
    }

}
