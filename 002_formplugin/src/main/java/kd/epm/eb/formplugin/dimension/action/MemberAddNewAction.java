/*
 * Opens the form for adding a child under the selected dimension member. beforeAction first runs
 * the parent class checks, then cancels when the selected member's data is referenced and shows
 * the referencing objects. doAction opens the member entity's form built by getShowParameter and
 * attaches the close callback from getCloseBack. Subclasses can override both to change the form
 * or the callback.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 新增下级
 */
public class MemberAddNewAction extends MemberPermAction{

    public MemberAddNewAction(@NotNull IFormView view,
                              @NotNull IFormPlugin plugin,
                              @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache,
                              @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if(!this.isBeforeAction()) {
            return;
        }
        // The model, dimension and selected member ids form the data-quote query. A referenced
        // member cannot get children, so the flag is cleared and the message lists the references.
        long modelId = this.getDimInfo().getModel().getId();
        long dimensionId = this.getDimInfo().getDimension().getId();
        long selectMemberId = this.getDimInfo().getMember().getId();
        QuoteCheckResult quote = MemberQuote.get().checkQuoteDataResult(QuoteBuilder.build(modelId, dimensionId, selectMemberId));
        if(quote.isHasQuote()) {
            this.getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可新增下级",
                    "DimMemBaseAction_1", "epm-eb-formplugin", new Object[0]),
                    quote.getMsg(), MessageTypes.Default);
            this.setBeforeAction(false);
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = this.getShowParameter();
        CloseCallBack closeCallBack = this.getCloseBack();
        // When getCloseBack returns null, as an override may do, the form opens without a close
        // callback.
        if(closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * The form is the dimension's member entity, opened with the selected member as id, the
     * dimension and model data, and addcontinue set to 0.
     */
    protected FormShowParameter getShowParameter(){
        String dimensionNumber = this.getDimInfo().getDimension().getNumber();
        String entityNumber = this.getDimInfo().getDimension().getMembermodel();
        long modelId = this.getDimInfo().getModel().getId();
        long dimensionId = this.getDimInfo().getDimension().getId();
        // A view id of 0 is passed when no view is selected.
        long viewId = this.getDimInfo().getView() != null ? this.getDimInfo().getView().getId() : 0L;
        long selectMemberId = this.getDimInfo().getMember().getId();

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionName", this.getDimInfo().getDimension().getName());
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("memberKey", entityNumber);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("viewId", viewId);
        // The system-dimension flag is passed as the string "1" or "0".
        showParameter.setCustomParam("isSysDim", this.getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCustomParam("actionName", this.getActionKey());
        showParameter.setCustomParam("pageid", this.getView().getPageId());
        showParameter.setCustomParam("addcontinue", "0");
        // The new member sits one level below the selected one; a selected member at level 2 gives
        // the string "3".
        showParameter.setCustomParam("level", String.valueOf(this.getDimInfo().getMember().getLevel() + 1));
        showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0", "epm-eb-formplugin", new Object[]{this.getDimInfo().getDimension().getName()}));

        // The Metric dimension opens as a modal; every other dimension opens in a new main tab
        // targeting _submaintab_.
        if("Metric".equals(this.getDimInfo().getDimension().getNumber())) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
        }
        return showParameter;
    }

    protected CloseCallBack getCloseBack() {
        // The plugin handles the close through refreshMemberCloseBack.
        return new CloseCallBack(this.getPlugin(), "refreshMemberCloseBack");
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }

}
