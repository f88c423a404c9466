/*
 * Gates dimension-member operations on the current user's manager permission before they run.
 * beforeAction first lets the base class and the overridable verifyPerm hook stop early, then maps
 * getPermKey() to a DimMembActionEnum and asks DimMembPermHelper whether the user manages the
 * relevant member; for move up and move down, the member's parent is checked instead, found
 * through getMemberObj. A denial is stored in result, turns the before-action flag off and, when
 * showResult is true, is shown as a tip. For paste and cut requests whose business entity number
 * is "openapi", a denial throws an exception instead.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class MemberPermAction extends BaseOperationAction {

    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * With showResult false, a denial still fills result and clears the before-action flag but
     * shows no tip, so callers can read the message through getResult.
     */
    public MemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo,boolean showResult) {
        super(view, plugin, dataModel, pageCache, dimInfo);
        this.showResult = showResult;
    }

    /**
     * Empty means no denial; beforeAction writes a localized message here when a check fails and
     * treats any non-empty value as the signal to veto.
     */
    private String result = "";

    @Override
    public String getResult() {
        return result;
    }

    /**
     * 权限校验不通过时是否提示结果
     * */
    private boolean showResult = true;

    public boolean isShowResult() {
        return showResult;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    /**
     * Hook for subclasses: returning false skips every check below and leaves the before-action
     * flag as super.beforeAction() set it.
     */
    protected boolean verifyPerm(){
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stop if the base class has already vetoed the action.
        if( ! isBeforeAction() ){
            return;
        }
        if( !verifyPerm() ){
            return;
        }

        long modelId = getDimInfo().getModelId();
        long memberId = getDimInfo().getMemberId();
        // Without both a model id and a member id no permission can be checked, so the action is
        // vetoed silently, with result left empty and no tip.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(memberId)) {
            setBeforeAction(false);
            return;
        }
        Long userId = UserUtils.getUserId();
        Long dimId = getDimInfo().getDimension().getId();


        // An unrecognised key is an error rather than a quiet denial, so an action whose
        // getPermKey matches no enum entry fails with an exception.
        DimMembActionEnum actionEnum = DimMembActionEnum.getActionEnumByKey(getPermKey());
        if (actionEnum == null) {
            throw new KDBizException(ResManager.loadKDString("没有成员的权限。", "DimMemBaseAction_42", "epm-eb-cube", new Object[]{}));
        }
        boolean hasPerm = false;
        // Each case sets hasPerm and, on denial, its own message; any action not listed falls to
        // default, leaves result empty and passes.
        switch (actionEnum) {
            case ADDAGAIN:
                hasPerm = DimMembPermHelper.hasManagerPerm(memberId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无上级成员的管理权限，不可连续新增", "DimMemBaseAction_12", "epm-eb-cube", new Object[]{});
                }
                break;
            case ADDCHILD:
                hasPerm = DimMembPermHelper.hasManagerPerm(memberId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无该成员的管理权限，不可新增", "DimMemBaseAction_13", "epm-eb-cube", new Object[]{});
                }

                break;
            case DELETE:
                hasPerm = DimMembPermHelper.hasManagerPerm(memberId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无该成员的管理权限，不可删除", "DimMemBaseAction_14", "epm-eb-cube", new Object[]{});
                }
                break;
            case EDIT:
                hasPerm = DimMembPermHelper.hasManagerPerm(memberId, dimId, userId, modelId);
                if (!hasPerm) {
                    result = ResManager.loadKDString("无该成员的管理权限，不可编辑", "DimMemBaseAction_15", "epm-eb-cube", new Object[]{});
                }
                break;
            case MOVEUP:
            case MOVEDOWN:
                // 移动校验的是上级成员的管理权限
                DynamicObject _member = getMemberObj();
                // When the member row is not found, id 0 is passed to the permission check in
                // place of a parent id.
                if( _member != null ){
                	memberId = _member.getLong("parent");
                }
                else{
                	memberId = 0 ;
                }
                hasPerm = DimMembPermHelper.hasManagerPerm( memberId ,dimId,userId, modelId);
                if( !hasPerm ){
                	result = ResManager.loadKDString("无上级成员的管理权限，不可移动","DimMemBaseAction_16", "epm-eb-cube" ,new Object[]{} );
                }
                break;
            case PASTE:
                hasPerm = DimMembPermHelper.hasManagerPerm(memberId, dimId, userId, modelId);
                // openapi callers get the denial as an exception rather than a stored message, so
                // no tip path applies to them.
                if (!hasPerm && "openapi".equals(this.getBizEntityNumber())) {
                	throw new KDBizException(ResManager.loadKDString("无上级成员的管理权限，不可移动", "DimMemBaseAction_16", "epm-eb-cube", new Object[]{}));
				}
                if (!hasPerm) {
                    result = ResManager.loadKDString("无粘贴成员的管理权限，不可粘贴", "DimMemBaseAction_17", "epm-eb-cube", new Object[]{});
                }
                break;
            case CUT:
                hasPerm = DimMembPermHelper.hasManagerPerm(memberId, dimId, userId, modelId);
                if (!hasPerm && "openapi".equals(this.getBizEntityNumber())) {
                	throw new KDBizException(ResManager.loadKDString("无该成员的管理权限，不可移动。", "DimMemBaseAction_44", "epm-eb-cube", new Object[]{}));
				}
                if (!hasPerm) {
                    result = ResManager.loadKDString("无剪切成员的管理权限，不可剪切", "DimMemBaseAction_18", "epm-eb-cube", new Object[]{});
                }
                break;
            default:
                break;
        }

        // Any message means denial: the flag is cleared so later phases can see the veto, and the
        // tip appears only when showResult is true.
        if( StringUtils.isNotEmpty(result) ){
            setBeforeAction(false);
            if( isShowResult() ){
                getView().showTipNotification( result );
            }
            return;
        }
    }
    /**
     * Reads only id and parent of the current member from the dimension's member entity, filtered
     * by model, dimension and member id; a null result is handled by the caller as parent 0.
     */
    private DynamicObject getMemberObj(){
        QFBuilder builder = new QFBuilder();
        builder.add("model" , "=" , getDimInfo().getModelId());
        builder.add("dimension" , "=" , getDimInfo().getDimensionId());
        builder.add("id" , "=" , getDimInfo().getMemberId());

        return QueryServiceHelper.queryOne( getDimInfo().getDimension().getMembermodel() ,
                "id,parent",
                builder.toArrays() );
    }
}
