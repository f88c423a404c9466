/*
 * Opens the edit form for the selected dimension member and refuses preset members. beforeAction
 * runs the inherited permission check, then clears the before-action flag for preset members and
 * shows one of two tips. doAction calls $doAction only if isDoAction is true. $doAction first
 * looks for an already open tab for this member and reactivates it. Otherwise it builds a
 * FormShowParameter: a level-1 node opens the dimension record modally, and deeper members open
 * their member entity form. The shown form reports back through the close callback from
 * getCloseBack, which targets refreshMemberCloseBack on the host plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 成员编辑
 */
public class MemberEditAction extends MemberPermAction {
    public MemberEditAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (MemberSourceEnum.PRESET.getIndex().equals(getDimInfo().getMember().getMembersource())) {
            setBeforeAction(false);

            // The analysis-member tip is shown when a view with a non-null id is set, the
            // dimension is not ChangeType, and the member is not an Entity member whose number
            // ends with offsetentry. Every other preset case gets the preset-member tip; for
            // example, an Entity member numbered with an offsetentry suffix inside a view gets the
            // preset tip.
            if (getDimInfo().getView() != null && !IDUtils.isNull(getDimInfo().getView().getId())
                    && !SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimension().getNumber())
                    && (getDimInfo().getView() == null || !SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber())
                    || getDimInfo().getMember().getNumber() == null || !getDimInfo().getMember().getNumber().endsWith("offsetentry"))
            ) {
                getView().showTipNotification(
                        ResManager.loadKDString("不允许修改分析成员。", "DimensionManagerList_74", "epm-eb-formplugin"));
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("不允许修改预置成员。", "DimensionManagerList_72", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        if (isDoAction()) {
            $doAction();
        }
    }

    protected void $doAction(){
        int level = getDimInfo().getMember().getLevel();
        long memberId = getDimInfo().getMemberId();
        String memberNumber = getDimInfo().getMember().getNumber();
        IFormView mainPageView = getView().getMainView();
        String menuPageID = null;
        if(mainPageView != null){
            // The page id joins member number, main page id and app number, so the same member
            // opened from the same main page and app maps to one tab id.
            menuPageID = memberNumber+mainPageView.getPageId()+ ModelUtil.queryApp(getView()).getAppnum();
            // An existing tab with that id is activated and sent a form action instead of opening
            // a second copy, and no new parameters are built.
            if(mainPageView.getView(menuPageID) != null){
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                getView().sendFormAction(childFormView);
                return;
            }
        }

        Map<String, Object> openParameter = new HashMap<>();
        FormShowParameter showParameter;
        // A level-1 node opens the epm_dimension record of the dimension itself, keyed by
        // dimension id, instead of a member record.
        if ( 1 == level ) {
            openParameter.put("formId", "epm_dimension");
            openParameter.put("pkId", String.valueOf(getDimInfo().getDimensionId()));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DimMemBaseAction_0", "epm-eb-formplugin"));

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            openParameter.put("formId", getDimInfo().getDimension().getMembermodel());
            openParameter.put("pkId", String.valueOf(memberId));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            // Metric members open modally and skip the tab setup, so menuPageID is not used for
            // them.
            if("Metric".equals(getDimInfo().getDimension().getNumber())) {
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            }else{
                // menuPageID is null here when there was no main view, leaving the page id unset.
                showParameter.setPageId(menuPageID);
                if(getView().getParentView() != null){
                    showParameter.setParentPageId(getView().getParentView().getPageId());
                }
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("id", memberId);
                showParameter.setCustomParam("pageid", getView().getPageId());
                showParameter.setCustomParam("parentpageid", getView().getPageId());
            }

            showParameter.setCustomParam("membersource", getDimInfo().getMember().getMembersource());
            // issysmember receives the same member source value as membersource.
            showParameter.setCustomParam("issysmember", getDimInfo().getMember().getMembersource());

            showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0",  "epm-eb-formplugin", getDimInfo().getDimension().getName()));
        }
        // Every branch opens in EDIT status.
        showParameter.setStatus(OperationStatus.EDIT);

        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        // The system-dimension flag travels as the string 1 or 0, not as a boolean.
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("RealParentPageId", getView().getPageId());

        showParameter.setCloseCallBack(getCloseBack());
        getView().showForm(showParameter);
    }

    /**
     * Protected hook that subclasses can override to route the close event to another callback.
     */
    protected CloseCallBack getCloseBack(){
        return new CloseCallBack(getPlugin(),"refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
