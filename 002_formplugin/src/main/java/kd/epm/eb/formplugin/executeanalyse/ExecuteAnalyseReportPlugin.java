package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.filter.FilterSchemeUIProxy;
import kd.bos.filter.SchemeCodeType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {


    private DynamicObject scheme = null;
    private SchemeDimension schemeDimension = null;
    private DynamicKeyMapping dynamicKeyMapping = null;
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The source is cast to FormShowParameter because the view is not yet available while the
        // control metadata is loading.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        DynamicObject curScheme = getCurScheme(formShowParameter);
        if (curScheme == null) {
            // Without a current scheme no controls can be built, so loading is stopped.
            throw new KDBizException(ResManager.loadKDString("获取当前方案失败",
                    "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin",
                    new Object[0]));
        }
        SchemeDimension schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));

        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();

        // 1.查询控件
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        FlexPanelAp panelAp = instance.getFlexPanelAp(dynamicKeyMapping, schemeDimension);
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", panelAp.getKey());
        mapEntry.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapEntry);

        // 2.数据行头、样式等信息
        EntryAp entryAp = getEntryAp(dynamicKeyMapping, schemeDimension, getSchemeColSettings(formShowParameter));
        mapEntry = new HashMap<>(2);
        mapEntry.put("id", entryAp.getKey());
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);

        // The mapping filled by the two builders above is stored in the show parameter as JSON.
        // Later requests, which create a new plugin instance, can then rebuild it through
        // getDynamicKeyMapping.
        cacheDimKeyToFormShowParameter(formShowParameter, dynamicKeyMapping);

        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        // Only the first scheme flagged as default is updated. If none is flagged, nothing
        // changes.
        if (defaultFilterScheme != null) {
            // 更新默认过滤方案
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }


    /**
     * 维度没有成员时，补上与维度同编码的成员
     */
    private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {

        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        replaceMembers(schemeDimension.getPageDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getRowDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getColDimensions(), modelCacheHelper);
    }

    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {

        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            // Only dimensions with no members are filled. They get the member whose number equals
            // the dimension number, with the range set to ALL_EXCLUDE, so the dimension is queried
            // as a whole.
            if (members.size() == 0) {
                String number = dimension.getNumber();
                Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
                // A missing same-number member stops the report instead of querying an empty
                // dimension.
                if (member == null) {
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败",
                            "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin",
                            new Object[0]));
                }
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                members.add(member);
                dimension.setMembers(members);
            }
        }
    }

    private EntryAp getEntryAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension,
            List<SchemeColSetting> schemeColSettings) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        // A page size of 10000 rows is set.
        entryAp.setPageRow(10000);

        // 1.映射关系：字段名-维度编码
        Map<String, String> colKeyMap = new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();

        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // When the scheme gives no column order, every row dimension is added in list order.
        // Otherwise only row dimensions named in the order appear, in that order; names with no
        // matching row dimension are skipped.
        if (dimColOrders == null) {
            // 2.行维度列
            List<BaseColumn> rowDimCols = convertDimToCols(rowDimensions, colKeyMap, colKeyList);
            ApplyTemplateUtils.addFieldAps(entryAp, null, rowDimCols, false, null);
        } else {
            // 以方案为准
            for (String dimColOrder : dimColOrders) {
                Dimension dimension = instance.getDimension(rowDimensions, dimColOrder);
                if (dimension != null) {
                    BaseColumn rowDimCol = convertDimToCol(dimension, colKeyMap, colKeyList);
                    List<BaseColumn> rowDimCols = addTextFieldForBaseDataField(rowDimCol);
                    ApplyTemplateUtils.addFieldAps(entryAp, null, rowDimCols, false, null);
                }
            }

        }

        // With no column dimension, the entry has only row columns. In that case the key mapping
        // is not filled in on dynamicKeyMapping.
        if (colDimensions.size() == 0) {
            return entryAp;
        }

        // 3.数据列头
        Dimension dimension = colDimensions.get(0);
        List<BaseColumn> dataCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeyMap, colKeyList,
                getView());
        // The accumulated column is added only for the budget-period dimension. It is added either
        // when there is no view yet (metadata loading) or when the page cache holds "needTotal".
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                && (getView() == null || getView().getPageCache().get("needTotal") != null)) {
            instance.addColumn(colKeyMap, colKeyList, schemeColSettings, dataCols,
                    "amountrange", null, ResManager.loadKDString("累计数",
                            "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin",
                            new Object[0]));
        }

        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);
        // 增加序号列
        entryAp.setShowSeq(true);

        if (dynamicKeyMapping != null) {
            dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
            dynamicKeyMapping.setColKeyList(colKeyList);
        }
        return entryAp;
    }

    private List<BaseColumn> addTextFieldForBaseDataField(BaseColumn column) {
        List<BaseColumn> collectNew = new ArrayList<>(16);

        // The base-data column is made read-only. The visible, frozen "_text" column placed before
        // it is what the user sees.
        column.setEnable(false);

        // 文本列
        TextColumn textColumn = new TextColumn();
        textColumn.setKey(column.getKey() + "_text");
        textColumn.setTitle(column.getTitle());
        textColumn.setType(ColumnEnum.Text);
        textColumn.setFieldtype(FieldTypeEnum.TextField);
        textColumn.setEditStyle(1);
        textColumn.setIsmustinput(false);
        textColumn.setIgnoreDB(true);
        textColumn.setBaseVisible(true);
        textColumn.setFreeze(true);
        collectNew.add(textColumn);

        collectNew.add(column);
        return collectNew;
    }

    private EntryAp getEntryAp(List<BaseColumn> rowDimCols, List<BaseColumn> dataCols) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        entryAp.setPageRow(10000);

        ApplyTemplateUtils.addFieldAps(entryAp, null, rowDimCols, false, null);
        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);

        // 增加序号列
        entryAp.setShowSeq(true);
        return entryAp;
    }

    private List<BaseColumn> convertDimToCols(List<Dimension> rowDimensions, Map<String, String> colKeyMap,
            List<String> colKeyList) {
        List<BaseColumn> columns = new ArrayList<>(16);
        for (Dimension rowDimension : rowDimensions) {
            // 文本列，隐藏
            TextColumn column = new TextColumn();
            String number = rowDimension.getNumber();
            // The field key is "entryentity_" plus the lowercased dimension number. For example,
            // "Entity" becomes "entryentity_entity", and the display column becomes
            // "entryentity_entity_text". colKeyMap maps the key back to the original number.
            String fieldKey = "entryentity_" + number.toLowerCase();

            colKeyMap.put(fieldKey, number);
            colKeyList.add(fieldKey);

            column.setKey(fieldKey);
            column.setTitle(rowDimension.getName());
            column.setType(ColumnEnum.Text);
            column.setFieldtype(FieldTypeEnum.TextField);
            column.setEditStyle(1);
            column.setIsmustinput(false);
            column.setIgnoreDB(true);
            column.setBaseVisible(false);
            column.setEnable(false);

            // 文本列
            TextColumn textColumn = new TextColumn();
            textColumn.setKey(fieldKey + "_text");
            textColumn.setTitle(rowDimension.getName());
            textColumn.setType(ColumnEnum.Text);
            textColumn.setFieldtype(FieldTypeEnum.TextField);
            textColumn.setEditStyle(1);
            textColumn.setIsmustinput(false);
            textColumn.setIgnoreDB(true);
            textColumn.setBaseVisible(true);
            textColumn.setFreeze(true);

            // The visible text column is added before the hidden one, so each row dimension takes
            // two adjacent columns.
            columns.add(textColumn);
            columns.add(column);

        }
        return columns;
    }

    private BaseColumn convertDimToCol(Dimension dimension, Map<String, String> colKeyMap,
            List<String> colKeyList) {
        // 文本列，隐藏
        TextColumn column = new TextColumn();
        String number = dimension.getNumber();
        String fieldKey = "entryentity_" + number.toLowerCase();

        colKeyMap.put(fieldKey, number);
        colKeyList.add(fieldKey);

        column.setKey(fieldKey);
        column.setTitle(dimension.getName());
        column.setType(ColumnEnum.Text);
        column.setFieldtype(FieldTypeEnum.TextField);
        column.setEditStyle(1);
        column.setIsmustinput(false);
        column.setIgnoreDB(true);
        column.setBaseVisible(false);

        return column;
    }

    private DynamicKeyMapping getDynamicKeyMapping() {

        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = getPageCache().get("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                dynamicKeyMapping = getDynamicKeyMapping(getView().getFormShowParameter());
            }
        }
        // Because the field was filled just above, this call returns it without reading the show
        // parameter again. The parameter is read only when both the page cache and the field gave
        // nothing, and then it throws if "dimKeyMap" is empty.
        return getDynamicKeyMapping(getView().getFormShowParameter());
    }

    private DynamicKeyMapping getDynamicKeyMapping(FormShowParameter formShowParameter) {
        if (dynamicKeyMapping == null) {
            String dimKeyMapObj = (String) formShowParameter.getCustomParam("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                throw new KDBizException(ResManager.loadKDString("获取控件映射失败。",
                        "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin",
                        new Object[0]));
            }
        }
        return dynamicKeyMapping;
    }

    private Map<String, String> getCurColKeyMap() {

        Map<String, String> curColKeyMap = getCache("curColKeyMap", HashMap.class);
        if (curColKeyMap.size() == 0) {
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Set<String> colMembers = getAllColMembers(dynamicKeyMapping.getPanelKeyMapping());
            boolean containColMember = false;
            for (Map.Entry<String, String> entry : colKeys.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();
                // Accumulated-amount columns and row-dimension columns are always kept. Member
                // columns are kept only when their key contains one of the selected column member
                // numbers.
                if (key.startsWith("entryentity_amountrange")
                        || AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
                    curColKeyMap.put(key, value);
                } else {
                    if (contains(key, colMembers)) {
                        containColMember = true;
                        curColKeyMap.put(key, value);
                    }
                }
            }

            // The map is cached only when at least one member column matched the selected column
            // members. Otherwise the next call rebuilds it from the current panel selection, so an
            // empty selection is never frozen into the cache.
            if (containColMember) {
                putCache("curColKeyMap", curColKeyMap);
            }
        }
        return curColKeyMap;
    }

    private Set<String> getAllColMembers(Map<String, String> queryParam) {

        // Only the first column dimension is consulted. The scheme is expected to have at least
        // one column dimension here; otherwise get(0) throws.
        Dimension dimension = getSchemeDimension().getColDimensions()
                .get(0);
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
        Object value = getModel().getValue(controlKey);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection members = (DynamicObjectCollection) value;
            // Member numbers are turned into key fragments by replacing "." with "_" and
            // lowercasing. For example, "M.01" becomes "m_01", which can then be matched by
            // substring against "entryentity_m_01".
            return members.stream().map(e -> e.getString("fbasedataid.number").replace(".", "_").toLowerCase())
                    .collect(Collectors.toSet());
        }
        // Returns an empty set when the control holds no collection. getCurColKeyMap then keeps
        // only the amount-range and dimension columns.
        return new HashSet<>(16);
    }

    private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter,
            DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dynamicKeyMapping));
    }

    private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        putCache("dimKeyMap", dynamicKeyMapping);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        initFilterScheme();
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The entry stays disabled and is cleared on new data, so rows come only from the report
        // query.
        getView().setEnable(false, "entryentity1");
        getModel().deleteEntryData("entryentity1");
    }

    /**
     * 
     * <pre>
     * 初始化过滤方案
     * 
     * <pre>
     */

    private void initFilterScheme() {

        String loadScheme = getPageCache().get("loadScheme");
        // The "loadScheme" flag is one-shot. It skips a single rebuild of the scheme list and is
        // removed so the next bind initializes it again.
        if (StringUtils.isNotEmpty(loadScheme)) {
            getPageCache().remove("loadScheme");
            return;
        }

        // 执行分析报表特色：1.只设置本表单的过滤方案；2.过滤方案要与本执行分析方案绑定
        DynamicObject curScheme = getCurScheme(null);
        long pkId = curScheme.getLong("id");

        // 获取过滤方案
        String entityId = getView().getEntityId();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();

        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(entityId);
        List<FilterScheme> initFilterSchemes = filterModel.getSchemeList();
        // Both personal and shared filter schemes are narrowed to those bound to the current
        // analysis scheme id. Schemes from other analysis schemes never show.
        List<FilterScheme> filterSchemes = instance.filterSchemeByPkId(initFilterSchemes, pkId);


        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = instance.filterSchemeByPkId(initSharedSchemeList, pkId);

        FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(getView(), filterModel, entityId,
                "reportfilterap", new HashMap<>(16), entityId);

        filterSchemeUIProxy.loadSchemeList(filterSchemes, sharedSchemes, true, SchemeCodeType.JSON);

        // 选择方案
        if (filterSchemes.size() != 0) {
            // The first bound scheme is selected, and its ranges are written into the saved
            // members and the scheme filter JSON before the query panel is refreshed.
            FilterScheme filterScheme = filterSchemes.get(0);
            clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme", filterScheme.getId());

            // 解析过滤方案
            Map<String, List<Long>> queryRangeFromFilterScheme = instance.getQueryRangeFromFilterScheme(filterScheme);
            // 初始化内存中的成员
            setSavedMembers(queryRangeFromFilterScheme, null);
            setSchemeFilterJson(queryRangeFromFilterScheme, null);

            // 更新控件
            getView().updateView("querypanel");
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        FilterInfo filter = new FilterInfo();
        Object metricMember = getModel().getValue("panel_metric");
        // An empty metric panel value means a first load, so defaults are built. Otherwise the
        // "reload" flag tells the query to keep the previous data range.
        if (metricMember == null) {
            setDefaultQueryValue(filter);
        } else {
            // 再次加载，沿用之前的数据范围
            filter.addFilterItem("reload", "true");
        }
        queryParam.setFilter(filter);
    }
    private void setDefaultQueryValue(FilterInfo filter) {
        Map<String, List<Long>> dimRanges = getEnjoyDimRange();
        // Ranges passed in by the caller take priority. The scheme defaults and the total-panel
        // handling below run only when none were given.
        if (dimRanges.size() != 0) {
            // 按传入的维度范围设置成员
            setSavedMembers(dimRanges, filter);
        } else {
            SchemeDimension schemeDimension = getSchemeDimension();

            // Empty dimensions are filled before the scheme dimension is cached, so later reads
            // see the filled members.
            replaceEmptyDimensionMembers(schemeDimension);
            cacheSchemeDimension(schemeDimension);
            List<Dimension> colDimensions = schemeDimension.getColDimensions();
            long dataSetId = getDataSetId();
            Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
            // Column and row dimensions pass 5 and page dimensions pass 1. The last flag is true
            // only for column dimensions.
            setDefaultValue(colDimensions, filter, specialMemberMap, dataSetId, 5, true);
            // 行维度
            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            setDefaultValue(rowDimensions, filter, specialMemberMap, dataSetId, 5, false);
            // 简单维度
            setDefaultValue(schemeDimension.getPageDimensions(), filter, specialMemberMap, dataSetId, 1, false);

            if (showTotal(filter)) {
                Dimension periodDimension = getPeriodDimension(colDimensions);
                setDefaultBudgetValue(periodDimension, filter);
            } else {
                // 隐藏合计
                getView().setVisible(false, "totalpanel");
                // With the total hidden, the amount-range filter is explicitly false so the query
                // does not compute accumulated values.
                filter.addFilterItem("amountrange", false);
            }
        }

        // This runs on both branches. dimRanges may be empty here.
        setSchemeFilterJson(dimRanges, filter);
    }

    private FilterScheme getDefaultFilterScheme(List<FilterScheme> initFilterScheme) {
        FilterScheme scheme = null;
        for (FilterScheme filterScheme : initFilterScheme) {
            if (filterScheme.isDefault()) {
                scheme = filterScheme;
                break;
            }
        }
        return scheme;
    }

    private boolean contains(String key, Collection<String> specKeys) {
        for (String specKey : specKeys) {
            // This is a substring test, not an equality test. A short member key such as "m_1"
            // also matches a column key containing "m_10".
            if (key.contains(specKey)) {
                return true;
            }
        }
        return false;
    }
}
