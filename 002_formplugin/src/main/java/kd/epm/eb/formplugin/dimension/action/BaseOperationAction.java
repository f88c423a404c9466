/*
 * Base for dimension-member actions: it holds the form context and the flags that steer a
 * three-step run of beforeAction, doAction and afterAction. beforeAction raises its flag and
 * clears it when no member is selected or when the verification from VerificationBuild fails, so
 * callers read isBeforeAction to decide whether to go on. doAction only raises its own flag;
 * subclasses call it first and clear the flag when a check fails. The class also caches one model
 * cache helper, writes operation logs against the form's app and entity, and offers a check that
 * stops moves of members under approval adjustment.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.decompose.AdjustDecomposeUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;
import kd.epm.eb.formplugin.dimension.action.verification.VerificationBuild;

import org.jetbrains.annotations.NotNull;

public class BaseOperationAction implements IAction {

    protected static final Log log = LogFactory.getLog(BaseOperationAction.class);

    protected static final String OPENAPI = "openapi";

    private final IFormView view;

    private final IFormPlugin plugin;

    private final IDataModel dataModel;

    private final IPageCache pageCache;

    private final DimManagerInfo dimInfo;

    protected IFormView getView() {
        return view;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    protected IDataModel getDataModel() {
        return dataModel;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    public DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    /**
     * Key of the button that triggered the action, set by the factory; it stays null until set.
     */
    private String setActionKey = null;

    @Override
    public void setActionKey(String setActionKey) {
        this.setActionKey = setActionKey;
    }

    @Override
    public String getActionKey() {
        return setActionKey;
    }


    private String permKey = null;
    @Override
    public void setPermKey(String permKey) {
        this.permKey = permKey;
    }

    @Override
    public String getPermKey() {
        return permKey;
    }

    /**
     * Outcome of the last beforeAction call; it is false before that call runs.
     */
    private boolean beforeAction = false;

    protected void setBeforeAction(boolean beforeAction) {
        this.beforeAction = beforeAction;
    }

    @Override
    public boolean isBeforeAction() {
        return beforeAction;
    }

    /**
     * Raised by doAction. Subclasses reset it to false when a check fails and test it with
     * isDoAction before doing the real work.
     */
    private boolean doAction = false;

    protected void setDoAction(boolean doAction) {
        this.doAction = doAction;
    }

    protected boolean isDoAction() {
        return doAction;
    }

    private boolean callBack = false;
    private Object[] actionParams;

    @Override
    public boolean isCallBack() {
        return callBack;
    }

    @Override
    public void setCallBack(boolean callBack) {
        this.callBack = callBack;
    }

    @Override
    public void setActionParams(Object[] actionParams) {
        this.actionParams = actionParams;
    }

    @Override
    public Object[] getActionParams() {
        return actionParams;
    }


    /**
     * Starts null, so setStats must be called before any subclass calls getStats.
     */
    private LogStats stats = null;

    @Override
    public void setStats(@NotNull LogStats stats) {
        this.stats = stats;
    }

    protected LogStats getStats() {
        return stats;
    }


    public BaseOperationAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                               @NotNull DimManagerInfo dimInfo) {
        this.view = view;
        this.plugin = plugin;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
        this.dimInfo = dimInfo;
    }


    @Override
    public void beforeAction() {
        // The flag is raised first so that each early exit below only has to clear it.
        setBeforeAction(true);

        long selectMemberId = getDimInfo().getMember().getId();
        // A member id that IDUtils treats as null means no member row is selected. The user then
        // gets a tip and no verification runs.
        if (IDUtils.isNull(selectMemberId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择成员行。", "DimensionManagerList_13", "epm-eb-formplugin"));
            setBeforeAction(false);
            return;
        }

        IVerification verification = getVerification();
        // A null verification counts as passed; only an explicit failure clears the flag.
        if (verification != null && !verification.verification()) {
            setBeforeAction(false);
        }
    }

    @Override
    public void doAction() {
        setDoAction(true);
    }

    @Override
    public void afterAction() {

    }

    @Override
    public IVerification getVerification() {
        return VerificationBuild.of(getDimInfo(), this, getPlugin(), getView(), getPageCache());
    }

    @Override
    public String getResult() {
        return null;
    }

    /**
     * Single-entry cache holding the helper of the model asked for last.
     */
    private IModelCacheHelper modelCache = null;

    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId) {
        // Reloads only when nothing is cached or the cached model's id differs. For example,
        // asking for model 7 twice reuses one helper, and then asking for model 8 replaces it.
        if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }


    protected void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }


    protected String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    protected String getBizEntityNumber() {
        // Calls made with page id "openapi" have no form entity to report, so the literal itself
        // is used as the entity number.
        if (OPENAPI.equals(getView().getPageId())) {
            return OPENAPI;
        }
        return getDataModel().getDataEntityType().getName();
    }

    /**
     * 检查成员或上级成员是否已发生审批调整
     * @return 已发生调整时返回 true
     */
    protected boolean checkByDecomposeAdjust() {
        DimManagerInfo dimInfo = getDimInfo();
        long modelId = dimInfo.getModel().getId();
        String dimNumber = dimInfo.getDimension().getNumber();
        String memNumber = dimInfo.getMember().getNumber();

        // When adjusted data exists, open API callers get an exception, while form callers get a
        // tip and a true result so they can stop. A false result means the member may be moved.
        boolean hasNotDecomposeData = AdjustDecomposeUtil.hasNotDecomposeData(modelId, dimNumber, memNumber);
        if (hasNotDecomposeData) {
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("该维度成员或上级成员已发生审批调整，不允许进行移动操作",
                        "DimMemBaseAction_46", "epm-eb-cube"));
            }

            getView().showTipNotification(ResManager.loadKDString("该维度成员或上级成员已发生审批调整，不允许进行剪切粘贴操作",
                    "DimMemBaseAction_32", "epm-eb-cube"));
            return true;
        }
        return false;
    }
}
