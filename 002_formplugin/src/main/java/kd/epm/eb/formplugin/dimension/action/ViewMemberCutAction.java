/*
 * Validates a cut of a view member and, when it succeeds, stores the serialized DimManagerInfo in
 * the page cache under "cutViewMemberIds" for a later step to read. The member must still exist in
 * eb_viewmember for the current view, and its parent must have at least one other child. Each
 * failure removes the cache key so that no stale cut remains. A successful cut is logged, and
 * doAction shows a success notice.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;

import org.jetbrains.annotations.NotNull;

/**
 * @description :  视图成员剪切
 */
public class ViewMemberCutAction extends MemberPermAction {

    public ViewMemberCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();

        DimManagerInfo dimInfo = getDimInfo();
        // 当前视图成员
        MemberInfo memberInfo = dimInfo.getMember();
        // 查询对应的视图成员实体
        QFilter cutQfilter = new QFilter("view", "=", dimInfo.getViewId())
                .and(new QFilter("number", "=", dimInfo.getMember().getNumber()));
        // The member is looked up by view and number. A null result means the member no longer
        // exists in this view.
        DynamicObject cutMember = QueryServiceHelper.queryOne("eb_viewmember",
                "id,number,parent.membersource,longnumber,membersource",
                cutQfilter.toArray());

        if (cutMember == null) {
            setBeforeAction(false);
            //成员已删除
            getView().showMessage(ResManager.loadKDString("剪切的成员不存在。", "DimMemBaseAction_48", "epm-eb-cube"));
            getPageCache().remove("cutViewMemberIds");
            return;
        }


        // Looks for a sibling, meaning another member of the same view and parent with a different
        // number. For example, if parent P has only child A, no row matches and the cut is
        // refused.
        QFilter qFilter = new QFilter("view", "=", dimInfo.getViewId())
                .and(new QFilter("parent", "=", memberInfo.getParentId()))
                .and(new QFilter("number", "!=", memberInfo.getNumber()));
        if (!QueryServiceHelper.exists("eb_viewmember", qFilter.toArray())) {
            setBeforeAction(false);
            //当前成员父级只有一个下级，不允许剪切
            getView().showMessage(ResManager.loadKDString("当前成员父级只有一个下级，不允许剪切。", "DimMemBaseAction_53", "epm-eb-cube"));
            getPageCache().remove("cutViewMemberIds");
            return;
        }

        // This check also covers a veto from the superclass, because the checks above only ever
        // set the flag to false.
        if (isBeforeAction()) {
            getPageCache().put("cutViewMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
            // 记录日志
            String opName = ResManager.loadKDString("维度视图成员剪切", "MemberCutAction_2", "epm-eb-formplugin", new Object[0]);
            String opDescription = ResManager.loadResFormat("维度-%1，剪切维度成员及子成员-(%2)", "MemberCutAction_1", "epm-eb-formplugin", new Object[]{getDimInfo().getDimension().getName(),getDimInfo().getMember().getName()+'-'+getDimInfo().getMember().getNumber()});
            writeLog(opName, opDescription);
        } else {
            getPageCache().remove("cutViewMemberIds");
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        // The notice depends on the beforeAction outcome, not on isDoAction.
        if (isBeforeAction()) {
            getView().showSuccessNotification(ResManager.loadKDString("剪切成功。", "DimensionManagerList_79", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();

    }
}
