/*
 * Lets the user pick one member of a dimension's member tree, and a position relative to it, and
 * returns that choice to the parent page. On creation, the model comes from the "model" custom
 * parameter, or else the base plugin's model. The dimension combo lists every dimension of that
 * model, and the preset dimension and scope are filled in. The member tree of the dimension (or of
 * the given entity) is loaded, and its first row is focused. Row clicks move the current row and
 * memberid together. OK reads the current row and returns the id, number, name, scope and entity
 * before closing; Cancel only closes.
 */
package kd.epm.eb.budget.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 成员位置选择：在一个维度的成员树（treeentryentity）上选定一个成员（memberid），并选新成员相对它的位置
 * （scope：1 作为下级，2 作为平级），确定后把所选返回父页面。
 * 自定义参数：model（体系）、dimension（维度标识，或 dimensionnumber 维度编码）、entity（成员树实体，默认维度的成员实体）、
 * scope（默认位置）。
 */
public class SingleMemberF7Plugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * One key serves both the grid control and the data model's entry-row calls.
     */
    protected static final String TREE_ENTRY = TreeEntryEntityUtils.TREE_ENTRY_ENTITY;
    protected static final String FIELD_DIMENSION = "dimensioncombo";
    protected static final String FIELD_SCOPE = "scope";
    protected static final String FIELD_MEMBER_ID = "memberid";
    protected static final String BTN_OK = "btnok";
    protected static final String BTN_CANCEL = "btncancel";
    /** 作为下级 */
    protected static final String SCOPE_CHILD = "1";

    /**
     * Clicks on the tree rows drive focusMember; a form without that grid gets only the button
     * listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
        EntryGrid tree = getControl(TREE_ENTRY);
        if (tree != null) {
            tree.addRowClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getF7ModelId();
        // The cache is built only for a non-empty model id and then handed to getDimension, which
        // builds its own when given null.
        IModelCacheHelper cache = IDUtils.isNull(modelId) ? null : ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = getDimension(cache);
        if (cache != null) {
            List<ComboItem> items = new ArrayList<>(16);
            for (Dimension dim : cache.getDimensionList()) {
                // The item value is the dimension number, so the dimension field holds a number,
                // not an id.
                items.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
            }
            ComboEdit combo = getControl(FIELD_DIMENSION);
            if (combo != null) {
                combo.setComboItems(items);
            }
        }
        if (dimension != null) {
            getModel().setValue(FIELD_DIMENSION, dimension.getNumber());
        }
        // For example, a scope of "2" is kept as "2", while a missing scope or "0" becomes "1".
        Object scope = getView().getFormShowParameter().getCustomParam(FIELD_SCOPE);
        // no scope, or 0 (no preset position), keeps the child position
        getModel().setValue(FIELD_SCOPE, scope == null || "0".equals(scope.toString()) ? SCOPE_CHILD : scope.toString());
        loadMembers(modelId, dimension);
    }

    /** 按维度成员树填充树形分录，并定位到第一行（根成员）。 */
    protected void loadMembers(Long modelId, Dimension dimension) {
        // Nothing is loaded without a model id or an entity, which leaves the tree empty, so OK
        // shows the tip.
        String entity = getMemberEntity(dimension);
        if (IDUtils.isNull(modelId) || entity == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        // With an entity parameter but no dimension, every row of that entity in the model is
        // loaded.
        if (dimension != null) {
            filter.and("dimension", "=", dimension.getId());
        }
        DynamicObjectCollection members = QueryServiceHelper.query(entity,
                "id, number, name, parent, dseq, isleaf", new QFilter[]{filter});
        TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(getModel(), members, Arrays.asList("number", "name"), true);
        if (getModel().getEntryRowCount(TREE_ENTRY) > 0) {
            focusMember(0);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        focusMember(evt.getRow());
    }

    /** 选定树上一行：该行成为当前行，其成员记入 memberid。 */
    protected void focusMember(int row) {
        // An out-of-range row is ignored, so the previous current row and memberid stay.
        if (row < 0 || row >= getModel().getEntryRowCount(TREE_ENTRY)) {
            return;
        }
        // The current row must move too, because exitAndReturn reads the current row index, not
        // memberid.
        getModel().setEntryCurrentRowIndex(TREE_ENTRY, row);
        getModel().setValue(FIELD_MEMBER_ID, getModel().getEntryRowEntity(TREE_ENTRY, row).getLong("id"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            exitAndReturn(getModel());
        } else if (BTN_CANCEL.equals(key)) {
            getView().close();
        }
    }

    /**
     * 返回所选成员（id、编码、名称）、位置与成员树实体给父页面并关闭；未选成员时提示。
     */
    protected void exitAndReturn(IDataModel iDataModel) {
        // A current row outside the tree's rows only shows the tip and leaves the form open.
        int row = iDataModel.getEntryCurrentRowIndex(TREE_ENTRY);
        if (row < 0 || row >= iDataModel.getEntryRowCount(TREE_ENTRY)) {
            getView().showTipNotification(ResManager.loadKDString("请选择成员。", "SingleMemberF7Plugin_0", "epm-eb-formplugin"));
            return;
        }
        DynamicObject member = iDataModel.getEntryRowEntity(TREE_ENTRY, row);
        Map<String, Object> result = new HashMap<>(8);
        result.put("id", member.getLong("id"));
        result.put("number", member.getString("number"));
        result.put("name", member.getString("name"));
        result.put(FIELD_SCOPE, String.valueOf(iDataModel.getValue(FIELD_SCOPE)));
        // Called with null, getDimension resolves the model and dimension again from the custom
        // parameters; an entity parameter still wins.
        result.put("entity", getMemberEntity(getDimension(null)));
        getView().returnDataToParent(result);
        getView().close();
    }

    protected Long getF7ModelId() {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        // When the model parameter is empty, the page cache's model id or the KEY_MODEL_ID custom
        // parameter is used.
        return IDUtils.isNull(modelId) ? getModelId() : modelId;
    }

    /** 自定义参数所指的维度（标识 dimension 或编码 dimensionnumber），没有时为 null。 */
    protected Dimension getDimension(IModelCacheHelper cache) {
        if (cache == null) {
            Long modelId = getF7ModelId();
            if (IDUtils.isNull(modelId)) {
                return null;
            }
            cache = ModelCacheContext.getOrCreate(modelId);
        }
        // A dimension id takes precedence over a dimension number when both are given.
        Long dimensionId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimension"));
        if (IDUtils.isNotNull(dimensionId)) {
            return cache.getDimension(dimensionId);
        }
        Object number = getView().getFormShowParameter().getCustomParam("dimensionnumber");
        return number == null ? null : cache.getDimension(number.toString());
    }

    /** 成员树实体：自定义参数 entity，否则维度的成员实体。 */
    protected String getMemberEntity(Dimension dimension) {
        // The entity parameter wins even when a dimension is known.
        Object entity = getView().getFormShowParameter().getCustomParam("entity");
        if (entity != null) {
            return entity.toString();
        }
        return dimension == null ? null : dimension.getMemberModel();
    }
}
