/*
 * Lets the user pick one of a model's dimension relations in a tree and edit its member rows in a
 * custom grid. afterCreateNewData runs first and caches the model id that getModelId reads on
 * every later request. Toolbar buttons, cell edits and the import dialog all act on the relation
 * the grid currently holds.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The dimension relation list (epm_dimensionrelationlist): the tree lists the relations of the model (modelId); the
 * chosen one is kept in the page cache (dimRelation), where its paged member grid (RelationEntryGridControl) and the
 * import (DimensionRelationUploadPlugin) read it. The toolbar hands add row, save and import to them.
 */
public class DimensionRelationListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String TREE = "treeview";
    private static final String ENTRY = "entryentity";
    /**
     * Queried both for the tree's list of relations and for a chosen relation's dimension entries.
     */
    private static final String RELATION_ENTITY = "epm_dimensionrelation";

    @Override
    public void initialize() {
        super.initialize();
        // the member grid is made in onGetControl
        getView().addCustomControls(ENTRY);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only the entry key gets the custom grid, bound to this view; other keys keep what the
        // base class supplies.
        if (ENTRY.equals(e.getKey())) {
            RelationEntryGridControl grid = new RelationEntryGridControl();
            grid.setKey(ENTRY);
            grid.setView(getView());
            e.setControl(grid);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        TreeView tree = getControl(TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
        // Stored as text in the page cache so that getModelId can read it on later requests.
        getPageCache().put("modelId", modelId.toString());
        // The root's id "root" is the parent id of every relation node added below it.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("维度关系", "DimensionRelationListPlugin_0", "epm-eb-formplugin"));
        // Only relations of this model, sorted by number; each node's id is the relation id and
        // its text is number and name.
        for (DynamicObject relation : QueryServiceHelper.query(RELATION_ENTITY, "id,number,name",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            root.addChild(new TreeNode("root", relation.getString("id"), relation.getString("number") + " " + relation.getString("name")));
        }
        TreeView tree = getControl(TREE);
        tree.addNode(root);
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getPageCache().get("modelId"));
    }

    /**
     * A chosen relation: its dimensions, in their entry order (seq), are the grid's columns dimension1..6; it is
     * cached and the first page of its member rows is loaded.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Long relationId = IDUtils.toLong(evt.getNodeId());
        // A node id that IDUtils treats as null ends the click with the cache and grid unchanged.
        if (IDUtils.isNull(relationId)) {
            return;
        }
        // The model cache turns each entry's dimension id into the dimension number kept on the
        // entry.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DimRelation relation = new DimRelation(relationId);
        for (DynamicObject row : QueryServiceHelper.query(RELATION_ENTITY,
                "entryentity.seq as seq,entryentity.dimension.id as dimension,entryentity.dimview.id as view,entryentity.dimproperty.id as property",
                new QFilter("id", "=", relationId).toArray(), "seq")) {
            DimRelationEntry entry = new DimRelationEntry(row.getLong("dimension"), row.getLong("view"), row.getLong("property"));
            entry.setDimNumber(modelCache.getDimension(entry.getDimensionId()).getNumber());
            // Keys follow seq, so seq 2 becomes dimension2, the same name propertyChanged receives
            // as the field of that column.
            relation.getDimMap().put("dimension" + row.getInt("seq"), entry);
        }
        // Serialized to base64 because the page cache holds only strings.
        getPageCache().put("dimRelation", SerializationUtils.serializeToBase64(relation));
        // Reloads the grid from page one for the relation just cached.
        getGrid().setPageIndex(1, false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Other toolbar items get only the base class handling.
        if (!"btn_addrow".equals(key) && !"btn_save".equals(key) && !"btn_import".equals(key)) {
            return;
        }
        DimRelation relation = getGrid().getCurRelation();
        // Without a current relation none of the three buttons acts; a tip asks to choose one
        // first.
        if (relation == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度关系。", "DimensionRelationListPlugin_1", "epm-eb-formplugin"));
        } else if ("btn_addrow".equals(key)) {
            getGrid().addRow();
        } else if ("btn_save".equals(key)) {
            getGrid().saveMember(true);
        } else {
            openImport(relation);
        }
    }

    /**
     * A member number typed into a dimension column: the member of the column's dimension (and view) gives the
     * row its id and name; an unknown number clears the id, so the save finds the row incomplete. An edited row is
     * one to save again (rowtype not 0).
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        // Only the first change of the set is used, for both its row index and its new value.
        int row = e.getChangeSet()[0].getRowIndex();
        DimRelation relation = getGrid().getCurRelation();
        // Fields such as status find no entry, since only dimension1, dimension2 and so on are
        // keys of the dim map.
        DimRelationEntry entry = relation == null ? null : relation.getDimMap().get(field);
        if (entry != null) {
            // A null view id is passed on as null, so no view is given to the member lookup.
            Long viewId = IDUtils.isNull(entry.getViewId()) ? null : entry.getViewId();
            Member member = ModelCacheContext.getOrCreate(getModelId()).getMember(entry.getDimNumber(), viewId, (String) e.getChangeSet()[0].getNewValue());
            // For field dimension1 this fills dimension1id and dimension1name on the same row, or
            // clears both when no member matches.
            getModel().setValue(field + "id", member == null ? null : member.getId(), row);
            getModel().setValue(field + "name", member == null ? null : member.getName(), row);
        }
        // Edits of status or either period also mark the row, though they fill nothing.
        if (entry != null || "status".equals(field) || "startperiod".equals(field) || "endperiod".equals(field)) {
            getModel().setValue("rowtype", "1", row);
        }
    }

    private void openImport(DimRelation relation) {
        String relationId = relation.getRelateId().toString();
        Map<String, String> property = new HashMap<>(8);
        for (DimRelationEntry entry : relation.getDimMap().values()) {
            // Maps each dimension number to its property id as text, which the import form
            // receives as its property parameter.
            property.put(entry.getDimNumber(), String.valueOf(IDUtils.toLong(entry.getPropertyId())));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epm_dimensionrelationimport");
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("currentNodeId", relationId);
        // Only the first element of the head data list for this relation is passed, copied into a
        // fresh ArrayList.
        parameter.setCustomParam("head", new ArrayList<>(Arrays.asList(DimensionRelationUtils.getHeadDataList(relationId).get(0))));
        parameter.setCustomParam("property", property);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "import" is what closedCallBack checks before reloading.
        parameter.setCloseCallBack(new CloseCallBack(this, "import"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Closing without return data leaves the grid as it was; otherwise page one is reloaded to
        // show the imported rows.
        if ("import".equals(evt.getActionId()) && evt.getReturnData() != null) {
            getGrid().setPageIndex(1, false);
        }
    }

    /**
     * The lookup yields the custom grid because onGetControl supplies it for this key.
     */
    private RelationEntryGridControl getGrid() {
        return getControl(ENTRY);
    }
}
