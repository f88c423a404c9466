/*
 * Backs the form that edits one dimension matching rule: a card entry lists up to four rule pages,
 * and each page holds a title, a priority, an applicability filter on the chosen bill, and one
 * grid row per dimension mapping it to a business field, an auxiliary field and a member mapping.
 * The whole working state is a DimmateRuleVo that is serialized into the page cache. Switching
 * pages writes the on-screen fields back into the current page (cacheCurrentPage), clears them,
 * and fills them from the target page (showPageInfo). The current page number also lives in the
 * page cache. Editing starts by converting the stored eb_dimmaterule record with toDimmateRuleVo,
 * and a second copy cached as "initVo" lets beforeClosed detect unsaved changes. Saving validates
 * through checkData and valiteTime, then saveData writes every page as a sub-entry row that shares
 * one rule number under the application's entry row.
 */
package kd.epm.eb.formplugin.materule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.gridfilter.CommonFilter;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * 维度匹配规则
 */
public class AddDimmateRuleNew extends AbstractBasePlugIn implements BeforeF7SelectListener, RowClickEventListener, CommonFilter {

    /**
     * Used by getCodeRuleNumber and by the old-condition conversion helpers to log failures, which
     * are otherwise reported only as tips.
     */
    public static final Log logger = LogFactory.getLog(AddDimmateRuleNew.class);


    //基础信息字段
    private static final String MODEL = "model";
    private static final String BUSINESSMODEL = "businessmodel";
    /**
     * Key of the applicability filter grid. clearFilter probes only keys built by appending 1, 2,
     * ... to it, so this unsuffixed grid is reset elsewhere.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    //卡片实体，实体视图
    private static final String TITLE = "title";
    private static final String PRIORITY = "priority";
    private static final String APPLICATION = "application";
    private static final String BILL = "bill";
    /**
     * Serves as two different keys: the on-screen dimension grid, and the application entry
     * collection of the eb_dimmaterule record in saveData, toDimmateRuleVo and valiteTime.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Row i of this card entry shows page i + 1. The code converts between zero-based rows and
     * one-based page numbers everywhere, so the card rows and the VO page list must stay the same
     * length and order.
     */
    private static final String CARDENTITY = "cardentity";
    //实体字段
    private static final String CONTROLDIM = "controldim";
    private static final String SERVICECOL = "servicecol";
    private static final String EXTSERVICECOL = "extservicecol";
    private static final String MEMBERMAPPING = "membermapping";
    /**
     * Hidden per-row dimension number. beforeF7Select passes it to initBusCol to choose which
     * registered fields a row may pick, and cacheCurrentPage stores it as element 0 of each rule
     * row.
     */
    private static final String DIMNUMBER = "dimnumber";

    //缓存key信息
    private static final String SIGN = "_";


    /**
     * Prefix that is joined with the model id to form the registration type of metric fields in
     * eb_bgcontrolbizreg, so each model has its own set. For example, model id 42 gives
     * "metricmember42".
     */
    private static final String METRICMEMNER = "metricmember";

    /**
     * Registration types kept by getAllRegField from a bill's own registrations. Any other type
     * returned by that query is dropped unless it is the model's metric type.
     */
    private static List<String> billList = Lists.newArrayList(BillFieldTypeEmum.ORG.getNumber(),
            BillFieldTypeEmum.ACCOUNT.getNumber(),
            BillFieldTypeEmum.CURRENCY.getNumber(),
            BillFieldTypeEmum.PERIOD.getNumber(),
            BillFieldTypeEmum.ASSIST.getNumber());


    /**
     * System dimensions in display order. queryDimension emits them first, skipping some by model
     * kind, and saveData treats every rule row whose number is not in this list as a user-defined
     * dimension.
     */
    List<String> showDimensionList = Arrays.asList(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.Account.getNumber(),
                SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Year.getNumber(),
                SysDimensionEnum.Currency.getNumber(),
                SysDimensionEnum.Metric.getNumber(),
                SysDimensionEnum.ChangeType.getNumber());

    /**
     * Runs once when the form opens. It attaches this plugin as the F7 listener for six base-data
     * fields, the click listener for the three buttons, and the row-click listener of the card
     * entry, which drives entryRowClick page switching.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 注册需要F7的列
        this.addBeforeF7Selected(Lists.newArrayList(MODEL, BUSINESSMODEL, BILL, SERVICECOL, EXTSERVICECOL, MEMBERMAPPING));
        //添加按钮监听
        this.addClickListeners(new String[]{"addpage", "delpage", "save"});
        //添加实体行Click监听事件
        EntryGrid entryGrid = this.getControl(CARDENTITY);
        // CARDENTITY is fetched as an EntryGrid here but as a CardEntry elsewhere; both calls rely
        // on the same control key.
        entryGrid.addRowClickListener(this);
    }

    /**
     * Runs before the data is bound, so each numbered filter grid starts with no columns and no
     * rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        clearFilter();
    }


    /**
     * New-rule path: the page number must be put in the cache first, because cacheCurrentPage and
     * the delete button read it through currentPageNo, which throws when it is absent.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置页号
        this.switchPageNo(1);
        //初始化卡片实体，默认选中第一行
        CardEntry entryGrid = this.getControl(CARDENTITY);
        // Highlights the single default card row so the visible card matches page 1.
        entryGrid.selectCard(0);

        // Fills the model from the KEY_MODEL_ID parameter and builds the dimension rows. This must
        // run before getModelId is used below, which returns 0 while the model is empty.
        this.initModule();

        //保存初始VO用于比对是否有修改未保存
        DimmateRuleVo dimmateRuleVo = new DimmateRuleVo(this.getModelId());
        dimmateRuleVo.putDimmateRulePage(new DimmateRuleVo.DimmateRulePage("", "1"));
        // Kept apart from the working VO: beforeClosed compares the working copy against this
        // unchanged baseline to decide whether to warn.
        this.getPageCache().put("initVo", SerializationUtils.serializeToBase64(dimmateRuleVo));

        this.cacheVo(dimmateRuleVo);
        // Page 1 always keeps the highest priority, so its priority field is locked. showPageInfo
        // reapplies this lock whenever page 1 is shown.
        this.getView().setEnable(false, PRIORITY);
        this.getModel().setValue(PRIORITY,"1");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);   
    }
    
    /**
     * Edit path only: loads the stored rule identified by the form's pk id, then rebuilds the VO
     * for the application entry and rule number passed as custom parameters.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus status = showParameter.getBillStatus();
        // In edit mode the identifying fields are locked, because saveData uses the number, model
        // and application to find the rows to overwrite.
        if (BillOperationStatus.EDIT.equals(status)) {
            this.getView().setEnable(Boolean.FALSE, MODEL, "number", BUSINESSMODEL, APPLICATION, BILL);
            DynamicObject dot = BusinessDataServiceHelper.loadSingle(showParameter.getPkId(), "eb_dimmaterule");
            
            // Both ENTRY_ID (the application entry id) and number (the rule number shared by its
            // sub-entry rows) must be present in the custom parameters; toString is called on them
            // directly.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String entryId = customParams.get("ENTRY_ID").toString();
            String number = customParams.get("number").toString();

            // Gathers every sub-entry row with this number into one VO, with pages sorted by
            // priority.
            DimmateRuleVo dimmateRuleVo = this.toDimmateRuleVo(dot, entryId, number);
            
            this.getPageCache().put("initVo", SerializationUtils.serializeToBase64(dimmateRuleVo));
            this.cacheVo(dimmateRuleVo);
            // Order matters: the card rows are rebuilt, then the base fields are set (this
            // includes the bill, which initModule needs for the filter columns), then initModule
            // creates the dimension rows, and only then can showPageInfo write page 1's values
            // into those rows.
            this.showDimmateRuleCard(dimmateRuleVo);
            this.showBaseInfo(dimmateRuleVo);
            this.initModule();
            this.switchPageNo(1);
            this.showPageInfo(1);
            //初始化卡片实体，默认选中第一行
            CardEntry entryGrid = this.getControl(CARDENTITY);
            entryGrid.selectCard(0);
        }
        // Programmatic fills would otherwise count as user edits. Unsaved changes are tracked
        // instead by comparing VOs in beforeClosed.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * Handles the page buttons. Both buttons change the VO page list and the card rows together so
     * that row index = page number - 1 keeps holding.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        DimmateRuleVo ruleVo = getVo();
        switch (key) {
            case "addpage":

                // At most four pages are allowed, one for each priority "1" to "4"; further clicks
                // are ignored without a message.
                if (ruleVo.getDimmateRulePages().size() >= 4) {
                    return;
                }
                // Picks the lowest priority not yet used by any page, with old tab-style
                // priorities normalized first. Example: pages with "1" and "3" give "2". With
                // fewer than four pages at most three values are taken, so get() always finds one.
                String priority = Stream.of("1", "2", "3", "4").filter(
                        index -> ruleVo.getDimmateRulePages().stream()
                                .noneMatch(k -> getPriorityOld(k.getPriority()).equals(index))).findFirst().get();
                // The new card row goes at the end (its index equals the current page count),
                // matching the page appended to the VO below. The current page does not change.
                int index = this.getModel().insertEntryRow(CARDENTITY, ruleVo.getDimmateRulePages().size());
                this.getModel().setValue("dimmatename", ResManager.loadKDString("匹配规则（新）", "AddDimmateRuleNew_20", "epm-eb-formplugin"), index);
                String cond = ResManager.loadResFormat("适用条件：%1", "AddDimmateRuleNew_21", "epm-eb-formplugin", "-");
                this.getModel().setValue("dimmatecondition", cond, index);
                this.getModel().setValue("dimmatepriority", ResManager.loadResFormat("优先级：%1", "AddDimmateRuleNew_22", "epm-eb-formplugin", getPriorityText(priority)), index);

                // The new page starts with the default title, no condition and no rule rows. Its
                // rule rows are filled from the grid when the user first switches to it and away
                // again.
                ruleVo.putDimmateRulePage(new DimmateRuleVo.DimmateRulePage(ResManager.loadKDString("匹配规则（新）", "AddDimmateRuleNew_20", "epm-eb-formplugin"), priority));
                this.cacheVo(ruleVo);
                // Adding a page alone is not reported as a form change. beforeClosed detects it
                // through the page count instead.
                this.getModel().setDataChanged(false);
                break;
            case "delpage":
                //获取当前页码
                Integer pageNo = this.currentPageNo();
                // Page 1 is the default rule and cannot be removed.
                if (pageNo == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("默认维度匹配规则不允许删除。", "AddDimmateRuleNew_0", "epm-eb-formplugin"));
                    return;
                }
                // Page n lives at list index n - 1 and card row n - 1, so the same index is
                // removed from both.
                ruleVo.getDimmateRulePages().remove(pageNo - 1);
                this.cacheVo(ruleVo);
                this.getModel().deleteEntryRow(CARDENTITY, pageNo - 1);
                // After a delete, the page before it is shown. The fields on screen are
                // cleared and refilled from that page rather than being saved first.
                this.clearCurrentPage();
                this.showPageInfo(pageNo - 1);
                this.switchPageNo(pageNo - 1);
                break;
            default:
                break;
        }
    }

    /**
     * Switching pages: the clicked row index is zero-based, so row 0 is page 1. Example: while on
     * page 2, clicking row 0 stores the screen into page 2, then shows page 1.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        int rowNo = evt.getRow() + 1;
        //获取当前页码
        int currentPageNo = this.currentPageNo();
        // Re-clicking the current page does nothing. Without this check the clear step would wipe
        // unsaved values before they were stored.
        if (currentPageNo == rowNo) {
            return;
        }
        //将当前页数据暂存到VO中 缓存key使用旧序号
        this.cacheCurrentPage();

        //清空当前页卡片字段
        this.clearCurrentPage();

        // Showing the target page must happen after the store and clear steps and before
        // switchPageNo, because cacheCurrentPage locates the page to store through the old cached
        // number.
        this.showPageInfo(rowNo);

        this.switchPageNo(rowNo);

        // Moving values between the VO and the screen is not a user edit, so the change flag is
        // reset.
        this.getModel().setDataChanged(false);

    }

    /**
     * Replaces the framework's change check with a comparison of the working VO against "initVo".
     * Each mismatch cancels the close and asks for confirmation through the "closebefore"
     * callback.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
        // "close" is set after the user confirms leaving and "save" after a successful save, so
        // the second pass through this method does not ask again.
        if("close".equals(this.getPageCache().get("operation")) || "save".equals(this.getPageCache().get("operation"))){
            return;
        }

        //切换页码的时候已经将当前页缓存到VO中了
        DimmateRuleVo newVo = this.cacheCurrentPage();
        // The baseline was cached by afterCreateNewData or afterLoadData. It is a separate
        // deserialized copy and is never changed by the editing code.
        DimmateRuleVo initVo = (DimmateRuleVo) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("initVo"));

        //基础信息是否修改未保存
        String[] colName = ResManager.loadKDString("业务模型,应用,单据,生效日期,失效日期,说明", "AddDimmaterule_32", "epm-eb-formplugin").split(",");
        // Base fields are compared position by position, and colName supplies the label for each
        // position. The first difference found is the one reported.
        String[] newVoCheckFields = newVo.checkFields();
        for (int i = 0;i<newVoCheckFields.length;i++) {
            if (!newVoCheckFields[i].equals(initVo.checkFields()[i])) {
                this.getView().showConfirm(ResManager.loadResFormat("检测到您有修改基本信息的“%1”字段未保存，是否不保存直接退出？","AddDimmateRuleNew_31","epm-eb-formplugin",colName[i]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closebefore", this));
                e.setCancel(true);
                return;
            }
        }

        //是否有新增的页签未保存
        if (initVo.getDimmateRulePages().size() != newVo.getDimmateRulePages().size()) {
            // Only the page count is compared here. Pages are compared field by field only when
            // the counts are equal, which also keeps initVo.get(i) in range below.
            this.getView().showConfirm(ResManager.loadKDString( "检测到您有新增新的页签未保存，是否不保存直接退出？", "AddDimmateRuleNew_29", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closebefore", this));
            e.setCancel(true);
            return;
        }

        //匹配规则是否修改未保存
        String[] entryColName = ResManager.loadKDString("标题,优先级,适用条件,业务字段,辅助业务字段,维度成员映射","AddDimmaterule_33","epm-eb-formplugin").split(",");
        // Pages are compared at the same index, so deleting one page and adding another with the
        // same count is still caught field by field.
        for (int i = 0; i < newVo.getDimmateRulePages().size(); i++) {
            String[] checkField = newVo.getDimmateRulePages().get(i).checkField();
            for (int j = 0; j < checkField.length; j++) {
                String[] compareFiled = initVo.getDimmateRulePages().get(i).checkField();
                if (!checkField[j].equals(compareFiled[j])) {
                    // A priority that still contains "tab" at index 1, or a condition at index 2
                    // that is neither "null" nor JSON starting with "{", marks stored data in the
                    // old format. Loading it converts the values, so the difference is reported as
                    // an upgrade rather than as a user edit.
                    if ((j == 1 && compareFiled[j].contains("tab")) || (j == 2 && !"null".equals(compareFiled[j]) && !compareFiled[j].startsWith("{"))) {
                        this.getView().showConfirm(ResManager.loadResFormat("旧的维度匹配规则数据需要升级，建议保存，是否继续退出？","AddDimmateRuleNew_33","epm-eb-formplugin",i + 1, entryColName[j]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closebefore", this));
                    } else {
                        this.getView().showConfirm(ResManager.loadResFormat("检测到您有修改第%1页签的“%2”字段未保存，是否不保存直接退出？","AddDimmateRuleNew_33","epm-eb-formplugin",i + 1, entryColName[j]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closebefore", this));
                    }
                    e.setCancel(true);
                    return;
                }
            }
        }


    }
    
    /**
     * 离开提示框 是/否 回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("closebefore".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getPageCache().put("operation", "close");
            this.getView().close();
        }
    }

    /**
     * Copies the current page from the screen into the cached VO and returns that VO. Callers use
     * the returned object because each getVo call yields a fresh copy.
     */
    private DimmateRuleVo cacheCurrentPage() {
        int currentPageNo = this.currentPageNo();
        DimmateRuleVo vo = this.getVo();
        // The page is looked up by the number stored in the page cache, so this must run before
        // switchPageNo moves that number.
        DimmateRuleVo.DimmateRulePage dimmateRulePage = vo.getDimmateRulePages().get(currentPageNo - 1);

        //先暂存标题和优先级
        dimmateRulePage.setTitle((String) this.getModel().getValue(TITLE));
        // PRIORITY is a text value; getPriorityOld and checkData compare it as a string such as
        // "1".
        dimmateRulePage.setPriority((String) this.getModel().getValue(PRIORITY));

        // 适用条件
        if (this.getModel().getValue(BILL) != null) {
            // The condition is read only while a bill is selected. Without one the page keeps
            // whatever condition it already had.
            DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILL);
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            try {
                // Builds the grid's condition for the bill's entity, whose number was also given
                // to the grid in initFilterGridap.
                FlexBDValueCondition flexBDValueCondition = filterConditionValue(
                        filterGrid, billObj.getString("number"));
                // A condition is stored as JSON only when it has at least one filter row. An empty
                // grid stores null, so "no condition" has one representation.
                if (flexBDValueCondition != null && flexBDValueCondition.getFilterCondition() != null &&
                        flexBDValueCondition.getFilterCondition().getFilterRow().size() > 0) {
                    String serqfilter = SerializationUtils.toJsonString(flexBDValueCondition);
                    dimmateRulePage.setCondition(serqfilter);
                } else {
                    dimmateRulePage.setCondition(null);
                }
            } catch (Exception e) {
                // On failure the error is shown and the page keeps its previous condition; the
                // rule rows below are still stored.
                this.getView().showErrorNotification(e.getMessage());
            }
        }

        // The page's rule list is cleared and refilled, so its order follows the grid rows.
        // checkData relies on this, reading Entity, Account, period and Currency at indexes 0 to
        // 3.
        List<Object[]> dimmateRule = dimmateRulePage.getDimmateRule();
        dimmateRule.clear();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dy : entryentity) {
            // Every row is stored as [dimension number, business field id, auxiliary field id,
            // member mapping id]. saveData, showPageInfo and the BILL change handler all index
            // these positions.
            dimmateRule.add(new Object[]{
                    dy.getString(DIMNUMBER),
                    dy.getLong("servicecol.id"),
                    dy.getLong("extservicecol.id"),
                    dy.getLong("membermapping.id")});
        }
        // Writes the updated VO back. Without this the changes above would be lost at the next
        // getVo.
        this.cacheVo(vo);
        return vo;
    }

    /**
     * Blanks the page-specific fields before another page is shown, so values from the old page
     * cannot carry over where the new page stores nothing.
     */
    private void clearCurrentPage() {
        this.getModel().setValue(TITLE, null);
        this.getModel().setValue(PRIORITY, null);
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Emptying the row list of the grid's own condition and setting it back resets the grid
        // without replacing its columns.
        filterCondition.getFilterRow().clear();
        filterGrid.SetValue(filterCondition);
        filterGrid.bindData(null);

        // The three base-data values are cleared on the entry objects directly rather than through
        // the model, which is why updateView runs at the end to push them to the grid.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            dynamicObject.set("servicecol", null);
            dynamicObject.set("extservicecol", null);
            dynamicObject.set("membermapping", null);

            // Period, year and metric rows map only a business field, so their auxiliary field and
            // member mapping cells are kept disabled after the reset.
            if (Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),
                    SysDimensionEnum.Year.getNumber(),
                    SysDimensionEnum.Period.getNumber(),
                    SysDimensionEnum.Metric.getNumber()
            ).contains(dynamicObject.getString("dimnumber"))) {
                this.getView().setEnable(Boolean.FALSE, i, "extservicecol", "membermapping");
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Fills the screen from page pageRow (one-based). Conditions in the old format are converted
     * to filter rows, and new ones are read as JSON.
     */
    private void showPageInfo(int pageRow) {
        DimmateRuleVo.DimmateRulePage dimmateRulePage = this.getVo().getDimmateRulePages().get(pageRow - 1);
        this.getModel().setValue(TITLE, dimmateRulePage.getTitle());
        // Without a stored condition only the priority is set, normalized from any old tab-style
        // value, and the filter grid stays as clearCurrentPage left it.
        if (StringUtils.isNotEmpty(dimmateRulePage.getCondition())) {
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            // An old condition is a Base64-serialized map of maps keyed by a tab name plus "Qf";
            // isOldCond tells it apart from JSON.
            if (isOldCond(dimmateRulePage.getCondition())) {
                Map<String, Map<String, String>> qfilterMap = (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(dimmateRulePage.getCondition());
                // Builds the map key. An old priority containing "tabpage" drops its first
                // character; a new one goes through transOld. Example: new priority "3" gives
                // "tabpage1", so the key is "tabpage1Qf".
                String qfilterKey = (dimmateRulePage.getPriority().contains("tabpage") ? dimmateRulePage.getPriority().substring(1) : transOld(dimmateRulePage.getPriority())) + "Qf";
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition filterCondition = filterGridState .getFilterCondition();
                // The tab name without "Qf" tells getFilterRowFromSerq which key suffixes to read.
                // The grid's current columns are needed to resolve the compare type ids.
                filterCondition.setFilterRow(getFilterRowFromSerq(qfilterMap.get(qfilterKey), qfilterKey.replace("Qf", ""), filterGrid.getFilterColumns()));
                filterGrid.SetValue(filterCondition);
                // The page's priority stays in the old form until it is stored again; only the
                // displayed value is converted.
                this.getModel().setValue(PRIORITY, getPriorityOld(dimmateRulePage.getPriority()));
            } else {
                // New conditions are JSON of FlexBDValueCondition, as written by cacheCurrentPage;
                // only the inner filter condition goes to the grid.
                FlexBDValueCondition fc = SerializationUtils.fromJsonString(dimmateRulePage.getCondition(), FlexBDValueCondition.class);
                filterGrid.SetValue(fc.getFilterCondition());
                this.getModel().setValue(PRIORITY, dimmateRulePage.getPriority());
            }

        } else {
            // Normalizing here also covers an empty priority, which getPriorityOld turns into "1".
            this.getModel().setValue(PRIORITY, getPriorityOld(dimmateRulePage.getPriority()));
        }

        // Rule rows are written by list index into grid rows of the same index, so the grid must
        // already contain the dimension rows in the order they were stored.
        List<Object[]> dimmateRule = dimmateRulePage.getDimmateRule();
        for (int i = 0; i < dimmateRule.size(); i++) {
            Object[] rowData = dimmateRule.get(i);
            // The length checks allow shorter rows; element 0 (the dimension number) is never
            // written back because the grid rows already carry it.
            if (rowData.length > 1) {
                this.getModel().setValue(SERVICECOL, rowData[1], i);
            }
            if (rowData.length > 2) {
                this.getModel().setValue(EXTSERVICECOL, rowData[2], i);
            }
            if (rowData.length > 3) {
                this.getModel().setValue(MEMBERMAPPING, rowData[3], i);
            }
        }

        // Only page 1 has its priority locked, keeping it at the highest priority.
        if (pageRow == 1) {
            this.getView().setEnable(false, PRIORITY);
        } else {
            this.getView().setEnable(true, PRIORITY);
        }
    }

    /**
     * Returns the selected model's id, or 0 while no model is set (for example before initModule
     * runs).
     */
    protected Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Narrows each F7 list before it opens. Every branch adds to the control's existing filters
     * instead of replacing them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Business models are limited to the current model.
        if (BUSINESSMODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BUSINESSMODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (BILL.equals(key)) {
            // Bills are listed only under the selected application, through their parent link.
            // Without an application the picker is cancelled with a tip.
            if (this.getModel().getValue(APPLICATION) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BILL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                DynamicObject application = (DynamicObject) this.getModel().getValue(APPLICATION);
                Long parentId = application.getLong("id");
                // Bills whose parent is the chosen application; APPLICATION and BILL thus form a
                // two-level choice.
                QFilter qcf = new QFilter("parent", "=", parentId);
                qFilterList.add(qcf);
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择应用", "AddDimmaterule_3", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            }
        } else if (key.startsWith(SERVICECOL)) {
            // The row comes from the event, so each grid row is filtered by its own dimension.
            int row = beforeF7SelectEvent.getRow();
            String dimnumber = (String) this.getModel().getValue(DIMNUMBER, row);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(SERVICECOL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // Only fields registered for this row's dimension type may be picked. initBusCol maps
            // the dimension to a registration type and requires a selected bill.
            qFilterList.add(new QFilter("id", "in", initBusCol(dimnumber).toArray(new Long[0])));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (key.startsWith(EXTSERVICECOL)) {
            // The auxiliary field uses the same candidate set as the business field of this
            // dimension.
            int row = beforeF7SelectEvent.getRow();
            String dimnumber = (String) this.getModel().getValue(DIMNUMBER, row);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(EXTSERVICECOL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("id", "in", initBusCol(dimnumber).toArray(new Long[0])));
            // The business field already chosen is excluded so that the two columns cannot hold
            // the same field.
            if (this.getModel().getValue(SERVICECOL) != null) {
                DynamicObject sc = (DynamicObject) this.getModel().getValue(SERVICECOL);
                qFilterList.add(new QFilter("id", "!=", sc.getLong("id")));
            } else {
                // Without a business field the id must equal -1, which keeps ordinary records out
                // of the list.
                qFilterList.add(new QFilter("id", "=", -1));
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (key.startsWith(MEMBERMAPPING)) {
            // Member mappings are filtered by model, by business model for models that have one,
            // by this row's dimension, and by whether the row uses an auxiliary field.
            int row = beforeF7SelectEvent.getRow();

            // A tip is shown and the picker is cancelled while no business field is set.
            if (this.getModel().getValue(SERVICECOL) == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择业务字段", "AddDimmaterule_9", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            }

            String dimnumber = (String) this.getModel().getValue(DIMNUMBER, row);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MEMBERMAPPING)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            // Without a model the id must equal -1, so the mapping list stays empty.
            if (this.getModel().getValue(MODEL) == null) {
                qFilterList.add(new QFilter("id", "=", -1));
            } else {
                DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
                qFilterList.add(new QFilter("model", "=", model.getLong("id")));
                // Only models for which CommonUtils.isBgmdModel is true store mappings per
                // business model; getBussModelId returns 0 when none is chosen.
                if (CommonUtils.isBgmdModel(model.getLong("id"))) {
                    qFilterList.add(new QFilter("bussmodel", "=", getBussModelId()));
                }

                qFilterList.add(new QFilter("dimnumber", "=", dimnumber));
                // A row with an auxiliary field may only pick mappings marked useassistdata, and a
                // row without one only mappings not so marked. The EXTSERVICECOL handler clears
                // the mapping when this changes.
                if (this.getModel().getValue(EXTSERVICECOL, row) != null) {
                    qFilterList.add(new QFilter("useassistdata", "=", true));
                } else {
                    qFilterList.add(new QFilter("useassistdata", "=", false));
                }

                // Passes the model id on to the mapping list form as a custom parameter.
                showParameter.setCustomParam("KEY_MODEL_ID" , model.getLong("id"));
            }

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    /**
     * Keeps the cached VO and the dependent screen state in step with base field edits. Each
     * branch reads the VO, changes it and writes it back with cacheVo.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        switch (key) {
            // A cleared bill is ignored. A new bill rebuilds the filter columns and the dimension
            // rows, and invalidates every page's condition and field choices, because those ids
            // belong to the previous bill.
            case BILL:
                if (this.getModel().getValue(BILL) != null) {
                    DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
                    String billNumber = bill.getString("number");
                    // Filter columns come from the new bill's entity, so this runs before the grid
                    // is reset below.
                    initFilterGridap(billNumber);
                    DimmateRuleVo vo = this.getVo();
                    vo.setBillId(bill.getLong("id"));
                    // Rebuilds the grid rows; showDimensionEntry deletes the old rows first.
                    showDimensionEntry();
                    //重置适用条件
                    FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
                    FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                    FilterCondition filterCondition = filterGridState.getFilterCondition();
                    filterCondition.getFilterRow().clear();
                    filterGrid.SetValue(filterCondition);
                    filterGrid.bindData(null);

                    //切换单据清理数据
                    for (DimmateRuleVo.DimmateRulePage dimmateRulePage : vo.getDimmateRulePages()) {
                        // Every page is reset, not only the visible one, since every page
                        // references fields of the same bill.
                        dimmateRulePage.setCondition(null);
                        // Zero marks "no field" in rule rows; checkData rejects zero in the
                        // required business-field positions.
                        for (Object[] objects : dimmateRulePage.getDimmateRule()) {
                            objects[1] = 0L;
                            objects[2] = 0L;
                            objects[3] = 0L;
                        }
                    }
                    this.cacheVo(vo);
                }
                break;
            case BUSINESSMODEL:
                // The control dimensions depend on the business model, so the grid rows are
                // rebuilt before the new id is stored.
                showDimensionEntry();
                //1 切换业务模型
                DimmateRuleVo vo = this.getVo();
                Long businessModelId = getBussModelId();
                vo.setBusinessModelId(businessModelId);
                this.cacheVo(vo);
                break;
            case SERVICECOL:
                // Only the first change in the set is examined.
                ChangeData changeData = e.getChangeSet()[0];
                // Clearing a business field also clears the member mapping and auxiliary field of
                // that row, but only when a mapping is set.
                if (changeData.getNewValue() == null && this.getModel().getValue(MEMBERMAPPING,changeData.getRowIndex()) != null) {
                    this.getModel().setValue(MEMBERMAPPING , null, changeData.getRowIndex());
                    this.getModel().setValue(EXTSERVICECOL, null,changeData.getRowIndex());
                }
                break;
            case EXTSERVICECOL:
                ChangeData changeData1 = e.getChangeSet()[0];
                // A mapping depends on whether an auxiliary field is used (see the useassistdata
                // filter), so it is cleared when the auxiliary field goes from empty to set or
                // back. Replacing one auxiliary field with another keeps the mapping.
                if (changeData1.getNewValue() == null || changeData1.getOldValue() == null) {
                    this.getModel().setValue(MEMBERMAPPING , null, changeData1.getRowIndex());
                }
                break;
            // A new application invalidates the bill, which belongs to it. With no break, control
            // falls through so the base fields are also copied into the VO.
            case APPLICATION:
                this.getModel().setValue(BILL, null);
            case "effectivetime":
            case "invalidtime":
            case "remark":
                //基础字段变化后 存一下缓存
                DimmateRuleVo voneb = this.getVo();

                // Only non-null values are copied into the VO. beforeClosed compares these fields
                // against the baseline through checkFields.
                if (this.getModel().getValue(BUSINESSMODEL) != null) {
                    voneb.setBusinessModelId(((DynamicObject) this.getModel().getValue(BUSINESSMODEL)).getLong("id"));
                }
                if (this.getModel().getValue(APPLICATION) != null) {
                    voneb.setApplicationId(((DynamicObject) this.getModel().getValue(APPLICATION)).getLong("id"));
                }
                if (this.getModel().getValue("effectivetime") != null) {
                    voneb.setEffectiveTime((Date) this.getModel().getValue("effectivetime"));
                }
                if (this.getModel().getValue("invalidtime") != null) {
                    voneb.setInvalidTime((Date) this.getModel().getValue("invalidtime"));
                }
                if (this.getModel().getValue("remark") != null) {
                    voneb.setRemark((String) this.getModel().getValue("remark"));
                }
                this.cacheVo(voneb);
        }
    }

    /**
     * For save, the visible page is stored, then checkData validates everything; on success
     * saveData writes the record during this event.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if ("save".equals(operateKey)) {
            try {
                //保存前 缓存当前页签数据
                DimmateRuleVo vo = this.cacheCurrentPage();
                // checkData returns the first failing message or null. A message cancels the save
                // and leaves the form open.
                String checkInfo = this.checkData(vo);
                if (checkInfo != null) {
                    this.getView().showTipNotification(checkInfo);
                    args.setCancel(true);
                } else {
                    // The record is saved here, before the operation itself runs. afterDoOperation
                    // then only reports success and closes the form.
                    this.saveData();
                }
            } catch (Exception e) {
                // Any exception from storing, validating or saving is rethrown as a generic
                // KDBizException, which stops the operation.
                throw new KDBizException("error");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String opType = formOperate.getType();
        // A successful save marks the operation as "save" so that beforeClosed skips the
        // unsaved-change comparison, then closes the form.
        if (opType.equalsIgnoreCase("save")) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AddDimmateRuleNew_27", "epm-eb-formplugin"));
            this.getPageCache().put("operation", "save");
            this.getView().close();
        }
    }

    /**
     * Every key passed in must name a BasedataEdit control; the cast would fail for any other
     * control type.
     */
    private void addBeforeF7Selected(List<String> bdEdits) {
        for (String bdEdit : bdEdits) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(bdEdit);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * The page number is stored as text in the page cache. A missing value means neither
     * afterCreateNewData nor afterLoadData has set it, and this is reported as an error.
     */
    private Integer currentPageNo() {
        String currentPageNo = this.getPageCache().get("currentPageNo");
        if (currentPageNo == null) {
            throw new KDBizException(ResManager.loadKDString("获取页号异常", "AddDimmateRuleNew_1", "epm-eb-formplugin"));
        }
        return Integer.parseInt(currentPageNo);
    }

    /**
     * Must be called after cacheCurrentPage and showPageInfo when switching, since those locate
     * pages through this number.
     */
    private void switchPageNo(Integer pageNo) {
        this.getPageCache().put("currentPageNo", String.valueOf(pageNo));
    }

    /**
     * 适用范围Tab
     *
     * @param billNumber
     */
    private void initFilterGridap(String billNumber) {
        // The bill number doubles as the entity key: its metadata supplies the filter columns, and
        // the grid is bound to that entity so that conditions can be built against its fields.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
        List<Map<String, Object>> filterColumns = getFilterFields(entityType);
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        // The entity number set here is the same one cacheCurrentPage passes to
        // filterConditionValue.
        filterGrid.setEntityNumber(billNumber);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.bindData(null);
    }

    /**
     * 数据过滤
     */
    private void clearFilter() {
        // Probes numbered grid keys FILTERGRIDAP1, FILTERGRIDAP2, ... until getControl returns
        // null, emptying each grid it finds.
        int index = 0;
        FilterGrid filterGrid;
        // The index is incremented before use, so the unsuffixed FILTERGRIDAP control is not part
        // of this loop.
        while ((filterGrid = this.getControl(FILTERGRIDAP + (++index))) != null) {
            filterGrid.setFilterColumns(new ArrayList<>(0));
            filterGrid.bindData(null);
        }
    }

    //显示维度实体
    private void showDimensionEntry() {
        //控制维度
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        // The dimension list depends on the model and business model, and queryDimension caches it
        // in the page cache for each pair.
        List<Map<String, String>> showDims = queryDimension(modelId, getBussModelId());

        // Existing rows and their field choices are discarded. Callers that need a page's values
        // on screen must call showPageInfo afterwards.
        this.getModel().deleteEntryData(ENTRYENTITY);

        //维度实体视图
        for (int i = 0; i < showDims.size(); i++) {
            //先显示
            Map<String, String> dim = showDims.get(i);
            String dimnumber = dim.get("number");
            // Rows are inserted in queryDimension's order, which is the order that
            // cacheCurrentPage and showPageInfo use for rule rows.
            int index = this.getModel().insertEntryRow(ENTRYENTITY, i);
            this.getModel().setValue("controldim", dim.get("name"), index);
            this.getModel().setValue("dimnumber", dimnumber, index);

            // Period, year and metric rows map only a business field, so their auxiliary and
            // mapping cells are disabled. toDimmateRuleVo likewise stores zeros there for period
            // and metric.
            if (Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber(),
                    SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Metric.getNumber()
            ).contains(dimnumber)) {
                this.getView().setEnable(Boolean.FALSE, index, "extservicecol", "membermapping");
            }

        }
    }
    
    /**
     * Returns the dimensions shown as grid rows, each a map of id, number, name and issysdimension
     * ("1" for system, "0" for user-defined): system dimensions first in showDimensionList order,
     * then user-defined ones.
     */
    private List<Map<String, String>> queryDimension(Long modelId, Long businessModelId) {
        Set<Long> dimensionIdSet = new HashSet<>(16);
        //是不是业务模型
        boolean hasBusinessModel = hasBusinessModel(modelId);
        //是否查缓存
        String cacheKey = "controldimension_" + modelId + SIGN + businessModelId;

        // The cached copy is JSON, so it comes back as a list of maps with string values, the same
        // shape as the freshly built list.
        if (this.getPageCache().get(cacheKey) != null) {
            return SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey) , List.class);
        }

        // Without business model support only the model filter applies, so every dimension of the
        // model is read.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        // CommonUtils.hasBusinessModel is a separate check from the reporttype-based
        // hasBusinessModel above. This one decides whether control dimension configuration limits
        // the list.
        if (CommonUtils.hasBusinessModel(modelId)) {
            // Only models for which isBgmdModel is true keep a control dimension configuration per
            // business model.
            if (CommonUtils.isBgmdModel(modelId)) {
                builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            }
            //控制维度配置字段 单据字段配置中显示字段
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            // Collects the dimension ids configured as control dimensions; zero ids are skipped.
            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
            for (DynamicObject ctrlDim : ctrlDims) {
                if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
                }
            }
            builder.clear();
            // With no configured control dimension, only system dimensions are read; otherwise
            // only the configured ones are.
            if (dimensionIdSet.isEmpty()) {
                //系统维度
                builder.add("issysdimension", "=", true);
            } else {
                builder.add(new QFilter("id", "in", dimensionIdSet));
            }
        }

        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        // Ordered by dseq. The system dimensions are still emitted in showDimensionList order
        // below, not in this order.
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField, builder.toArray(), "dseq");
        List<Map<String, String>> showDimFlex = new ArrayList<>(16);
        // Each shown system dimension must exist in the queried set; otherwise findAny().get()
        // throws.
        for (String dim : showDimensionList) {
            // Models without metric or change type support (reporttype other than 6 or 7) skip
            // ChangeType, BudgetPeriod and Metric; models with them skip Year. Entity, Account,
            // the period dimension and Currency therefore always occupy the first four positions.
            if ((!hasBusinessModel && (SysDimensionEnum.ChangeType.getNumber().equals(dim) ||
                    SysDimensionEnum.BudgetPeriod.getNumber().equals(dim) || SysDimensionEnum.Metric.getNumber().equals(dim))) ||
                    (hasBusinessModel && SysDimensionEnum.Year.getNumber().equals(dim))) {
                continue;
            }
            DynamicObject dimensionObj = doc.stream().filter(k -> dim.equals(k.getString("number"))).findAny().get();
            showDimFlex.add(new HashMap<String, String>() {{
                this.put("id", dimensionObj.getString("id"));
                this.put("number", dimensionObj.getString("number"));
                this.put("name", dimensionObj.getString("name"));
                // The "1" and "0" flags are what toDimmateRuleVo reads to skip system dimensions
                // when matching user-defined slots.
                this.put("issysdimension", "1");
            }});
        }

        //自定义维度
        List<DynamicObject> userDefDim = doc.stream().filter(k -> !k.getBoolean("issysdimension")).sorted(
                Comparator.comparing(o -> Integer.parseInt(o.getString("fieldmapped").substring(3)))).collect(Collectors.toList());
        // User-defined dimensions are sorted numerically by the text after the first three
        // characters of fieldmapped, so a suffix of 12 sorts after 3 rather than before it.
        for (DynamicObject dyn : userDefDim) {
            showDimFlex.add(new HashMap<String, String>() {{
                this.put("id", dyn.getString("id"));
                this.put("number", dyn.getString("number"));
                this.put("name", dyn.getString("name"));
                this.put("issysdimension", "0");
            }});
        }
        // The result is cached for this model and business model pair for the life of the page.
        this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(showDimFlex));
        return showDimFlex;
    }
    
    /**
     * 判断是否有业务模型 的含义不是业务模型 是否定义了度量维度 或者交易类型维度
     */
    private boolean hasBusinessModel(Long id) {
        // The model's reporttype decides whether Metric and ChangeType rows are shown, validated
        // and saved; only "6" and "7" count.
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if(reporttype.equals("6") || reporttype.equals("7")) {
            return true;
        }
        return false;
    }

    /**
     * The argument is a registration type (initBusCol passes one), not a dimension number. Returns
     * the ids of fields registered under that type for the selected bill, or the model's metric
     * registrations; the result is empty when there are none.
     */
    public Collection<Long> getAllRegField(String dimnumber) {
        String selectFields = "name,id,number,type";
        Long billid = null;
        // A bill must be selected; otherwise the method throws with a tip to choose one.
        if (this.getModel().getValue(BILL) != null) {
            billid = ((DynamicObject) this.getModel().getValue(BILL)).getLong("id");
            Map<String, Set<Long>> ftypegroup = null;
            //从缓存中查找基础资料单据字段注册
            if (this.getPageCache().get("cachebizreg" + billid) != null) {
                // The cache holds JSON, so ids come back as generic numbers. Each is converted
                // through its string form into a Long set.
                Map<String, List<Object>> cached = SerializationUtils.fromJsonString(this.getPageCache().get("cachebizreg" + billid), Map.class);
                ftypegroup = new HashMap<>(16);
                for (Map.Entry<String, List<Object>> en : cached.entrySet()) {
                    // Converting through String avoids depending on whether the JSON reader
                    // produced Integer or Long.
                    ftypegroup.put(en.getKey(), en.getValue().stream().map(v -> Long.valueOf(String.valueOf(v))).collect(Collectors.toSet()));
                }
            } else {
                // Metric registrations belong to the model rather than the bill, hence the OR in
                // the query.
                String metricVal = METRICMEMNER + getModelId();
                // Reads the rows registered for this bill plus the rows of the model's metric
                // type.
                QFilter qcf = new QFilter("bizunitid", "=", billid).or(new QFilter("type", "=", metricVal));
                DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[]{qcf});
                // Rows are grouped into id sets by type, keeping only the bill types in billList
                // and the metric type.
                ftypegroup = query.stream()
                        .filter(f -> billList.contains(f.getString("type")) ||
                                metricVal.equals(f.getString("type")))
                        .collect(Collectors.groupingBy(k -> k.getString("type"), Collectors.mapping(k -> k.getLong("id"), Collectors.toSet())));
                // Cached per bill id, so later pickers for the same bill skip the query.
                this.getPageCache().put("cachebizreg" + billid, SerializationUtils.toJsonString(ftypegroup));
            }
            // An unknown type yields an empty set, which makes the F7 filter match nothing.
            return ftypegroup.containsKey(dimnumber) ? ftypegroup.get(dimnumber) : new HashSet<>(16);
        }
        throw new KDBizException(ResManager.loadKDString("请先选择单据","AddDimmateRuleNew_28","epm-eb-formplugin"));
    }


    /**
     * Maps a dimension number to the registration type whose fields may be bound to it.
     */
    private Collection<Long> initBusCol(String dimnumber) {
        String dimKey = null;
        switch (dimnumber) {
            case "Entity":
                dimKey = BillFieldTypeEmum.ORG.getNumber();
                break;
            case "Account":
                dimKey = BillFieldTypeEmum.ACCOUNT.getNumber();
                break;
            case "Currency":
                dimKey = BillFieldTypeEmum.CURRENCY.getNumber();
                break;
            // Both period dimensions use the PERIOD registrations.
            case "BudgetPeriod":
            case "Year":
                dimKey = BillFieldTypeEmum.PERIOD.getNumber();
                break;
            // The metric dimension uses the model's own metric type, kept in sync by
            // initMerticBaseData.
            case "Metric":
                dimKey = METRICMEMNER + getModelId();
                break;
            // Every other dimension, including ChangeType and all user-defined dimensions, draws
            // on the ASSIST registrations.
            default:
                dimKey = BillFieldTypeEmum.ASSIST.getNumber();
        }
        return this.getAllRegField(dimKey);
    }
    
    /**
     * Returns the label shown on a card. New values "1" to "4" run from highest to low. Old
     * tab-style values map by their first digit one step higher, so a value starting with "0" is
     * highest. Anything else gives an empty label.
     */
    private String getPriorityText(String priority) {
        switch (priority) {
            case "1":
                return ResManager.loadKDString("最高", "AddDimmateRuleNew_2", "epm-eb-formplugin");
            case "2":
                return ResManager.loadKDString("高", "AddDimmateRuleNew_3", "epm-eb-formplugin");
            case "3":
                return ResManager.loadKDString("中", "AddDimmateRuleNew_4", "epm-eb-formplugin");
            case "4":
                return ResManager.loadKDString("低", "AddDimmateRuleNew_5", "epm-eb-formplugin");
            default:
                // Old priorities contain "tabpage" and start with a digit from 0 to 3;
                // getPriorityOld applies the same digit mapping.
                if (priority != null && priority.contains("tabpage")) {
                    if (priority.startsWith("0")) {
                        return ResManager.loadKDString("最高", "AddDimmateRuleNew_2", "epm-eb-formplugin");
                    } else if (priority.startsWith("1")) {
                        return ResManager.loadKDString("高", "AddDimmateRuleNew_3", "epm-eb-formplugin");
                    } else if (priority.startsWith("2")) {
                        return ResManager.loadKDString("中", "AddDimmateRuleNew_4", "epm-eb-formplugin");
                    } else if (priority.startsWith("3")) {
                        return ResManager.loadKDString("低", "AddDimmateRuleNew_5", "epm-eb-formplugin");
                    }
                }
                return "";
        }
    }

    /**
     * Returns the first failing message, or null when the rule may be saved. Base fields are
     * checked first, then date conflicts, then duplicate priorities, then each page.
     */
    private String checkData(DimmateRuleVo vo) {
        // Models for which isBgmdModel is true require a business model in the VO; the VO gets it
        // from the BUSINESSMODEL field change.
        if (CommonUtils.isBgmdModel(this.getModelId()) && IDUtils.isEmptyLong(vo.getBusinessModelId())) {
            return ResManager.loadKDString("业务模型不允许为空", "AddDimmateRuleNew_7", "epm-eb-formplugin");
        }
        if (this.getModel().getValue(APPLICATION) == null) {
            return ResManager.loadKDString("应用不允许为空", "AddDimmateRuleNew_8", "epm-eb-formplugin");
        }
        if (this.getModel().getValue(BILL) == null) {
            return ResManager.loadKDString("单据不允许为空", "AddDimmateRuleNew_9", "epm-eb-formplugin");
        }
        if (this.getModel().getValue("effectivetime") == null) {
            return ResManager.loadKDString("生效日期不允许为空", "AddDimmateRuleNew_10", "epm-eb-formplugin");
        }

        // Equal dates pass, since only a strictly earlier end date is rejected.
        if (this.getModel().getValue("invalidtime") != null) {
            Object effectivetime = this.getModel().getValue("effectivetime");
            Object invalidtime = this.getModel().getValue("invalidtime");
            // Both values are Date instances, as the field type provides.
            if (((Date) invalidtime).before((Date) effectivetime)) {
                return ResManager.loadKDString("失效日期必须大于生效日期。", "AddDimmaterule_2", "epm-eb-formplugin");
            }
        }
        // valiteTime compares this rule's dates with the other rules on the same bill and
        // application, and returns a message when they conflict.
        String checkValidTime = this.valiteTime(vo);
        if (StringUtils.isNotEmpty(checkValidTime)) {
            return checkValidTime;
        }
        // Compares every ordered pair of pages, at most four pages. Example: priorities "1", "2",
        // "2" are rejected.
        for (int i = 0; i < vo.getDimmateRulePages().size(); i++) {
            for (int j = 0; j < vo.getDimmateRulePages().size(); j++) {
                if (i != j && vo.getDimmateRulePages().get(i).getPriority().equals(vo.getDimmateRulePages().get(j).getPriority())) {
                    return ResManager.loadKDString("存在相同优先级的匹配规则，请检查","AddDimmateRuleNew_26","epm-eb-formplugin");
                }
            }
        }

        //各页签 级校验
        for (int i = 1; i <= vo.getDimmateRulePages().size(); i++) {
            // Page numbers in messages are one-based, matching the card labels.
            DimmateRuleVo.DimmateRulePage page = vo.getDimmateRulePages().get(i - 1);
            if (StringUtils.isEmpty(page.getTitle()) || StringUtils.isEmpty(page.getTitle().trim())) {
                return ResManager.loadResFormat("第%1页签的标题不能为空","AddDimmateRuleNew_12","epm-eb-formplugin",i);
            }
            if (StringUtils.isEmpty(page.getPriority())) {
                return ResManager.loadResFormat("第%1页签的优先级不能为空","AddDimmateRuleNew_13","epm-eb-formplugin",i);
            }
            if (page.getDimmateRule().isEmpty()) {
                return ResManager.loadResFormat("请先第%1页签的配置维度匹配关系","AddDimmateRuleNew_25","epm-eb-formplugin",i);
            }
            // The fixed indexes rely on queryDimension's order: 0 is Entity, 1 is Account, 2 is
            // BudgetPeriod or Year, and 3 is Currency. Each needs a business field, and a page
            // with fewer than four rows cannot pass these checks.
            if (page.getDimmateRule().get(0)[1] == null || IDUtils.isEmptyObj(page.getDimmateRule().get(0)[1])) {
                return ResManager.loadResFormat("第%1页签的组织业务字段不能为空","AddDimmateRuleNew_15","epm-eb-formplugin", i);
            }
            if (!IDUtils.isEmptyObj(page.getDimmateRule().get(0)[2]) && IDUtils.isEmptyObj(page.getDimmateRule().get(0)[3])) {
                return ResManager.loadResFormat("第%1页签的业务字段选择了辅助基础资料，未选择维度成员映射，请检查","AddDimmateRuleNew_24","epm-eb-formplugin",i);
            }

            // As with Entity, an auxiliary field without a member mapping is rejected for Account.
            if (page.getDimmateRule().get(1)[1] == null || IDUtils.isEmptyObj(page.getDimmateRule().get(1)[1])) {
                return ResManager.loadResFormat("第%1页签的科目业务字段不能为空", "AddDimmateRuleNew_16", "epm-eb-formplugin", i);
            }
            if (!IDUtils.isEmptyObj(page.getDimmateRule().get(1)[2]) && IDUtils.isEmptyObj(page.getDimmateRule().get(1)[3])) {
                return ResManager.loadResFormat("第%1页签的业务字段选择了辅助基础资料，未选择维度成员映射，请检查","AddDimmateRuleNew_24","epm-eb-formplugin",i);
            }
            if (page.getDimmateRule().get(2)[1] == null || IDUtils.isEmptyObj(page.getDimmateRule().get(2)[1])) {
                return ResManager.loadResFormat("第%1页签的预算期间业务字段不能为空", "AddDimmateRuleNew_17", "epm-eb-formplugin", i);
            }
            if (page.getDimmateRule().get(3)[1] == null || IDUtils.isEmptyObj(page.getDimmateRule().get(3)[1])) {
                return ResManager.loadResFormat("第%1页签的币别业务字段不能为空", "AddDimmateRuleNew_18", "epm-eb-formplugin", i);
            }

            // The same auxiliary-field rule is checked for every remaining row; period rows are
            // skipped because they carry no auxiliary field.
            for (Object[] obj : page.getDimmateRule()) {
                String dimNum = String.valueOf(obj[0]);
                // Period rows never have an auxiliary field or mapping, since their cells are
                // disabled.
                if ("BudgetPeriod".equals(dimNum) || "Year".equals(dimNum)) {
                    continue;
                }
                // Rows shorter than four elements cannot hold a mapping and are not checked.
                if (obj.length > 3) {
                    if (!IDUtils.isEmptyObj(obj[2]) && IDUtils.isEmptyObj(obj[3])) {
                        return ResManager.loadResFormat("第%1页签的业务字段选择了辅助基础资料，未选择维度成员映射，请检查","AddDimmateRuleNew_24","epm-eb-formplugin",i);
                    }
                }
            }


            // Models with metric support (reporttype 6 or 7) must have a Metric row with a
            // business field. queryDimension guarantees that row exists, so get() succeeds.
            if (hasBusinessModel(getModelId())) {
                Object[] metric = page.getDimmateRule().stream().filter(
                        k -> SysDimensionEnum.Metric.getNumber().equals(String.valueOf(k[0]))).findFirst().get();
                if (metric[1] == null || IDUtils.isEmptyObj(metric[1])) {
                    return ResManager.loadResFormat("第%1页签的度量不能为空", "AddDimmateRuleNew_14", "epm-eb-formplugin", i);
                }
            }
        }

        // Reaching this point means every check passed.
        return null;
    }


    /**
     * 获取编码规则
     */
    public String getCodeRuleNumber() {
        // Numbers come from the code rule of eb_dimmaterule, evaluated against a new empty object.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        try {
            // Any failure is logged and rethrown with a message that the sequence numbers are used
            // up, keeping the original as its cause.
            return service.getNumber("eb_dimmaterule", BusinessDataServiceHelper.newDynamicObject("eb_dimmaterule"), null);
        } catch (Exception ex) {
            logger.error(ex);
            KDBizException kdBizException = new KDBizException(ResManager.loadKDString("当前页面的顺序号已经用完，请联系管理员", "AddDimmaterule_29", "epm-eb-formplugin"));
            kdBizException.initCause(ex);
            throw kdBizException;
        }
    }

    /**
     * 新老优先级转换 只能从老的转化成新的
     */
    private String getPriorityOld(String oldPriority) {
        // An empty priority counts as the highest priority, "1".
        if (StringUtils.isEmpty(oldPriority)) {
            return "1";
        }
        // Old values contain "tabpage" and carry a digit as their first character: 0 gives "1", 1
        // gives "2", 2 gives "3", and 3 or anything else gives "4". New values are returned
        // unchanged.
        if (oldPriority.contains("tabpage")) {
            String substring = oldPriority.substring(0, 1);
            switch (substring) {
                case "0" :
                    return "1";
                case "1":
                    return "2";
                case "2":
                    return "3";
                case "3":
                    return "4";
                default:
                    return "4";
            }
        }
        return oldPriority;
    }

    /**
     * Conditions written by this form are JSON objects and start with "{". Anything else is read
     * as an old Base64 map; callers check for emptiness first.
     */
    private Boolean isOldCond(String cond) {
        return !cond.startsWith("{");
    }

    /**
     * Resolves an old compare code k ("1" to "12") for a field to the id of a compare type offered
     * by that grid column. When the column has no match, a fixed table of ids is used instead;
     * errors are logged and yield null.
     */
    private String  compareTypeId(String k , String fieldName , List<Map<String, Object>> fieldFilterMap) {
        String compareTypeId = null;
        try {
            // fieldFilterMap is the grid's filter column list; the column is found by its
            // fieldName entry.
            Optional<Map<String, Object>> optional = fieldFilterMap.stream().filter(m -> fieldName.equals((String) m.get("fieldName"))).findFirst();
            if (optional.isPresent()) {
                Object compareType = optional.get().get("compareTypeList");
                List compareTypeDtos = (List) compareType;
                // Each compare type is keyed by operate plus value, plus className unless the
                // class name contains "NullAnalysis". Entries may be CompareType objects or
                // LinkedHashMaps from deserialization, and both produce the same key.
                Map<String, String> idMap = (Map<String, String>) compareTypeDtos.stream().collect(Collectors.toMap(m -> {
                    String key;
                    if (m instanceof CompareType) {
                        CompareType cpt = (CompareType) m;
                        key = cpt.getOperate() + cpt.getValue();
                        // Leaving out NullAnalysis class names lets null checks match keys such as
                        // "=ISNULL" that getEnCompareType produces.
                        if(cpt.getClassName() != null && !cpt.getClassName().contains("NullAnalysis")) {
                            key = key + cpt.getClassName();
                        }
                    } else {
                        LinkedHashMap cptMap = (LinkedHashMap) m;
                        key = cptMap.get("operate") + "" + cptMap.get("value");
                        if(cptMap.get("className") != null && !cptMap.get("className").toString().contains("NullAnalysis")) {
                            key = key + cptMap.get("className");
                        }

                    }
                    return key;
                }, n -> {
                    if (n instanceof CompareType) {
                        CompareType cpt = (CompareType) n;
                        return cpt.getId();
                    } else {
                        return (String) ((LinkedHashMap) n).get("id");
                    }
                }));
                // The old code is turned into operator text and that text is the key. Example:
                // "11" becomes "IN", which selects the compare type whose combined key is "IN".
                compareTypeId = idMap.get(getEnCompareType(k));
            }

            if (compareTypeId != null) {
                return compareTypeId;
            } else {
                // Fallback used when the column offers no matching compare type; it maps each old
                // code directly to a compare type id.
                Map<String, String> mapping = new HashMap<String, String>() {{
                    put("1", "67");
                    put("2", "83");
                    put("3", "21");
                    put("4", "36");
                    put("5", "65");
                    put("6", "19");
                    put("7", "37");
                    put( "8", "9");
                    put( "9", "59");
                    put( "10", "58");
                    put( "11", "17");
                    put( "12", "34");
                }};

                return mapping.get(k);
            }

        } catch (Exception e) {
            // Collectors.toMap throws on duplicate keys; that and other errors end here, and the
            // method returns null.
            logger.error("init-condition-error,%s",e.getMessage());
        }
        return compareTypeId;
    }

    /**
     * Operator text for the old compare codes, used as lookup keys by compareTypeId and in the
     * unsupported-condition message. Unknown codes give null.
     */
    private String getEnCompareType(String compareType) {
        Map<String, String> mapping = new HashMap<String,String>() {{
            put("1", "=");
            put("2", "<>");
            put("3", ">");
            put("4", "<");
            put("5", ">=");
            put("6", "<=");
            put("7", "=ISNULL");
            put("8", "<>NOTISNULL");
            put("9", "LIKE");
            put("10", "NOT LIKE");
            put("11", "IN");
            put("12", "Not IN");
        }};
        return mapping.get(compareType);
    }

    /**
     * Old stored field paths may begin with "model.". That prefix is removed once so the path
     * matches the grid's field names; null becomes an empty string.
     */
    private String fieldName(String field) {
        if (field == null) {
            return "";
        }
        if (field.startsWith("model.")) {
            field = field.replaceFirst("model.","");
        }
        return field;
    }

    /**
     * Translates an old "containqf" code into the value passed to SimpleFilterRow: "2" gives "0",
     * "3" gives "1", anything else gives an empty string.
     */
    private String combine(String k) {
        switch (k) {
            case "2":
                return "0";
            case "3":
                return "1";
            default:
                return "";
        }
    }

    /**
     * Turns one tab's old condition map into grid filter rows. "num" gives the row count, and each
     * row's parts are stored under keys ending in a row-specific suffix.
     */
    private List<SimpleFilterRow> getFilterRowFromSerq(Map<String, String> smap, String priKey, List<Map<String, Object>> fieldFilterMap) {
        // A missing map or tab key yields no rows, leaving the grid empty.
        if (smap == null || priKey == null) {
            return new ArrayList<>();
        }
        List<SimpleFilterRow> result = new ArrayList<>(16);
        try {
            // Bracket markers are decoded by AddDimmaterule helpers.
            AddDimmaterule util = new AddDimmaterule();
            // A missing or non-numeric "num" ends in the catch below and returns no rows.
            int total = Integer.parseInt(smap.get("num"));
            for (int k = 1; k <= total; k++) {
                // 老的条件只有一个tab 当前不会多选值
                String i = priKey.contains("tabpageap")? String.valueOf(k) : (k + priKey.substring(priKey.length() - 1)) ;
                // For the "tabpageap" tab the suffix is just the row number; for other tabs it is
                // the row number followed by the tab key's last character. Example: key "tabpage1"
                // and row 2 read "valueqf21", "filedqf21" and "center21".
                FilterValue filterValue = new FilterValue();
                String val = "";
                if(smap.get("valueqf" + i) != null) {
                    // Single quotes around the stored value are removed before it goes into
                    // FilterValue.
                    val = smap.get("valueqf" + i).replaceAll("'","");
                    filterValue.setValue(val);
                }
                // fieldtitle path
                String field = fieldName(smap.get("filedqf" + i));
                // 比较大小 = < <> like is not null
                String compareTypeId = compareTypeId(smap.get("center" + i), field,fieldFilterMap);
                // A row whose compare code cannot be resolved for the field is skipped with a tip,
                // and the remaining rows are still converted.
                if(compareTypeId == null) {
                    String errMsg = ResManager.loadResFormat("%1字段不支持条件%2，请重新选择", "AddDimmateRuleNew_35","epm-eb-formplugin", field, getEnCompareType(smap.get("center" + i)));
                    this.getView().showTipNotification(errMsg);
                    continue;
                }
                // Each converted row carries exactly one value.
                SimpleFilterRow sfr = new SimpleFilterRow(
                        // 前面的括号
                        util.getBeforeMark(smap.get("before" + i)),
                        compareTypeId,
                        // fieldtitle path
                        field,
                        util.getAfterMark(smap.get("after" + i)),
                        combine(smap.get("containqf" + i)),
                        new ArrayList<FilterValue>() {
                            {
                                add(filterValue);
                            }
                        });

                result.add(sfr);
            }
        } catch (Exception e) {
            // On any other failure the rows converted so far are returned and the user is asked to
            // choose the condition again.
            this.getView().showTipNotification(ResManager.loadKDString("条件加载错误，请重新选择条件","AddDimmateRuleNew_36","epm-eb-formplugin"));
            logger.error("init-condition-err,%s",e.getMessage());
        }
        return result;
    }

    /**
     * 卡片 匹配规则 显示
     * */
    private void showDimmateRuleCard(DimmateRuleVo dimmateRuleVo) {
        // Rebuilds the card rows with one per page, showing title, condition summary and priority
        // label, so the card rows line up with the VO pages by index.
        List<DimmateRuleVo.DimmateRulePage> dimmateRulePages = dimmateRuleVo.getDimmateRulePages();
        // Existing card rows are removed first; otherwise the new ones would be appended after
        // them and break the row-to-page mapping.
        this.getModel().deleteEntryData(CARDENTITY);
        this.getModel().batchCreateNewEntryRow(CARDENTITY, dimmateRulePages.size());
        for (int i = 0; i < dimmateRulePages.size(); i++) {
            DimmateRuleVo.DimmateRulePage dimmateRulePage = dimmateRulePages.get(i);
            this.getModel().setValue("dimmatename", dimmateRulePage.getTitle(), i);
            String condText = "-";
            // Only JSON conditions get a summary; old-format and missing conditions show "-".
            if (StringUtils.isNotEmpty(dimmateRulePage.getCondition()) && !isOldCond(dimmateRulePage.getCondition())) {
                FlexBDValueCondition fc = SerializationUtils.fromJsonString(dimmateRulePage.getCondition(), FlexBDValueCondition.class);
                LocaleString description = fc.getDescription();
                String descText = description.toString();
                // Long descriptions are cut to 10 characters plus "...". Example: a 14-character
                // description shows its first 10 characters and "...".
                condText = descText.length() > 10 ? descText.substring(0, 10) + "..." : descText;
            }
            // Uses the same resource keys as the addpage branch, so new and loaded cards look
            // alike.
            this.getModel().setValue("dimmatecondition", ResManager.loadResFormat("适用条件：%1", "AddDimmateRuleNew_21", "epm-eb-formplugin", condText), i);
            this.getModel().setValue("dimmatepriority", ResManager.loadResFormat("优先级：%1", "AddDimmateRuleNew_22", "epm-eb-formplugin", getPriorityText(dimmateRulePage.getPriority())), i);
        }
    }

    /**
     * 基本信息 显示
     * */
    private void showBaseInfo(DimmateRuleVo dimmateRuleVo) {
        // The business model is set only when the model supports business models and the VO holds
        // a non-zero id, since 0 means none.
        if (CommonUtils.hasBusinessModel(dimmateRuleVo.getModelId()) && dimmateRuleVo.getBusinessModelId() != 0L) {
            this.getModel().setValue(BUSINESSMODEL, dimmateRuleVo.getBusinessModelId());
        }
        this.getModel().setValue("number", dimmateRuleVo.getNumber());
        this.getModel().setValue(APPLICATION, dimmateRuleVo.getApplicationId());
        this.getModel().setValue(BILL, dimmateRuleVo.getBillId());
        this.getModel().setValue("effectivetime", dimmateRuleVo.getEffectiveTime());
        this.getModel().setValue("invalidtime", dimmateRuleVo.getInvalidTime());
        this.getModel().setValue("remark", dimmateRuleVo.getRemark());
    }


    /**
     * Prepares the model-dependent parts of the form. Both open paths call it, and it must run
     * before anything that needs the model or the dimension rows.
     */
    private void initModule() {
        // The model id is a required custom parameter; a missing or zero value aborts the open.
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        if (modelId == null || modelId == 0L) {
            throw new KDBizException("model is null");
        }
        this.getModel().setValue(MODEL, modelId);
        this.getView().setEnable(Boolean.FALSE, MODEL);

        // The business model field is hidden for models where isBgmdModel is false, matching the
        // save and validation branches that ignore it there.
        if (!CommonUtils.isBgmdModel(getModelId())) {
            this.getView().setVisible(false, BUSINESSMODEL);
        }

        // On the edit path showBaseInfo has already set the bill, so its filter columns are built
        // here. On a new rule the BILL change handler does this later.
        if (this.getModel().getValue(BILL) != null) {
            DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILL);
            this.initFilterGridap(billObj.getString("number"));
        }

        // For models with metric support the metric registrations are synchronized before the
        // dimension rows are built, so the Metric picker lists current members.
        if (hasBusinessModel(modelId)) {
            this.initMerticBaseData();
        }

        // Builds the dimension rows. Both callers then fill or initialize page 1.
        this.showDimensionEntry();

    }
    
    /**
     * Stores the VO as Base64 Java serialization in the page cache. Every change to a VO from
     * getVo must pass through here to persist.
     */
    private void cacheVo(DimmateRuleVo vo) {
        this.getPageCache().put("dimmateRuleVoCache", SerializationUtils.serializeToBase64(vo));
    }

    /**
     * Each call deserializes a new object, so changes to one copy are not seen by another until
     * cacheVo stores them.
     */
    private DimmateRuleVo getVo() {
        String cache = this.getPageCache().get("dimmateRuleVoCache");
        return (DimmateRuleVo) SerializationUtils.deSerializeFromBase64(cache);
    }


    
    /**
     * 初始化度量基础资料表 度量基础资料表中也要有度量基础资料 结构和维度成员是一样的
     * 当存在度量成员定义时 同步度量成员定义;
     * */
    private void initMerticBaseData() {
        // Reads the model's aggregate metric members whose data type is currency or non-monetary.
        QFilter qFilter = new QFilter("model", "=", getModelId())
                .and(new QFilter("datatype", "in",
                        Sets.newHashSet(
                                MetricDataTypeEnum.CURRENCY.getIndex(),
                                 MetricDataTypeEnum.NONMONETARY.getIndex()))).and(new QFilter("isagg", "=", '1'));
        // Metric members are read from the metric dimension's member tree entity.
        DynamicObjectCollection metricMembers = QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(), "id,name,number", new QFilter[]{qFilter});

        // Registrations are compared under the model's own metric type only, so other models'
        // metrics are untouched.
        String metricVal = METRICMEMNER + getModelId();
        qFilter = new QFilter("type", "=", metricVal);
        DynamicObjectCollection billFieldMembers = QueryServiceHelper.query("eb_bgcontrolbizreg", "id,name,number", new QFilter[]{qFilter});

        List<DynamicObject> addEnt = new ArrayList<>(16);

        // Members are matched to registrations by number. Each member without a registration is
        // added below.
        for (DynamicObject metricMember : metricMembers) {
            if (billFieldMembers.stream().noneMatch(j -> j.getString("number").equals(metricMember.getString("number")))) {
                addEnt.add(metricMember);
            }
        }

        // New registrations reuse the member's id, which is the id the Metric picker and saved
        // rules then reference.
        List<DynamicObject> saveDyna = new ArrayList<>(addEnt.size());
        if (!addEnt.isEmpty()) {
            for (DynamicObject addObj : addEnt) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
                // The registration takes the member's id, number and name, and the model's metric
                // type.
                dynamicObject.set("id", addObj.getLong("id"));
                dynamicObject.set("number", addObj.getString("number"));
                dynamicObject.set("name", addObj.getString("name"));
                dynamicObject.set("type", metricVal);
                saveDyna.add(dynamicObject);
            }
            SaveServiceHelper.save(saveDyna.toArray(new DynamicObject[]{}));
        }

        // Registrations whose number no longer matches any member are deleted, so the
        // registrations end up mirroring the members.
        Set<Long> delIds = billFieldMembers.stream().filter(
                k -> metricMembers.stream().noneMatch(l -> l.getString("number").equals(k.getString("number")))).map(
                k -> k.getLong("id")).collect(Collectors.toSet());
        if (!delIds.isEmpty()) {
            // Deletes by id in one call; nothing is deleted when every registration still has a
            // member.
            DeleteServiceHelper.delete("eb_bgcontrolbizreg", new QFilter[]{new QFilter("id", "in", delIds.toArray())});
        }
    }


    /**
     * 保存数据
     * */
    private void saveData() {
        // Writes the VO into the model's eb_dimmaterule record. The record is chosen by the
        // ENTRY_ID parameter, the application entry by ENTRY_ID or by application, and each page
        // becomes one sub-entry row carrying the rule number.
        DimmateRuleVo vo = this.getVo();

        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus status = showParameter.getBillStatus();
        // A new rule draws its number from the code rule; an edited rule keeps the number shown on
        // the form.
        if (BillOperationStatus.ADDNEW == status) {
            vo.setNumber(this.getCodeRuleNumber());
        } else if (BillOperationStatus.EDIT == status) {
            vo.setNumber((String) this.getModel().getValue("number"));
        }

        DynamicObject dimmaterule;
        DynamicObject dimmateruleApp;
        // Loads every rule record of the model, with only the ids needed to find the target.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_dimmaterule",
                "id,entryentity.id",
                QFBuilder.newQFilter().add(MODEL, "=", getModelId()).toArray());

        // The application is required; checkData has already rejected an empty one.
        Long applicationId = ((DynamicObject) this.getModel().getValue(APPLICATION)).getLong("id");

        // With existing records, the record owning the ENTRY_ID entry is used, or the first record
        // when no entry id was passed.
        if (dynamicObjects.length > 0) {
            String entryId = (String) PluginUtils.getCustomParams(this.getView(), "ENTRY_ID");

            // findFirst().get() expects the passed entry id to exist in one of the loaded records.
            Long id = entryId == null ? dynamicObjects[0].getLong("id") : Arrays.stream(dynamicObjects).filter(
                    k -> k.getDynamicObjectCollection(ENTRYENTITY).stream().anyMatch(
                            l -> l.getString("id").equals(entryId))).findFirst().get().getLong("id");
            dimmaterule = BusinessDataServiceHelper.loadSingle(id, "eb_dimmaterule");
            DynamicObjectCollection dimmateruleApps = dimmaterule.getDynamicObjectCollection(ENTRYENTITY);

            // An explicit entry id wins. Otherwise the first entry with the same application is
            // reused, and failing that a new entry is added for the application.
            if (PluginUtils.getCustomParams(this.getView(), "ENTRY_ID") != null) {
                dimmateruleApp = dimmateruleApps.stream().filter(k -> entryId != null && entryId.equals(k.getString("id"))).findAny().get();
            } else if (dimmateruleApps.size() > 0 && dimmateruleApps.stream().anyMatch(dma -> applicationId.equals(dma.getLong("application.id")))) {
                // Several entries may carry the same application; only the first is used.
                List<DynamicObject> collect = dimmateruleApps.stream().filter(k -> applicationId.equals(k.getLong("application.id"))).collect(Collectors.toList());
                dimmateruleApp = collect.get(0);
            } else {
                // A new entry starts with only its application; its label and sub-rows follow
                // below.
                dimmateruleApp = dimmateruleApps.addNew();
                dimmateruleApp.set("application", applicationId);
            }
        } else {
            // With no record for the model yet, a new record and its first application entry are
            // created.
            dimmaterule = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_dimmaterule"));
            dimmaterule.set("model", getModelId());
            dimmateruleApp = dimmaterule.getDynamicObjectCollection(ENTRYENTITY).addNew();
            dimmateruleApp.set("application", applicationId);
        }


        //根据application id 查询parent
        DynamicObject yunDynamic = QueryServiceHelper.queryOne("eb_structofbill", "parent.name,name", new QFilter[]{new QFilter("id", "=", applicationId)});
        // The entry label is the application's parent name and its own name joined by a dot.
        String parentName = yunDynamic.getString("parent.name");
        String Name = yunDynamic.getString("name");
        // queryOne must find the application in eb_structofbill, or reading its names fails.
        dimmateruleApp.set("name1",parentName + "." + Name);


        //子表数据
        DynamicObjectCollection subentryentity = dimmateruleApp.getDynamicObjectCollection("subentryentity");

        // Existing sub-rows of this rule are the ones whose number equals the form's number. In
        // edit mode they are reused in order, one per page.
        List<DynamicObject> collect = subentryentity.stream().filter(k -> this.getModel().getValue("number") != null && k.getString("number").equals(this.getModel().getValue("number"))).collect(Collectors.toList());

        // Ids of the reused rows; rows not reused are removed after the loop.
        Set<Long> overDetailId = new HashSet<>(collect.size());
        // Page i maps to the i-th existing row when there is one. Example: three stored rows and
        // two pages reuse rows 0 and 1, and the third is removed below.
        for (int i = 0; i < vo.getDimmateRulePages().size(); i++) {
            DynamicObject dimmateruleBill;
            // Only edit and new statuses are handled; any other status aborts the save with an
            // error.
            if (BillOperationStatus.EDIT == status) {
                if (collect.size() > i) {
                    dimmateruleBill = collect.get(i);
                    dimmateruleBill.set("number", vo.getNumber());
                    overDetailId.add(dimmateruleBill.getLong("id"));
                } else {
                    dimmateruleBill = subentryentity.addNew();
                    dimmateruleBill.set("number", vo.getNumber());
                }
            } else if (BillOperationStatus.ADDNEW == status) {
                dimmateruleBill = subentryentity.addNew();
                dimmateruleBill.set("number", vo.getNumber());
            } else {
                throw new KDBizException("operation error!");
            }
            //单据
            DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
            // Every page row stores the same bill, effective dates and remark; only title,
            // priority, condition and field mappings differ per page.
            dimmateruleBill.set("bill", bill.getLong("id"));

            // The business model is the selected one for models with per-business-model rules, the
            // model's default business model for isBgModel models, and 0 otherwise.
            if (CommonUtils.isBgmdModel(getModelId())) {
                //业务模型 非财务云零业务预算是空
                dimmateruleBill.set("bussmodel", getBussModelId());
            } else {
                // For isBgModel models an eb_businessmodel record for the model must exist;
                // loadSingle returns the first match.
                if (CommonUtils.isBgModel(getModelId())) {
                    DynamicObject defaultBusinessModel = BusinessDataServiceHelper.loadSingle(  "eb_businessmodel", "id", new QFBuilder("model", "=", getModelId()).toArrays() );
                    dimmateruleBill.set("bussmodel", defaultBusinessModel.getLong("id"));
                } else {
                    dimmateruleBill.set("bussmodel", 0L);
                }
            }


            //生效日期
            dimmateruleBill.set("effectivetime", this.getModel().getValue("effectivetime"));
            //失效日期
            dimmateruleBill.set("invalidtime", this.getModel().getValue("invalidtime"));
            //说明
            dimmateruleBill.set("discription", this.getModel().getValue("remark"));
            //标题
            dimmateruleBill.set("title", vo.getDimmateRulePages().get(i).getTitle());
            //优先级
            dimmateruleBill.set("priority", getPriorityOld(vo.getDimmateRulePages().get(i).getPriority()));
            //维度匹配关系
            List<Object[]> dimmateRule = vo.getDimmateRulePages().get(i).getDimmateRule();

            //实体
            Object[] entry = dimmateRule.stream().filter(k -> "Entity".equals(String.valueOf(k[0]))).findFirst().get();
            // Rows are found by dimension number rather than by index. Zero or null in the
            // auxiliary and mapping slots is stored as 0L.
            dimmateruleBill.set("entryfield", entry[1]);
            // IDUtils.toLong normalizes ids that may be Long or another numeric type after the
            // VO's serialization round trip.
            if (entry[2] == null || IDUtils.toLong(entry[2]) == 0L) {
                dimmateruleBill.set("entryfieldext", 0L);
            } else {
                dimmateruleBill.set("entryfieldext", entry[2]);
            }
            if (entry[3] == null || IDUtils.toLong(entry[3]) == 0L) {
                dimmateruleBill.set("entrydimsionmap", 0L);
            } else {
                dimmateruleBill.set("entrydimsionmap", entry[3]);
            }
            //科目
            Object[] account = dimmateRule.stream().filter(k -> "Account".equals(String.valueOf(k[0]))).findFirst().get();
            dimmateruleBill.set("accountfield", account[1]);
            if (account[2] == null || IDUtils.toLong(account[2]) == 0L) {
                dimmateruleBill.set("accountfieldext", 0L);
            } else {
                dimmateruleBill.set("accountfieldext", account[2]);
            }
            if (account[3] == null || IDUtils.toLong(account[3]) == 0L) {
                dimmateruleBill.set("accountdimsionmap", 0L);
            } else {
                dimmateruleBill.set("accountdimsionmap", account[3]);
            }

            //期间
            Object[] period = dimmateRule.stream().filter(k -> "BudgetPeriod".equals(String.valueOf(k[0])) || "Year".equals(String.valueOf(k[0]))).findFirst().get();
            // BudgetPeriod or Year, whichever the model shows, goes into the single yearfield;
            // period rows have no auxiliary field or mapping to save.
            dimmateruleBill.set("yearfield", period[1]);

            //币别
            Object[] currency = dimmateRule.stream().filter(k -> "Currency".equals(String.valueOf(k[0]))).findFirst().get();
            dimmateruleBill.set("currencyfield", currency[1]);
            if (currency[2] == null || IDUtils.toLong(currency[2]) == 0L) {
                dimmateruleBill.set("currencyfieldext", 0L);
            } else {
                dimmateruleBill.set("currencyfieldext", currency[2]);
            }
            if (currency[3] == null || IDUtils.toLong(currency[3]) == 0L) {
                dimmateruleBill.set("currencydimsionmap", 0L);
            } else {
                dimmateruleBill.set("currencydimsionmap", currency[3]);
            }

            // ChangeType and Metric are saved only for models with metric support; queryDimension
            // shows those rows for the same models, so both lookups find their row.
            if (hasBusinessModel(getModelId())) {
                //交易类型
                Object[] changetype = dimmateRule.stream().filter(k -> "ChangeType".equals(String.valueOf(k[0]))).findFirst().get();
                if (changetype[1] == null || IDUtils.toLong(changetype[1]) == 0L) {
                    dimmateruleBill.set("changetypefield", 0L);
                } else {
                    dimmateruleBill.set("changetypefield", changetype[1]);
                }
                if (changetype[2] == null || IDUtils.toLong(changetype[2]) == 0L) {
                    dimmateruleBill.set("changetypefieldext", 0L);
                } else {
                    dimmateruleBill.set("changetypefieldext", changetype[2]);
                }
                if (changetype[3] == null || IDUtils.toLong(changetype[3]) == 0L) {
                    dimmateruleBill.set("changetypedimsionmap", 0L);
                } else {
                    dimmateruleBill.set("changetypedimsionmap", changetype[3]);
                }
                //度量
                Object[] metric = dimmateRule.stream().filter(k -> SysDimensionEnum.Metric.getNumber().equals(String.valueOf(k[0]))).findFirst().get();
                // Only the business field is stored for Metric, matching its disabled auxiliary
                // and mapping cells.
                if (metric[1] == null || IDUtils.toLong(metric[1]) == 0L) {
                    dimmateruleBill.set("metricfield", 0L);
                } else {
                    dimmateruleBill.set("metricfield", metric[1]);
                }
            }

            //自定义维度
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // Every row outside showDimensionList is user-defined. They fill numbered slots in
            // rule-row order: the first goes to userdefineddimid1, userdefined1field and so on,
            // the second to slot 2.
            List<Object[]> userDefsDim = dimmateRule.stream().filter(k -> !showDimensionList.contains(String.valueOf(k[0]))).collect(Collectors.toList());
            for (int j = 0; j < userDefsDim.size(); j++) {
                Object[] defdim = userDefsDim.get(j);
                // The slot stores the dimension's id from the model cache; toDimmateRuleVo reads
                // it to match slots back to dimensions.
                dimmateruleBill.set("userdefineddimid" + (j + 1), modelCacheHelper.getDimension(String.valueOf(defdim[0])).getId());
                dimmateruleBill.set("userdefined" + (j + 1) + "field", defdim[1]);
                dimmateruleBill.set("userdefined" + (j + 1) + "fieldext", defdim[2]);
                dimmateruleBill.set("userdefined" + (j + 1) + "dimsionmap", defdim[3]);

            }

            //适用条件
            String condition = vo.getDimmateRulePages().get(i).getCondition();
            // The condition is stored as is, JSON or old Base64. An old value that was never
            // re-edited therefore stays in its old form.
            dimmateruleBill.set("serqfilter", condition);
            // For JSON conditions the old qfilter column is cleared, so toDimmateRuleVo, which
            // prefers serqfilter, never falls back to stale data.
            if (condition != null && condition.startsWith("{")) {
                dimmateruleBill.set("qfilter", null);
            }

        }

        // When pages were deleted, the rows of this number that were not reused are removed. Rows
        // of other rule numbers are left untouched.
        if (BillOperationStatus.EDIT == status && vo.getDimmateRulePages().size() < collect.size()) {
            subentryentity.removeIf(k -> k.getString("number").equals(vo.getNumber()) && overDetailId.stream().noneMatch(
                    l -> l.equals(k.getLong("id"))));
        }

        // The whole record, entries and sub-rows included, is saved at once.
        SaveServiceHelper.save(new DynamicObject[]{dimmaterule});
    }

    /**
     * Converts a new priority into the old tab key used in old condition maps: 1 gives
     * "tabpageap", 3 gives "tabpage1", 4 gives "tabpage2", and any other value n gives "tabpage"
     * followed by n, so 2 gives "tabpage2".
     */
    private String transOld(String priority) {
        int priorityValue = Integer.parseInt(priority);
        if (priorityValue == 1) {
            return "tabpageap";
        } else if (priorityValue == 3) {
            return "tabpage1";
        } else if (priorityValue == 4) {
            return "tabpage2";
        } else {
            return "tabpage" + priorityValue;
        }
    }

    /**
     * Builds a VO from the record's entry with id entryId and its sub-rows numbered dimmateNumber,
     * one page per sub-row. Returns null when no sub-row has that number.
     */
    public DimmateRuleVo toDimmateRuleVo(DynamicObject dimmateObj, String entryId, String dimmateNumber) {
        DynamicObjectCollection entryentity = dimmateObj.getDynamicObjectCollection(ENTRYENTITY);
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(dimmateObj.getLong("model.id"));
        // The entry must exist, since get() is used. valiteTime passes ids taken from the same
        // record.
        DynamicObject dynamicObject = entryentity.stream().filter(k -> entryId != null && entryId.equals(k.getString("id"))).findFirst().get();


        // The sub-rows are filtered twice: once to test for any match, then to collect the
        // matches.
        if (dynamicObject.getDynamicObjectCollection("subentryentity").stream().anyMatch(k -> dimmateNumber.equals(k.getString("number")))) {
            List<DynamicObject> subentryentity = dynamicObject.getDynamicObjectCollection("subentryentity").stream().filter(subkey -> dimmateNumber.equals(subkey.getString("number"))).collect(Collectors.toList());

            // Base fields (bill, business model, remark, dates) come from the first matching row;
            // saveData writes the same values to every row.
            DynamicObject firstDimmate = subentryentity.get(0);
            DimmateRuleVo dimmateRuleVo = new DimmateRuleVo(dimmateObj.getLong("model.id"));
            dimmateRuleVo.setNumber(dimmateNumber);
            //应用
            dimmateRuleVo.setApplicationId(dynamicObject.getLong("application.id"));
            //业务模型
            if (CommonUtils.isBgmdModel(dimmateRuleVo.getModelId())) {
                dimmateRuleVo.setBusinessModelId(firstDimmate.getLong("bussmodel.id"));
            }
            //单据
            dimmateRuleVo.setBillId(firstDimmate.getLong("bill.id"));
            //说明
            dimmateRuleVo.setRemark(firstDimmate.getString("discription"));
            //生效日期
            dimmateRuleVo.setEffectiveTime(firstDimmate.getDate("effectivetime"));
            //失效日期
            dimmateRuleVo.setInvalidTime(firstDimmate.getDate("invalidtime"));


            // CommonUtils.hasBusinessModel decides whether the period row is BudgetPeriod or Year
            // and whether Metric and ChangeType rows are added. This is a different check from the
            // reporttype-based one queryDimension uses.
            Boolean isBgmd = CommonUtils.hasBusinessModel(dimmateRuleVo.getModelId());
            // Gives the user-defined dimensions in display order, which is the order their rule
            // rows are added below.
            List<Map<String, String>> showDims = queryDimension(dimmateRuleVo.getModelId(), dimmateRuleVo.getBusinessModelId());

            List<DimmateRuleVo.DimmateRulePage> pages = new ArrayList<>(subentryentity.size());


            for (DynamicObject object : subentryentity) {

                DimmateRuleVo.DimmateRulePage dimmateRulePage = new DimmateRuleVo.DimmateRulePage();
                // A blank stored title is replaced by the default title so that checkData's title
                // check passes on save.
                if (StringUtils.isNotEmpty(object.getString(TITLE))) {
                    dimmateRulePage.setTitle(object.getString(TITLE));
                } else {
                    dimmateRulePage.setTitle(ResManager.loadKDString("维度匹配规则", "AddDimmateRuleNew_19", "epm-eb-formplugin"));
                }

                // 存在条件
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(object.getString("serqfilter"))) {
                    // The JSON condition in serqfilter wins. Otherwise the old qfilter value is
                    // taken, and isOldCond later tells the two apart.
                    dimmateRulePage.setCondition(object.getString("serqfilter"));
                } else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(object.getString("qfilter"))) {
                    dimmateRulePage.setCondition(object.getString("qfilter"));
                }
                // The priority is kept as stored, old or new; callers normalize it with
                // getPriorityOld.
                dimmateRulePage.setPriority(object.getString(PRIORITY));
                dimmateRulePage.setMetric(object.getLong("metricfield.id"));

                // Rows are added in the fixed order Entity, Account, period, Currency, then Metric
                // and ChangeType when applicable, matching the indexes checkData reads.
                List<Object[]> dimmateRule = dimmateRulePage.getDimmateRule();

                //实体维度匹配关系
                dimmateRule.add(new Object[]{"Entity", object.getLong("entryfield.id"), object.getLong("entryfieldext.id"), object.getLong("entrydimsionmap.id")});

                //科目维度匹配关系
                dimmateRule.add(new Object[]{"Account", object.getLong("accountfield.id"), object.getLong("accountfieldext.id"), object.getLong("accountdimsionmap.id")});

                //期间维度匹配关系
                dimmateRule.add(new Object[]{isBgmd ? "BudgetPeriod" : "Year", object.getLong("yearfield.id"), 0L, 0L});

                //币别维度匹配关系
                dimmateRule.add(new Object[]{"Currency", object.getLong("currencyfield.id"), object.getLong("currencyfieldext.id"), object.getLong("currencydimsionmap.id")});

                // Metric has only a business field; ChangeType carries all three ids like Entity.
                if (isBgmd) {
                    //度量
                    dimmateRule.add(new Object[]{"Metric", object.getLong("metricfield.id"), 0L, 0L});
                    //交易类型维度匹配关系
                    dimmateRule.add(new Object[]{"ChangeType", object.getLong("changetypefield.id"), object.getLong("changetypefieldext.id"), object.getLong("changetypedimsionmap.id")});

                }

                // Slot counter, incremented only for user-defined dimensions, so the n-th
                // user-defined dimension is expected in slot n.
                int i = 0;
                for (Map<String, String> showDim : showDims) {
                    // System dimensions were added above and are skipped here.
                    if ("1".equals(showDim.get("issysdimension"))) {
                        continue;
                    }
                    i++;

                    // When slot i is empty or holds a different dimension, the dimension is looked
                    // up by id across the slots; otherwise slot i is used directly.
                    if ((IDUtils.isNotEmptyLong(object.getLong("userdefineddimid" + i))
                            && !showDim.get("number").equals(cacheHelper.getDimension(object.getLong("userdefineddimid" + i)).getNumber())) ||
                            IDUtils.isEmptyLong(object.getLong("userdefineddimid" + i))) {
                        // Searches slots 1 to 6 for the dimension. Example: with user-defined
                        // dimensions A and B, if A's id sits in slot 2, the row for A reads
                        // userdefined2field, userdefined2fieldext and userdefined2dimsionmap.
                        Optional<Integer> findNumber = Stream.iterate(1, x -> x + 1).limit(6).filter(
                                k ->
                                        IDUtils.isNotEmptyLong(object.getLong("userdefineddimid" + k)) &&
                                                showDim.get("number").equals(cacheHelper.getDimension(object.getLong("userdefineddimid" + k)).getNumber())
                        ).findFirst();
                        if (findNumber.isPresent()) {
                            Integer index = findNumber.get();
                            dimmateRule.add(new Object[]{showDim.get("number"), object.getLong("userdefined" + index + "field.id"), object.getLong("userdefined" + index + "fieldext.id"), object.getLong("userdefined" + index + "dimsionmap.id")});
                        } else {
                            // A dimension with no slot gets an empty mapping row, so every shown
                            // dimension still has a row.
                            dimmateRule.add(new Object[]{showDim.get("number"), 0L, 0L, 0L});
                        }
                    } else {
                        // Slot i matches; its dimension number is taken from the model cache.
                        dimmateRule.add(new Object[]{cacheHelper.getDimension(object.getLong("userdefineddimid" + i)).getNumber(),
                                object.getLong("userdefined" + i + "field.id"),
                                object.getLong("userdefined" + i + "fieldext.id"),
                                object.getLong("userdefined" + i + "dimsionmap.id")});
                    }
                }
                pages.add(dimmateRulePage);
            }
            // Pages are sorted by getTransPriority, so page 1 is the highest priority, which the
            // locked priority on page 1 relies on.
            pages.sort(Comparator.comparing(DimmateRuleVo.DimmateRulePage::getTransPriority));
            dimmateRuleVo.setDimmateRulePages(pages);
            return dimmateRuleVo;
        } else {
            return null;
        }
    }

    /**
     * 校验时间
     */
    public String valiteTime(DimmateRuleVo vo) {
        // Checks this rule's effective period against the other rules with the same model, bill,
        // application and, where it applies, business model. Returns the first conflict message or
        // null.
        QFBuilder qfBuilder = new QFBuilder();
        Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
        Long businessModelId = getBussModelId();
        DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILL);

        // Query filters start with the model and bill; the business model is added for models
        // where isBgmdModel is true.
        qfBuilder.add(new QFilter(MODEL, "=", modelId).and("entryentity.subentryentity.bill", "=", billObj.getLong("id")));
        if (CommonUtils.isBgmdModel(modelId)) {
            qfBuilder.and("entryentity.subentryentity.bussmodel", "=", businessModelId);
        }
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus status = showParameter.getBillStatus();

        // When editing, rows with the rule's own number are excluded so the rule is not compared
        // with itself.
        if (BillOperationStatus.EDIT.equals(status)) {
            Object numnber = PluginUtils.getCustomParams(getView(), "number");
            qfBuilder.add("entryentity.subentryentity.number", "!=", numnber);
        }

        // Only ids are queried; each matching record is loaded in full below.
        DynamicObjectCollection querydimmaterule = QueryServiceHelper.query("eb_dimmaterule", "id", qfBuilder.toArray());

        if (querydimmaterule == null) {
            return null;
        }

        // Each record is loaded again so that its entries and sub-rows can be walked and converted
        // with toDimmateRuleVo.
        for (DynamicObject query : querydimmaterule) {

            DynamicObject dot = BusinessDataServiceHelper.loadSingle(query.get("id"), "eb_dimmaterule");
            DynamicObjectCollection docs = dot.getDynamicObjectCollection(ENTRYENTITY);

            DynamicObject subDot = null;
            // Only the entry for the current application is compared. If several match, the last
            // one wins.
            for (DynamicObject doc : docs) {
                if (doc.get(APPLICATION) != null && ((DynamicObject) this.getModel().getValue(APPLICATION)).getString("id").equals(((DynamicObject) doc.get(APPLICATION)).getString("id"))) {
                    subDot = doc;
                }
            }

            if (subDot != null) {
                DynamicObjectCollection subdocs = subDot.getDynamicObjectCollection("subentryentity");
                Map<String, DynamicObject> subdocByNumber = new HashMap<>(16);
                for (DynamicObject subdoc : subdocs) {
                    // For isBgmdModel models, rows of other business models are skipped, as ids
                    // compared as strings.
                    if(CommonUtils.isBgmdModel(modelId)) {
                        if(!subdoc.getString("bussmodel.id").equals(String.valueOf(businessModelId))) {
                            continue;
                        }
                    }

                    // Only rows for the same bill count. One row per other rule number is kept,
                    // since all rows of a number share their dates.
                    if (billObj.getString("id").equals(((DynamicObject) subdoc.get("bill")).getString("id"))) {
                        if (BillOperationStatus.EDIT.equals(status)) {
                            if (!subdoc.getString("number").equals(PluginUtils.getCustomParams(getView(), "number").toString())) {
                                if (!subdocByNumber.containsKey(subdoc.getString("number"))) {
                                    subdocByNumber.put(subdoc.getString("number"), subdoc);
                                }
                            }
                        } else {
                            if (!subdocByNumber.containsKey(subdoc.getString("number"))) {
                                subdocByNumber.put(subdoc.getString("number"), subdoc);
                            }
                        }

                    }
                }
                // Multi-control is looked up only when there is something to compare. It is read
                // from the bill's eb_bgcontroldefault record, and a missing record means it is
                // off.
                Boolean openMultiControl = false;
                if (!subdocByNumber.isEmpty()) {
                    //查询基础配置是否开启了多重控制 如果开启了多重控制,则放过时间校验,单独校验维度组合
                    QFilter qFilter = new QFilter("fieldtable","=",billObj.getString("number"));
                    DynamicObject bgcontrolDefault = BusinessDataServiceHelper.loadSingle( "eb_bgcontroldefault", "orgfield,periodfield,fieldtable,ismapping,ismulticontrol", qFilter.toArray());
                    openMultiControl = bgcontrolDefault != null && bgcontrolDefault.getBoolean("ismulticontrol");
                }

                // Each other rule is rebuilt as a VO so its dates and per-page dimension patterns
                // can be compared.
                for (Map.Entry<String, DynamicObject> mapEntry : subdocByNumber.entrySet()) {
                    DynamicObject sub = mapEntry.getValue();
                    // The application entry id and the rule number identify the rows that
                    // toDimmateRuleVo collects.
                    DimmateRuleVo compareVo = this.toDimmateRuleVo(dot, subDot.getString("id"), mapEntry.getKey());
                    Date doc_effectivetime = compareVo.getEffectiveTime();
                    Date doc_invalidtime = compareVo.getInvalidTime();
                    Date effectivetime = (Date) this.getModel().getValue("effectivetime");
                    Date invalidtime = (Date) this.getModel().getValue("invalidtime");
                    // Date rules traced with day numbers against an existing rule running from day
                    // 10 to day 20: a new start of 15 conflicts and 21 passes. With no existing
                    // end, any later start conflicts. Equal starts always conflict. An earlier
                    // start needs an end date strictly before day 10.
                    String checkMsg = null;
                    //起始日期大于等于方案最迟生效日期 或者为空
                    if (effectivetime.after(doc_effectivetime)) {
                        // The start is after the existing start, so it conflicts unless it falls
                        // after the existing end.
                        if (doc_invalidtime != null) {
                            if (!effectivetime.after(doc_invalidtime)) {
                                checkMsg = ResManager.loadKDString("保存失败。当前方案的生效、失效日期与已有方案的生效、失效日期发生冲突，请修改。", "AddDimmaterule_10", "epm-eb-formplugin");
                            } //起始日期处于时间轴中
                        } else {
                            checkMsg = ResManager.loadKDString("保存失败。当前方案的生效、失效日期与已有方案的生效、失效日期发生冲突，请修改。", "AddDimmaterule_10", "epm-eb-formplugin");
                        }
                    } else if (effectivetime.compareTo(doc_effectivetime) == 0) {
                        // Two rules cannot start on the same day.
                        checkMsg = ResManager.loadKDString("保存失败。当前方案的生效、失效日期与已有方案的生效、失效日期发生冲突，请修改。", "AddDimmaterule_10", "epm-eb-formplugin");
                    } else if (invalidtime == null) {
                        checkMsg = ResManager.loadKDString("当前设置的生效时间在已有记录生效日期前面，因此必须设置失效日期。", "AddDimmaterule_7", "epm-eb-formplugin");
                    } else if (!invalidtime.before(doc_effectivetime)) {
                        // The new rule starts earlier, so its end must come strictly before the
                        // existing start.
                        checkMsg = ResManager.loadKDString("保存失败。当前方案的生效、失效日期与已有方案的生效、失效日期发生冲突，请修改。", "AddDimmaterule_10", "epm-eb-formplugin");
                    }

                    // No overlap with this rule; move on to the next one.
                    if(checkMsg == null) {
                        continue;
                    }
                    // Without multi-control any overlap blocks saving. With it, an overlap is
                    // allowed only when the dimension patterns differ.
                    if (!openMultiControl) {
                        return checkMsg;
                    }
                    //校验匹配规则的维度组合. 开启规则后新增维度组合不同,也允许保存
                    Boolean check = true;
                    // Each page of the existing rule is compared with each page of the new rule,
                    // position by position along the comma-separated values at checkField index 3.
                    for (int i = 0; i < compareVo.getDimmateRulePages().size(); i++) {
                        // The split values line up by dimension position, since both VOs build
                        // their rule rows in the same dimension order.
                        String[] compareDim = compareVo.getDimmateRulePages().get(i).checkField()[3].split(",");

                        for (DimmateRuleVo.DimmateRulePage dimmateRulePage : vo.getDimmateRulePages()) {
                            check = true;
                            String[] checkVal = dimmateRulePage.checkField()[3].split(",");
                            for (int j = 0; j < checkVal.length; j++) {
                                // A position matches when both values are "0" or both are
                                // non-zero; any mismatch clears check. Example: "5,7,0" and
                                // "9,3,0" match and are rejected, while "5,0,0" and "9,3,0" differ
                                // at position 2 and pass.
                                if (("0".equals(checkVal[j]) && "0".equals(compareDim[j])) || !("0".equals(checkVal[j]) || "0".equals(compareDim[j]))) {
                                    continue;
                                }
                                check = false;
                            }

                            // Two pages with the same pattern of set and unset dimensions in
                            // overlapping periods are rejected even under multi-control.
                            if (check){
                               return ResManager.loadKDString("开启多重控制不允许新增含交叉时间且维度组合一致的维度匹配规则","AddDimmateRuleNew_34","epm-eb-formplugin");
                            }
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Returns the selected business model's id, or 0 when none is selected or the field is hidden;
     * queries and saved rows use 0 for "no business model".
     */
    private Long getBussModelId() {
        Object bussmodel = this.getModel().getValue(BUSINESSMODEL);
        if (bussmodel != null) {
            return ((DynamicObject) bussmodel).getLong("id");
        }
        return 0L;
    }


}
