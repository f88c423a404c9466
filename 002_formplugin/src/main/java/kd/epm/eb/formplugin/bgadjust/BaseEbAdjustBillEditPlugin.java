/*
 * Keeps the edit form's working state in the page cache as strings: custom dimension info,
 * selected periods, completed row numbers, the response flag and the balance flag. Each cached
 * value is rebuilt on demand after the handlers that invalidate it drop it. propertyChanged sends
 * each change to a handler that reshapes the period columns, recomputes the final amount, or, when
 * the header is complete and the row has all its dimensions, asks the subclass for budget data.
 * Save and submit first check row dimensions, then run the subclass check, then expand the entry
 * into details. The response flag is turned off during bulk row filling so that each setValue does
 * not start a fetch.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.business.adjust.AdjustHelper;

/**
 * 预算调整单、调剂单编辑插件的基类。
 * <p>
 * 单据录入在 entryentity 上：每行一组维度成员（adjentity、adjaccount、[adjmetric]、adjcustomdim1……），
 * 每个所选期间一组列（"adj" + periodGroupKeys[k] + 期间序号，如 adjbudgetdata1、adjadjustdata2）。
 * 保存前逐行逐期间展开到明细分录 adjdetailentity（entity、account、metric、customdimN、期间、budgetdata、
 * adjustdata、finaldata……，ordersign 为 "行号:期间序号"）；打开单据时按 ordersign 把明细折回 entryentity。
 * 子类给出维度键 entryEntityKeys、期间列组 periodGroupKeys 和期间字段 periodKey，并实现各取数钩子。
 */
public abstract class BaseEbAdjustBillEditPlugin extends AbstractBasePlugin implements IBillPlugin, BeforeF7SelectListener {

    protected static final String ENTRY_ENTITY = "entryentity";
    protected static final String DETAIL_ENTITY = "adjdetailentity";
    /** 录入分录最多的期间列组数 */
    protected static final int MAX_PERIOD_COUNT = 12;
    /**
     * Number of adjcustomdimN fields that receive the F7 listener, adjcustomdim1 through
     * adjcustomdim20.
     */
    private static final int MAX_CUSTOM_DIM_COUNT = 20;

    /**
     * Page-cache keys. Collections are stored Base64-serialized, row numbers as a comma-joined
     * list, and flags and ids as plain strings.
     */
    private static final String CACHE_CUSTOM_DIMS = "customDimsInfoCache";
    private static final String CACHE_COMPLETED_ROWS = "CompletedRowNum";
    private static final String CACHE_RESPONSE_CHANGED = "responseTheChanged";
    private static final String CACHE_PERIOD_INFO = "periodInfoCache";
    private static final String CACHE_SHOW_BALANCE = "isShowBudgetBalance";
    private static final String CACHE_OLD_BIZ_MODEL = "oldBizModel";
    private static final String CACHE_OLD_RULE = "oldRuleId";

    /**
     * Serves as the toolbar item key, the button key and the close-callback action id of the
     * scheme import form.
     */
    private static final String ACTION_PROJECT_IMPORT = "projectimport";
    /**
     * Confirm-callback ids used when switching the adjustment rule or the business model while
     * rows exist.
     */
    private static final String CALLBACK_ADJUST_RULE = "adjustrule";
    private static final String CALLBACK_BIZ_MODEL = "bizModelChange";

    /** 行维度键（不带 adj 前缀），如 Entity、Account、Metric、customdim1 */
    protected List<String> entryEntityKeys = new ArrayList<>(16);
    /** 每个期间重复的一组列（不带 adj 前缀和期间序号），第一列为期间本身 */
    protected String[] periodGroupKeys = new String[0];
    /** 明细分录上的期间字段：budgetperiod（业务模型）或 period（体系） */
    protected String periodKey = "period";

    /* ---------------------------------------------------------------- 子类钩子 */

    /** 显示或隐藏表头中本单据形态用到的字段 */
    public abstract void setF7Visible();

    /** 表头取数所需的字段是否都已录入；录入齐全时打开响应值更新 */
    public abstract boolean billHeadOver();

    /**
     * Called from afterCreateNewData and modelChanged, only once a model id is known.
     */
    public abstract void setDefDataTypeMember(Long modelId);

    /**
     * Called right after setDefDataTypeMember, under the same conditions.
     */
    public abstract void setDefChangeTypeMember(Long modelId);

    /** 所选期间的生效日与失效日，按期间依次成对给出 */
    public abstract List<Date> getPeriodDateList();

    /** 本单据用到的自定义维度：controlkey、number、shortnumber、name、id、defMemberId、defMemberNum */
    public abstract DynamicInfoCollection getCustomDimsInfo();

    /** 设置“调整方案引入”打开的表单 */
    public abstract void setFormShowParameter(FormShowParameter formShowParameter);

    /** 保存、提交前的调整数据校验，通过时返回 true */
    public abstract boolean checkAdjustment(String itemClickBar);

    /** 把调整方案返回的行加到录入分录 */
    public abstract void setRowEntity(DynamicObjectCollection entryWin, int count);

    /** 为已录齐维度的行按期间取预算数（及余额） */
    public abstract void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums);

    /** 打开未审核的单据时用立方体最新的预算数刷新明细 */
    public abstract void updateDataAfterOpen();

    /** 按自定义维度显示录入分录的列，并缓存自定义维度信息 */
    public abstract void buildCustomDimInfo();

    /** 行上未录入的维度名称追加到 errorInfo（以“、”分隔） */
    public abstract void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum);

    /** 余额查询用的各行各期间的维度成员 */
    public abstract List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew);

    /** 调整规则的明细行；没有调整规则的单据为 null */
    public DynamicObjectCollection getAdjustRuleInfo() {
        // The default of null means "no rule", so afterAddRow and closedCallBack pass null on to
        // judgeNeedPresetDefined.
        return null;
    }

    /** 按调整规则，行上该自定义维度能否取其“None”成员 */
    public boolean judgeNeedPresetDefined(String propName, int row, DynamicObjectCollection ruleDetailList) {
        // By default every custom dimension may receive its None member.
        return true;
    }

    /** 按调整规则带出默认规则及其表头字段；没有调整规则的单据不做处理 */
    public void setAdjustRuleMember(Long modelId) {
    }

    /** 科目变化后按规则校正行上的度量和自定义维度 */
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum) {
    }

    /** 组织变化后按规则校正行上的科目 */
    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {
    }

    /** 科目变化后带出行上的度量和自定义维度 */
    public void showMetricAndCustomDimValue(Long accountId, int rowNum) {
    }

    /* ---------------------------------------------------------------- 单据上下文 */

    /** 单据的体系：表头 model 字段，未录入时取表单参数中的体系 */
    @Override
    public Long getModelId() {
        // Takes the header model field first and falls back to the form parameter. Returns 0
        // rather than null, so for example an empty field with no parameter gives 0L, and callers
        // test it with IDUtils.isNull.
        Object model = getModel().getValue(getModelFieldKey());
        Long modelId = IDUtils.toLong(model);
        if (IDUtils.isNull(modelId)) {
            modelId = super.getModelId();
        }
        return modelId == null ? 0L : modelId;
    }

    /** 单据的业务模型，未录入（或单据没有该字段）时为 0 */
    public Long getBizModelId() {
        // Checking the property first lets bill forms without a bizmodel field return 0 instead of
        // failing in getValue.
        if (getModel().getProperty("bizmodel") == null) {
            return 0L;
        }
        return IDUtils.toLong(getModel().getValue("bizmodel"));
    }

    /** 单据类型：1 调整单，2 调剂单 */
    public String getFormType() {
        return AdjustUtil.getFormType(getModel());
    }

    /** 单据所选调整规则，未选（或单据没有该字段）时为 0 */
    public Long getAdjustRuleId() {
        if (getModel().getProperty("adjustrule") == null) {
            return 0L;
        }
        return IDUtils.toLong(getModel().getValue("adjustrule"));
    }

    public IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** 表头期间字段：业务模型的 budgetperiods，体系的 multperiod */
    protected String getPeriodFieldKey() {
        // Any periodKey other than budgetperiod maps to multperiod.
        return "budgetperiod".equals(periodKey) ? "budgetperiods" : "multperiod";
    }

    /** 缓存在页面中的自定义维度信息（含默认成员），没有时按单据现在的体系、业务模型取出并缓存 */
    public DynamicInfoCollection getCustomDimsInfoCache() {
        // Cached only as a serialized string; afterBindData, modelChanged and bizModelChanged drop
        // it, so the next call rebuilds it from the current model and business model.
        String cached = getPageCache().get(CACHE_CUSTOM_DIMS);
        if (StringUtils.isNotEmpty(cached)) {
            return SerializationUtils.deSerializeFromBase64(cached);
        }
        DynamicInfoCollection customDims = getCustomDimsInfo();
        fillDefaultMembers(customDims);
        getPageCache().put(CACHE_CUSTOM_DIMS, SerializationUtils.serializeToBase64(customDims));
        return customDims;
    }

    /** 各自定义维度的默认成员：该维度下预置的、编码以 None 结尾的成员 */
    private void fillDefaultMembers(DynamicInfoCollection customDims) {
        // With no custom dimensions there are no ids for the "in" filter, so the query is skipped.
        if (customDims.isEmpty()) {
            return;
        }
        List<Long> dimIds = IDUtils.toLongs(customDims.getAllValOfOneProp("id"));
        // Looks for preset members (membersource true) whose number ends in None, within the
        // listed dimensions only.
        QFBuilder qb = new QFBuilder("dimension", "in", dimIds);
        qb.add("membersource", "=", true);
        qb.add("number", "like", "%None");
        for (DynamicObject member : QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number", qb.toArray())) {
            // Each member is matched back to its dimension by id. If a dimension has several such
            // members, the last one returned overwrites the earlier ones.
            DynamicInfoCollection.InfoObject info = customDims.getInfoByOneProp("id", member.getString("dimension"));
            if (info != null) {
                info.setValueByPropName("defMemberId", member.getString("id"));
                info.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }
    }

    /** 字段对应的维度编码：自定义维度按缓存的控件标识，其余按字段 */
    public String getCurrentDimNum(String propName) {
        // Custom fields are normalised to the adj-prefixed control key, for example customdim1
        // becomes adjcustomdim1, and the number is read from the cached dimension info. Other
        // fields go through getCurrentDimNumber.
        if (propName.contains("custom")) {
            String key = propName.startsWith("adj") ? propName : "adj" + propName;
            return (String) getCustomDimsInfoCache().getValOfOnePropByAnotherProp("number", "controlkey", key);
        }
        return getCurrentDimNumber(propName);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Lowercasing first makes the custom test and the switch case-insensitive. A custom key
        // goes back to getCurrentDimNum, whose custom branch ends the recursion.
        String key = controlKey.toLowerCase();
        if (key.contains("custom")) {
            return getCurrentDimNum(key);
        }
        if (key.startsWith("adj")) {
            key = key.substring(3);
        }
        // Removes the adj prefix and any trailing period index, so adjbudgetperiod3 becomes
        // budgetperiod and adjEntity becomes entity. Unknown keys go to the parent with the
        // original control key.
        key = key.replaceAll("\\d+$", "");
        switch (key) {
            case "entity":
                return SysDimensionEnum.Entity.getNumber();
            case "account":
                return SysDimensionEnum.Account.getNumber();
            case "metric":
                return SysDimensionEnum.Metric.getNumber();
            case "datatype":
                return SysDimensionEnum.DataType.getNumber();
            case "changetype":
                return SysDimensionEnum.ChangeType.getNumber();
            case "version":
                return SysDimensionEnum.Version.getNumber();
            case "currency":
                return SysDimensionEnum.Currency.getNumber();
            case "year":
                return SysDimensionEnum.Year.getNumber();
            case "period":
            case "multperiod":
                return SysDimensionEnum.Period.getNumber();
            case "budgetperiod":
            case "budgetperiods":
                return SysDimensionEnum.BudgetPeriod.getNumber();
            default:
                return super.getCurrentDimNumber(controlKey);
        }
    }

    /** 成员选择的基本过滤：本体系的成员 */
    public QFilter getDimQFilter(String propName) {
        Long modelId = getModelId();
        // Without a model there is no filter, and getDimQFilters then adds none.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        return new QFilter("model", "=", modelId);
    }

    /** 成员选择的过滤：本体系的成员，组织不取汇率预置成员 */
    public List<QFilter> getDimQFilters(String propName) {
        List<QFilter> filters = new ArrayList<>(2);
        QFilter filter = getDimQFilter(propName);
        if (filter != null) {
            filters.add(filter);
        }
        // Organization F7s also exclude the member numbered RatePreset.
        if (SysDimensionEnum.Entity.getNumber().equals(getCurrentDimNumber(propName))) {
            filters.add(new QFilter("number", "!=", "RatePreset"));
        }
        return filters;
    }

    /** 值变化时是否取数（逐行引入时暂停） */
    public boolean needResponseTheChanged() {
        // Only an explicit "false" turns responses off, so a missing cache value means respond.
        return !"false".equals(getPageCache().get(CACHE_RESPONSE_CHANGED));
    }

    public void setResponseTheChanged(boolean responseTheChanged) {
        getPageCache().put(CACHE_RESPONSE_CHANGED, String.valueOf(responseTheChanged));
    }

    /** 维度已录齐的行号（缓存在页面中） */
    public Set<Integer> getCompletedRowNum() {
        String cached = getPageCache().get(CACHE_COMPLETED_ROWS);
        Set<Integer> rows = new TreeSet<>();
        if (StringUtils.isNotEmpty(cached)) {
            for (String row : cached.split(",")) {
                if (StringUtils.isNotEmpty(row)) {
                    rows.add(Integer.parseInt(row.trim()));
                }
            }
        }
        return rows;
    }

    /**
     * 更新维度已录齐的行号：isRemove 时去掉这些行，isAppend 时加上这些行，都不是时以这些行为准。
     */
    public void updateCompletedRowNum(boolean isRemove, boolean isAppend, Integer... rowNums) {
        // Replace mode starts from an empty set; otherwise it starts from the cached rows. If both
        // flags are set, removal wins. Null row numbers are ignored. For example, cache "0,2,"
        // with append 1 becomes "0,1,2,".
        Set<Integer> rows = isRemove || isAppend ? getCompletedRowNum() : new TreeSet<>();
        List<Integer> changed = new ArrayList<>(rowNums.length);
        for (Integer rowNum : rowNums) {
            if (rowNum != null) {
                changed.add(rowNum);
            }
        }
        if (isRemove) {
            rows.removeAll(changed);
        } else {
            rows.addAll(changed);
        }
        StringBuilder text = new StringBuilder();
        for (Integer row : rows) {
            text.append(row).append(',');
        }
        getPageCache().put(CACHE_COMPLETED_ROWS, text.toString());
    }

    /**
     * 记下分录中维度已录齐的行：组织、科目（、度量）和启用的自定义维度都有值。
     * 明细分录的字段不带 adj 前缀。
     */
    public void checkRowsCompleted(String entryEntity) {
        boolean isDetail = DETAIL_ENTITY.equals(entryEntity);
        // Control keys of the custom dimensions that are in use; custom fields not in this list
        // are not required.
        List<Object> customKeys = getCustomDimsInfoCache().getAllValOfOneProp("controlkey");
        DynamicObjectCollection rows = getModel().getEntryEntity(entryEntity);
        List<Integer> completed = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            boolean isCompleted = true;
            for (String key : entryEntityKeys) {
                String field = ("adj" + key).toLowerCase();
                // A customdim field that is not in use does not count, so a row with only
                // organization, account (and metric) filled can still be complete.
                if (field.contains("customdim") && !customKeys.contains(field)) {
                    continue;
                }
                // Detail fields carry no adj prefix, so adjentity is read as entity there.
                if (row.get(isDetail ? field.substring(3) : field) == null) {
                    isCompleted = false;
                    break;
                }
            }
            if (isCompleted) {
                completed.add(i);
            }
        }
        // Replace mode: the cached set becomes exactly the 0-based indexes found in this pass.
        updateCompletedRowNum(false, false, completed.toArray(new Integer[0]));
    }

    /** 所选期间：编码、名称、id，按期间列的顺序缓存在页面中 */
    public DynamicInfoCollection getCachePeriodInfo() {
        // Dropped in afterBindData and budgetPeriodChange, so it always follows the header periods
        // current at that point.
        String cached = getPageCache().get(CACHE_PERIOD_INFO);
        if (StringUtils.isNotEmpty(cached)) {
            return SerializationUtils.deSerializeFromBase64(cached);
        }
        DynamicInfoCollection periodInfo = new DynamicInfoCollection("periodInfo", new String[]{"number", "name", "id"});
        for (DynamicObject period : getSelectedPeriods()) {
            periodInfo.addInfo(period.getString("number"), period.getString("name"), period.getLong("id"));
        }
        getPageCache().put(CACHE_PERIOD_INFO, SerializationUtils.serializeToBase64(periodInfo));
        return periodInfo;
    }

    /** 所选期间编码，按期间列的顺序 */
    protected List<Object> getPeriodNums() {
        return getCachePeriodInfo().getAllValOfOneProp("number");
    }

    /** 表头所选期间，按生效日期排序（日期取不全时保持所选顺序） */
    private List<DynamicObject> getSelectedPeriods() {
        List<DynamicObject> periods = new ArrayList<>(16);
        Object value = getModel().getValue(getPeriodFieldKey());
        // An empty or non-multi-select header value yields no periods.
        if (!(value instanceof DynamicObjectCollection)) {
            return periods;
        }
        for (DynamicObject item : (DynamicObjectCollection) value) {
            DynamicObject period = item.getDynamicObject("fbasedataid");
            if (period != null) {
                periods.add(period);
            }
        }
        List<Date> dates = periods.isEmpty() ? Collections.emptyList() : getPeriodDateList();
        // Sorting needs one effective date and one expiry date per period, effective dates at even
        // positions; 3 periods need 6 dates. Any other count leaves the selection order as it is.
        if (dates.size() == periods.size() * 2) {
            Map<DynamicObject, Date> effDates = new HashMap<>(periods.size());
            for (int i = 0; i < periods.size(); i++) {
                effDates.put(periods.get(i), dates.get(i * 2));
            }
            periods.sort((a, b) -> effDates.get(a).compareTo(effDates.get(b)));
        }
        return periods;
    }

    /**
     * 表头维度字段所选成员的编码：headDimKeys 为维度编码（BudgetPeriods 指表头的多选预算期间），
     * 结果按维度编码放入 allDimMembNums；期间另按体系加入 qfBuilder，供其他单据查询用。
     */
    public void setHeadDimNumbers(List<String> headDimKeys, Map<String, Set<String>> allDimMembNums, QFBuilder qfBuilder) {
        for (String dimKey : headDimKeys) {
            // Budget periods come from the cached period numbers, stored under the BudgetPeriod
            // dimension number; no filter is added to qfBuilder for them.
            if ("BudgetPeriods".equals(dimKey)) {
                Set<String> numbers = new java.util.LinkedHashSet<>(16);
                for (Object number : getPeriodNums()) {
                    numbers.add((String) number);
                }
                allDimMembNums.put(SysDimensionEnum.BudgetPeriod.getNumber(), numbers);
                continue;
            }
            String field = dimKey.toLowerCase();
            Object member = getModel().getValue(field);
            // Empty fields and values that are not single base data are skipped, so neither the
            // map nor the filter gets that key.
            if (!(member instanceof DynamicObject)) {
                continue;
            }
            DynamicObject memberObj = (DynamicObject) member;
            Set<String> numbers = new java.util.LinkedHashSet<>(2);
            numbers.add(memberObj.getString("number"));
            allDimMembNums.put(dimKey, numbers);
            qfBuilder.add(field, "=", memberObj.getLong("id"));
        }
    }

    /**
     * 立方体单元格的维度成员编码与分录键（"期间!!成员!!成员……"）是否一致：键中各成员依次出现在单元格成员中。
     */
    public boolean isSameDims(String[] cellNumbers, String key) {
        // Each "!!" part of the key must appear among the cell numbers; order is not checked and
        // extra cell members are allowed. For example, cell [P1, E1, A1, X] and key P1!!A1 give
        // true.
        List<String> numbers = Arrays.asList(cellNumbers);
        for (String keyNumber : key.split("!!")) {
            if (!numbers.contains(keyNumber)) {
                return false;
            }
        }
        return true;
    }

    /* ---------------------------------------------------------------- 生命周期 */

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain", "advcontoolbarap");
        // Fixed header and row fields plus adjcustomdim1 through 20, all routed to beforeF7Select.
        List<String> f7Keys = new ArrayList<>(Arrays.asList("bizmodel", "adjustrule", "datatype", "version", "changetype",
                "currency", "year", "multperiod", "budgetperiods", "adjentity", "adjaccount", "adjmetric"));
        for (int i = 1; i <= MAX_CUSTOM_DIM_COUNT; i++) {
            f7Keys.add("adjcustomdim" + i);
        }
        addF7SelectListener(this, f7Keys.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill takes its model from the form parameter when the field is empty, before any
        // defaults are set.
        if (getModel().getValue(getModelFieldKey()) == null) {
            Long modelId = super.getModelId();
            if (IDUtils.isNotNull(modelId)) {
                getModel().setValue(getModelFieldKey(), modelId);
            }
        }
        Object billType = getView().getFormShowParameter().getCustomParam("billtype");
        if (billType != null) {
            getModel().setValue("billtype", billType.toString());
        }
        // Defaults are filled only when a model is known, because each setter needs its id.
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }
        setDefDataTypeMember(modelId);
        setDefChangeTypeMember(modelId);
        setAdjustRuleMember(modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setF7Visible();
        // Both caches are dropped so they reflect the bill that was just bound, not an earlier
        // one.
        getPageCache().remove(CACHE_CUSTOM_DIMS);
        getPageCache().remove(CACHE_PERIOD_INFO);
        Object showBalance = getModel().getProperty("budgetbalance") == null ? null : getModel().getValue("budgetbalance");
        // The balance flag is true when budgetbalance is Boolean true or prints as "1"; forms
        // without the field get false.
        getPageCache().put(CACHE_SHOW_BALANCE, String.valueOf(Boolean.TRUE.equals(showBalance) || "1".equals(String.valueOf(showBalance))));
        buildCustomDimInfo();
        // A saved bill has only details. The subclass first refreshes those details, and then they
        // are folded into the entry, so the entry shows the refreshed values.
        if (getModel().getEntryRowCount(ENTRY_ENTITY) == 0 && getModel().getEntryRowCount(DETAIL_ENTITY) > 0) {
            updateDataAfterOpen();
            loadEntryFromDetail();
        }
        showPeriodColumns(getCachePeriodInfo().getValues().size());
        // Records the bound business model and rule ids in the page cache.
        getPageCache().put(CACHE_OLD_BIZ_MODEL, String.valueOf(getBizModelId()));
        getPageCache().put(CACHE_OLD_RULE, String.valueOf(getAdjustRuleId()));
        checkRowsCompleted(ENTRY_ENTITY);
        // Responses are switched on only once the header is complete; otherwise the cached flag
        // stays as it is.
        if (billHeadOver()) {
            setResponseTheChanged(true);
        }
    }

    public void afterCopyData(EventObject e) {
        // Drops the cached row set so the copied bill recomputes it.
        getPageCache().remove(CACHE_COMPLETED_ROWS);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propName = e.getProperty().getName();
        // Every F7 except model is refused until a model is chosen.
        if (!"model".equals(propName) && IDUtils.isNull(getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BaseEbAdjustBillEditPlugin_25", "epm-eb-formplugin"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, for both row and new value.
        int row = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Checked in order and the first match wins, so a name matching several tests takes the
        // earliest branch.
        if (getModelFieldKey().equals(name)) {
            modelChanged();
        } else if ("bizmodel".equals(name)) {
            bizModelChanged();
        } else if ("adjustrule".equals(name)) {
            adjustRuleChanged();
        } else if (getPeriodFieldKey().equals(name)) {
            budgetPeriodChange();
        } else if ("budgetbalance".equals(name)) {
            getPageCache().put(CACHE_SHOW_BALANCE, String.valueOf(Boolean.TRUE.equals(newValue) || "1".equals(String.valueOf(newValue))));
            showPeriodColumns(getPeriodNums().size());
            reloadBudgetData();
        } else if (Arrays.asList("year", "datatype", "version", "changetype", "currency").contains(name)) {
            reloadBudgetData();
        } else if ("adjgroupnum".equals(name)) {
            checkGroupNum(newValue, row);
        } else if (name.startsWith("adjbudgetdata") || name.startsWith("adjadjustdata")) {
            // adjbudgetdata and adjadjustdata have the same length, so one substring gives the
            // period index for both; adjadjustdata3 gives 3.
            String index = name.substring("adjbudgetdata".length());
            calcFinalData(row, index);
        } else if (isEntryDimField(name)) {
            entryDimChanged(e, name, row, newValue);
        }
    }

    private boolean isEntryDimField(String name) {
        return "adjentity".equals(name) || "adjaccount".equals(name) || "adjmetric".equals(name) || name.startsWith("adjcustomdim");
    }

    private void entryDimChanged(PropertyChangedArgs e, String name, int row, Object newValue) {
        if ("adjentity".equals(name)) {
            checkAccountAfterSetEntity(e, name, row);
        } else if ("adjaccount".equals(name)) {
            checkMetricAndCustomDimAfterSetAccount(e, row);
            showMetricAndCustomDimValue(IDUtils.toLong(newValue), row);
        }
        // Rule corrections above always run; completeness and fetching are skipped while responses
        // are off.
        if (!needResponseTheChanged()) {
            return;
        }
        checkRowsCompleted(ENTRY_ENTITY);
        // Only the changed row is fetched, and only when the header is complete and this row has
        // all its dimensions.
        if (billHeadOver() && getCompletedRowNum().contains(row)) {
            changeBudgetDataForRow(getPeriodNums(), new TreeSet<>(Collections.singleton(row)));
        }
    }

    /** 调整后金额 = 预算数 + 调整数 */
    private void calcFinalData(int row, String index) {
        if (row < 0) {
            return;
        }
        DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        BigDecimal budget = rowObj.getBigDecimal("adjbudgetdata" + index);
        BigDecimal adjust = rowObj.getBigDecimal("adjadjustdata" + index);
        // A missing amount counts as zero. For example, budget 100 and adjustment -30 write 70;
        // budget 100 and no adjustment write 100.
        BigDecimal finalData = (budget == null ? BigDecimal.ZERO : budget).add(adjust == null ? BigDecimal.ZERO : adjust);
        getModel().setValue("adjfinaldata" + index, finalData, row);
    }

    /** 调剂组号：最长 10 位，只能是数字和字母 */
    private void checkGroupNum(Object newValue, int row) {
        String groupNum = newValue == null ? "" : newValue.toString();
        String message = null;
        if (groupNum.length() > 10) {
            message = ResManager.loadKDString("调剂组号最大长度为10", "BaseEbAdjustBillEditPlugin_4", "epm-eb-formplugin");
        } else if (StringUtils.isNotEmpty(groupNum.replaceAll("[a-zA-Z0-9]+", ""))) {
            message = ResManager.loadKDString("调剂组号只能包含数值和字母", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin");
        }
        if (message != null) {
            getView().showTipNotification(message);
            // The reset runs inside beginInit/endInit so it does not start another
            // propertyChanged; updateView then shows the empty value.
            getModel().beginInit();
            getModel().setValue("adjgroupnum", "", row);
            getModel().endInit();
            getView().updateView("adjgroupnum", row);
        }
    }

    private void modelChanged() {
        getPageCache().remove(CACHE_CUSTOM_DIMS);
        getPageCache().remove(CACHE_COMPLETED_ROWS);
        // A new model invalidates every row and detail, so both entries are emptied along with
        // their caches.
        getModel().deleteEntryData(ENTRY_ENTITY);
        getModel().deleteEntryData(DETAIL_ENTITY);
        setF7Visible();
        buildCustomDimInfo();
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }
        setDefDataTypeMember(modelId);
        setDefChangeTypeMember(modelId);
        setAdjustRuleMember(modelId);
    }

    private void bizModelChanged() {
        getPageCache().remove(CACHE_CUSTOM_DIMS);
        // When rows exist, the handler asks for confirmation and stops. Rebuilding custom
        // dimensions and the rule defaults runs only when there are no rows.
        if (getModel().getEntryRowCount(ENTRY_ENTITY) > 0) {
            getView().showConfirm(ResManager.loadKDString("切换业务模型将清空调整明细，是否继续？", "BaseEbAdjustBillEditPlugin_6", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_BIZ_MODEL, this));
            return;
        }
        getPageCache().put(CACHE_OLD_BIZ_MODEL, String.valueOf(getBizModelId()));
        buildCustomDimInfo();
        setAdjustRuleMember(getModelId());
    }

    private void adjustRuleChanged() {
        if (getModel().getEntryRowCount(ENTRY_ENTITY) > 0) {
            getView().showConfirm(ResManager.loadKDString("切换调整规则将清空调整明细，是否继续？", "BaseEbAdjustBillEditPlugin_7", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_ADJUST_RULE, this));
            return;
        }
        // Without rows, no question is asked: the Yes path runs directly and records the new rule
        // id.
        confirmCallBack(new MessageBoxClosedEvent(this, CALLBACK_ADJUST_RULE, MessageBoxResult.Yes));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes leaves the cache unchanged.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        if (CALLBACK_BIZ_MODEL.equals(evt.getCallBackId())) {
            getPageCache().put(CACHE_OLD_BIZ_MODEL, String.valueOf(getBizModelId()));
        } else if (CALLBACK_ADJUST_RULE.equals(evt.getCallBackId())) {
            getPageCache().put(CACHE_OLD_RULE, String.valueOf(getAdjustRuleId()));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows of the entry entity are filled; rows added to the details are left alone.
        if (!ENTRY_ENTITY.equals(e.getEntryProp().getName())) {
            return;
        }
        DynamicObjectCollection ruleDetailList = getAdjustRuleInfo();
        List<Object> periodIds = getCachePeriodInfo().getAllValOfOneProp("id");
        for (RowDataEntity rowData : e.getRowDataEntities()) {
            int row = rowData.getRowIndex();
            for (int i = 0; i < periodIds.size(); i++) {
                // Each new row gets the selected period ids in columns adj<periodKey>1 to n, in
                // cached order.
                getModel().setValue("adj" + periodKey + (i + 1), periodIds.get(i), row);
            }
            if (getModel().getValue("adjgroupnum", row) == null) {
                getModel().setValue("adjgroupnum", "", row);
            }
            setRowNoneMember(row, ruleDetailList);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (ENTRY_ENTITY.equals(e.getEntryProp().getName())) {
            // Details must follow row deletion first; completeness is then recomputed over the
            // remaining rows.
            shiftDetailOrderSigns(e.getRowIndexs());
        }
        checkRowsCompleted(ENTRY_ENTITY);
    }

    /** 删除录入行后，明细的 ordersign 行号随之前移，被删行的明细不再沿用 */
    private void shiftDetailOrderSigns(int[] deletedRows) {
        for (DynamicObject detail : getModel().getEntryEntity(DETAIL_ENTITY)) {
            String orderSign = detail.getString("ordersign");
            if (orderSign == null || !orderSign.contains(":")) {
                continue;
            }
            // With rows 1 and 3 deleted, 4:2 becomes 2:2, 3:1 is emptied, and 0:1 stays as it is.
            // An empty ordersign prevents changeDataB4SaveData from reusing that detail.
            int row = Integer.parseInt(orderSign.substring(0, orderSign.indexOf(':')));
            int shift = 0;
            boolean deleted = false;
            for (int deletedRow : deletedRows) {
                if (deletedRow == row) {
                    deleted = true;
                    break;
                }
                if (deletedRow < row) {
                    shift++;
                }
            }
            detail.set("ordersign", deleted ? "" : (row - shift) + orderSign.substring(orderSign.indexOf(':')));
        }
    }

    /** 录入分录中各行空着的自定义维度取该维度的“None”成员（调整规则不允许时除外） */
    public void setEntryEntityNewAddUserDefinedDimNoneMember() {
        DynamicObjectCollection ruleDetailList = getAdjustRuleInfo();
        int rows = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int row = 0; row < rows; row++) {
            setRowNoneMember(row, ruleDetailList);
        }
    }

    private void setRowNoneMember(int row, DynamicObjectCollection ruleDetailList) {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        if (customDims.isEmpty()) {
            return;
        }
        DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, row);
        // With an account chosen, only the custom dimensions valid for that account's dataset are
        // considered; otherwise all of them are.
        Long accountId = rowObj.getDynamicObject("adjaccount") == null ? null : rowObj.getLong("adjaccount.id");
        DynamicInfoCollection rowCustomDims = accountId == null ? customDims
                : AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), AdjustHelper.getDatasetId(accountId));
        for (DynamicInfoCollection.InfoObject info : rowCustomDims.getValues()) {
            String controlKey = info.getValueByPropName("controlkey");
            Object defMemberId = info.getValueByPropName("defMemberId");
            // Skipped when the dimension has no None member, the row already has a value, or the
            // rule forbids it.
            if (defMemberId == null || rowObj.get(controlKey) != null || !judgeNeedPresetDefined(controlKey, row, ruleDetailList)) {
                continue;
            }
            getModel().setValue(controlKey, IDUtils.toLong(defMemberId), row);
        }
    }

    /**
     * 表头期间变化：期间列按新的期间排列（已录入的金额随期间移动，去掉的期间的金额清空），
     * 显示相应的列组并重新取数。
     */
    public void budgetPeriodChange() {
        getPageCache().remove(CACHE_PERIOD_INFO);
        DynamicInfoCollection periodInfo = getCachePeriodInfo();
        List<Object> periodIds = periodInfo.getAllValOfOneProp("id");
        // The limit is checked before any row is touched, so rejected selections leave the rows
        // unchanged.
        if (periodIds.size() > MAX_PERIOD_COUNT) {
            throw new KDBizException(ResManager.loadResFormat("最多选择%1个期间", "BaseEbAdjustBillEditPlugin_8", "epm-eb-formplugin", MAX_PERIOD_COUNT));
        }
        String periodCol = "adj" + periodKey;
        int rows = getModel().getEntryRowCount(ENTRY_ENTITY);
        // beginInit keeps the many setValue calls from starting propertyChanged, and with it
        // final-amount recalculation and fetches.
        getModel().beginInit();
        for (int row = 0; row < rows; row++) {
            DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, row);
            // 各期间原有的一组值，按期间 id
            Map<Long, Map<String, Object>> oldValues = new HashMap<>(MAX_PERIOD_COUNT);
            for (int i = 1; i <= MAX_PERIOD_COUNT; i++) {
                Long periodId = IDUtils.toLong(rowObj.get(periodCol + i));
                if (IDUtils.isNull(periodId)) {
                    continue;
                }
                Map<String, Object> values = new HashMap<>(periodGroupKeys.length);
                for (String groupKey : periodGroupKeys) {
                    values.put(groupKey, rowObj.get("adj" + groupKey + i));
                }
                // Old values are keyed by period id. Moving from [P1, P2] to [P2, P3] puts P2's
                // values into column 1 and leaves column 2, now P3, empty.
                oldValues.put(periodId, values);
            }
            for (int i = 1; i <= MAX_PERIOD_COUNT; i++) {
                // Columns beyond the new period count get a null period and null values.
                Object periodId = i <= periodIds.size() ? periodIds.get(i - 1) : null;
                Map<String, Object> values = periodId == null ? null : oldValues.get(IDUtils.toLong(periodId));
                for (String groupKey : periodGroupKeys) {
                    if (groupKey.equals(periodKey)) {
                        getModel().setValue(periodCol + i, periodId, row);
                    } else {
                        getModel().setValue("adj" + groupKey + i, values == null ? null : values.get(groupKey), row);
                    }
                }
            }
        }
        getModel().endInit();
        getView().updateView(ENTRY_ENTITY);
        showPeriodColumns(periodIds.size());
        reloadBudgetData();
    }

    /** 显示前 count 个期间的列组，余额列只在显示余额时显示 */
    private void showPeriodColumns(int count) {
        boolean showBalance = Boolean.parseBoolean(getPageCache().get(CACHE_SHOW_BALANCE));
        for (int i = 1; i <= MAX_PERIOD_COUNT; i++) {
            List<String> keys = new ArrayList<>(periodGroupKeys.length);
            for (String groupKey : periodGroupKeys) {
                // Balance columns are excluded here and shown only when the balance flag is set.
                if (!"budgetbalance".equals(groupKey)) {
                    keys.add("adj" + groupKey + i);
                }
            }
            getView().setVisible(i <= count, keys.toArray(new String[0]));
            getView().setVisible(i <= count && showBalance, "adjbudgetbalance" + i);
        }
    }

    /** 表头取数条件变化：所有维度已录齐的行重新取数 */
    protected void reloadBudgetData() {
        if (!needResponseTheChanged() || !billHeadOver()) {
            return;
        }
        // Completeness is recomputed first, because header changes can arrive without any row
        // event.
        checkRowsCompleted(ENTRY_ENTITY);
        Set<Integer> completedRows = getCompletedRowNum();
        if (!completedRows.isEmpty()) {
            changeBudgetDataForRow(getPeriodNums(), completedRows);
        }
    }

    /* ---------------------------------------------------------------- 录入分录与明细分录 */

    /**
     * 打开单据时把明细分录折回录入分录：ordersign 为 "行号:期间序号"，没有时按维度成员归行、按期间定列。
     */
    protected void loadEntryFromDetail() {
        DynamicObjectCollection details = getModel().getEntryEntity(DETAIL_ENTITY);
        List<Object> periodIds = getCachePeriodInfo().getAllValOfOneProp("id");
        List<String> dimFields = getDetailDimFields();
        Map<String, Integer> rowByKey = new LinkedHashMap<>(details.size());
        boolean response = needResponseTheChanged();
        // Responses are off while rows are created, then restored to their earlier value, not
        // simply to true.
        setResponseTheChanged(false);
        getModel().beginInit();
        for (DynamicObject detail : details) {
            String orderSign = detail.getString("ordersign");
            StringBuilder dimKey = new StringBuilder();
            for (String field : dimFields) {
                dimKey.append(IDUtils.toLong(detail.get(field))).append("!!");
            }
            dimKey.append(detail.getString("groupnum"));
            // Details sharing the same dimension ids and group number become one row. For example,
            // two details with the same organization, account and group number for P1 and P2 fill
            // columns 1 and 2 of a single row.
            Integer row = rowByKey.get(dimKey.toString());
            if (row == null) {
                row = getModel().createNewEntryRow(ENTRY_ENTITY);
                rowByKey.put(dimKey.toString(), row);
                for (String field : dimFields) {
                    getModel().setValue("adj" + field, IDUtils.toLong(detail.get(field)), row);
                }
                getModel().setValue("adjgroupnum", detail.getString("groupnum") == null ? "" : detail.getString("groupnum"), row);
            }
            // The period's position among the header periods decides the column; indexOf's -1
            // becomes 0.
            int periodIndex = periodIds.indexOf(IDUtils.toLong(detail.get(periodKey))) + 1;
            // A period that is not selected falls back to the index after the colon in ordersign;
            // if it has none, the detail is not shown.
            if (periodIndex == 0 && StringUtils.isNotEmpty(orderSign) && orderSign.contains(":")) {
                periodIndex = Integer.parseInt(orderSign.substring(orderSign.indexOf(':') + 1));
            }
            if (periodIndex <= 0) {
                continue;
            }
            for (String groupKey : periodGroupKeys) {
                Object value = groupKey.equals(periodKey) ? IDUtils.toLong(detail.get(periodKey)) : detail.get(groupKey);
                getModel().setValue("adj" + groupKey + periodIndex, value, row);
            }
        }
        getModel().endInit();
        setResponseTheChanged(response);
        getView().updateView(ENTRY_ENTITY);
    }

    /** 明细分录上的维度字段：entity、account、[metric]、启用的 customdimN */
    private List<String> getDetailDimFields() {
        List<Object> customKeys = getCustomDimsInfoCache().getAllValOfOneProp("controlkey");
        List<String> fields = new ArrayList<>(entryEntityKeys.size());
        for (String key : entryEntityKeys) {
            String field = key.toLowerCase();
            // Custom dimension fields are kept only when in use, matching checkRowsCompleted.
            if (field.startsWith("customdim") && !customKeys.contains("adj" + field)) {
                continue;
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * 保存前把录入分录逐行逐期间展开到明细分录：每行的每个所选期间一条明细，ordersign 为 "行号:期间序号"。
     */
    public void changeDataB4SaveData() {
        List<Object> periodIds = getCachePeriodInfo().getAllValOfOneProp("id");
        List<String> dimFields = getDetailDimFields();
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY_ENTITY);
        if (rows.isEmpty()) {
            // 录入分录还没从明细折回（如打开时刷新预算数后自动保存），明细保持原样
            return;
        }
        DynamicObjectCollection details = getModel().getEntryEntity(DETAIL_ENTITY);
        Object year = getModel().getProperty("year") == null ? null : getModel().getValue("year");
        // 原有明细按 ordersign 沿用，保留其提交数（submitvalue）
        Map<String, DynamicObject> oldDetails = new HashMap<>(details.size());
        // The map keeps one detail per ordersign; if two details share one, the later one is kept.
        // Clearing and then re-adding reuses the same objects.
        details.forEach(detail -> oldDetails.put(detail.getString("ordersign"), detail));
        details.clear();
        for (int row = 0; row < rows.size(); row++) {
            DynamicObject rowObj = rows.get(row);
            // Row 0 with three periods gives details 0:1, 0:2 and 0:3; period columns that are
            // empty produce no detail.
            for (int i = 1; i <= periodIds.size(); i++) {
                DynamicObject period = rowObj.getDynamicObject("adj" + periodKey + i);
                if (period == null) {
                    continue;
                }
                DynamicObject detail = oldDetails.get(row + ":" + i);
                if (detail == null) {
                    detail = details.addNew();
                } else {
                    details.add(detail);
                }
                for (String field : dimFields) {
                    detail.set(field, rowObj.get("adj" + field));
                }
                String groupNum = rowObj.getString("adjgroupnum");
                detail.set("groupnum", groupNum == null ? "" : groupNum.trim());
                for (String groupKey : periodGroupKeys) {
                    Object value = rowObj.get("adj" + groupKey + i);
                    if (value == null && !groupKey.equals(periodKey) && !"adjexplain".equals(groupKey)) {
                        // Empty amounts are stored as zero rather than null.
                        value = BigDecimal.ZERO;
                    }
                    detail.set(groupKey, value);
                }
                // In model mode, each detail also gets the header year.
                if ("period".equals(periodKey) && year instanceof DynamicObject) {
                    detail.set("year", year);
                }
                detail.set("ordersign", row + ":" + i);
            }
        }
        getView().updateView(DETAIL_ENTITY);
    }

    /** 逐行检查维度是否录齐，未录齐的行给出提示 */
    private boolean checkRowDims() {
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY_ENTITY);
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder errorInfo = new StringBuilder();
            setErrorInfoForRowDim(rows.get(i), errorInfo, customDims, i);
            if (errorInfo.length() > 0) {
                // Cuts the separator left after the last dimension name; the message uses 1-based
                // row numbers.
                errorInfo.setLength(errorInfo.length() - 1);
                message.append(ResManager.loadResFormat("第%1行%2不能为空。", "BaseEbAdjustBillEditPlugin_9", "epm-eb-formplugin", i + 1, errorInfo.toString()));
            }
        }
        if (message.length() > 0) {
            getView().showErrorNotification(message.toString());
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only save and submit form operations are checked.
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }
        if (!checkRowDims()) {
            args.setCancel(true);
            return;
        }
        try {
            if (!checkAdjustment(operateKey)) {
                args.setCancel(true);
                return;
            }
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
            args.setCancel(true);
            return;
        }
        // Expansion runs last, so a cancelled operation leaves the details untouched.
        changeDataB4SaveData();
    }

    /* ---------------------------------------------------------------- 调整方案引入 */

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (ACTION_PROJECT_IMPORT.equals(evt.getItemKey())) {
            openProjectImport();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The import can be started from a toolbar item or a plain button with the same key.
        if (evt.getSource() instanceof Control && ACTION_PROJECT_IMPORT.equals(((Control) evt.getSource()).getKey())) {
            openProjectImport();
        }
    }

    private void openProjectImport() {
        if (!billHeadOver()) {
            getView().showTipNotification(ResManager.loadKDString("请先录入表头信息", "BaseEbAdjustBillEditPlugin_10", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The model id is passed under both parameter names; the subclass then sets the form id
        // and anything else it needs.
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_PROJECT_IMPORT));
        setFormShowParameter(showParameter);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only a close of the import form that returns a row collection is handled.
        if (!ACTION_PROJECT_IMPORT.equals(evt.getActionId()) || !(evt.getReturnData() instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection entryWin = (DynamicObjectCollection) evt.getReturnData();
        int count = getCustomDimsInfoCache().getValues().size();
        int before = getModel().getEntryRowCount(ENTRY_ENTITY);
        setResponseTheChanged(false);
        setRowEntity(entryWin, count);
        List<Object> periodIds = getCachePeriodInfo().getAllValOfOneProp("id");
        DynamicObjectCollection ruleDetailList = getAdjustRuleInfo();
        int after = getModel().getEntryRowCount(ENTRY_ENTITY);
        // Only the rows that setRowEntity appended, from the old count up to the new one, get
        // period ids and None members.
        for (int row = before; row < after; row++) {
            for (int i = 0; i < periodIds.size(); i++) {
                getModel().setValue("adj" + periodKey + (i + 1), periodIds.get(i), row);
            }
            setRowNoneMember(row, ruleDetailList);
        }
        setResponseTheChanged(true);
        getView().updateView(ENTRY_ENTITY);
        // One reload fetches all complete rows at once, instead of one fetch per imported value.
        reloadBudgetData();
    }
}
