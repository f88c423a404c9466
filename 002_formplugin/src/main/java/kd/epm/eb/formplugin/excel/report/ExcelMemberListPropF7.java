package kd.epm.eb.formplugin.excel.report;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * The member F7 list of a report opened in Excel: lists the members of the dimension that the F7 parameter
 * (page cache "Member_F7_Cache", else the page parameter) names, through the parameter's filters (model,
 * dimension or view, the caller's filters and the selectable range), in the parameter's order.
 */
public class ExcelMemberListPropF7 extends AbstractListPlugin implements IMemberF7Parameter {

    private MemberF7Parameter f7Parameter;
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
        // Loaded once per plugin instance; a null result is filled in later by getF7Parameter.
        f7Parameter = this.loadF7Parameter(this.getView(), this.getPageCache());
    }

    /**
     * The loaded parameter, else the one in the page cache, else an empty one.
     */
    public MemberF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            f7Parameter = this.getF7FromCache(this.getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
        }
        return f7Parameter;
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        MemberF7Parameter f7Param = getF7Parameter();
        // Added to the filters super.setFilter left rather than put in their place; the order
        // replaces the list's own.
        evt.getQFilters().addAll(f7Param.filters(true).toList());
        evt.setOrderBy(f7Param.orderBy());
    }

    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean isClear) {
        // The first call, or isClear, fetches the helper for modelId; otherwise the kept helper is
        // returned, even for another modelId.
        if (modelCacheHelper == null || isClear) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }
}
