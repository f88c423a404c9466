/*
 * Runs a dialog where the user picks custom properties of dimensions and returns the picks to the
 * opening form. The dimensions, the model id and any earlier picks arrive as custom show
 * parameters. Clicking a dimension in the tree queries that dimension's properties into the entry
 * grid, and selecting grid rows adds them to or drops them from a selected list control. The picks
 * live in the page cache as a JSON list of maps with "key", "dimname" and "name", keyed
 * "dimensionId#propertyId", so picks made under other dimensions survive switching nodes. OK sends
 * the cached list plus the dimensions back to the parent and closes the view.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Description:维度自定义属性设置
 *
 */
public class DimPropertySetting extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, TreeNodeClickListener, RowClickEventListener, F7SelectedListRemoveListener {

    private static final String tree_dim = "dimtree";
    private static final String entry_Property = "propertyentity";
    private static final String customproperty = "customproperty";
    private static final String btn_OK = "btnok";

    private static final String f7selected_property = "f7selproperty";

    /**
     * Marks that a grid row click is updating the selected list; while it holds "0", RemoveClick
     * leaves the grid selection alone.
     */
    private static final String Cache_F7SelectedFlag = "CacheF7SelectedFlag";

    /**
     * Page cache key for the serialized dimension tree, which TreeSearchUtil reads when searching.
     */
    private static final String Cache_TreeModel = "CacheTreeModel";

    /**
     * Joins dimension id and property id into one item key, e.g. dimension 10 and property 25 give
     * "10#25".
     */
    private static final String splitStr = "#";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addClickListeners(btn_OK);
        TreeView tree = this.getControl(tree_dim);
        tree.addTreeNodeClickListener(this);

        EntryGrid propertyGrid = this.getControl(entry_Property);
        propertyGrid.addRowClickListener(this);
        F7SelectedList selectedList = this.getControl(f7selected_property);
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);

        // 树搜索
        Search search = this.getControl("searchap");
        search.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                // Search text is lowercased and trimmed before matching; an empty entry only shows
                // a tip.
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
                        new TreeSearchUtil.TreeSearchParam(tree_dim, Cache_TreeModel));
            } else {
                getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "DimPropertySetting_0", "epm-eb-formplugin", new Object[0]));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Order matters: the incoming picks must be in the cache before the tree loads the first
        // dimension, because loading its properties reselects grid rows from that cache.
        super.afterBindData(e);
        initDimPropertyData();
        loadDimTree();
        initPropertyData();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView) evt.getSource();
        String key = tree.getKey();
        String focusNodeId = (String) evt.getNodeId();
        // The hidden "root" node has no properties, so an empty or root id only clears the grid.
        if (StringUtils.isEmpty(focusNodeId) ||
                "root".equals(focusNodeId)) {
            //清理数据
            this.getModel().deleteEntryData(entry_Property);
            return;
        }
        if (tree_dim.equals(key)) {
            // Node ids come from the "id" values of the dimension maps, so they must parse as a
            // long.
            loadCustomProperty(Long.parseLong(focusNodeId));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case btn_OK:saveF7items();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid) evt.getSource()).getKey();
        int row = evt.getRow();
        if (entry_Property.equals(key)) {
            rowClick(key, row);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        // A missing flag yields "1", meaning the user removed the item from the list itself, so
        // the matching grid rows are deselected too.
        String selfOpFlag = isF7SelectedOp();
        Object param = evt.getParam();
        if ("1".equals(selfOpFlag)) {
            if (param == null) {
                deSelectRow(null);
            } else {
                deSelectRow(param.toString());
            }
        }
        // A null parameter means every item was removed, so the whole cached selection is dropped;
        // otherwise only the one key is removed.
        if (param == null) {
            // 全部清除
            this.getPageCache().remove("CacheDimPropertySelected");
        } else {
            String removeIds = param.toString();
            List<String> removeIdList = Collections.singletonList(removeIds);
            removePropertySelected(removeIdList);
        }
    }

    /**
     * 取消选中行
     *
     * @param rowKey
     */
    private void deSelectRow(String rowKey) {
        EntryGrid propertyGrid = this.getControl(entry_Property);
        if (this.getModel().getEntryEntity(entry_Property) == null
                || this.getModel().getEntryEntity(entry_Property).size() == 0) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        int[] rowArr = propertyGrid.getSelectRows();
        List<Integer> rowList = getRowIdList(rowArr);
        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, i);
            DynamicObject propertyDy = curRow.getDynamicObject(customproperty);
            if (propertyDy != null) {
                // The key is built from the referenced property's own dimension and id, in the
                // same "dim#id" form stored in the cache.
                String keyStr = propertyDy.getString("dimension_id") + splitStr + propertyDy.getString("id");
                if (!StringUtils.isEmpty(rowKey) && !keyStr.equals(rowKey)) {
                    if (rowList.contains(i)) {
                        selRowList.add(i);
                    }
                }
            }
        }
        if (selRowList.size() > 0) {
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        } else {
            propertyGrid.selectRows(-1);
        }
    }

    /**
     * 内部选中行（设置选中行）
     */
    private void setSelectRow() {
        // Reads the cached picks and selects the grid rows whose keys appear among them.
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) return;
        List<Map<String, String>> f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        List<String> keyList = f7items.stream()
                .map(map -> map.get("key"))
                .collect(Collectors.toList());
        setSelectRow(keyList);
    }

    /**
     * 内部选中行（设置选中行）
     */
    private void setSelectRow(List<String> rowKeys) {
        EntryGrid propertyGrid = this.getControl(entry_Property);
        if (this.getModel().getEntryEntity(entry_Property) == null
                || this.getModel().getEntryEntity(entry_Property).size() == 0) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, i);
            Long propertyId = curRow.getLong(customproperty + "_id");
            Long dimId = curRow.getLong("dimension_id");
            // Rows missing a property or dimension id are skipped, since a 0 part cannot match a
            // stored key.
            if (propertyId == 0 || dimId == 0) {
                continue;
            }
            String keyStr = dimId + splitStr + propertyId;
            if (rowKeys.contains(keyStr)) {
                selRowList.add(i);
            }
        }
        if (selRowList.size() > 0) {
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        }
    }

    /**
     * 加载维度树
     */
    private void loadDimTree() {
        List<Map<String, String>> dims = getCurDims();
        if (dims.size() == 0) {
            return;
        }
        TreeView treeView = this.getControl(tree_dim);
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("维度", "DimPropertySetting_1", "epm-eb-formplugin", new Object[0]));
        root.setIsOpened(Boolean.TRUE);
        for (Map<String, String> dim : dims) {
            root.addChild(new TreeNode("root", dim.get("id"), dim.get("name")));
        }
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.setRootVisible(false);
        //暂存treeNode
        String treeNodeStr = SerializationUtils.toJsonString(root);
        // The search handler later reads this cached copy of the tree instead of the control.
        this.getPageCache().put(Cache_TreeModel, treeNodeStr);
        // Focusing the first dimension does not fire the click listener, so a synthetic click
        // event is built and passed to treeNodeClick to load that dimension's properties.
        treeView.focusNode(root.getChildren().get(0));
        TreeView tree = (TreeView) this.getControl(tree_dim);
        TreeNodeEvent event = new TreeNodeEvent(tree, root.getId(),
                root.getChildren().get(0).getId());
        // 加载第一个维度的自定义属性
        treeNodeClick(event);
    }

    /**
     * Replaces the grid rows with the properties of the given dimension in the current model,
     * ordered by dseq, then reselects the rows already picked.
     */
    private void loadCustomProperty(long dimId) {
        this.getModel().deleteEntryData(entry_Property);
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("dimension", "=", dimId));
        filters.add(new QFilter("model", "=", this.getModelId()));
        DynamicObjectCollection propertyValues = QueryServiceHelper.query("eb_customproperty", "id,name,number,dseq", filters.toArray(new QFilter[filters.size()]), " dseq ");
        if (propertyValues.size() == 0) {
            return;
        }
        // Rows are created in one batch, and the query results are copied into them by a running
        // index in the same order.
        int[] rows = this.getModel().batchCreateNewEntryRow(entry_Property, propertyValues.size());
        int index = 0;
        for (int row : rows) {
            DynamicObject propertyDy = propertyValues.get(index);
            DynamicObject entryRow = this.getModel().getEntryRowEntity(entry_Property, row);
            entryRow.set("customproperty_id", propertyDy.getLong("id"));
            entryRow.set("dimension_id", dimId);
            entryRow.set("name", propertyDy.getString("name"));
            entryRow.set("number", propertyDy.getString("number"));
            index += 1;
        }
        this.getView().updateView(entry_Property);
        // 选择选中行
        setSelectRow();
    }

    /**
     * Fills the selected list control from the cached picks when the dialog opens; with no cache
     * the list is left untouched.
     */
    private void initPropertyData() {
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return;
        }
        List<Map<String, String>> f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        List<ValueTextItem> valueTextItems = getF7CtrlDataSource(f7items);
        F7SelectedList f7SelList = this.getControl(f7selected_property);
        f7SelList.removeAllItems();
        f7SelList.addItems(valueTextItems);
        this.getView().updateView(entry_Property);
        this.getView().updateView(f7selected_property);
        setSelectRow();
    }

    private List<Integer> getRowIdList(int[] rowArr) {
        List<Integer> rowList = new ArrayList<>(16);
        if (rowArr != null && rowArr.length > 0) {
            for (int rowId : rowArr) {
                rowList.add(rowId);
            }
        }
        return rowList;
    }

    /**
     * Treats the grid's current selection as the full truth for the shown dimension: keys of
     * unselected rows are removed from the picks and selected rows are added. Picks under other
     * dimensions are not shown in the grid, so they are left untouched.
     */
    private void rowClick(String key, int rowIndex) {
        // The flag stays at "0" for the whole update, so removal events raised meanwhile do not
        // change the grid selection; it is cleared at the end.
        this.getPageCache().put(Cache_F7SelectedFlag, "0");
        EntryGrid propertyGrid = this.getControl(entry_Property);
        int[] rowArr = propertyGrid.getSelectRows();
        List<Integer> rowList = getRowIdList(rowArr);
        if (this.getModel().getEntryEntity(entry_Property) == null
                || this.getModel().getEntryEntity(entry_Property).size() == 0) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        List<String> delKeys = new ArrayList<>(rowCount);
        List<Map<String, String>> f7ItemMaps = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(key, i);
            DynamicObject propertyDy = curRow.getDynamicObject(customproperty);
            if (propertyDy != null) {
                if (!rowList.contains(i)) {
                    String keyStr = propertyDy.getString("dimension_id") + splitStr + propertyDy.getString("id");
                    delKeys.add(keyStr);
                } else {
                    Map<String, String> propertyMap = TemplateHelper.getF7ItemMap(propertyDy);
                    f7ItemMaps.add(propertyMap);
                }
            }
        }
        // 先删除
        if (delKeys.size() > 0) {
            removePropertySelected(delKeys);
        }
        // 再新增
        if (f7ItemMaps.size() > 0) {
            addPropertySelected(f7ItemMaps);
        }
        this.getPageCache().remove(Cache_F7SelectedFlag);
    }

    /**
     * 往选中项中添加值
     *
     * @param f7ItemMaps
     */
    protected void addPropertySelected(List<Map<String, String>> f7ItemMaps) {
        List<Map<String, String>> f7items = new ArrayList<>(16);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(f7SelectedStr)) {
            f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        }
        for (Map<String, String> f7itemMap : f7ItemMaps) {
            String key = f7itemMap.get("key");
            Boolean isExists = f7items.stream()
                    .anyMatch(f7item -> f7item.get("key").equalsIgnoreCase(key));
            if (!isExists) {
                f7items.add(f7itemMap);
            }
        }
        List<ValueTextItem> valueTextItems = getF7CtrlDataSource(f7items);
        F7SelectedList f7SelList = this.getControl(f7selected_property);
        // beginInit/endInit wrap the rebuild of the list control so it is done as initialization
        // rather than as user edits.
        this.getModel().beginInit();
        f7SelList.removeAllItems();
        f7SelList.addItems(valueTextItems);
        this.getModel().endInit();
        if (f7items.size() > 0) {
            this.getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
        } else {
            // An empty result removes the cache entry instead of storing an empty JSON list, so
            // readers see an empty string.
            this.getPageCache().remove("CacheDimPropertySelected");
        }
        this.getView().updateView(f7selected_property);
    }

    /**
     * Each pick becomes a list item whose value is its key and whose text is "dimname:name", e.g.
     * "Entity:Region".
     */
    private List<ValueTextItem> getF7CtrlDataSource(List<Map<String, String>> f7items) {
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        for (Map<String, String> f7item : f7items) {
            String textStr = f7item.get("dimname") + ":" + f7item.get("name");
            String value = f7item.get("key");
            ValueTextItem item = new ValueTextItem(value, textStr);
            valueTextItems.add(item);
        }
        return valueTextItems;
    }

    /**
     * 从选中项中移除指定项
     *
     * @param itemKeys
     */
    private void removePropertySelected(List<String> itemKeys) {
        F7SelectedList f7SelListCtrl = this.getControl(f7selected_property);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return;
        }
        List<Map<String, String>> f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        //过滤掉已移除的项目
        Iterator<Map<String, String>> iterator = f7items.iterator();
        while (iterator.hasNext()) {
            Map<String, String> f7 = iterator.next();
            // Keys are matched exactly here, while addPropertySelected ignores case when checking
            // for duplicates.
            if (itemKeys.contains(f7.get("key"))) {
                iterator.remove();
            }
        }
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        for (int i = 0; i < f7items.size(); i++) {
            Map<String, String> f7 = f7items.get(i);
            ValueTextItem addvalue = new ValueTextItem(f7.get("key"), f7.get("dimname") + ":" + f7.get("name"));
            valueTextItems.add(addvalue);
        }
        this.getModel().beginInit();
        f7SelListCtrl.removeAllItems();
        f7SelListCtrl.addItems(valueTextItems);
        this.getModel().endInit();
        if (f7items.size() > 0) {
            this.getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
        } else {
            this.getPageCache().remove("CacheDimPropertySelected");
        }
        this.getView().updateView(f7selected_property);
    }

    /**
     * The parent receives "f7items", an empty list when nothing was picked, and "dims", the
     * dimensions this dialog was opened with.
     */
    private void saveF7items() {
        Map<String, Object> returnData = new HashMap<>(16);
        List<Map<String, String>> f7items = new ArrayList<>(16);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(f7SelectedStr)) {
            f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        }
        returnData.put("f7items", f7items);
        returnData.put("dims", getCurDims());
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void initDimPropertyData() {
        // Seeds the page cache with the picks passed in by the parent, so reopening the dialog
        // restores earlier choices.
        String propertySelected = (String) this.getView().getFormShowParameter().getCustomParam("propertyMaps");
        if (!StringUtils.isEmpty(propertySelected)) {
            this.getPageCache().put("CacheDimPropertySelected", propertySelected);
        }
    }

    private String isF7SelectedOp() {
        String result = this.getPageCache().get(Cache_F7SelectedFlag);
        if (result == null) {
            result = "1";
        }
        return result;
    }

    /**
     * 获取当前维度
     *
     * @return
     */
    public List<Map<String, String>> getCurDims() {
        List<Map<String, String>> dims = new ArrayList<>(16);
        String dimsStr = (String) this.getView().getFormShowParameter().getCustomParam("dimMaps");
        if (!StringUtils.isEmpty(dimsStr)) {
            dims = SerializationUtils.fromJsonString(dimsStr, List.class);
        }
        return dims;
    }

    @Override
    public Long getModelId() {
        // A missing "model" parameter gives 0; a value that is not numeric makes Long.valueOf
        // throw NumberFormatException.
        Object modelObj = this.getView().getFormShowParameter().getCustomParam("model");
        if (modelObj == null) {
            return 0L;
        }
        return Long.valueOf(modelObj.toString());
    }
}
