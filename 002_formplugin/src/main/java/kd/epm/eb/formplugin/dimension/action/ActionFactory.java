/*
 * Builds dimension-member actions for the dimension manager form. buildDim packs model, dimension
 * and member ids into a DimManagerInfo, and getAction maps an action enum to a configured IAction.
 * Each private builder creates its action from the same view, plugin, data model, page cache and
 * dimInfo. It then sets an action key naming the triggering button and a permission key read from
 * an enum. getMemberPermAction does the same for a MemberPermAction, using a key and enum that the
 * caller supplies.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class ActionFactory {


    /**
     * Convenience for callers that hold raw ids; the result is the dimInfo that getAction and the
     * action constructors take.
     */
    public static DimManagerInfo buildDim(long modelId, long dimensionId, long memberId) {
        DimManagerInfo dimInfo = new DimManagerInfo();
        dimInfo.setModel(modelId);
        dimInfo.setDimension(dimensionId);
        dimInfo.setMember(memberId);
        return dimInfo;
    }

    public static IAction getAction(@NotNull DimMembActionEnum actionEnum,
                                    @NotNull IFormView view,
                                    @NotNull IFormPlugin plugin,
                                    @NotNull IDataModel dataModel,
                                    @NotNull IPageCache pageCache,
                                    @NotNull DimManagerInfo dimInfo) {
        IAction action;
        // The three add variants (child, brother, again) share one add action. Its permission is
        // therefore checked against the ADDCHILD key whichever variant was chosen.
        if (DimMembActionEnum.ADDCHILD == actionEnum
                || DimMembActionEnum.ADDBROTHER == actionEnum
                || DimMembActionEnum.ADDAGAIN == actionEnum) {
            action = getAddNewAction(view, plugin, dataModel, pageCache, dimInfo);
        }
        else if (DimMembActionEnum.CUT == actionEnum) {
            action = getCutAction(view, plugin, dataModel, pageCache, dimInfo);
        }
        else if (DimMembActionEnum.PASTE == actionEnum) {
            action = getPasteAction(view, plugin, dataModel, pageCache, dimInfo);
        }
        else if (DimMembActionEnum.DELETE == actionEnum) {
            action = getDeleteAction(view, plugin, dataModel, pageCache, dimInfo);
        }
        else {
            // Any other enum value, EDIT for example, has no action here and fails at once with an
            // unchecked exception instead of returning null.
            throw new IllegalStateException();
        }

        return action;
    }

    private static IAction getAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        IAction action = new MemberAddNewAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_addmember");
        action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
        return action;
    }

    private static IAction getCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        IAction action = new MemberCutAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_cut");
        // Cut and paste both check the EDIT permission key rather than a key of their own.
        action.setPermKey(DimMembActionEnum.EDIT.getKey());
        return action;
    }

    private static IAction getPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        // Paste builds the same action class as cut; only the action key "btn_paste" tells the two
        // apart.
        IAction action = new MemberCutAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_paste");
        action.setPermKey(DimMembActionEnum.EDIT.getKey());
        return action;
    }

    private static IAction getDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        IAction action = new MemberDeleteAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_delmember");
        action.setPermKey(DimMembActionEnum.DELETE.getKey());
        return action;
    }

    public static IAction getMemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                                                 @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo,
                                                 @NotNull String actionKey, @NotNull DimMembActionEnum actionEnum) {
        // Passes false as the extra constructor flag. The permission key comes from the given enum
        // rather than a fixed one.
        IAction action = new MemberPermAction(view, plugin, dataModel, pageCache, dimInfo, false);
        action.setActionKey(actionKey);
        action.setPermKey(actionEnum.getKey());
        return action;
    }
}
