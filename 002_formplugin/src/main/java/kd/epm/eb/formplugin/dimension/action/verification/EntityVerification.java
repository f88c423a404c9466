/*
 * Guards entity-dimension members whose number ends with "offsetentry": they cannot get children,
 * be deleted, be cut or take pasted members. Each check runs only after its inherited counterpart
 * passes. Cut also consults checkOffset, which queries the model's entity member tree. Cut and
 * paste throw KDBizException for an "openapi" business entity; otherwise they show a tip and
 * return false. Add-new and delete always use a tip.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class EntityVerification extends BaseMemberVerification {

    public EntityVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew()
                && doVerifyAddNew();
    }

    private boolean doVerifyAddNew() {
        String number = getDimInfo().getMember().getNumber();
        // Suffix test on the number, so any number ending in "offsetentry" counts, whatever
        // precedes it.
        if (number.endsWith("offsetentry")) {
            getView().showTipNotification(ResManager.loadKDString("抵销分录组织不可以新增下级。", "EntityAction_0", "epm-eb-cube", new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    protected boolean verifyDelete() {
        return super.verifyDelete()
                && doVerifyDelete();
    }

    private boolean doVerifyDelete() {
        if (getDimInfo().getMember().getNumber().endsWith("offsetentry")) {
            getView().showTipNotification(ResManager.loadKDString("抵销分录组织，只可以通过父级成员控制。", "EntityAction_3", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyCut() {
        return super.verifyCut()
                && doVerifyCut();
    }

    private boolean doVerifyCut() {
        long modelId = getDimInfo().getModel().getId();
        long viewId = getDimInfo().getView() != null ? getDimInfo().getView().getId() : 0L;
        Long memberId = getDimInfo().getMember().getId();
        String number = getDimInfo().getMember().getNumber();
        // Checked before checkOffset, so offset-entry members never trigger the database query.
        if (number.endsWith("offsetentry")) {
            if ("openapi".equals(this.getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("抵销分录组织不可移动。", "EntityAction_4", "epm-eb-cube", new Object[0]));
            }
            getView().showTipNotification(ResManager.loadKDString("抵销分录组织不可剪切。", "EntityAction_1", "epm-eb-cube", new Object[0]));
            return false;
        }
        // For example, if the parent holds only "B" and "Xoffsetentry", cutting "B" is refused.
        if (checkOffset(number, modelId)) {
            if ("openapi".equals(this.getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("移动的组织的父级组织下只有当前组织且父级组织是合并节点，不允许移动。", "EntityVerification_1", "epm-eb-formplugin", new Object[0]));
            }
            getView().showTipNotification(ResManager.loadKDString("剪切组织的父级组织下只有当前组织且父级组织是合并节点，不允许剪切。", "EntityVerification_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    protected boolean verifyPaste() {
        return super.verifyPaste()
                && doVerifyPaste();
    }

    private boolean doVerifyPaste() {
        if (getDimInfo().getMember().getNumber().endsWith("offsetentry")) {
            if ("openapi".equals(this.getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("抵销分录组织不可以新增下级。", "EntityAction_0", "epm-eb-cube", new Object[0]));
            }
            getView().showTipNotification(ResManager.loadKDString("不可将任何成员粘贴的抵销分录组织下。", "EntityAction_2", "epm-eb-cube", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * True when the member's parent has an offset-entry child and exactly one other direct
     * child.
     */
    private boolean checkOffset(String currentNumber, long modelId) {
        String nodeLongNumber = getDimInfo().getMember().getLongnumber();
        // Precondition: the longnumber must contain the member number, otherwise lastIndexOf gives
        // -1 and substring throws. For "Root!A!B" with number "B", the index is 7 and the parent
        // prefix is "Root!A!", including the trailing '!'.
        int index = nodeLongNumber.lastIndexOf(currentNumber);
        String parentLongNumber = nodeLongNumber.substring(0, index);
        // The trailing '!' in the prefix keeps the parent row "Root!A" itself out of the results;
        // the like filter returns every descendant in this model.
        QFilter qFilter = new QFilter("longnumber", "like", parentLongNumber + "%");
        qFilter.and("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "id,longnumber,number,mergernode", qFilter.toArray());
        boolean isOffsetOrg = false;
        int noOffsetOrg = 0;
        if (!query.isEmpty()) {
            for (DynamicObject dy : query) {
                String longNumber = dy.getString("longnumber");
                // Only direct children of the parent are counted; deeper descendants are skipped.
                if (longNumber.indexOf('!', parentLongNumber.length()) >= 0) {
                    continue;
                }
                if (longNumber.endsWith("offsetentry")) {
                    isOffsetOrg = true;
                } else {
                    noOffsetOrg++;
                }
            }
        }

        // The selected member itself is among the counted children, so a count of one means it is
        // the parent's only non-offset child.
        return isOffsetOrg && noOffsetOrg == 1;
    }
}
