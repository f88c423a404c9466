/*
 * Range member F7: it loads the dimension tree on the left and keeps the checked members with
 * their ranges in the selected grid. Each check or uncheck rebuilds the grid from its own rows
 * plus or minus that node, and OK copies the grid's current scopes into the cached selection
 * before returning it. The F7 parameter is loaded at initialize; getF7Parameter reads it from the
 * page cache while the field is null.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.tree.DynamicTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractSelectedF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * The range member F7 (eb_memberf8), the range sibling of {@link MemberSelectedF7}: the members of the dimension (or
 * of its view) as a tree on the left; a checked member joins the selected grid with the default range, which the
 * grid's scope column changes; OK returns the selected members with their ranges.
 */
public class MemberRangeF7 extends AbstractSelectedF7 implements IMemberF7Parameter, ISelectedF7Cache, TreeNodeCheckListener {

    private static final String CONTROL_TREE = "lefttree";
    private static final String ENTRY_SELECTED = "entryentity";
    private static final String BTN_OK = "btnok";

    private MemberF7Parameter f7Parameter;
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
        // Loading here lets initData and the event handlers share one parameter object.
        f7Parameter = this.loadF7Parameter(this.getView(), this.getPageCache());
    }

    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            f7Parameter = this.getF7FromCache(this.getPageCache());
        }
        return f7Parameter;
    }

    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean isClear) {
        // The helper is built once and then reused until a caller passes isClear.
        if (modelCacheHelper == null || isClear) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((TreeView) this.getControl(CONTROL_TREE)).addTreeNodeCheckListener(this);
        this.addClickListeners(BTN_OK);
    }

    @Override
    protected void initData() {
        MemberF7Parameter f7Param = this.getF7Parameter();
        if (f7Param == null) {
            // no parameter: loadF7Parameter has told the user
            return;
        }
        // The tree is built from the parameter and given the page cache, then the members the
        // caller passed as selected are added to the grid.
        DynamicTreeBuilder.get(f7Param).loadTree((TreeView) this.getControl(CONTROL_TREE), this.getPageCache());
        addMembers(f7Param.getSelectedData());
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // A linked map keeps the grid's row order, so existing rows stay in place and a newly
        // checked member goes last; scopes are read back from the grid's text.
        Map<Long, Integer> members = Maps.newLinkedHashMap();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_SELECTED)) {
            members.put(row.getLong("memberid"), NewF7Utils.getScope(row.getString("scope")));
        }
        Long memberId = IDUtils.toLong(evt.getNodeId());
        if (Boolean.TRUE.equals(evt.getChecked())) {
            // putIfAbsent keeps a scope the member already has in the grid, so a repeated check
            // does not reset it to the default range.
            members.putIfAbsent(memberId, NewF7Utils.getScope(this.getF7Parameter().getDefRangeValue()));
        } else {
            members.remove(memberId);
        }
        // The grid is emptied and then refilled from the map through addMembers, so removed
        // members vanish and the rest keep their scopes.
        this.getModel().deleteEntryData(ENTRY_SELECTED);
        addMembers(members);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // the ranges as the grid shows them now
        Map<String, List<String>> selected = this.getSelectedIdsFromCache(this.getPageCache());
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_SELECTED)) {
            // The cached selection is keyed by member id as text; index 3 of each entry holds the
            // range, overwritten with the grid's scope so edits in the scope column reach the
            // result. Rows without a cache entry are skipped.
            List<String> member = selected.get(row.getString("memberid"));
            if (member != null) {
                member.set(3, row.getString("scope"));
            }
        }
        this.returnSelectedData(this.getView(), this.getF7Parameter(), selected, Maps.newHashMap());
    }

    private void addMembers(Map<Long, Integer> members) {
        MemberF7Parameter f7Param = this.getF7Parameter();
        this.cacheSelectMember(this.getPageCache(), null);
        F7CommonUtils.get().addMember(this.getView(), this.getModel(), this.getPageCache(), members,
                f7Param.getModelId(), f7Param.getDimensionId(), ENTRY_SELECTED, f7Param);
    }
}
