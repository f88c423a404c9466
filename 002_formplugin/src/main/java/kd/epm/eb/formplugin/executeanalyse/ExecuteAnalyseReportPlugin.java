/*
 * Drives the budget execution analysis report: it builds the query panel fields and grid columns
 * at run time from the scheme's page, row and column dimensions, registers matching entity
 * properties, and fills the grid with OLAP analysis data. loadCustomControlMetas, getEntityType
 * and registerListener all rebuild the same layout, and a DynamicKeyMapping ties each panel
 * control key and grid column key to a dimension number or column setting. That mapping travels in
 * the show parameter's "dimKeyMap" custom param and the page cache "dimKeyMap" entry. Search
 * validates the panel values into a dimension-to-member-numbers map, queries data and hands it to
 * initRows, which adds at most 10000 rows per page and fills values on background threads.
 * Row-cell clicks expand or collapse members and add drill-path labels whose clicks return to
 * earlier levels. Between requests, query maps, path items, paging markers, expand data, unit and
 * show type all live in the page cache.
 */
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
import java.util.Collections;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.Reset;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.utils.convert.Convert;
import java.util.UUID;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IPageCache;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.business.executeanalyse.ExecAnalyseThreadService;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.Iterator;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import com.google.common.collect.Sets;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowFormHelper;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 *
 * <h2>预算执行分析</h2>
 * <h3>预算执行分析界面入口</h3>
*/
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {


    /**
     * Loaded lazily by getCurScheme, from the Base64 "scheme" custom param or by "schemeId", and
     * then reused for the life of this plugin instance.
     */
    private DynamicObject scheme = null;
    /**
     * Filled lazily from the page cache "schemeDimension" entry or from the scheme's memberjson;
     * replaceEmptyDimensionMembers changes this same object in place.
     */
    private SchemeDimension schemeDimension = null;
    /**
     * Control-key mapping shared by the panel and grid builders; getDynamicKeyMapping reads it
     * from the page cache first, then from the show parameter.
     */
    private DynamicKeyMapping dynamicKeyMapping = null;
    //报表设置
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    /**
     * Used only to log fill-thread timeouts, data-map sizes and OLAP query failures.
     */
    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * Supplies the panel and grid metadata to the client before the form renders, so both builders
     * must share one fresh DynamicKeyMapping for their keys to agree. The mapping is then stored
     * in the show parameter, because later requests start with an empty field.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The event source is the show parameter of the form being opened; it carries the scheme,
        // model and dataset custom params.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        DynamicObject curScheme = getCurScheme(formShowParameter);
        if (curScheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取当前方案失败",
                    "ExecuteAnalyseReportPlugin_0", "epm-eb-formplugin",
                    new Object[0]));
        }
        // memberjson holds a Base64-serialized SchemeDimension; the helper throws a KDBizException
        // when it deserializes to null.
        SchemeDimension schemeDimension = getSchemeDimension(curScheme.getString("memberjson"));

        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();

        // 1.查询控件
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // Building the panel also records each panel control key against its dimension number in
        // dynamicKeyMapping, which getAllF7Keys and getQueryDimRange read later.
        FlexPanelAp panelAp = instance.getFlexPanelAp(dynamicKeyMapping, schemeDimension);
        Map<String, Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id", panelAp.getKey());
        mapEntry.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapEntry);

        // 2.数据行头、样式等信息
        EntryAp entryAp = getEntryAp(dynamicKeyMapping, schemeDimension, getSchemeColSettings(formShowParameter));
        // The grid entry is sent the same way as the panel: only its "columns" part is copied into
        // the metadata list under the entry key.
        mapEntry = new HashMap<>(2);
        mapEntry.put("id", entryAp.getKey());
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);

        // Runs only after both builders so the stored mapping holds both the panel keys and the
        // entry column keys.
        cacheDimKeyToFormShowParameter(formShowParameter, dynamicKeyMapping);

        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(formShowParameter.getFormId());
        List<FilterScheme> allFilterScheme = filterModel.getAllSchemeList();
        FilterScheme defaultFilterScheme = getDefaultFilterScheme(allFilterScheme);
        // When a filter scheme is flagged as default for this form, it is refreshed once as the
        // metadata loads; no default means nothing is updated.
        if (defaultFilterScheme != null) {
            // 更新默认过滤方案
            filterModel.updateScheme(defaultFilterScheme.getId(), false, new StringBuilder());
        }
    }


    /**
     * 维度没有成员时，补上与维度同编码的成员
     */
    private void replaceEmptyDimensionMembers(SchemeDimension schemeDimension) {

        // The model cache is looked up once and shared by the three dimension groups so each
        // replacement comes from the same cache.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        replaceMembers(schemeDimension.getPageDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getRowDimensions(), modelCacheHelper);
        replaceMembers(schemeDimension.getColDimensions(), modelCacheHelper);
    }

    /**
     * Gives each dimension with no members the member whose number equals the dimension's own
     * number, with range ALL_EXCLUDE, so later range expansion always has a starting member.
     */
    private void replaceMembers(List<Dimension> dimensions, IModelCacheHelper modelCacheHelper) {

        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            if (members.size() == 0) {
                String number = dimension.getNumber();
                // The dimension number is used as both the dimension and member number, which
                // looks up the dimension's root member.
                Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
                if (member == null) {
                    throw new KDBizException(ResManager.loadKDString("获取成员信息失败",
                            "ExecuteAnalyseReportPlugin_1", "epm-eb-formplugin",
                            new Object[0]));
                }
                // The range index tells getMemberSort and getMember how far the member expands;
                // mergeMembers and getViewDimMembers both pass it on.
                member.setRange(RangeEnum.ALL_EXCLUDE.getIndex());
                members.add(member);
                dimension.setMembers(members);
            }
        }
    }

    /**
     * Builds grid metadata under key "entryentity1" with 10000 rows per page: row-dimension
     * columns first, then data columns from the first column dimension and the column settings.
     * The colKeyMap/colKeyList it fills become the mapping's entry keys when a mapping is passed
     * in.
     */
    private EntryAp getEntryAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension,
            List<SchemeColSetting> schemeColSettings) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity1");
        entryAp.setPageRow(10000);

        // 1.映射关系：字段名-维度编码
        Map<String, String> colKeyMap = new HashMap<>(16);
        List<String> colKeyList = new ArrayList<>(16);
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();

        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // Without a saved column order every row dimension gets columns in declared order; with
        // one, only the order entries that name a row dimension produce columns, in that order.
        if (dimColOrders == null) {
            // 2.行维度列
            List<BaseColumn> rowDimCols = convertDimToCols(rowDimensions, colKeyMap, colKeyList);
            // Dimension columns get a null map where data columns get a fresh map; both go through
            // the same helper.
            ApplyTemplateUtils.addFieldAps(entryAp, null, rowDimCols, false, null);
        } else {
            // 以方案为准
            for (String dimColOrder : dimColOrders) {
                // Returns null for order entries naming a dimension that is not in the row set,
                // and those are skipped.
                Dimension dimension = instance.getDimension(rowDimensions, dimColOrder);
                if (dimension != null) {
                    BaseColumn rowDimCol = convertDimToCol(dimension, colKeyMap, colKeyList);
                    List<BaseColumn> rowDimCols = addTextFieldForBaseDataField(rowDimCol);
                    ApplyTemplateUtils.addFieldAps(entryAp, null, rowDimCols, false, null);
                }
            }

        }

        // Without a column dimension only row columns exist and the passed mapping keeps its
        // previous entry keys.
        if (colDimensions.size() == 0) {
            return entryAp;
        }

        // 3.数据列头
        Dimension dimension = colDimensions.get(0);
        // Each data column is produced from a setting and the column dimension, with its key added
        // to both colKeyMap and colKeyList so the fill threads know column order.
        List<BaseColumn> dataCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeyMap, colKeyList,
                getView());
        // The cumulative "amountrange" column is added only when the columns are budget periods
        // and either no view exists yet or the page cache holds "needTotal", which dealQueryString
        // promotes from "needTotal_change" on a search request.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                && (getView() == null || getView().getPageCache().get("needTotal") != null)) {
            // The added column is registered in the same key map and list so getCurColKeyMap can
            // keep it as a "entryentity_amountrange" column.
            instance.addColumn(colKeyMap, colKeyList, schemeColSettings, dataCols,
                    "amountrange", null, ResManager.loadKDString("累计数",
                            "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin",
                            new Object[0]));
        }

        // Data fields follow the row-dimension fields, so row columns always sit to the left of
        // the figures.
        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, false, null);
        // 增加序号列
        entryAp.setShowSeq(true);

        // registerListener passes null here because it only needs runtime controls and must not
        // overwrite the cached mapping.
        if (dynamicKeyMapping != null) {
            dynamicKeyMapping.setEntryKeyMapping(colKeyMap);
            dynamicKeyMapping.setColKeyList(colKeyList);
        }
        return entryAp;
    }

    /**
     * Turns one hidden member-id column into the pair [visible frozen "_text" column, disabled id
     * column], matching what convertDimToCols produces for the no-order case.
     */
    private List<BaseColumn> addTextFieldForBaseDataField(BaseColumn column) {
        List<BaseColumn> collectNew = new ArrayList<>(16);

        // The id column is made read-only; its visibility stays as convertDimToCol set it.
        column.setEnable(false);

        // 文本列
        TextColumn textColumn = new TextColumn();
        // The "_text" suffix is what the cell-click listener and initEntityItemControl strip or
        // test to map a display cell back to its id column.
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

        // Adding the text column first keeps the visible name ahead of the hidden id in the grid.
        collectNew.add(column);
        return collectNew;
    }

    /**
     * Assembles the grid from columns already built by registerEntryDynamicProps, so no key
     * mapping is touched here.
     */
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

    /**
     * For each row dimension, adds a hidden id column keyed "entryentity_" plus the lowercased
     * number and a visible "_text" column. For dimension "Account" the keys are
     * "entryentity_account" and "entryentity_account_text"; only the first is mapped to "Account"
     * and listed.
     */
    private List<BaseColumn> convertDimToCols(List<Dimension> rowDimensions, Map<String, String> colKeyMap,
            List<String> colKeyList) {
        List<BaseColumn> columns = new ArrayList<>(16);
        for (Dimension rowDimension : rowDimensions) {
            // 文本列，隐藏
            TextColumn column = new TextColumn();
            // The dimension number becomes part of the column key, which rebuildRowDimensionRange
            // rebuilds the same way when reading selected rows.
            String number = rowDimension.getNumber();
            String fieldKey = "entryentity_" + number.toLowerCase();

            // Only the id column is entered in the mapping; the text column is recognised by its
            // suffix instead.
            colKeyMap.put(fieldKey, number);
            colKeyList.add(fieldKey);

            column.setKey(fieldKey);
            column.setTitle(rowDimension.getName());
            column.setType(ColumnEnum.Text);
            column.setFieldtype(FieldTypeEnum.TextField);
            column.setEditStyle(1);
            column.setIsmustinput(false);
            column.setIgnoreDB(true);
            // The id column stays hidden and disabled; rebuildRowDimensionRange parses its value
            // as a member id.
            column.setBaseVisible(false);
            column.setEnable(false);

            // 文本列
            TextColumn textColumn = new TextColumn();
            // The display column carries the member name with any "+"/"-" marker that
            // expandOrShrinkRow reads.
            textColumn.setKey(fieldKey + "_text");
            textColumn.setTitle(rowDimension.getName());
            textColumn.setType(ColumnEnum.Text);
            textColumn.setFieldtype(FieldTypeEnum.TextField);
            textColumn.setEditStyle(1);
            textColumn.setIsmustinput(false);
            textColumn.setIgnoreDB(true);
            textColumn.setBaseVisible(true);
            textColumn.setFreeze(true);

            // Text column goes in first, so each pair appears as name then hidden id.
            columns.add(textColumn);
            columns.add(column);

        }
        return columns;
    }

    /**
     * Builds only the hidden id column for one dimension and records its key; callers pair it with
     * a text column through addTextFieldForBaseDataField.
     */
    private BaseColumn convertDimToCol(Dimension dimension, Map<String, String> colKeyMap,
            List<String> colKeyList) {
        // 文本列，隐藏
        TextColumn column = new TextColumn();
        // Same key rule as convertDimToCols, so both layouts yield identical keys for a dimension.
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

    /**
     * Resolves the mapping in this order: the field, then the page cache "dimKeyMap" JSON written
     * by cacheDimKeyToMap, then the show parameter.
     */
    private DynamicKeyMapping getDynamicKeyMapping() {

        // Only an empty field triggers a lookup; once set, the mapping is reused for the rest of
        // the request.
        if (dynamicKeyMapping == null) {
            // The page-cache copy reflects the latest column rebuild from updateGridColumns or
            // registerEntryDynamicProps, so it takes priority over the show parameter.
            String dimKeyMapObj = getPageCache().get("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                dynamicKeyMapping = getDynamicKeyMapping(getView().getFormShowParameter());
            }
        }
        // By this point the field is normally set, so the show-parameter overload just returns it;
        // it throws only when no source had a mapping.
        return getDynamicKeyMapping(getView().getFormShowParameter());
    }

    /**
     * Same lazy lookup against a given show parameter, used while the view is not yet usable, such
     * as in initPanelItemControl.
     */
    private DynamicKeyMapping getDynamicKeyMapping(FormShowParameter formShowParameter) {
        if (dynamicKeyMapping == null) {
            // The value was written as JSON by cacheDimKeyToFormShowParameter during
            // loadCustomControlMetas.
            String dimKeyMapObj = (String) formShowParameter.getCustomParam("dimKeyMap");
            if (StringUtils.isNotEmpty(dimKeyMapObj)) {
                dynamicKeyMapping = SerializationUtils.fromJsonString(dimKeyMapObj, DynamicKeyMapping.class);
            } else {
                // Without a stored mapping no control key can be resolved, so the request fails
                // instead of building an empty panel.
                throw new KDBizException(ResManager.loadKDString("获取控件映射失败。",
                        "ExecuteAnalyseReportPlugin_4", "epm-eb-formplugin",
                        new Object[0]));
            }
        }
        return dynamicKeyMapping;
    }

    /**
     * Picks the grid columns that belong to the current query: cumulative
     * "entryentity_amountrange" columns, dimension columns, and data columns whose key contains a
     * currently selected column member.
     */
    private Map<String, String> getCurColKeyMap() {

        // An empty result from the cache is treated as not yet computed; propertyChanged removes
        // "curColKeyMap" whenever column members or the cumulative flag change.
        Map<String, String> curColKeyMap = getCache("curColKeyMap", HashMap.class);
        // Rebuilt only when the cached map is empty.
        if (curColKeyMap.size() == 0) {
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // Selected column members arrive normalised, so "FY2024.M01" is matched as
            // "fy2024_m01".
            Set<String> colMembers = getAllColMembers(dynamicKeyMapping.getPanelKeyMapping());
            boolean containColMember = false;
            for (Map.Entry<String, String> entry : colKeys.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();
                // Cumulative and dimension columns are always kept, whatever members are selected.
                if (key.startsWith("entryentity_amountrange")
                        || AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
                    curColKeyMap.put(key, value);
                } else {
                    // Substring match: a data column is kept when its key contains any selected
                    // member's normalised number.
                    if (contains(key, colMembers)) {
                        containColMember = true;
                        curColKeyMap.put(key, value);
                    }
                }
            }

            // The map is cached only when a member column matched; otherwise it is recomputed on
            // the next call.
            if (containColMember) {
                putCache("curColKeyMap", curColKeyMap);
            }
        }
        return curColKeyMap;
    }

    /**
     * Reads the multi-select panel field of the first column dimension and returns the member
     * numbers with dots replaced by underscores, lowercased, to match column-key text.
     */
    private Set<String> getAllColMembers(Map<String, String> queryParam) {

        // Only the first column dimension is consulted; getEntryAp builds data columns from that
        // one alone.
        Dimension dimension = getSchemeDimension().getColDimensions()
                .get(0);
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
        Object value = getModel().getValue(controlKey);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection members = (DynamicObjectCollection) value;
            // Example: a selected member "FY2024.Q1" yields "fy2024_q1".
            return members.stream().map(e -> e.getString("fbasedataid.number").replace(".", "_").toLowerCase())
                    .collect(Collectors.toSet());
        }
        // A single-select or empty field gives an empty set, so no member-based column is kept.
        return new HashSet<>(16);
    }

    /**
     * Keeps the mapping on this instance and in the show parameter as JSON so requests that start
     * with an empty field can recover it.
     */
    private void cacheDimKeyToFormShowParameter(FormShowParameter formShowParameter,
            DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        // The JSON is read back by getDynamicKeyMapping(FormShowParameter).
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dynamicKeyMapping));
    }

    /**
     * Page-cache variant used after the columns are rebuilt; getDynamicKeyMapping() reads this
     * copy before the show parameter.
     */
    private void cacheDimKeyToMap(DynamicKeyMapping dynamicKeyMapping) {
        this.dynamicKeyMapping = dynamicKeyMapping;
        putCache("dimKeyMap", dynamicKeyMapping);
    }

    /**
     * Runs after data binding so the filter-scheme selector is filled after the platform binds its
     * own values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        initFilterScheme();
    }

    /**
     * The grid starts empty and disabled; rows appear only through search or a restored drill
     * path.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Disabling the grid keeps cell values read-only; cell clicks still reach the listener
        // registered in registerListener.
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

        // A "loadScheme" flag set by dealQueryString is consumed once, and the bind that follows
        // skips rebuilding the scheme list.
        String loadScheme = getPageCache().get("loadScheme");
        if (StringUtils.isNotEmpty(loadScheme)) {
            getPageCache().remove("loadScheme");
            return;
        }

        // 执行分析报表特色：1.只设置本表单的过滤方案；2.过滤方案要与本执行分析方案绑定
        DynamicObject curScheme = getCurScheme(null);
        // The analysis scheme id is the key that ties filter schemes to this analysis scheme.
        long pkId = curScheme.getLong("id");

        // 获取过滤方案
        String entityId = getView().getEntityId();
        // One helper instance is reused both to filter the scheme lists and to parse the chosen
        // scheme.
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();

        // The filter model is pointed at this form's own entity, so only its own filter schemes
        // are listed.
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(entityId);
        List<FilterScheme> initFilterSchemes = filterModel.getSchemeList();
        // Keeps only the user's filter schemes whose stored ranges carry this scheme id under
        // "pkId".
        List<FilterScheme> filterSchemes = instance.filterSchemeByPkId(initFilterSchemes, pkId);


        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // Shared schemes go through the same pkId filter as the user's own.
        List<FilterScheme> initSharedSchemeList = filterModel.getSharedSchemeList();
        List<FilterScheme> sharedSchemes = instance.filterSchemeByPkId(initSharedSchemeList, pkId);

        // The proxy targets the "reportfilterap" control that registerListener attaches search and
        // click listeners to.
        FilterSchemeUIProxy filterSchemeUIProxy = new FilterSchemeUIProxy(getView(), filterModel, entityId,
                "reportfilterap", new HashMap<>(16), entityId);

        // Both lists are loaded in JSON code form, own schemes first and shared ones second.
        filterSchemeUIProxy.loadSchemeList(filterSchemes, sharedSchemes, true, SchemeCodeType.JSON);

        // 选择方案
        if (filterSchemes.size() != 0) {
            // The first matching own scheme is selected on the client and its ranges are applied;
            // with none, the panel keeps the defaults from initDefaultQueryParam.
            FilterScheme filterScheme = filterSchemes.get(0);
            // The client selector is told which scheme is active so it shows the same scheme whose
            // ranges are applied below.
            clientViewProxy.invokeControlMethod("reportfilterap", "selectScheme", filterScheme.getId());

            // 解析过滤方案
            Map<String, List<Long>> queryRangeFromFilterScheme = instance.getQueryRangeFromFilterScheme(filterScheme);
            // 初始化内存中的成员
            setSavedMembers(queryRangeFromFilterScheme, null);
            // A null filter writes straight to the model, so the panel and "schemefilter_tag" hold
            // the scheme's members.
            setSchemeFilterJson(queryRangeFromFilterScheme, null);

            // 更新控件
            getView().updateView("querypanel");
        }
    }

    /**
     * Sets the initial query filter: defaults when the "panel_metric" field is still empty,
     * otherwise a "reload" item so the existing panel values are kept.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        FilterInfo filter = new FilterInfo();
        // An existing value in this panel field is what tells a reload apart from a first load.
        Object metricMember = getModel().getValue("panel_metric");
        // A null value means the panel has not been filled yet.
        if (metricMember == null) {
            setDefaultQueryValue(filter);
        } else {
            // 再次加载，沿用之前的数据范围
            filter.addFilterItem("reload", "true");
        }
        queryParam.setFilter(filter);
    }
    /**
     * Fills filter items with either ranges passed in the "data" custom param or defaults derived
     * from the scheme, then records them in "schemefilter_tag".
     */
    private void setDefaultQueryValue(FilterInfo filter) {
        // A non-empty map comes from getEnjoyDimRange; those ranges are applied instead of
        // computed defaults.
        Map<String, List<Long>> dimRanges = getEnjoyDimRange();
        // Passed ranges take priority, so none of the default computation below runs.
        if (dimRanges.size() != 0) {
            // 按传入的维度范围设置成员
            setSavedMembers(dimRanges, filter);
        } else {
            // Defaults start from the scheme's dimension layout, read through the cached or lazily
            // loaded SchemeDimension.
            SchemeDimension schemeDimension = getSchemeDimension();

            // Dimensions without members get their root first, so each dimension has something to
            // expand.
            replaceEmptyDimensionMembers(schemeDimension);
            // Caching after the replacement lets later requests see the root members.
            cacheSchemeDimension(schemeDimension);
            List<Dimension> colDimensions = schemeDimension.getColDimensions();
            long dataSetId = getDataSetId();
            Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
            // Column dimensions take up to 5 members, and isCol true makes their members the
            // "colMembers" cache entry used for column building.
            setDefaultValue(colDimensions, filter, specialMemberMap, dataSetId, 5, true);
            // 行维度
            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            // Row dimensions also take up to 5 members, but are not cached as column members.
            setDefaultValue(rowDimensions, filter, specialMemberMap, dataSetId, 5, false);
            // 简单维度
            setDefaultValue(schemeDimension.getPageDimensions(), filter, specialMemberMap, dataSetId, 1, false);

            // showTotal(filter) reads the budget period from the filter items just set, since the
            // model is still empty.
            if (showTotal(filter)) {
                // Must run after the column defaults, because setDefaultBudgetValue reads the
                // "minPeriodMember" cache entry written there.
                Dimension periodDimension = getPeriodDimension(colDimensions);
                setDefaultBudgetValue(periodDimension, filter);
            } else {
                // 隐藏合计
                getView().setVisible(false, "totalpanel");
                // A false cumulative flag makes later requests leave the cumulative column out.
                filter.addFilterItem("amountrange", false);
            }
        }

        // With passed ranges they are stored as given; otherwise the JSON is built from the filter
        // items just set.
        setSchemeFilterJson(dimRanges, filter);
    }

    /**
     * Returns the first scheme flagged as default, or null when the list is empty or none is
     * flagged.
     */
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

    /**
     * True when any entry is a substring of key; an empty collection always gives false.
     */
    private boolean contains(String key, Collection<String> specKeys) {
        for (String specKey : specKeys) {
            if (key.contains(specKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the "schemefilter_tag" JSON, a map from dimension number (or range key) to id lists,
     * plus "pkId" for the scheme.
     */
    private void setSchemeFilterJson(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
        // 1. set schemeFilter panel member data
        if (dimRanges.size() == 0) {
            // With no ranges given, the map is rebuilt from the current values instead.
            Map<String, List<Long>> queryDimRange;
            // A null filter means the model holds the values, so the panel is read and the
            // cumulative range added.
            if (filterInfo == null) {
                queryDimRange = this.getQueryDimRange();
                this.addTotalInfos(queryDimRange);
            } else {
                queryDimRange = this.getQueryDimRangeByFilterInfo(filterInfo);
            }
            this.addSchemeId(queryDimRange);
            // The tag is updated together with the members so a saved filter scheme can later be
            // parsed back by setSavedMembers.
            this.setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(queryDimRange));
        } else {
            // Given ranges are stored as they are; shared and saved ranges already carry "pkId",
            // which setSavedMembers skips.
            this.setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(dimRanges));
        }
    }

    /**
     * Mirrors getQueryDimRange but reads the filter items set by setDefaultValue, keyed by
     * dimension number.
     */
    private Map<String, List<Long>> getQueryDimRangeByFilterInfo(FilterInfo filterInfo) {
        Map<String, List<Long>> queryDimRange = new HashMap<>(16);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        for (Map.Entry<String, String> entry : queryParam.entrySet()) {
            String controlKey = entry.getKey();
            FilterItemInfo filterItem = filterInfo.getFilterItem(controlKey);
            if (filterItem == null) {
                continue;
            }
            // Multi-select defaults were added as Lists and single-select ones as Long, so both
            // shapes are handled.
            Object filterItemValue = filterItem.getValue();
            // List values are taken as-is as id lists.
            if (filterItemValue instanceof List) {
                queryDimRange.put(entry.getValue(), (List<Long>) filterItemValue);
            } else if (filterItemValue instanceof Long) {
                // A single id becomes a one-element list so every entry has the same shape; any
                // other type is left out.
                queryDimRange.put(entry.getValue(), Collections.singletonList(filterItem.getLong()));
            }
        }
        return queryDimRange;
    }

    /**
     * Tags the range map with the scheme id under "pkId"; initFilterScheme filters schemes by that
     * id.
     */
    private void addSchemeId(Map<String, List<Long>> queryDimRange) {
        DynamicObject curScheme = getCurScheme(null);
        // Wrapped as a one-element list so every value in the map has the same shape.
        queryDimRange.put("pkId", Collections.singletonList(curScheme.getLong("id")));
    }

    /**
     * Reads ranges passed in the "data" custom param as JSON; an empty map means none were passed.
     */
    private Map<String, List<Long>> getEnjoyDimRange() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The value is a JSON object mapping dimension numbers and range keys to id lists.
        String data = (String)formShowParameter.getCustomParam("data");
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>(16);
        }
        // Deserialised as a plain Map and cast to the expected type.
        return (Map<String, List<Long>>) SerializationUtils.fromJsonString(data, Map.class);
    }

    /**
     * method for setting panel's members after loading filterSchemeView
     * @param dimRanges for setting
     * @param filterInfo tag flag for populating into filterSchemeView
     */
    private void setSavedMembers(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
        // Applies a dimension-to-ids map to the panel, through the model when filterInfo is null.
        // Range keys are single values, "pkId" is skipped, and dimension keys map to "panel_" plus
        // the lowercased number.
        Dimension dimension = this.getSchemeDimension().getColDimensions().get(0);
        for (Map.Entry<String, List<Long>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<Long> memberIds = dimRange.getValue();
            if ("pkId".equals(key)) {
                continue;
            }
            // These three keys hold plain range fields rather than dimension controls; an empty
            // list leaves the field unchanged.
            if ("range_after".equals(key) || "range_pre".equals(key) || "amountrange".equals(key)) {
                // deal with special fieldEdit control: rangemin or rangemax
                if (memberIds.size() == 0) {
                    continue;
                }
                if ("amountrange".equals(key)) {
                    // The cumulative flag is stored as 1 or 0 by updateSchemeFilterJson, so a
                    // stored 1 becomes true.
                    setValue(filterInfo, "amountrange", Convert.toInt(memberIds.get(0)) == 1);
                } else {
                    setValue(filterInfo, key, memberIds.get(0));
                }
                continue;
            }
            if (memberIds.size() == 0) {
                continue;
            }

            // Example: key "Entity" addresses the field "panel_entity".
            String fieldKey = "panel_" + key.toLowerCase();

            // The model's property type decides between the whole id list and only its first id.
            IDataEntityProperty property = getModel().getProperty(fieldKey);
            // Multi-select fields take the whole id array.
            if (property instanceof MulBasedataProp) {
                setValue(filterInfo, fieldKey, memberIds.toArray());
                // members of the column dimension
                if (key.equals(dimension.getNumber())) {
                    // For the first column dimension the permitted members are staged under
                    // "colMembers_change"; dealQueryString promotes them to "colMembers" on the
                    // next search request.
                    getPageCache().put("colMembers_change",
                            SerializationUtils.serializeToBase64(getColMembers(memberIds, key)));
                }
            } else {
                // Single-select fields keep only the first id.
                setValue(filterInfo, fieldKey, memberIds.get(0));
            }

        }
        // The totals panel is shown only when budget periods are columns and the selected periods
        // lie in one year.
        getView().setVisible(showTotal(), "totalpanel");
    }

    /**
     * Sends a value to the filter when one is given, otherwise sets the model field directly.
     */
    private void setValue(FilterInfo filterInfo, String property, Object value) {
        if (filterInfo != null) {
            filterInfo.addFilterItem(property, value);
        } else {
            getModel().setValue(property, value);
        }
    }

    /**
     * Loads each id as a Member, then keeps only those in the READ permission set; a null
     * permission set returns every member.
     */
    private List<Member> getColMembers(List<Long> memberIds, String number) {
        List<Member> tmp = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // Each id is loaded through the model cache for the given dimension number.
        memberIds.forEach(e -> tmp.add(Member.loadFormCache(modelCacheHelper.getMember(number, e))));
        // 数据权限 处理 列维度
        Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(number, this.getModelId(), this.getBizModelId(), DataPermTypeEnum.READ, true);
        // A null permission set means no restriction applies, so every loaded member is returned.
        if (permMemberIds == null) {
            return tmp;
        }
        // Members are kept in the order of the given ids.
        List<Member> members = new ArrayList<>(16);
        for (Member member : tmp) {
            Long id = member.getId();
            if (permMemberIds.contains(id)) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Resolves the business model from the dataset id in the show parameter.
     */
    private Long getBizModelId() {
        return ExecuteAnalyseUtil.getInstance().getBizModelId(this.getDataSetId());
    }

    /**
     * Picks default members for each dimension and writes them to the filter or model. With amount
     * 1 a single id is set; otherwise up to amount ids, so 8 candidates with amount 5 give the
     * first 5.
     */
    private void setDefaultValue(List<Dimension> dimensions, FilterInfo filterInfo, Map<String, List<String>> specialMemberMap, Long dataSetId, int amount, boolean isCol) {
        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            String number = dimension.getNumber();
            // The candidates are the permitted top-level members reached from the scheme's
            // members.
            List<Member> mergeMembers = mergeMembers(members, specialMemberMap, number, dataSetId);
            // The panel control for this dimension comes from the mapping's panel keys.
            String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(number, queryParam);
            //用于colMembers的修改
            Member minPeriodMember = null;
            // For budget periods the default is the smallest period number in the preset years, or
            // in all candidates when none fall in them.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                // 预置年度
                List<String> preSetYears = getPreSetYears();
                // Keeps candidates whose number starts with a preset year, such as "FY2024" for
                // "FY2024.M03".
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                // No candidate falls in a preset year, so the smallest over all candidates is
                // used.
                if (filteredMembers.size() == 0) {
                    minPeriodMember = getMinPeriodMember(mergeMembers);
                } else {
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }
                // Stored for setDefaultBudgetValue, which reads and removes it.
                getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
            }
            // Single-value dimensions are skipped when no candidate survived the filters.
            if (amount == 1) {
                if (mergeMembers.size() == 0) {
                    continue;
                }
                // The first candidate is used unless a later rule picks another.
                Long memberId = mergeMembers.get(0).getId();
                // For budget periods the smallest period replaces the first candidate.
                if (minPeriodMember != null) {
                    memberId = minPeriodMember.getId();
                }
                // For the data type dimension with several candidates, the first member numbered
                // other than "Actual" is picked.
                if (SysDimensionEnum.DataType.getNumber().equals(number) && mergeMembers.size() != 1) {
                    // first data type that is not "Actual"
                    for (Member mergeMember : mergeMembers) {
                        // With the only "Actual" candidate, the first candidate's id stays.
                        String memberNumber = mergeMember.getNumber();
                        if (!"Actual".equals(memberNumber)) {
                            memberId = mergeMember.getId();
                            break;
                        }
                    }
                }
                // The single id is written and the loop moves to the next dimension.
                setValue(filterInfo, controlKey, memberId);
                continue;
            }

            // Multi-value case: the count is bounded by both the candidate count and amount.
            int size = mergeMembers.size();
            List<Member> members_col = new ArrayList<>(16);
            List<Long> memberIds = new ArrayList<>(16);
            // Without a period choice the first members are taken; with one, only that period is
            // selected.
            if (minPeriodMember == null) {
                for (int i = 0; i < size && i < amount; i++) {
                    Member member = mergeMembers.get(i);
                    memberIds.add(member.getId());
                    members_col.add(member);
                }
            } else {
                memberIds.add(minPeriodMember.getId());
                members_col.add(minPeriodMember);
            }
            // Filter items take the list itself while model fields take an array.
            if (filterInfo != null) {
                setValue(filterInfo, controlKey, memberIds);
            } else {
                // The model route writes the ids as an array to the multi-select field.
                setValue(null, controlKey, memberIds.toArray());
            }
            // Only column dimensions stage their chosen members as "colMembers".
            if (isCol) {
                getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
            }
        }
    }

    /**
     * Builds preset fiscal year numbers from the model's startfy sequence and presetyear count.
     * Example: startfy "3" and presetyear 2 give start year 1999 and the list "FY1999", "FY2000".
     */
    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        // The model row is looked up by the current model id.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear", new QFilter[]{
                new QFilter("id", "=", this.getModelId())
        });
        // startfy is a one-based position counted from firstYear.
        String startYearSeq = model.getString("startfy");
        // Year offset base: sequence 1 maps to this year.
        int firstYear = 1997;
        // parseInt throws NumberFormatException when startfy is not numeric.
        int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
        int presetYear = model.getInt("presetyear");
        // A presetyear of zero gives an empty list.
        for (int i = 0; i< presetYear; i++) {
            preSetYears.add("FY" + (startYear + i) );
        }
        return preSetYears;
    }

    /**
     * Keeps members whose number part before the first dot is one of the preset years.
     */
    private List<Member> filterMembersByYear(List<Member> mergeMembers, List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            // A number with no dot is compared whole, so a bare year member such as "FY2024" also
            // matches.
            String[] split = number.split("\\.");
            if (preSetYears.contains(split[0])) {
                filterMembers.add(mergeMember);
            }
        }
        return filterMembers;
    }

    /**
     * Returns the member with the lexicographically smallest number, or null for an empty list. A
     * year sorts before its periods: "FY2024" is less than "FY2024.M01".
     */
    private Member getMinPeriodMember(List<Member> filteredMembers) {
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
            if (minMemberNumber == null) {
                minMemberNumber = number;
                minMember = filteredMember;
            } else {
                // Strictly greater only, so among equal numbers the first one is kept.
                if (minMemberNumber.compareTo(number) > 0) {
                    minMemberNumber = number;
                    minMember = filteredMember;
                }
            }
        }
        return minMember;
    }

    /**
     * Expands each scheme member by its range in the dimension's view, filters by dataset
     * (accounts only), permissions and special members, and keeps only the members on the smallest
     * level found. Levels 2, 3 and 2 keep both level-2 members.
     */
    private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
        List<Member> memberList = new ArrayList<>(16);
        // Business model and view id decide which member tree the ranges are expanded in.
        Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId(dataSetId);
        // The view is looked up per dimension, so each dimension can be expanded in its own member
        // tree.
        Long viewIdByDim = ExecuteAnalyseUtil.getInstance().getViewIdByDim(number, bizModelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Long modelId = this.getModelId();
        // A null result means no permission filtering applies.
        Set<Long> permIds = DimMembPermHelper.getPermMembIds(number, modelId, bizModelId, DataPermTypeEnum.READ, true);
        List<String> specMemberList = null;
        // Special members narrow the candidates only when a list exists for this dimension.
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(number);
        }
        // Collected from all scheme members, so overlapping ranges can repeat members.
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        // Each scheme member expands by its own range index.
        members.forEach(e -> memberCache.addAll(modelCacheHelper.getMemberSort(number, viewIdByDim, e.getNumber(), e.getRange())));
        // Starting at 99, the first surviving member always sets the level.
        int curLevel = 99;
        // Only accounts are limited to those belonging to the dataset.
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            filterByDataSet(memberCache, dataSetId);
        }
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            // Members outside the READ permission set are dropped.
            if (permIds != null) {
                if (!permIds.contains(member.getId())) {
                    continue;
                }
            }
            // With a special list, members not named in it are dropped.
            if (specMemberList != null) {
                if (!specMemberList.contains(member.getNumber())) {
                    continue;
                }
            }
            // keep only the members on the topmost level found
            int level = member.getLevel();
            // A lower level clears the list, so only the shallowest members remain.
            if (level < curLevel) {
                curLevel = level;
                memberList.clear();
                memberList.add(Member.loadFormCache(member));
            } else if (level == curLevel) {
                memberList.add(Member.loadFormCache(member));
            }

        }
        return memberList;
    }

    /**
     * Keeps only cached account members whose id appears in the dataset's account tree rows; no
     * rows leaves the list empty.
     */
    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        QFilter qFilter = new QFilter("dataset", "=", dataSetId);
        // Only ids are queried, matched against the cached members below.
        DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter});
        // An empty query result empties the list straight away.
        if (members.size() == 0) {
            memberCache.clear();
        }
        // Ids are gathered into a set so each membership check below is a hash lookup.
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    /**
     * Sets the cumulative range defaults: checked, ending at the largest detail period under the
     * chosen minimum period and starting at that period's "01" sibling.
     */
    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo) {

        // Number of the budget period dimension, used for every member lookup below.
        String number = dimension.getNumber();
        // default amount range checked
        setValue(filterInfo, "amountrange", true);

        // Members are looked up through the model cache of the current model.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // Requires setDefaultValue to have run for the budget period column first; the entry is
        // used once and removed.
        String minPeriodMemberJson = this.getPageCache().get("minPeriodMember");
        // Removing the entry means a second call in the same page without setDefaultValue finds
        // nothing.
        this.getPageCache().remove("minPeriodMember");
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        // All detail members under the minimum period, sorted.
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        // The lexicographically largest detail number becomes the range end.
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        String maxMemberNumber = maxMember.getNumber();
        // Replaces the last two characters with "01": "FY2024.M12" becomes "FY2024.M01".
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        // The derived number must exist in the model, or the next check throws.
        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", minMemberNumber));
        }
        // Range start and end are stored as member ids in the range fields.
        setValue(filterInfo, "range_pre", minMember.getId());
        setValue(filterInfo, "range_after", maxMember.getId());
        // "needTotal" is used by the column builders on this request.
        this.getPageCache().put("needTotal", "true");

        // "needTotal_change" is promoted to "needTotal" by dealQueryString on later search
        // requests.
        this.getPageCache().put("needTotal_change", "true");
    }

    /**
     * Returns the member with the lexicographically largest number, the later one on ties, or null
     * for an empty list.
     */
    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if (retMember == null) {
                retMember = member;
                continue;
            }
            String number = retMember.getNumber();
            // Uses "<=", so an equal number replaces the current pick.
            if (number.compareTo(member.getNumber()) <= 0) {
                retMember = member;
            }
        }
        return retMember;
    }
    
    /**
     * Adds the runtime query-panel fields before binding so the model values have controls to show
     * in.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // dynamic build filter panel
        Container container = (Container)this.getControl("querypanel");


        // A null mapping builds the panel without recording keys again.
        FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(null, getSchemeDimension());
        // Each built field needs this view before it can bind and raise events.
        List<Control> fieldEdits = flexPanelAp.buildRuntimeControl().getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }


    }

    /**
     * Blocks every operation when the scheme was deleted or the share was revoked, and replaces
     * the platform reset with clearing the panel F7 fields.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // check opens a tip page whose closing closes the form, so the operation is simply
        // cancelled here.
        if (check(null)) {
            args.setCancel(true);
            return;
        }

        // 重置
        Object source = args.getSource();
        // A Reset source means the platform's own reset, which is replaced here.
        if (source instanceof Reset) {
            // 取消平台默认实现
            args.setCancel(true);
            // 清空所有F7
            Set<String> allF7Keys = this.getAllF7Keys();
            // Every panel F7 field is cleared; range fields are not panel keys and keep their
            // values.
            allF7Keys.forEach(e -> this.getModel().setValue(e, null));

            // Removes the flag set by registerListener for reset loads.
            this.getPageCache().remove("isReset");
        }
    }



    /**
     * Attaches the search, click, F7 and toolbar listeners and rebuilds the runtime grid columns
     * on every request, since the columns exist only as runtime controls.
     */
    @Override
    public void registerListener(EventObject e) {
        // fieldEdit listener
        ReportFilter reportFilter = getControl("reportfilterap");
        // Search from the filter panel runs search(SearchEvent).
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);

        // A fresh set, so the range keys can be added without changing the mapping.
        Set<String> allF7Keys = this.getAllF7Keys();
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        // The range fields join the panel fields so beforeF7Select can limit their choices too.
        addF7SelectListener(this::beforeF7Select, allF7Keys.toArray(new String[0]));

        // toolbar listener
        addItemClickListeners("toolbarap");

        // dynamic row cell listener
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity1");
        //  self load need total
        if (this.isFilterSchemeLoadOp()) {
            // Marks a request with action "reset"; afterSetModelValue then reloads the grid for
            // the current path.
            this.getPageCache().put("isReset", "true");
        }
        // A null mapping builds controls without changing the cached keys.
        EntryAp dynamicEntryAp = getEntryAp(null, getSchemeDimension(), getSchemeColSettings(null));
        List<Control> fieldEdits = dynamicEntryAp.buildRuntimeControl().getItems();

        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            // Container columns hold nested controls that also need the view.
            if (fieldEdit instanceof Container) {
                Container container = (Container) fieldEdit;
                List<Control> items = container.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }
            }
        }


        // Clicks on a row-dimension cell expand or collapse that member; clicks on a clickable
        // data column open the linked record query.
        entryGrid.addCellClickListener(new CellClickListener() {
            // 点击行维度列时展开或收起子成员，点击可联查的列时打开查询分析页面
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                // Key of the column that was clicked.
                String fieldKey = cellClickEvent.getFieldKey();
                if ("0".equals(fieldKey)) {
                    return;
                }
                // Row index of the click; -1 is checked next.
                int rowIndex = cellClickEvent.getRow();
                // A row index of -1 means no data row was clicked.
                if (rowIndex == -1) {
                    return;
                }
                // Maps a display cell back to its hidden id column.
                String controlKey = fieldKey.replace("_text", "");
                // Only columns active in the current query are looked up.
                Map<String, String> colKeyMap = getCurColKeyMap();
                // Control keys of the row dimensions, in row-dimension order.
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(),
                        colKeyMap);
                // A key outside the row-dimension columns is treated as a data column.
                if (!rowDimControlKeys.contains(controlKey)){
                    String colKey = colKeyMap.get(controlKey);
                    if(StringUtils.isNotEmpty(colKey)) {
                        // A null type means the column is not one of the preset analysis column
                        // types.
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        String colMember;
                        // Strips the entry prefix and the "_" plus column-type suffix; the rest is
                        // looked up in colKeyMap to get the member passed on.
                        colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        // Only column types listed in canClickRows open the linked page.
                        if(preColType!=null && ExecAnalyseConstant.canClickRows.contains(preColType)){
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                }else {
                    // Row-dimension cells expand or collapse the member in that row.
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex);
                }
            }

            // Double clicks are ignored.
            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                return;
            }
        });

    }
	
	/**
	 * Expands or collapses the member behind a clicked row-dimension cell: the current query is
	 * narrowed to that row's members, plus the direct children of the clicked member when
	 * expanding, and the grid is rebuilt from it.
	 */
	private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex) {
		String showName = this.getModel().getValue(controlKey + "_text").toString();
		showName = showName.trim();
		
		// The "+" or "-" prefix of the display text decides the action; other text ends here.
		int type = getExpandOrShrinkType(showName);
		if(type == 0) {
			return;
		}
		
		Long modelId = getModelId();
		// Built from cached cumulative periods and month limits so the re-query matches the last
		// search.
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(modelId, getDataSetId(), getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());
		// Row dimension numbers in the same order as rowDimControlKeys, so index i refers to the
		// same dimension in both.
		List<String> rowDimKeys = getRowDimKeys();
		IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
		//判断行的 明细， 合计 情况， 拼接查询条件
		List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex);
		// Empty when any row cell is blank or the clicked member is a leaf.
		if(memberList.size() == 0) {
			return;
		}
		
		// Current query ranges, overwritten for each row dimension below.
		Map<String, List<String>> curQueryParam = getCache("curQueryParam", HashMap.class);
		// Type 1 is expand; -1 is collapse.
		boolean isExpand = (1 == type);
        // Position of the clicked dimension among the row dimensions.
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        //替换查询条件
		replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, dimIndex, isExpand);

		// Stored so loading more rows continues within this narrowed query.
		putCache("curQueryParam", curQueryParam);		
	    queryParameter.setQueryParam(curQueryParam);
		
        //展开月，需要重新计算期间范围 到当前点击行的月
        if(isExpand && rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
        	// Month limits may be absent, so a map is created and attached.
        	Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
        	if(maxMonthMap == null) {
        		maxMonthMap = new HashMap<>(16);
        		queryParameter.setMaxMonthMap(maxMonthMap);
        	}
    		// The budget period list was replaced a step earlier, so it holds the clicked period
    		// and its children.
    		List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
    		for(String bPeriod : bPeriods) {
    			// Each period's largest detail period becomes its month limit.
    			maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
    		}
    	}
      		
		//初始化行
		initRows(null, queryParameter, memberList, dimIndex, true, isExpand);
		// Only an expand adds a drill-path step; collapsing leaves the path.
		if(isExpand) {
			String dimKey = rowDimKeys.get(dimIndex);
			// The clicked member is looked up by its number in the clicked dimension.
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberList.get(dimIndex));
			Member iMember = Member.loadFormCache(member);
			updatePathPanel(iMember, dimKey, memberList, controlKey);
		}
	}
	
	/**
	 * Sets every row dimension's range to the row's member; on expand the clicked dimension also
	 * gets its direct children. Example: rows [Account, Entity], members ["A1","E1"], index 0
	 * gives Account → [A1, children of A1] and Entity → [E1].
	 */
	private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, List<String> memberList, int dimIndex, boolean isExpand) {
		for(int i = 0; i < rowDimKeys.size(); i++) {
			String rowDimKey = rowDimKeys.get(i);
			List<String> tmp = new ArrayList<>(16);
			String member = memberList.get(i);
			tmp.add(member);
			// Collapse keeps only the member itself for every dimension.
			if(dimIndex == i && isExpand) {
				//展开， 展开的维度 的查询条件是 选中成员的直接集合成员
				tmp.addAll(getDirectSortMember(modelCacheHelper, rowDimKey, member));
			}
			curQueryParam.put(rowDimKey, tmp);
		}
	}
	
	/**
	 * Returns 1 for a "+" prefix, -1 for "-", otherwise 0.
	 */
	private int getExpandOrShrinkType(String showName) {
		int type = 0;//1：展开  -1：收拢 0：非展开 收拢行
		if(showName.startsWith("+")) {
			//展开 点击行
			type = 1; 
		} else if(showName.startsWith("-")) {
			//折叠 点击行
			type = -1; 
		}
		return type;
	}
	
	/**
	 * Reads the hidden member id in each row-dimension column of the row and returns member
	 * numbers in row-dimension order; an empty list means the click cannot expand or collapse.
	 */
	private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, String controlKey, int rowIndex) {
		List<String> memberList = new ArrayList<>(16);
		for(int i = 0; i < rowDimControlKeys.size(); i++) {
			String rowDimControlKey = rowDimControlKeys.get(i);
			Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
			// A blank cell in any row-dimension column stops the action.
			if(value == null || StringUtils.isEmpty(value.toString()))
			{
				return new ArrayList<>(16);
			}

			String dimKey = rowDimKeys.get(i);
			// The hidden value is a member id and is converted to long for the cache lookup.
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, ConvertUtils.toLong(value));
			// Only the clicked column's member is checked for being a leaf.
			if(controlKey.equals(rowDimControlKey))
			{
				if(member.isLeaf())
				{
					//叶子节点 不需要展开或者折叠
					return new ArrayList<>(16);
				}
			}
			// Numbers are collected in row-dimension order, matching rowDimKeys.
			memberList.add(member.getNumber());
		}
		return memberList;
	}
	
	
	/**
	 * Handles clicks on drill-path labels: the default item reloads the initial query; another
	 * item drops the later path steps and reloads at that step.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String pathKey = ((Control)evt.getSource()).getKey();

		// Paging restarts so the reload begins at page 1.
		clearPageRowCache();
		// Cached cumulative periods and month limits keep the reload consistent with the last
		// search.
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());

		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		// The default item restores the full query from the last search.
		if(instance.isDefaultPathItem(pathKey)) {
			queryParameter.setQueryParam(getCache("initQueryParam", HashMap.class));
			initRows(null, queryParameter, null, 0, true, false);
			updateDefaultPathPanel();
			return;
		}

		// Current path from the page cache.
		List<PathItem> pathItems = getPathItems();
		int index = instance.getPathItemIndex(pathKey, pathItems);
		// Example: four items and a click on index 1 remove items 2 and 3.
		if(pathItems.size() > index + 1) {
			pathItems.subList(index + 1, pathItems.size()).clear();
		}
		// The truncated path is redrawn before the data reload.
		refreshPathPanel(pathItems);
		PathItem pathItem = pathItems.get(index);
		clickPathItem(queryParameter, pathItem);
		cachePathItems(pathItems);
	}
	
	/**
	 * Rebuilds the query for a path step from the last search's query, expanding the step's member
	 * in its dimension, and makes that the current query.
	 */
	private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {
		String dimKey = pathItem.getDimKey();
		List<String> rowDimKeys = getRowDimKeys();
		// Starts from the initial query rather than the current one, so earlier drill steps are
		// not carried over.
		Map<String, List<String>> queryParam = getCache("initQueryParam", HashMap.class);
		List<String> memberList = pathItem.getMemberList();
		int dimIndex = rowDimKeys.indexOf(dimKey);
		// Always expands, since each path step was created by an expand.
		replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(), rowDimKeys, memberList, dimIndex, true);
		queryParameter.setQueryParam(queryParam);
		putCache("curQueryParam", queryParam);
		//初始化行
		initRows(null, queryParameter, memberList, dimIndex, true, true);
	}

	/**
	 * Toolbar actions; every one except "close" first passes check().
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// A blocked check stops the action; check has already opened the tip page.
		if (check(itemKey))
			return;

		switch (itemKey) {
		case "btn_queryanalyse":
			openQueryAnalysePage(null, false);
			break;
		case "btn_savescheme":
			viewSchemePage();
			break;
		case "btn_enjoy":
			selectShareUsers();
			break;
		case "btn_shownumber0":
		case "btn_shownumber1":
		case "btn_shownumber2":
			// Suffix "0", "1" or "2" selects the MemberShowType.
			String showTypeNumber = itemKey.replace("btn_shownumber", "");
			// False when the type is unknown or already active, and then nothing is recorded.
			Boolean success = updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
			// Records the show type and relabels the button only after the rows were updated.
			if(success) {
				//记录当前选中的 成员显示类型
				setShowType(showTypeNumber);
				String show = ExecuteAnalyseUtil.getInstance().getMemberShowTypeShow(showTypeNumber);
				if(show != null) {
					updateBtnShow("btn_shownumber", show);
				}
			}
			break;
		case "btn_showemptyrow":
			// Only a real change re-queries the rows.
			if(!isShowEmpty()) {
				setShowEmpty(true);
				showEmptyRowStatusChange();
				updateBtnShow("btn_changeshowepmty", ExecuteAnalyseUtil.getInstance().getEmptyTypeShow(true));
			}
			break;
		case "btn_notshowemptyrow":
			if(isShowEmpty()) {
				setShowEmpty(false);
				showEmptyRowStatusChange();
				updateBtnShow("btn_changeshowepmty", ExecuteAnalyseUtil.getInstance().getEmptyTypeShow(false));
			}
			break;
		case "exportexcel":
			// Export needs rows in the grid.
			if(!this.existQueryData())
			{
				this.getView().showTipNotification(ResManager.loadKDString("未查询获得数据", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			else
			{
				DynamicObject curScheme = this.getCurScheme(null);
				String schemeName = curScheme.getString("name");
				
				// Export queries from page 1 with empty rows hidden, whatever the grid state.
				AnalyseQueryParameter queryParameter =new AnalyseQueryParameter(
						this.getModelId(),this.getDataSetId(),getCache("amountPeriods"
						, HashSet.class), getCache("maxMonthMap", HashMap.class), this.getRowDimKeys(), 1, false);
				
				// Adds only the column keys, scheme id and split flag; the export parameter takes
				// the rest.
				preDealExportParameter(queryParameter);
				
				// Exports the query of the last search, not a drilled subset.
				queryParameter.setQueryParam((Map<String, List<String>>)getCache("initQueryParam", HashMap.class));//当前的查询条件
				// Bundles the query with the scheme dimensions, cached period range, show type and
				// scheme name for the job.
				AnalyseExportParameter exportParameter =new AnalyseExportParameter(
						queryParameter,
						this.getSchemeDimension(),
						(Map<String, String>)getCache("periodRange", HashMap.class),
						this.getShowType(),schemeName);
				
				// The export runs as a background job; its result comes back through
				// closedCallBack with action "analyseExportData".
				JobFormInfo jobFormInfo = getJobFormInfo(exportParameter);
				// The callback name is the action id that closedCallBack switches on.
				jobFormInfo.setCloseCallBack(new CloseCallBack(this, "analyseExportData"));
				JobForm.dispatch(jobFormInfo, this.getView());
				break;
			}
		case "btn_unit0": //元
		case "btn_unit3": //千元
		case "btn_unit4": //万元
			// Suffix "0", "3" or "4"; values are converted before the new unit is stored, so the
			// conversion still sees the old unit.
			String unit = itemKey.replace("btn_unit", "");
			// Runs while the old unit is still cached.
			this.updateCurEntryEntityData(unit);
			this.setUnit(unit);
			break;
		case "btn_loadmore":
			// An empty path means no search has run yet.
			List<PathItem> pathItems = getPathItems();
			if(pathItems.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// No stored start row means every row was already loaded.
			if(StringUtils.isEmpty(getNextPageStartRow())) {
				getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// Any failure while loading is rethrown as a KDBizException carrying the original
			// message.
			try {
				loadMoreRows(pathItems);
			}catch(Exception ex) {
				throw new KDBizException(ex.getMessage());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a real-time background job running ExecAnalyseExportTask with the export parameters,
	 * stoppable and failure-notifying.
	 */
	private JobFormInfo getJobFormInfo(AnalyseExportParameter exportParameter)
	{
		JobInfo jobInfo = new JobInfo();
		
		String name = ResManager.loadResFormat("报表%1导出数据", "ExecuteAnalyseReportPlugin_32", "epm-eb-formplugin", exportParameter.getSchemeName());
		jobInfo.setName(name);
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.executeanalyse.ExecAnalyseExportTask");
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setCaption(name);
		jobInfo.setFailNotify(true);
		// 30*60*1000 ms, thirty minutes for the job itself.
		jobInfo.setTimeout(30*60*1000);
		jobInfo.setJobType(JobType.REALTIME);
		
		// Runs as the current user.
		jobInfo.setRunByUserId(UserUtils.getUserId());
		jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setParams(exportParameter.toMapValues());
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
	    jobFormInfo.setJobInfo(jobInfo);
	    // 20000 ms timeout for the progress form.
	    jobFormInfo.setTimeout(20000);
	    // Parent and root page ids tie the progress form to this page.
	    jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
	    jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
	    return jobFormInfo;
	}
	
	//按钮事件-切换隐藏空值 状态变更
	private void showEmptyRowStatusChange() {
		// Rebuilds the rows under the new empty-row setting from the query as it was before row
		// filtering, then resets the drill path.
		clearPageRowCache();//每次清除分页缓存
		//重新生成基础的行头，再按当前空值显示状态初始化行
		Map<String, List<String>> queryParam = getCache("baseQueryParam", HashMap.class);
		// An empty saved query means no search ran yet.
		if(queryParam.size() == 0) {
			return;
		}
		long dataSetId = getDataSetId();
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());
		// Dataset used for the data-existence checks in updateRowDims.
		List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(dataSetId)));
		// updateRowDims puts fresh member lists into the map, so the saved query is re-derived
		// under the new empty-row rule.
		updateRowDims(queryParam, queryParameter, datasets);
		putCache("initQueryParam", queryParam);
		putCache("curQueryParam", queryParam);
		// No data map is passed, so initRows uses its expand cache or queries again.
		initRows(null, queryParameter, null, 0, true, false);
		updateDefaultPathPanel();
	}
	
	/**
	 * Appends the next page of rows for the current query; when the path has more than the default
	 * item, the last step's members and dimension are used.
	 */
	private void loadMoreRows(List<PathItem> pathItems) {
		AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(), getCache("amountPeriods"
				, HashSet.class), getCache("maxMonthMap", HashMap.class), getRowDimKeys(), getPageIndex(), isShowEmpty());
		Map<String, List<String>> queryParam = getCache("curQueryParam", HashMap.class);
		queryParameter.setQueryParam(queryParam);
		List<String> memberList = null;
		int dimIndex = 0;
		// With only the default item the whole query is paged.
		if(pathItems.size() != 1) {
			PathItem pathItem = pathItems.get(pathItems.size() - 1);
			String dimKey = pathItem.getDimKey();
			memberList = pathItem.getMemberList();
			dimIndex = getRowDimKeys().indexOf(dimKey);
		}
		// clearAll false appends rows; collectInsertRowKey resumes from the cached start row.
		initRows(null, queryParameter, memberList, dimIndex, false, false);
	}
	
	/**
	 * True when the grid holds at least one row.
	 */
	private boolean existQueryData()
	{
		int rowCount = this.getModel().getEntryRowCount("entryentity1");
		if(rowCount==0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	//跳转 报表方案 页面
	private void viewSchemePage() {
		// Opens the scheme editor on a copy of the current scheme.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_execanalysescheme");

		DynamicObject curScheme = this.getCurScheme(null);
		
		// A new entity object receives the copied fields except number and name.
		DynamicObject scheme_copy =BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
		Set<String> ignoreKeys = new HashSet<>(16);
		ignoreKeys.add("number");
		ignoreKeys.add("name");
		DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);
		
		String number = curScheme.getString("number");
		// The suffix comes from getCopyIndex for this scheme number and model.
		String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number,"eb_execschemeentity",this.getModelId());
		
		// Number and name both get the same suffix.
		scheme_copy.set("number", number+indexStr);
		scheme_copy.set("name", this.scheme.getString("name")+indexStr);
		// The copy is never marked as preset.
		scheme_copy.set("ispreset", false);
		formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));
		List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
		formShowParameter.setCustomParam("schemeSettings",SerializationUtils.serializeToBase64(schemeColSettings));
		formShowParameter.setCustomParam("busModel",getDataSetId());
		formShowParameter.setCustomParam("model", this.getModelId());
		// The new-app flag is passed on so the editor opens in the same mode.
		if (NewEbAppUtil.isNewEbApp(this.getView())) {
			formShowParameter.setCustomParam("newEbForm", "true");
		}
		// addSpecialParam is inherited; it adds its parameters before the form opens.
		addSpecialParam(formShowParameter);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
		this.getView().showForm(formShowParameter);
	}

	
	//跳转 关联执情况查询 页面
	private void openQueryAnalysePage(String colMember, boolean needReplace) {
		//获取选中的行 生成对应的 维度 成员
		EntryGrid entryGrid = this.getControl("entryentity1");
		// At least one grid row must be selected.
		if(entryGrid.getSelectRows().length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。", "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
			return;
		}

		// Starts from the panel's id ranges.
		Map<String, List<Long>> queryDimRange = getQueryDimRange();
		//设置 默认的 月份 和 数据版本
		if(needReplace) {
			// Column clicks narrow the range to the clicked column member or the cumulative
			// periods.
			replaceDimRange(queryDimRange, colMember);
		}
		// Row dimensions are replaced by the members of the selected rows.
		rebuildRowDimensionRange(queryDimRange, entryGrid.getSelectRows());
		
		//跳转执行金额联查 执行记录页面 
		FormShowParameter formShowParameter = new ReportShowParameter();
        // The "_nbg" variant is used in the new app or for new-app models.
        String formId = "eb_relexecuterecord";
        formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("dataset", getDataSetId());
        
        formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));
        
        // Either the current view being in the new app or the model being a new-app model selects
        // the variant.
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(getModelId())) {
        	formShowParameter.setCustomParam("newEbForm", "true");
        	formId = formId + "_nbg";
        }

        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_relexecuterecord"));

		// Opened in a new main tab; closing it returns through the "eb_relexecuterecord" callback.
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 联查时 替换 列维度 或 预算期间维度 的成员范围
	 * */
	private void replaceDimRange(Map<String, List<Long>> queryDimRange, String colMember)
	{
		// Member numbers are resolved to ids through this model cache.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		// A given column member replaces the first column dimension's range with that one member.
		if(StringUtils.isNotEmpty(colMember)) {
			Dimension dimension = getSchemeDimension().getColDimensions().get(0);
    		replaceFixMembers(modelCacheHelper, dimension.getNumber(), queryDimRange, colMember);
    	} else {
    		Set<String> amountRange = this.getCache("amountPeriods", HashSet.class);
    		// Without one, the budget period range becomes the cached cumulative periods.
    		replaceFixMembers(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(),  queryDimRange, amountRange.toArray(new String[0]));
    	}
	}
	
	/**
	 * Resolves member numbers to ids in one dimension and replaces its range; each number must
	 * exist in the cache.
	 */
	private void replaceFixMembers(IModelCacheHelper modelCacheHelper, String dimKey, Map<String, List<Long>> queryDimRange, String... members) {
		List<Long> memberIds = new ArrayList<>(16);
		for(String memberNumber : members) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, memberNumber);
			// The member's id is what goes into the range.
			memberIds.add(member.getId());
		}
		// The dimension's previous range is replaced, not merged.
		queryDimRange.put(dimKey, memberIds);
	}

	
	
    
    /**
     * 重新构造行维度的map
     * @param queryDimRange 行维度编码与选中行成员ID列表的映射
     * @param selectRows 选中的行
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
    	// Every row dimension of the scheme is replaced, whether or not the grid has a column for
    	// it.
    	List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();
    	for (Dimension dimension : rowDimensions) {
    		// 行维度编码
    		String number = dimension.getNumber();
    		// Ids of all selected rows for this dimension, in selection order.
    		List<Long> memberIds = new ArrayList<>();
    		
    		// 循环每个选中的行，获取成员
    		for (int selectRow : selectRows) {
    			// 当前行数据
    			DynamicObject rowEntry = getModel().getEntryRowEntity("entryentity1", selectRow);
    			// 行维度所在实体的成员字段名称，如：entryentity_account
    			String key = "entryentity_" + number.toLowerCase();
    			// The row's type is checked for the column key first, so a missing column is
    			// skipped.
    			DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
    			if (properties != null && properties.containsKey(key)) {
    				// A null cell value leaves the id at 0.
    				long memberId = 0;
    				String memberJson = rowEntry.getString(key);
    				if (memberJson != null) {
    					// parseLong throws when the cell does not hold a numeric id.
    					memberId = Long.parseLong(memberJson);
    				}
    				// Zero ids are left out, so rows without a member add nothing.
    				if (IDUtils.isNotEmptyLong(memberId)) {
    					memberIds.add(memberId);
    				}
    			}
    		}
    		// A dimension with no ids still gets an empty list.
    		queryDimRange.put(number, memberIds);
    	}
    }
    
    /**
     * 获取界面的维度范围
     * @return 维度key与成员ID列表的映射
     */
    private Map<String, List<Long>> getQueryDimRange() {
    	// The panel key mapping pairs each panel control with its dimension.
    	DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
    	// 界面控件key和维度key的映射
    	Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
    	// Maps dimension numbers to member ids.
    	Map<String, List<Long>> queryInfo = new HashMap<>(16);
    	for (Map.Entry<String, String> param : queryParam.entrySet()) {
    		// panel控件key
    		String controlKey = param.getKey();
    		// 获取模型维度key
    		String dimKey = param.getValue();
    		Object value = ExecuteAnalyseReportPlugin.this.getModel().getValue(controlKey);
    		// Multi-select fields give id lists; an empty selection gives an empty list.
    		if (value instanceof DynamicObjectCollection) {
    			DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
    			// Empty selections still produce an entry, so the key is present.
    			if (dimMembers.size() == 0) {
    				// 为空的时候
    				queryInfo.put(dimKey, new ArrayList<>());
    			} else {
    				// 存放维度key=成员ID列表
    				List<Long> dimMemberNums = dimMembers.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toList());
    				queryInfo.put(dimKey, dimMemberNums);
    			}
    		} else if (value instanceof DynamicObject) {
    			DynamicObject dimMember = (DynamicObject) value;
    			// Single-select fields give a one-element list; fields holding null are left out
    			// of the map.
    			queryInfo.put(dimKey, Collections.singletonList(dimMember.getLong("id")));
    		}
    	}
    	return queryInfo;
    }
    
    /**
     * @description 更新当前查询可见行的单位
     * 
     * @param unit 目标单位
     */
    private void updateCurEntryEntityData(String unit) {
    	// Converts the shown figures in place for a new unit on background threads, then refreshes
    	// the grid; a null or unchanged unit does nothing.
    	if (unit == null) {
    		return;
    	}
    	// parseInt of the button suffix.
    	int toUnit = Integer.parseInt(unit);
    	int curUnit = getUnit();
    	
    	if (toUnit == curUnit) {
    		return;
    	}
    	Map<String, String> colKeys = getCurColKeyMap();
    	IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
    	Map<Long, SchemeColSetting> colSettingMap = getSchemeColSettingMap();
    	int rowCount = getModel().getEntryRowCount("entryentity1");
    	// Example: from 0 to 4 gives -4.
    	int unitChange = curUnit - toUnit;
    	
    	// Rows are handled in groups of 5000: 12000 rows give groupSize 2 plus a remainder, so
    	// three groups.
    	int groupSize = rowCount / 5000;
    	int retainSize = rowCount % 5000;
    	// 整除时不存在余数分组
    	if (retainSize == 0) {
    		// Exact multiples have no partial group: 10000 rows give 2 groups; 0 rows give a latch
    		// count of 0.
    		groupSize --;
    	}
    	
    	// One count per group; the main thread waits for all.
    	final CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
    	// The threads write into the grid rows through the view.
    	ExecAnalyseThreadService.getInstance().createUpdateRowUnitProcessThread(getView(), countDownLatch, modelCacheHelper, colKeys, colSettingMap, unitChange, rowCount, groupSize, 5000);
    	
    	boolean isNotTimeOut;
    	try {
    		// Waits up to ten minutes; on timeout the grid is still refreshed with whatever was
    		// converted.
    		isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
    	} catch (InterruptedException e) {
    		throw new KDBizException(e.getMessage());
    	}
    	// A timeout is only logged.
    	if (!isNotTimeOut) {
    		log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowUnitProcessTask is timeout"); 
    	}
    	// The entry cache must be refreshed for the thread-written values to reach the client.
    	DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");	
		getModel().updateEntryCache(entity);
		getView().updateView("entryentity1");
		
		// Highlights the button matching the new unit.
		ReportHelper.refreshBtnUnitStyle(toUnit, getView(), "btn_unit");
    }
    
    /**
     * Keyed by setting id; two settings with the same id make Collectors.toMap throw an
     * IllegalStateException.
     */
    private Map<Long, SchemeColSetting> getSchemeColSettingMap() {
    	List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);
		// Each setting is its own map value.
		return schemeColSettings.stream().collect(Collectors.toMap(SchemeColSetting::getId, e -> e));
    }

    /**
     * 切换行显示方式
     * @param showType 显示方式
     */
    private Boolean updateCurEntryEntityMembers(MemberShowType showType) {
    	// Switches how row members are displayed, using the same 5000-row grouping as the unit
    	// change; returns false when the type is null or already active.
    	if (showType == null) {
    		return false;
    	}
    	// Current type from the view; equal types end here.
    	MemberShowType curShowType = getShowType();
    	if (showType == curShowType) {
    		return false;
    	}

    	// 行维度key与控件key的映射
    	Map<String, String> rowDimKeyMap = AnalyseBudgetQueryService.getInstance().getRowDimControlKeyMap(getRowDimKeys(), getCurColKeyMap());
    	// Row count drives the group sizing.
    	int rowCount = getModel().getEntryRowCount("entryentity1");
    	int groupSize = rowCount / 5000;
    	int retainSize = rowCount % 5000;
    	// 整除时不存在余数分组
    	if (retainSize == 0) {
    		groupSize --;
    	}
    	
    	// One latch count per group.
    	final CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
    	// The threads receive both the current and target show type.
    	ExecAnalyseThreadService.getInstance().createUpdateRowShowTypeProcessThread(getView(), ModelCacheContext.getOrCreate(getModelId()), countDownLatch, 
    			rowDimKeyMap, curShowType, showType, rowCount, groupSize, 5000);
    	
    	boolean isNotTimeOut;
    	try {
    		// Ten-minute wait; a timeout is only logged.
    		isNotTimeOut = countDownLatch.await(10, TimeUnit.MINUTES);
    	} catch (InterruptedException e) {
    		throw new KDBizException(e.getMessage());
    	}
    	if (!isNotTimeOut) {
    		log.info("ExecuteAnalyseReportPlugin --- executing UpdateRowShowTypeProcessTask is timeout"); 
    	}
    	DynamicObjectCollection entity = getModel().getEntryEntity("entryentity1");	
		getModel().updateEntryCache(entity);
		getView().updateView("entryentity1");
		return true;
    }
    
    /**
     * 获取界面所有F7控件的key集合
     * @return F7控件key集合
     */
    private Set<String> getAllF7Keys() {
    	// A fresh mutable set holding every panel control key.
    	Set<String> allF7Keys = new HashSet<>(16);
    	
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 界面控件key和维度key的映射
    	Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
    	// Only the panel keys are included; registerListener adds the range keys itself.
    	allF7Keys.addAll(queryParam.keySet());
    	return allF7Keys;
    }
    
    /**
     * Runs the query: validates panel values, computes cumulative periods, clears old cached data,
     * rebuilds columns and row members, then queries and fills the grid and resets the drill path.
     */
    @Override
    public void search(SearchEvent event) {
    	// check also opens a tip page when blocked.
    	if (check(null)) {
    		return;
    	}
    	    	
    	long dataSetId = getDataSetId();
    	
    	// The three-argument constructor; the other values are set later.
    	AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), dataSetId, isShowEmpty());

    	// 错误的维度范围
    	List<String> errDimInput = new ArrayList<>(16);
    	// 获取页面输入参数信息
    	Map<String, List<String>> queryParam = getQueryDimRange(errDimInput, queryParameter);
    	// Any empty, root-only or unpermitted dimension stops the search.
    	if (errDimInput.size() != 0) {
    		// Names are joined so "Account" and "Entity" appear as "Account]、[Entity" inside the
    		// brackets.
    		getView().showTipNotification(ResManager.loadResFormat("维度[%1]不能为空或含有根成员或成员无权，请重新选择", "ExecuteAnalyseReportPlugin_9", "epm-eb-formplugin", String.join("]、[", errDimInput)));
    		return;
    	}
    	
    	// Saved before updateRowDims changes the row members, so showEmptyRowStatusChange can
    	// start again from this.
    	putCache("baseQueryParam", queryParam);
		
		// 获取余额时点
		getAmountPeriods(queryParameter);
		
		// 把最大月份存入缓存
		putCache("maxMonthMap", queryParameter.getMaxMonthMap());
		
    	// 清除上次查询的数据
    	clearCacheAnalyseData();

    	// 更新报表分录
    	updateGridColumns();
    	
    	// 数据集对象
    	List<Dataset> datasets = Collections.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(Long.valueOf(dataSetId))));
    	
    	// 更新行维度
		updateRowDims(queryParam, queryParameter, datasets);
    	
    	// 当前查询参数信息
    	putCache("initQueryParam", queryParam);
		// Both the initial and current query start as the same map; drilling changes only the
		// current one.
		putCache("curQueryParam", queryParam);
		
		// Must follow updateGridColumns, since preDealParameter reads the rebuilt column keys.
		Map<String, Object[]> analyseDataMap = getAnalyseDataMap(queryParameter, datasets);	

    	// With clearAll true, initRows replaces every row.
    	initRows(analyseDataMap, queryParameter, null, 0, true, false);

    	// 更新钻取路径
    	updateDefaultPathPanel();
	}

    /**
     * 获取分析数据map
     * @param queryParameter 查询参数
     * @param datasets 数据集
     * @return 分析数据map
     */
	private Map<String, Object[]> getAnalyseDataMap(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
		// Map of row keys to column values, or empty when some dimension has no members left.
		Map<String, Object[]> analyseDataMap;
    	// Query service for analysis data.
    	AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
    	
    	// 方案维度
    	SchemeDimension schemeDimension = getSchemeDimension();
    	
    	// 存在数据的成员，需要剔除无数据的成员
    	filterExistData(queryParameter.getQueryParam(), schemeDimension.getPageDimensions(), queryParameter.getModelCacheHelper(), datasets);
    	// Page and column member lists are reduced in place to members holding data.
    	filterExistData(queryParameter.getQueryParam(), schemeDimension.getColDimensions(), queryParameter.getModelCacheHelper(), datasets);
    			
		// Must run before filterRangeData, which reads the column dimension key set here.
		preDealParameter(schemeDimension, queryParameter);
		
		// 过滤余额时点上数据
		filterRangeData(queryParameter, datasets);
		
		// Any dimension with no remaining members skips the OLAP query.
		if (!instance.isAllDimExistMember(queryParameter.getQueryParam())) {
			analyseDataMap = new HashMap<>(16);
		} else {
			List<Object[]> analyseData;
			try {
				// Exceptions are logged and rethrown as KDBizException.
				analyseData = instance.getAnalyseData(queryParameter);
			} catch (Exception ex) {
				String errMessage = ex.getMessage();
				// An OLAP error ending with "#ComputingContext100" is shown as a request to narrow
				// the range.
				if (ex instanceof OlapServerRuntimeException && errMessage.endsWith("#ComputingContext100")) {
		    		errMessage = ResManager.loadKDString("查询的数据范围过大，请缩小范围后再尝试。", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", new Object[0]);
		    	}
				log.error(ex);
				throw new KDBizException(errMessage);
			}
			// Keyed per row, with one value per column.
			analyseDataMap = instance.convertMap(analyseData, queryParameter);
		}
		
		return analyseDataMap;
	}
	
	/**
	 * 过滤余额时点的数据范围
	 * @param queryParameter 查询参数
	 * @param datasets 数据集
	 */
	private void filterRangeData(AnalyseQueryParameter queryParameter, List<Dataset> datasets) {
		// A null set skips the filter.
		Set<String> amountPeriods = queryParameter.getAmountPeriods();
		if (amountPeriods == null) {
			return;
		}
		// Only cumulative periods that hold data in the column dimension remain.
		Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(queryParameter.getModelCacheHelper().getModelobj(), datasets, queryParameter.getColDimKey(), amountPeriods);
		queryParameter.setAmountPeriods(existDataMember);
	}
	
	/**
	 * 查询前的参数预处理
	 * 
	 * @param schemeDimension 方案维度
	 * @param queryParameter 查询参数
	 */
	private void preDealParameter(SchemeDimension schemeDimension, AnalyseQueryParameter queryParameter) {
		// Row, page and column dimension numbers in scheme order.
		List<String> rowDimKeys = schemeDimension.getRowDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
		List<String> pageDimKeys = schemeDimension.getPageDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
		List<String> colDimKeys = schemeDimension.getColDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList());
		
		queryParameter.setRowDimKeys(rowDimKeys);
		queryParameter.setPageDimKeys(pageDimKeys);
		// Only the first column dimension is queried.
		queryParameter.setColDimKey(colDimKeys.get(0));
		// The start row and page index let the service resume paging.
		queryParameter.setNextPageStartRow(getNextPageStartRow());
		queryParameter.setPageIndex(getPageIndex());
		
		// Only the current columns are queried.
		Map<String, String> curColKeyMap = getCurColKeyMap();
		queryParameter.setColKeys(curColKeyMap);
		queryParameter.setSchemeId(getSchemeId());
		// Business model derived from the dataset.
		queryParameter.setBizModelId(queryParameter.getModelCacheHelper().getBusModelByDataSet(queryParameter.getDatasetId()));

		// Column order matches the value arrays.
		queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		
		// Groups the column types for the service.
		AnalyseColTypeGroup analyseColTypeGroup = AnalyseBudgetQueryService.getInstance().classifyAnalyseColType(queryParameter);
		queryParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
		
		// 行维度控件key，如：["entryentity_account","entryentity_entity"]
		queryParameter.setRowDimControlKeys(AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, curColKeyMap));
		// 是否拆分查询
		Boolean needSplit = (Boolean) getValue("splitquery", null);
		// The "splitquery" value is passed on as is.
		queryParameter.setNeedSplit(needSplit);
	}
	
	/**
	 * 导出前的参数预处理
	 * 
	 * @param queryParameter 查询参数
	 */
	private void preDealExportParameter(AnalyseQueryParameter queryParameter) {
		// 当前查询参数的列key
		Map<String, String> curColKeyMap = getCurColKeyMap();

		// Export sets only the column keys, scheme id and split flag.
		queryParameter.setColKeys(curColKeyMap);
		queryParameter.setSchemeId(getSchemeId());
		queryParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		// 是否拆分查询
		Boolean needSplit = (Boolean) getValue("splitquery", null);
		// The split flag is taken as is from the same field search uses.
		queryParameter.setNeedSplit(needSplit);
	}
	
	/**
	 * 分页下一次的开始行
	 * 
	 * @return 缓存的开始行
	 */
	private String getNextPageStartRow() {
		// Holds the "!"-joined member numbers of the first row of the next page, or null when no
		// page remains.
		return getPageCache().get("nextPageStartRow");
	}
	
	/**
	 * 缓存分页下一次的开始行
	 * 
	 * @param nextPageStartRow 开始行
	 */
	private void cacheNextPageStartRow(String nextPageStartRow) {
		// Set when a page reaches 10000 rows.
		getPageCache().put("nextPageStartRow", nextPageStartRow);
	}
	
	/**
	 * 页码加一
	 */
	private void increasePageIndex() {
		// "1" becomes "2"; getExpandKey uses the index so each page's data is cached apart.
		int index = getPageIndex();
		IPageCache pageCache = getPageCache();
		// Pre-increment, so the stored value is the next page number.
		pageCache.put("pageIndex", String.valueOf(++ index));
	}

	/**
	 * 获取当前页
	 * 
	 * @return 当前页码，默认为1
	 */
	private int getPageIndex() {
		// Defaults to page 1 when nothing is cached.
		int index = 1;
		String pageIndex = getPageCache().get("pageIndex");
		// A stored page index, when present, replaces the default 1.
		if (StringUtils.isNotEmpty(pageIndex)) {
			index = Integer.parseInt(pageIndex);
		}
		return index;
	}
	
    /**
     * Reduces each given dimension's member list in place to members with data.
     */
    private void filterExistData(Map<String, List<String>> queryParam, List<Dimension> pageDimensions, IModelCacheHelper modelCacheHelper, List<Dataset> datasets) {
    	for (Dimension pageDimension : pageDimensions) {
    		String number = pageDimension.getNumber();
    		List<String> memberList = queryParam.get(number);
    		// Members holding data for this dimension.
    		Set<String> existMembers = getExistDataMembers(modelCacheHelper, datasets, memberList, number);
    		
    		// Mutates the list inside queryParam.
    		memberList.retainAll(existMembers);
    	}
	}
    
    /**
     * 页面、列存在数据的成员
     * @param modelCacheHelper 模型缓存
     * @param datasets 数据集
     * @param memberList 选中的成员编码
     * @param dimNumber 维度编码
     * @return 存在数据的成员编码
     */
    private Set<String> getExistDataMembers(IModelCacheHelper modelCacheHelper, List<Dataset> datasets, List<String> memberList, String dimNumber) {
    	// Model object needed by the OLAP checks.
    	Model model = modelCacheHelper.getModelobj();
    	Set<String> existDataMembers = new HashSet<>(16);
    	
    	// 选中成员为空的时候
    	if (memberList.size() == 0) {
			// An empty selection has nothing to check.
			return existDataMembers;
		}
    	
    	// 明细成员
		Set<String> detailMembers = new HashSet<>(16);
    	// Leaves are collected for one batched check; parents are checked one by one.
    	for (String memberNumber : memberList) {   		
    		kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber,memberNumber);
    		
			// Leaf members are checked together after the loop.
			if (member.isLeaf()) {
				// 明细成员统一在循环后查询有无数据
				detailMembers.add(member.getNumber());
			} else {
				// 父成员
				List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember(dimNumber,
						memberNumber, RangeEnum.ALL_DETAIL.getIndex());
				// A parent counts when any of its detail descendants holds data.
				Set<String> collect = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
				// One OLAP check per parent over all its detail numbers.
				if (ShrekOlapServiceHelper.existCubeData(model, datasets, dimNumber, collect)) {
					existDataMembers.add(memberNumber);
				}
    		}
    	}
    	// Leaves are checked in a single call.
    	if (detailMembers.size() != 0) {
    		// Adds the leaf numbers that hold data to the result.
    		existDataMembers.addAll(ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, detailMembers));
    	}
    	return existDataMembers;
    }
    
    /**
     * 获取钻取路径信息
     * 
     * @return 钻取路径
     */
    private List<PathItem> getPathItems() {
    	// The path is stored Base64-serialised.
    	String pathItems = getPageCache().get("pathItems");
    	if (pathItems != null) {
    		// Deserialised back to the stored list of path items.
    		return (List<PathItem>) SerializationUtils.deSerializeFromBase64(pathItems);
    	}
    	// An empty list when nothing is cached.
    	return new ArrayList<>(16);
    }
    
    /**
     * 缓存钻取路径信息
     * @param pathItems 钻取路径
     */
    private void cachePathItems(List<PathItem> pathItems) {
    	// Replaces the whole stored path.
    	getPageCache().put("pathItems", SerializationUtils.serializeToBase64(pathItems));
    }
    
    /**
     * 更新默认的钻取路径面板
     */
    private void updateDefaultPathPanel() {
    	// Resets the path to the single default item.
    	ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
    	List<PathItem> pathItems = new ArrayList<>(16);
    	// After this, click treats the only item as the default.
    	pathItems.add(instance.createDefaultPathItem());
    	cachePathItems(pathItems);
    	refreshPathPanel(pathItems);
	}
    
    /**
     * 更新钻取路径面板
     * @param member 钻取成员
     * @param dimKey 钻取维度编码
     * @param memberList 历史页面维度成员列表
     * @param controlKey 控件key
     */
    private void updatePathPanel(Member member, String dimKey, List<String> memberList, String controlKey) {
    	// Appends a drill step for an expanded member unless it equals the last step.
    	ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
    	List<PathItem> pathItems = getPathItems();
    	int size = pathItems.size();
    	
    	// 默认为空，插入默认展示
    	if (size == 0) {
    		// An empty path starts with the default item instead of the member.
    		pathItems.add(instance.createDefaultPathItem());
    	} else {
    		String number = member.getNumber();
        	// Last step compared with the new member at depth size-1.
        	PathItem lastPathItem = pathItems.get(size - 1);
        	// 与最后一级路径一致时无需钻取
        	if (instance.isPathItemEquals(lastPathItem, number, size - 1)) {
        		// Repeat expands of the same member add nothing.
        		return;
        	}
        	// 新增路径
        	pathItems.add(instance.createPathItem(member, dimKey, memberList, controlKey, size));
    	}
    	// Stored and redrawn together.
    	cachePathItems(pathItems);
    	refreshPathPanel(pathItems);
    }
        
    /**
     * 刷新钻取路径面板
     * @param pathItems 钻取路径
     */
    private void refreshPathPanel(List<PathItem> pathItems) {
    	// The panel is rebuilt from scratch each time.
    	FlexPanelAp flexPanelAp = new FlexPanelAp();
    	flexPanelAp.setKey("pathpanel");
    	flexPanelAp.setId("pathpanel");
    	int size = pathItems.size();
    	// Labels read left to right, joined by ">>".
    	for (int i = 0; i < size; i ++) {
    		PathItem pathItem = pathItems.get(i);
    		LabelAp labelAp = new LabelAp();
    		labelAp.setKey(pathItem.getKey());
    		labelAp.setName(new LocaleString(pathItem.getName()));
    		// Every label except the last is clickable and blue; the last is the current level.
    		if (i != size - 1) {
    			labelAp.setClickable(true);
    			labelAp.setForeColor("blue");
    		}
    		// Separators come before every label but the first.
    		if (i != 0) {
    			LabelAp labelSignAp = new LabelAp();
	    		labelSignAp.setName(new LocaleString(">>"));
	    		// The separator key is the label key plus "_sign".
	    		labelSignAp.setKey(labelAp.getKey() + "_sign");
    			flexPanelAp.getItems().add(labelSignAp);
    		}
    		flexPanelAp.getItems().add(labelAp);
    	}
    	// Sends the new panel metadata to the client.
    	getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }
    
    /*
     * 查询按钮点击后，清除上次查询数据
     */
    private void clearCacheAnalyseData() {
    	// Clears cached expand data and paging markers before a new search.
    	clearExpandDataCache();
    	clearPageRowCache();
    }
    
    /*
     * 清除展开数据
     */
    private void clearExpandDataCache() {
    	// Keys are stored "&"-joined.
    	String cachedExpandKeys = getCachedExpandKeys();
    	if (cachedExpandKeys == null) {
    		return;
    	}
    	// Each key names one cached data map.
    	String[] cachedExpandKeyArray = cachedExpandKeys.split("&");
    	for(String cachedExpandKey : cachedExpandKeyArray) {
    		// Each big object is removed.
    		getPageCache().removeBigObject(cachedExpandKey);
    	}
    	// The key list is removed last.
    	getPageCache().remove("expandKeys");
    }
    
    /*
     * 清除小页缓存
     */
    private void clearPageRowCache() {
    	// Removes the start row and page index so paging starts at page 1.
    	getPageCache().remove("nextPageStartRow");
    	getPageCache().remove("pageIndex");
    }

	/** 执行分析中展开的数据 */
	private static final String CACHE_EXPAND_KEYS = "expandKeys";

	/**
	 * 获取展开分析数据  避免重复查询
	 */
	private Map<String, Object[]> getAnalyseExpandDataMap(String expandKey) {
		// Looks up the data cached under this key.
		String analyseDataJson = getPageCache().getBigObject(expandKey);
		if (StringUtils.isNotEmpty(analyseDataJson)) {
			// Parsed back to a map of row keys to value arrays.
			return ObjectSerialUtil.parseObject(analyseDataJson, new TypeReference<Map<String, Object[]>>() {
			}, new Feature[0]);
		}
		// Null means nothing cached.
		return null;
	}

	/**
	 * 缓存展开的分析数据
	 */
	private void cacheAnalyseExpandDataMap(Map<String, Object[]> analyseExpandData, String expandKey) {
		//valueMap数据较大，缓存对象时转JSON
		this.getPageCache()
				.putBigObject(expandKey,
						kd.bos.dataentity.serialization.SerializationUtils.toJsonString(analyseExpandData));
		// Registers the key so clearExpandDataCache can remove it later.
		this.cacheExpandKeys(expandKey);
	}

	/**
	 * 缓存展开的分析数据的索引值
	 */
	private void cacheExpandKeys(String expandKey) {
		// Existing keys, if any.
		String expandKeys = this.getCachedExpandKeys();
		if (StringUtils.isNotEmpty(expandKeys)) {
			expandKeys += "&" + expandKey;
		} else {
			expandKeys = expandKey;
		}
		// Example result: "all!1&A1!E1!0!1".
		this.getPageCache().put(CACHE_EXPAND_KEYS, expandKeys);
	}

	/**
	 * 获取展开分析数据索引值
	 */
	private String getCachedExpandKeys() {
		// Null when nothing is cached.
		return this.getPageCache().get(CACHE_EXPAND_KEYS);
	}

	/**
	 * 更新行维度成员
	 *
	 * @param queryParam     维度取值范围
	 * @param queryParameter 查询参数
	 */
	private void updateRowDims(Map<String, List<String>> queryParam, AnalyseQueryParameter queryParameter,
			List<Dataset> datasets) {
		// Only row dimensions are rewritten.
		List<Dimension> rowDimensions = getSchemeDimension().getRowDimensions();

		for (Dimension rowDimension : rowDimensions) {
			String number = rowDimension.getNumber();

			// Members chosen in the panel for this row dimension.
			List<String> options = queryParam.get(number);
			//保留一级父节点维度成员
			List<String> queryNumbers = retainParents(options, number, queryParameter.getModelCacheHelper());

			//设置不展示数据而未空为True时，排除对应维度下无数据的记录
			if (!queryParameter.isShowEmpty()) {
				// 获取当前维度数据集下存在数据的记录
				Set<String> existDataMembers = getExistDataMembers(queryParameter.getModelCacheHelper(), datasets,
						queryNumbers, number);
				//删除无数据的维度成员
				queryNumbers.retainAll(existDataMembers);
			}
			// The reduced list replaces the dimension's entry.
			queryParam.put(number, queryNumbers);
		}
		// The parameter now points to the same map.
		queryParameter.setQueryParam(queryParam);
	}

	/**
	 * 保留一级父节点维度成员
	 *
	 * @param options          表单范围设置的维度成员范围
	 * @param dimKey           维度编码
	 * @param modelCacheHelper modelCacheHelper
	 * @return 保留的成员编码集合
	 */
	private List<String> retainParents(List<String> options, String dimKey, IModelCacheHelper modelCacheHelper) {
		// Reduces the chosen members to those without a chosen ancestor, using "!"-joined long
		// numbers. Example: "A" and "A!A1" keep only "A".
		List<String> dimNumbers = new ArrayList<>(16);
		Map<String, String> numberMap = new HashMap<>(16);

		// Each option must exist in the cache for its long number.
		for (String option : options) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, option);
			String memberLongNumber = member.getLongNumber();

			// Skips descendants of kept members; ancestors found later replace their descendants.
			if (containParent(dimNumbers, memberLongNumber)) {
				continue;
			}

			dimNumbers.add(memberLongNumber);
			numberMap.put(memberLongNumber, member.getNumber());
		}

		// Long numbers map back to member numbers in kept order.
		return dimNumbers.stream().map(numberMap::get).collect(Collectors.toList());
	}

	/**
	 * 判断是否存在父节点
	 */
	private boolean containParent(List<String> dimNumbers, String number) {
		// True when number equals or descends from a listed entry; otherwise removes listed
		// descendants of number and returns false.
		List<String> toRemoveMembers = new ArrayList<>(16);

		for (String dimNumber : dimNumbers) {
			// An identical entry is a duplicate.
			if (dimNumber.equals(number)) {
				return true;
			} else {
				// number lies below this entry.
				if (checkLongNumberContain(number, dimNumber)) {
					return true;
				} else if (checkLongNumberContain(dimNumber, number)) {
					// This entry lies below number and is removed after the loop.
					toRemoveMembers.add(dimNumber);
				}
			}
		}
		// Removed after the loop to avoid changing the list during iteration.
		toRemoveMembers.forEach(dimNumbers::remove);
		return false;
	}

	/**
	 * 检查父节点是否包含子节点
	 */
	private boolean checkLongNumberContain(String compareFrom, String compareTo) {
		// Example: "A!A1" against "A" leaves "!A1", a descendant; "A1" against "A" leaves "1", not
		// one.
		if (compareFrom.contains(compareTo)) {
			String replace = compareFrom.replace(compareTo, "");
			// Only a remainder starting with the separator counts as a descendant.
			return replace.startsWith("!");
		}
		return false;
	}

	/**
	 * 收集需要填充值的entryKey
	 */
	public void collectInsertRowKey(List<String> insertEntryValues, Set<String> dataKeys,
			AnalyseQueryParameter queryParameter, String[] curRange, int dimSize) {
		//维度ID集合
		List<String> rowDimKeys = queryParameter.getRowDimKeys();
		//除最后一纬度外的维度数量
		int size = rowDimKeys.size() - 1;
		//当前维度ID
		String dimKey = rowDimKeys.get(dimSize);
		//维度从上往下汇集集合
		List<String> memberList = queryParameter.getQueryParam().get(dimKey);
		//是否存在当前维度下的从头展开数据
		boolean isMatch = false;
		//第一次进来需要分配当前范围集合
		if (curRange == null) {
			// Recursively builds row keys as the cartesian product of row-dimension members,
			// "!"-joined, stopping at 10000. Example: [A,B] × [X,Y] gives "A!X", "A!Y", "B!X",
			// "B!Y". The top call passes null, and one array is shared across depths.
			curRange = new String[rowDimKeys.size()];
		}
		//上次的范围开始点
		String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
		// 临时存储当前rowKey拼接对象
		StringBuilder tmpRange = new StringBuilder();
		// Members are visited in query order, so row order follows the query lists.
		for (String memberNumber : memberList) {
			//  是否有断点续加载信息  && !isMatch 第一次需要定位相应范围槽点
			if (nextPageStartRowMembers != null && !isMatch) {
				//同外层的维度成员
				if (AnalyseBudgetQueryService.getInstance().isPreMemberSame(curRange, nextPageStartRowMembers, dimSize)
						&& !nextPageStartRowMembers[dimSize].equals(memberNumber)) {
					// When resuming, members at this depth before the stored start are skipped
					// while outer members match it.
					continue;
				}

				//	最底层循环，出现与之前值相同时，该索引值后的数据都需要加载
				isMatch = true;
			}

			// 存储当前使用成员编码，用于前缀匹配
			curRange[dimSize] = memberNumber;
			// Combinations whose prefix has no data are skipped.
			if (!existCurPreFixData(queryParameter, insertEntryValues, dataKeys, curRange, tmpRange, dimSize)) {
				// 未匹配直接跳过
				continue;
			}
			// Inner depths recurse with the next dimension.
			if (dimSize < size) {
				// Recurses to the next row dimension with the shared array.
				collectInsertRowKey(insertEntryValues, dataKeys, queryParameter, curRange, dimSize + 1);
				// A page-full flag unwinds every level.
				if (queryParameter.isSign()) {
					//一页最大行数
					return;
				}
			} else if (dimSize == size) {
				// The full key for the last dimension.
				String tmpString = tmpRange.toString();
				// 达到一页最大行数时，记录下一页起始行
				if (insertEntryValues.size() == 10000) {
					// The key that did not fit becomes the next page's start row.
					cacheNextPageStartRow(tmpString);
					increasePageIndex();
					queryParameter.setSign(true);
					return;
				}
				// Checked before adding, so at most 10000 keys are collected.
				insertEntryValues.add(tmpString);
			}

		}
	}

	/**
	 * 历史数据集是否存在本次比对的前缀值
	 *
	 * @param queryParameter 核心参数
	 * @param curRange       当前各维度成员
	 * @param dimSize        当前维度索引
	 * @return true：存在，false：不存在
	 */
	private boolean existCurPreFixData(AnalyseQueryParameter queryParameter, List<String> insertEntryValues,
			Set<String> dataKeys, String[] curRange, StringBuilder tmpRange, int dimSize) {
		// Rebuilds the prefix key for depths 0..dimSize into tmpRange, which the caller reads at
		// the last depth.
		tmpRange.setLength(0);
		//获取拼接字符串
		for (int i = 0; i <= dimSize; i++) {
			// Members of depths 0 to dimSize are joined with "!".
			String memberNum = curRange[i];
			if (tmpRange.length() != 0) {
				tmpRange.append("!");
			}
			tmpRange.append(memberNum);
		}

		// At the cap or with empty rows shown every combination passes.
		if (insertEntryValues.size() == 10000 || queryParameter.isShowEmpty()) {
			// 已生成最大行模型
			// 不过滤数据
			return true;
		}
		// Prefix key for the checks below.
		String memberKeyString = tmpRange.toString();
		boolean exist = false;
		// 判断是否存在前缀
		if (dimSize == curRange.length - 1) {
			// Last depth needs an exact key match.
			exist = dataKeys.contains(memberKeyString);
		} else {
			// Inner depths pass when any data key starts with the prefix.
			for (String dataKey : dataKeys) {
				if (dataKey.startsWith(memberKeyString)) {
					exist = true;
					break;
				}
			}
		}
		// False means this branch produces no row.
		return exist;
	}

	/**
	 * 初始化行信息
	 *
	 * @param dimIndex 从第几个维度开始填充数据
	 */
	private void initRows(Map<String, Object[]> analyseDataMap, AnalyseQueryParameter queryParameter,
			List<String> memberList, int dimIndex, Boolean clearAll, Boolean isExpand) {

		// Fills the grid: takes data from the expand cache, the given map or a new query; checks
		// the cell limit; builds row keys; creates rows; and fills values on threads in groups of
		// 5000.
		boolean needReCache = false;
		// 校验是否展开过，展开过的优先取展开数据
		String expandKey = this.getExpandKey(memberList, queryParameter, dimIndex);
		// Cached data for this member list, depth and page takes priority.
		Map<String, Object[]> curShowDataMap = this.getAnalyseExpandDataMap(expandKey);

		//初始化过的数据为null
		if (curShowDataMap == null) {
			// Data not from the cache is cached after use.
			curShowDataMap = analyseDataMap;
			needReCache = true;
		}
		// 缓存没有查询，则直接查询数据 -- 递归传null进来时
		if (curShowDataMap == null) {
			// With neither cache nor given data, the query runs here.
			List<Dataset> datasets = Collections
					.singletonList(Dataset.of(DatasetServiceHelper.loadDatasets(this.getDataSetId())));
			// Same query path as search.
			curShowDataMap = getAnalyseDataMap(queryParameter, datasets);
		}

		// 减少内存使用，每次仅进行值赋值，其他循环通过keyValue查询Map中赋值
		/*-------------------判断最大展示数start-----------------------*/
		// 根据当前成员范围，计算最大展示量  --- 成员范围较多时，O(n)时间复杂度
		int needToShowSize = curShowDataMap.size();
		// Row-key count of the data map.
		log.info("ExecuteAnalyseReportPlugin --- getAnalyseDataMap: " + needToShowSize);

		//查是否超过最大显示数量
		if (checkReachMaxShowEntry(needToShowSize, clearAll)) {
			// Over the limit the grid stays unchanged.
			return;
		}
		/*-------------------判断最大展示数end-----------------------*/

		/*-------------------添加entry行存模型-----------------------*/
		//全部查询，重新批量生成行
		if (clearAll) {
			// A full reload replaces every row.
			getModel().deleteEntryData("entryentity1");
		}

		// 存储entryKey的集合，插入时会存在n次循环
		List<String> insertEntryValues = new ArrayList<>(16);
		// 收集当前行的key信息
		// queryParam 定位当前的维度下的行匹配
		collectInsertRowKey(insertEntryValues, curShowDataMap.keySet(), queryParameter, null, 0);
		// 缓存该次查询的详情数据
		if (needReCache) {
			// Cached under the expand key for repeat loads.
			cacheAnalyseExpandDataMap(curShowDataMap, expandKey);
		}

		// Number of rows to add.
		int insertSize = insertEntryValues.size();
		// 未达到一页最大行数或剩余行已全部加载时，清除断点记录行
		if (insertSize < 10000 || !queryParameter.isSign()) {
			// Paging markers are kept only when a full page set the flag.
			this.clearPageRowCache();
		}
		//第一次进来显示提示信息
		if (clearAll && queryParameter.isSign()) {
			// Shown on the first load that filled a page.
			this.getView().showTipNotification(ResManager.loadResFormat(
					"加载的行数超过最大加载行数：%1，如需查看更多信息，请使用[显示更多]查看", "ExecuteAnalyseReportPlugin_29", "epm-eb-formplugin",
					new Object[] { 10000 }));
		}
		//查询结果为0
		if (insertSize == 0) {
			// An empty append means every row was already loaded.
			if (!clearAll) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin"));
			}
			// Nothing to create.
			return;
		}
		/*-------------------添加entry行存模型-----------------------*/

		// 批量生成行
		getModel().beginInit();
		// 新建行的索引
		int[] newEntryRows = getModel().batchCreateNewEntryRow("entryentity1", insertSize);
		// Rows are created in one batch between beginInit and endInit.
		getModel().endInit();

		// 计算开启的线程数
		int groupSize = insertSize / 5000;
		// Example: 12000 rows give 2 full groups plus 2000, so three threads.
		int retainSize = insertSize % 5000;
		// Exact multiples have no partial group.
		if (retainSize == 0) {
			groupSize--;
		}

		// 线程所需参数
		FillRowValueParameter fillRowValueParameter = fillParams(queryParameter, newEntryRows, insertEntryValues,
				curShowDataMap, memberList, dimIndex, isExpand);
		// 异步填充值信息 主线程阻塞等待
		CountDownLatch countDownLatch = new CountDownLatch(groupSize + 1);
		// Threads write values into the new rows.
		ExecAnalyseThreadService.getInstance().createFillRowValueProcessThread(this.getView(),
				fillRowValueParameter, countDownLatch, groupSize);
		// Set only after the wait returns.
		boolean isNotTimeOut = false;
		try {
			// Ten-minute wait; a timeout is only logged.
			isNotTimeOut = countDownLatch.await(10L, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new KDBizException(e.getMessage());
		}

		// 刷新后台缓存
		getModel().updateCache();
		// 更新前端界面
		this.getView().updateView("entryentity1");

		// Refresh happens even on timeout.
		if (!isNotTimeOut) {
			log.info("ExecuteAnalyseReportPlugin --- executing FillRowValueProcessTask is timeout");
		}
	}

	/**
	 * 检查是否超过最大显示数据
	 *
	 * @param needToShowSize need To Show Size
	 * @param clearAll       Clear All
	 */
	private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
		// Cell count is columns times rows.
		List<String> colKeyList = this.getDynamicKeyMapping().getColKeyList();
		int colSize = colKeyList.size();

		// A full reload counts only the new rows.
		if (clearAll) {
			// 全部查询情况，不需要考虑以前的历史数据
			if (7000000 <= (colSize * needToShowSize)) {
				// Example: 50 columns × 140000 rows = 7000000 reaches the limit.
				this.getView().showTipNotification(ResManager.loadResFormat(
						"当次查询加载的单元格数量超过最大限制：%1，请调整选择的成员范围。", "ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin",
						new Object[] { 7000000 }));
				return true;
			}
		} else {
			// 增加行，新增显示信息
			int rowCount = getModel().getEntryRowCount("entryentity1");
			// Appends count existing rows plus new ones.
			int afterAdd = colSize * (rowCount + needToShowSize);

			// The tip shows before and after counts.
			if (7000000 <= afterAdd) {
				this.getView().showTipNotification(ResManager.loadResFormat(
						"当次查询加载的单元格数量超过最大限制：%1， 加载前（%2） 加载后（%3），请调整选择的成员范围。",
						"ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin",
						new Object[] { 7000000, colSize * rowCount, afterAdd }));
				return true;
			}
		}

		// False means the load may proceed.
		return false;
	}

	/**
	 * 初始化行线程所需参数
	 *
	 * @param queryParameter    执行分析查询参数
	 * @param newEntryRows      新建行索引
	 * @param insertEntryValues 需要加载的成员数据集合
	 * @param curShowDataMap    查询完数据MAP
	 * @param memberList        成员汇集集合
	 * @param dimIndex          维度索引
	 */
	private FillRowValueParameter fillParams(AnalyseQueryParameter queryParameter, int[] newEntryRows,
			List<String> insertEntryValues, Map<String, Object[]> curShowDataMap, List<String> memberList, int dimIndex,
			boolean isExpand) {
		// Collects everything the fill threads need.
		FillRowValueParameter fillRowValueParameter = new FillRowValueParameter();
		// 批量赋值线程参数
		fillRowValueParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		// 查询出来的数据 key=维度的值,分隔符的字符串 ，value:{列分析指标1值，列分析指标2值,列分析指标3}
		fillRowValueParameter.setAnalyseDataMap(curShowDataMap);
		// 新建行索引
		fillRowValueParameter.setNewEntryRows(newEntryRows);
		// Keys in grid order; the threads pair them with the new row indexes.
		fillRowValueParameter.setInsertEntryKeys(insertEntryValues);
		// queryparam(表单下拉框范围)
		fillRowValueParameter.setQueryParam(queryParameter.getQueryParam());

		// Column order matches the value arrays.
		fillRowValueParameter.setColKeyList(this.getDynamicKeyMapping().getColKeyList());
		// Only the current columns are filled.
		fillRowValueParameter.setColKeys(this.getCurColKeyMap());

		// 显示类型，原值还是单位
		fillRowValueParameter.setShowType(getShowType());
		// Values are scaled to the current unit.
		fillRowValueParameter.setUnit(getUnit());
		// Settings keyed by id.
		fillRowValueParameter.setColSettingMap(getSchemeColSettingMap());
		// The dataset id is passed as well.
		fillRowValueParameter.setDatasetId(queryParameter.getDatasetId());

		//行展开时设置主维度及成员
		if (memberList != null && isExpand) {
			// The expanded dimension and member are marked for the fill threads.
			fillRowValueParameter.setMainDimKey(queryParameter.getRowDimKeys().get(dimIndex));
			fillRowValueParameter.setMainMember(memberList.get(dimIndex));
		}
		// The parameter now holds the data, the rows and the display settings.
		return fillRowValueParameter;
	}

	/**
	 * 生成缓存索引值
	 *
	 * @param memberList     展开数据时的成员集合
	 * @param queryParameter 执行分析查询核心参数
	 * @param dimIndex       展开时的行维度索引位置
	 * @return 缓存索引值
	 */
	private String getExpandKey(List<String> memberList, AnalyseQueryParameter queryParameter, int dimIndex) {
		// Example: members ["A1","E1"], index 0, page 1 give "A1!E1!0!1"; no members give "all!1".
		StringBuilder expandKey = new StringBuilder();
		// A drill load includes its members and depth.
		if (memberList != null) {
			// Members joined with "!".
			memberList.forEach(e -> expandKey.append(e).append("!"));
			expandKey.append(dimIndex).append("!");
		} else {
			// A full load uses the "all!" prefix.
			expandKey.append("all!");
		}

		// The page index separates the pages.
		expandKey.append(queryParameter.getPageIndex());
		return expandKey.toString();
	}

	/**
	 * 获取过滤的维度下的子节点
	 *
	 * @param dimKey           维度ID
	 * @param memberNumber     成员编码
	 * @return 符合条件的子节点集合
	 */
	private List<String> getDirectSortMember(IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber) {
		// Direct children, excluding the member itself.
		List<String> directSortMembers = new ArrayList<>(16);
		List<kd.epm.eb.common.cache.impl.Member> members;

		// Dimensions with views are read through the view for the business model.
		if (SysDimensionEnum.dimHasView(dimKey)) {
			Long bizModelId = this.getBizModelId();
			// View chosen for this dimension and business model.
			Long viewId = ExecuteAnalyseUtil.getInstance().getViewIdByDim(dimKey, bizModelId);

			// Children sorted within the view.
			members = modelCacheHelper.getMemberSort(dimKey, viewId, memberNumber,
					RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		} else {
			// Dimensions without views use the plain tree.
			members = modelCacheHelper.getMemberSort(dimKey, memberNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		}

		// Only numbers are returned.
		members.forEach(e -> directSortMembers.add(e.getNumber()));

		return directSortMembers;
	}

	/**
	 * 获取行维度
	 *
	 * @return List<String>
	 */
	private List<String> getRowDimKeys() {
		// Row dimension numbers in scheme order.
		SchemeDimension schemeDimension = this.getSchemeDimension();
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		// This order is relied on by every row-indexed list.
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	/**
	 * 维度展示对应的范围
	 *
	 * @param errDimInput    无效的维度
	 * @param queryParameter 查询参数
	 * @return 维度与成员编码集合
	 */
	private Map<String, List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
		// Turns panel values into dimension-to-member-number lists and records the names of
		// invalid dimensions in errDimInput. A null queryParameter validates only.
		DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
		Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
		Map<String, List<String>> queryInfo = new HashMap<>(16);

		// Model used for the cache and permission lookups.
		Long modelId = this.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// Business model for the permission checks.
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(this.getDataSetId());

		// 首个列维度，其成员数量受限
		Dimension dimension = this.getSchemeDimension().getColDimensions().get(0);
		//获取维度控件与维度的对应关系
		for (Map.Entry<String, String> param : queryParam.entrySet()) {
			// Panel control key.
			String controlKey = param.getKey();
			String dimKey = param.getValue();

			// 判断当前维度是否是系统维度
			boolean isSysDim = true;
			// Project, like non-system dimensions, may use its root member.
			SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimKey);
			// Root members are rejected only for the other system dimensions.
			if (sysDimension == null || sysDimension == SysDimensionEnum.Project) {
				isSysDim = false;
			}

			// Budget periods also record month limits.
			boolean isBPeriod = SysDimensionEnum.BudgetPeriod == sysDimension;
			// Current panel value.
			Object value = getModel().getValue(controlKey);
			// 获取数据权限
			Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(dimKey, modelId, bizModelId,
					DataPermTypeEnum.READ, true);

			//判断是否为多选
			if (value instanceof DynamicObjectCollection) {
				// Multi-select value.
				DynamicObjectCollection dimMembers = (DynamicObjectCollection) value;
				// Empty, or holding the root of a system dimension.
				if (dimMembers.size() == 0 || (isSysDim && containsRootMember(dimMembers, dimKey))) {
					//维度范围为空或维度为根节点
					errDimInput.add(dimKey);
					continue;
				}

				// Permitted member numbers.
				List<String> dimMemberNums = new ArrayList<>(16);
				Map<String, String> maxMonthMap = new HashMap<>(16);

				// The first column dimension is capped at 100 permitted members: 150 selected keep
				// the first 100.
				dimMembers.forEach(e -> {
					// 过滤出有数据权限的成员
					if (permMemberIds == null || permMemberIds.contains(e.getLong("fbasedataid.id"))) {
						//该维度的指定数量的成员
						if (!dimKey.equals(dimension.getNumber()) || dimMemberNums.size() < 100) {
							// Member number of the permitted entry.
							String memberNumber = e.getString("fbasedataid.number");
							dimMemberNums.add(memberNumber);

							// Each period's largest detail period is recorded as its month limit.
							if (isBPeriod && queryParameter != null) {
								// Key is the selected period number.
								maxMonthMap.put(memberNumber,
										getMinOrMaxPeriodNumber(e.getDynamicObject("fbasedataid"), modelCacheHelper,
												false));
								// The same map is set each time.
								queryParameter.setMaxMonthMap(maxMonthMap);
							}
						}
					}
				});
				// 校验当前控件是否存在数据
				if (dimMemberNums.size() == 0) {
					// No permitted members left is invalid.
					errDimInput.add(dimKey);
					continue;
				}
				// Valid members are stored.
				queryInfo.put(dimKey, dimMemberNums);
			}
			//单选
			else if (value instanceof DynamicObject) {
				// Single-select value.
				DynamicObject dimMember = (DynamicObject) value;
				String memberNumber = dimMember.getString("number");

				//系统维度选了根节点，或者成员无数据权限
				if ((isSysDim && dimKey.equals(memberNumber)) || (null != permMemberIds
						&& !permMemberIds.contains(dimMember.getLong("id")))) {
					// The root of a system dimension, or an unpermitted member, is invalid.
					errDimInput.add(dimKey);
					continue;
				}

				// Stored as a one-element list.
				List<String> members = new ArrayList<>(16);
				members.add(dimMember.getString("number"));
				queryInfo.put(dimKey, members);
				// Single periods also record month limits.
				if (isBPeriod && queryParameter != null) {
					Map<String, String> maxMonthMap = new HashMap<>(16);
					maxMonthMap.put(memberNumber, getMinOrMaxPeriodNumber(dimMember, modelCacheHelper, false));
					queryParameter.setMaxMonthMap(maxMonthMap);
				}
			} else {
				// An empty field is invalid.
				errDimInput.add(dimKey);
			}
		}
		// Numbers of the valid dimensions.
		return queryInfo;
	}


	/**
	 * The root is the member whose number equals the dimension number.
	 */
	private boolean containsRootMember( DynamicObjectCollection dimMembers, String dimKey ){
		for( DynamicObject dimMember : dimMembers ){
			// Number of each selected member.
			String memberNumber = dimMember.getString( "fbasedataid.number" );
			if( dimKey.equals( memberNumber ) ){
				return true;
			}
		}
		return false;
	}


	/**
	 * 获取累计数范围内的期间
	 */
	private void getAmountPeriods( AnalyseQueryParameter queryParameter ) {
		// Computes the cumulative periods when totals are shown and checked: the start's smallest
		// detail, the end's largest detail and every detail in between. Otherwise the set stays
		// empty.
		Set<String> amountPeriod = new HashSet<>( 16 );
		// Cumulative flag.
		Object amountRange = getModel().getValue( "amountrange" );
		// Requires period columns within one year.
		if ( showTotal() && Convert.toBool( amountRange, false ) ) {
			Object period_pre = getModel().getValue( "range_pre" );
			Object period_after = getModel().getValue( "range_after" );
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( getModelId() );
			// Range start is the smallest detail below range_pre.
			String minNumber = getMinOrMaxPeriodNumber( period_pre, modelCacheHelper, true );
			String maxNumber = getMinOrMaxPeriodNumber( period_after, modelCacheHelper, false );
			// Missing numbers are rejected.
			if ( minNumber == null || maxNumber == null ) {
				throw new KDBizException( ResManager.loadKDString( "累计数范围设置错误，请重新选择", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[ 0 ] ) );
			}
			// A start after the end is rejected.
			if ( minNumber.compareTo( maxNumber ) > 0 ) {
				throw new KDBizException( ResManager.loadKDString( "累计数范围设置错误，请重新选择", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[ 0 ] ) );
			}

			// The existing month map from getQueryDimRange receives the cumulative limit.
			Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
			maxMonthMap.put( "amountRange", maxNumber );

			// Both ends are included.
			amountPeriod.add( minNumber );
			amountPeriod.add( maxNumber );
			// Detail periods strictly between the ends.
			amountPeriod.addAll( getBetweenPeriods( modelCacheHelper, minNumber, maxNumber ) );

			// Caches the range numbers for export.
			cacheTotal(period_pre, period_after);

			// Cached for drill, load-more and export.
			putCache( "amountPeriods", amountPeriod );
		}

		// Set even when empty.
		queryParameter.setAmountPeriods( amountPeriod );
	}

	/**
	 * Stores the range fields' member numbers for export.
	 */
	private void cacheTotal( Object period_pre, Object period_after ){
		Map<String, String> periodRange = new HashMap<>( 16 );
		// The range field values are cast to DynamicObject.
		periodRange.put( "range_pre", ( (DynamicObject) period_pre ).getString( "number" ) );
		periodRange.put( "range_after", ( (DynamicObject) period_after ).getString( "number" ) );
		putCache( "periodRange", periodRange );
	}

	/**
	 * 获取最小期间、最大期间
	 */
	private String getMinOrMaxPeriodNumber( Object period, IModelCacheHelper modelCacheHelper, boolean isMin ) {
		// A null period is rejected.
		if ( period == null ) {
			throw new KDBizException( ResManager.loadKDString( "累计数范围不能设置为空，请重新选择", "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin", new Object[ 0 ] ) );
		}
		String memberNumber;
		// Panel values arrive as DynamicObject, stored numbers as String.
		if ( period instanceof DynamicObject ) {
			DynamicObject periodDynamic = (DynamicObject) period;
			boolean isLeaf = periodDynamic.getBoolean( "isleaf" );
			// Leaves are returned directly.
			if ( isLeaf ) {
				return periodDynamic.getString( "number" );
			}
			memberNumber = periodDynamic.getString( "number" );
		} else if ( period instanceof String ) {
			// A String is looked up as a budget period number.
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember( SysDimensionEnum.BudgetPeriod.getNumber(), period.toString() );

			if ( member.isLeaf() ) {
				return member.getNumber();
			}
			memberNumber = member.getNumber();
		} else {
			// Other types give null.
			return null;
		}
		// Detail members under a parent.
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember( SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, RangeEnum.ALL_DETAIL.getIndex() );
		String periodNumber = null;
		for ( kd.epm.eb.common.cache.impl.Member member : members ) {
			String number = member.getNumber();
			if ( periodNumber == null ) {
				periodNumber = number;
			} else {
				// Lexicographic min or max. Example: details "FY2024.M01" to "FY2024.M12" give
				// "FY2024.M12" for max.
				if ( isMin && periodNumber.compareTo( number ) > 0 ) {
					periodNumber = number;
				} else if ( !isMin && periodNumber.compareTo( number ) < 0 ) {
					periodNumber = number;
				}
			}
		}
		// Null when no details exist.
		return periodNumber;
	}

	/**
	 * 范围之间的所有月度
	 */
	private Set<String> getBetweenPeriods( IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber ) {
		// Scheme dimensions supply the period members.
		SchemeDimension schemeDimension = getSchemeDimension();
		Dimension dimension = getPeriodDimension( schemeDimension.getColDimensions() );
		// A missing period column is an error.
		if ( dimension == null ) {
			throw new KDBizException( ResManager.loadKDString( "获取期间维度失败", "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin", new Object[ 0 ] ) );
		}
		Set<String> periods = new HashSet<>( 16 );
		// Scheme members of the period dimension.
		List<Member> members = dimension.getMembers();
		members.forEach( e -> {
			List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember( SysDimensionEnum.BudgetPeriod.getNumber(), e.getNumber(), RangeEnum.ALL_DETAIL.getIndex() );
			// Strictly between the ends; the ends are added by the caller.
			detailMembers.stream().filter( k -> k.getNumber().compareTo( minNumber ) > 0 && k.getNumber().compareTo( maxNumber ) < 0 ).forEach( k -> {
				periods.add(k.getNumber());
			});
		} );
		// Set of period numbers.
		return periods;
	}

	/**
	 * 更新主表格的列
	 */
	private void updateGridColumns() {
		// Rebuilds the grid with the current column members and cumulative flag.
		List<SchemeColSetting> schemeColSettings = getSchemeColSettings( null );
		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
		EntryAp entryAp = getEntryAp( dynamicKeyMapping, getSchemeDimension(), schemeColSettings );
		// Pushes the new grid metadata.
		ExecuteAnalyseUtil.getInstance().updateGridColumns( entryAp, getView(), "entryentity1" );
		// Later calls prefer this page-cache mapping.
		cacheDimKeyToMap( dynamicKeyMapping );
	}

	/**
	 * 控件打开F7时，需要限定可选范围
	 */
	public void beforeF7Select( BeforeF7SelectEvent event ) {
		// Limits F7 choices: range_pre to the months of the year up to the range end, range_after
		// to the selected single year, and panel fields to the scheme's members.
		if ( check( null ) ) {
			event.setCancel( true );
			return;
		}
		// Field that opened the F7.
		String controlKey = event.getProperty().getName();

		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
		Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

		// Panel fields map to a dimension; range fields do not.
		String dimKey = queryParam.get( controlKey );
		String afterRange = null;
		boolean isPreRange = false, isAfterRange = false;
		// Range fields use the budget period dimension.
		if ( dimKey == null && ( controlKey.equals( "range_pre" ) || controlKey.equals( "range_after" ) ) ) {
			dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
			if ( "range_pre".equals( controlKey ) ) {
				isPreRange = true;
				// The start is limited by the end's year.
				Object range_after = getModel().getValue( "range_after" );
				if ( range_after instanceof DynamicObject ) {
					afterRange = ((DynamicObject) range_after).getString( "number" );
				}
			} else {
				isAfterRange = true;
			}
		}

		// Dataset id used for the F7 and business model.
		long dataSetId = getDataSetId();
		Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId( dataSetId );

		// Other fields open the default F7.
		if ( dimKey == null ) {
			return;
		}
		Object source = event.getSource();
		// Only base data editors are handled.
		if ( source instanceof BasedataEdit ) {
			BasedataEdit basedataEdit = (BasedataEdit) source;
			Long modelId = getModelId();
			// Single-select F7 by default.
			MemberF7Parameter f7Param = NewF7Utils.singleF7( modelId, NewF7Utils.getDimension( modelId, dimKey ), ListSelectedRow.class.getName() );
			if ( basedataEdit instanceof MulBasedataEdit ) {
				f7Param.setMultiSelect( true );
			}

			f7Param.setBusModelId( bizModelId );
			f7Param.setDatasetId( dataSetId );
			// Roots are excluded by default.
			f7Param.setCanSelectRoot( false );
			// Non-standard dimensions may select the root.
			if(SysDimensionEnum.getEnumByNumber( dimKey ) == null){//非标准维度允许选择根节点
				f7Param.setCanSelectRoot( true );
			}

			// Panel fields are limited to the scheme's member ranges.
			if(!isPreRange && !isAfterRange){
				f7Param.setSelectRangeIds( getViewDimMembers( dimKey, bizModelId ) );
			} else {
				QFilter rangeQFilter;
				if(isPreRange){
					// Start limited to the end's year.
					rangeQFilter = getPreRangeQFilter( afterRange, modelId );
				} else {
					// End limited to the selected single year.
					String singleYearMaxMember = getSingleYearMaxMember();
					// No single year gives an error.
					if ( singleYearMaxMember == null ) {
						throw new KDBizException( "error" );
					}
					rangeQFilter = getPreRangeQFilter( singleYearMaxMember, modelId );
				}
				f7Param.addCustomCommFilter( rangeQFilter );
			}

			List<QFilter> cusFilters = new ArrayList<>();
			// Special members narrow the choices further.
			addSpecialQFilter( cusFilters,dimKey);
			if(!cusFilters.isEmpty()){
				f7Param.addCustomCommFilter( cusFilters );
			}

			// Opens the configured F7.
			NewF7Utils.openF7( event, f7Param );
		}
	}


	/**
	 * 额外分析条件特殊过滤
	 */
	private void addSpecialQFilter(List<QFilter> qs,String dimKey){

		// Special member lists keyed by dimension.
		Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
		if(specialMemberMap == null){
			return;
		}
		List<String> memberList = specialMemberMap.get( dimKey );
		if(memberList == null){
			return;
		}
		// Numbers must be in the list.
		qs.add( new QFilter( "number", "in", memberList ) );
	}

	private Map<String, List<String>> getSpecialMemberMap(){
		// Stored as JSON.
		String specialMemberMapJson = getPageCache().get( "specialMemberMap" );
		if(StringUtils.isEmpty( specialMemberMapJson )){
			return null;
		}
		// Deserialised as a HashMap.
		Map<String,List<String>> specialMemberMap = (Map<String, List<String>>)SerializationUtils.fromJsonString( specialMemberMapJson, HashMap.class );
		// An empty map counts as no lists.
		if(specialMemberMap.size() == 0){
			return null;
		}
		return specialMemberMap;
	}

	/**
	 * Dataset id from the "dataset" custom param.
	 */
	private long getDataSetId(){
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object dataset = formShowParameter.getCustomParam( "dataset" );
		// Converted to long.
		return ConvertUtils.toLong( dataset );

	}



	/**
	 * Filter from the "01" month of the end's year to the end. Example: "FY2024.M06" gives
	 * "FY2024.M01" to "FY2024.M06".
	 */
	private QFilter getPreRangeQFilter(String afterRange, long modelId){
		//从最大明细期间同年的01期到该期间
		String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		// Model cache used for the lookups.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelId );
		// Details under the end.
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember( periodNumber, afterRange, RangeEnum.ALL_DETAIL.getIndex() );
		// Largest detail.
		kd.epm.eb.common.cache.impl.Member maxMember =  getMaxMember(members);
		if(maxMember == null){
			throw new KDBizException(ResManager.loadKDString( "获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[ 0 ] ));
		} else {
			String maxMemberNumber = maxMember.getNumber();

			// Last two characters become "01".
			String minMemberNumber = maxMemberNumber.substring( 0, maxMemberNumber.length() - 2 ) + "01";

			// String comparison on number.
			QFilter qFilter = new QFilter( "number", ">=", minMemberNumber );
			qFilter.and( "number", "<=", maxMemberNumber );
			return qFilter;
		}
	}





	/**
	 * 获取分析条件中包含的所有当前维度的成员ID
	 */
	private Set<Long> getViewDimMembers( String dimKey, Long bizModelId ) {
		// Ids of every member reached by the dimension's scheme ranges, in order.
		Set<Long> idSet = Sets.newLinkedHashSet();
		Long modelId = getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelId );

		SchemeDimension schemeDimension = getSchemeDimension();
		// Roots are filled in first.
		replaceEmptyDimensionMembers(schemeDimension);

		// Dimension in rows, columns or page.
		Dimension dimension = getContainDimension( schemeDimension, dimKey );
		if(dimension == null){
			return idSet;
		}
		// View for this dimension.
		Long viewId = ExecuteAnalyseUtil.getInstance().getViewIdByDim( dimKey, bizModelId );
		List<Member> members = dimension.getMembers();
		for ( Member member : members ) {
			// Each scheme member expanded by its range.
			List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember( dimKey, viewId, member.getNumber(), member.getRange() );
			memberList.forEach( e -> idSet.add( e.getId() ) );
		}
		return idSet;
	}

	/**
	 * 查找当前维度在何处
	 */
	private Dimension getContainDimension( SchemeDimension schemeDimension, String dimKey ) {
		// Searched in rows, then columns, then page.
		Dimension dimension = getDimension( schemeDimension.getRowDimensions(), dimKey );
		if ( dimension == null ) {
			dimension = getDimension( schemeDimension.getColDimensions(), dimKey );
			if ( dimension == null ) {
				dimension = getDimension( schemeDimension.getPageDimensions(), dimKey );
			}
		}
		return dimension;
	}

	/**
	 * Delegates to the helper.
	 */
	private Dimension getDimension( List<Dimension> dimensions, String dimKey ) {
		return ExecuteAnalyseUtil.getInstance().getDimension( dimensions, dimKey );
	}

	/**
	 * 获取当前方案
	 */
	public DynamicObject getCurScheme( FormShowParameter formShowParameter) {
		// Defaults to the view's show parameter.
		if(formShowParameter == null){
			formShowParameter = getView().getFormShowParameter();
		}
		// Loaded once.
		if ( scheme == null ) {
			String schemeJson = (String) formShowParameter.getCustomParam( "scheme" );
			// Prefers the serialised scheme.
			if ( StringUtils.isNotEmpty( schemeJson ) ) {
				scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64( schemeJson );
			} else {
				// Otherwise loaded by id.
				Object schemeId = formShowParameter.getCustomParam( "schemeId" );
				scheme = BusinessDataServiceHelper.loadSingle( schemeId, "eb_execschemeentity" );
				// Stored for later requests.
				formShowParameter.setCustomParam( "scheme", SerializationUtils.serializeToBase64( scheme ) );
			}
		}
		return scheme;
	}

	/**
	 * Scheme id straight from the custom param.
	 */
	private Long getSchemeId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object schemeId = formShowParameter.getCustomParam( "schemeId" );
		// Converted to long.
		return ConvertUtils.toLong( schemeId );
	}

	/**
	 * Throws when memberjson cannot be read.
	 */
	private SchemeDimension getSchemeDimension( String memberJson ) {
		SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64( memberJson );
		// Null is rejected.
		if ( schemeDimension == null ) {
			throw new KDBizException( ResManager.loadKDString( "获取维度成员信息失败", "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin", new Object[ 0 ] ) );
		}
		return schemeDimension;
	}

	/**
	 * 获取维度成员信息
	 */
	public SchemeDimension getSchemeDimensionFromParam( FormShowParameter formShowParameter) {
		// Loads from the scheme without touching the page cache.
		if ( schemeDimension == null ) {
			DynamicObject curScheme = getCurScheme( formShowParameter);
			// Parsed from memberjson.
			schemeDimension = getSchemeDimension( curScheme.getString( "memberjson" ) );
		}
		return schemeDimension;
	}

	/**
	 * 缓存中获取维度成员信息
	 */
	public SchemeDimension getSchemeDimension() {
		// Field, then page cache, then scheme.
		if ( schemeDimension == null ) {
			String schemeDimensionJson = getPageCache().get( "schemeDimension" );
			// Cached copy when present.
			if ( StringUtils.isNotEmpty( schemeDimensionJson ) ) {
				schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64( schemeDimensionJson );
			} else {
				// Loaded and cached.
				schemeDimension = getSchemeDimensionFromParam( null );
				cacheSchemeDimension( schemeDimension );
			}
		}
		return schemeDimension;
	}

	/**
	 * 缓存
	 */
	public void cacheSchemeDimension( SchemeDimension schemeDimension ){
		// Field and cache updated together.
		this.schemeDimension = schemeDimension;
		// Base64 copy.
		getPageCache().put( "schemeDimension", SerializationUtils.serializeToBase64( schemeDimension ) );
	}

	/**
	 * 获取方案列设置
	 */
	private List<SchemeColSetting> getSchemeColSettings( FormShowParameter formShowParameter ) {
		// Loaded once per instance.
		if(schemeColSettings.size() == 0){
			DynamicObject curScheme = getCurScheme(formShowParameter);
			// Id 0 without a scheme.
			long schemeId = 0;
			if(curScheme != null){
				schemeId = curScheme.getLong("id");
			}
			// Settings for the scheme.
			schemeColSettings.addAll( ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById( schemeId ) );
		}
		return schemeColSettings;
	}

	/**
	 * Model id from the "model" custom param.
	 */
	public Long getModelId( FormShowParameter formShowParameter) {
		if(formShowParameter == null){
			formShowParameter = getView().getFormShowParameter();
		}
		// Converted to long.
		return ConvertUtils.toLong( formShowParameter.getCustomParam( "model" ) );
	}

	/**
	 * Uses the view's parameter.
	 */
	@Override
	public Long getModelId(){
		return getModelId( null );
	}

	/**
	 * Supplies runtime controls for the dynamic keys.
	 */
	@Override
	public void onGetControl( OnGetControlArgs e ) {
		super.onGetControl( e );
		String controlKey = e.getKey();
		// Grid, panel fields, panel, grid columns or path labels.
		if ( controlKey.equals( "entryentity1" ) ) {
			//主表格控件初始化
			initEntityControl( e );
		} else if ( controlKey.startsWith( "panel_" ) ) {
			//查询条件控件初始化
			initPanelItemControl( e );
		} else if ( controlKey.equals( "querypanel" ) ) {
			//查询条件面板初始化
			initPanelControl( e );
		} else if ( controlKey.startsWith( "entryentity_" ) ) {
			//主表格成员控件初始化
			initEntityItemControl( e );
		} else if(controlKey.endsWith( "_path" )){
			// Path labels are created on demand.
			Label label = new Label();
			label.setKey( controlKey );
			label.setView( getView() );
			label.setModel( getModel() );
			// Clicks go to click().
			label.addClickListener( this );
			e.setControl( label );
		}

	}

    /*构建表格列*/
    private void initEntityItemControl(OnGetControlArgs e) {
        // Grid column controls: text for "_text" columns, row dimensions and rate columns, number
        // for the rest.
        String controlKey = e.getKey();
        EntryGrid grid = (EntryGrid) this.getControl("entryentity1");
        /* 文本字段 已经构建，则直接初始化 */
        if (controlKey.endsWith("_text")) {
            // Text columns need no lookup.
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }

        // Mapping from columns to dimensions.
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 控件名 -> 维度/科目/组
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        // Column's dimension or setting.
        String dimNumber = colKeys.get(controlKey);
        // Unknown columns are an error.
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin", new Object[0]));
        }

        // Scheme dimensions from the show parameter.
        SchemeDimension schemeDimension = this.getSchemeDimensionFromParam(null);
        // Row dimension columns are text.
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            // Preset column type.
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            // Rate columns are text.
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (preColType == null && ExecuteAnalyseUtil.getInstance().isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                // Others are numbers.
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }
    }

    /**
     * Builds the panel fields once.
     */
    private void initPanelControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            //创建面板
            if (entryGrid.getItems().isEmpty()) {
                // Panel built from the scheme.
                FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dynamicKeyMapping, this.getSchemeDimension());
                List<Control> fieldEdits = flexPanelAp.buildRuntimeControl().getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToContainer(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    /**
     * Panel field controls: row and column dimensions multi-select, page dimensions single.
     */
    private void initPanelItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        Container container = (Container) this.getControl("querypanel");
        // View from the event.
        IFormView view = (IFormView) e.getSource();
        FormShowParameter formShowParameter = view.getFormShowParameter();

        // Mapping from the view's parameter.
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping(formShowParameter);
        // 控件名 -> 维度/科目/组
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        // Field's dimension.
        String dimNumber = queryParam.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin", new Object[0]));
        }

        // Scheme dimensions.
        SchemeDimension schemeDimension = this.getSchemeDimensionFromParam(formShowParameter);

        // Row and column dimensions are multi-select.
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber) ||
                containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            this.initContainerPanel(e, controlKey, container, FieldTypeEnum.MulBaseDataField);

        } else if (containDimension(schemeDimension.getPageDimensions(), dimNumber)) {
            // Page dimensions single-select.
            this.initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);

        } else {
            // Other keys are an error.
            throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * True when a dimension has this number.
     */
    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Creates and registers the editor.
     */
    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        // Multi or single select.
        if (FieldTypeEnum.MulBaseDataField == fieldType) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            // Shows names.
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else {
            // Single-select editor.
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

    /**
     * Sets paging and builds columns once.
     */
    private void initEntityControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // 设置分页大小
            entryGrid.setPageRow(10000);
            //创建表格列
            if (entryGrid.getItems().isEmpty()) {
                // Columns from the scheme.
                EntryAp entryAp = this.getEntryAp(dynamicKeyMapping, this.getSchemeDimension(), this.getSchemeColSettings(null));
                List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToEntryGrid(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    /**
     * Adds dynamic properties to a clone of the entity type.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType originalType = e.getOriginalEntityType();
        MainEntityType entityType;
        try {
            // Cloned so the original stays unchanged.
            entityType = (MainEntityType) originalType.clone();
        } catch (CloneNotSupportedException exp) {
            // Wrapped as KDException.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        // Panel and grid properties.
        registerDynamicProps(entityType);
        e.setNewEntityType(entityType);
    }

    /**
     * Panel first, then grid.
     */
    private void registerDynamicProps(MainEntityType entityType) {
        this.registerContainerDynamicProps(entityType);
        this.registerEntryDynamicProps(entityType);
    }

    /**
     * Registers panel properties with a fresh mapping.
     */
    private void registerContainerDynamicProps(MainEntityType entityType) {
        SchemeDimension schemeDimension = this.getSchemeDimension();
        // A new mapping receives the panel keys.
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        // Building fills the mapping.
        FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance()
                .getFlexPanelAp(dynamicKeyMapping, this.getSchemeDimension());
        // Keys used below.
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        this.registerDimDynamicProps(schemeDimension.getColDimensions(), entityType, queryParam, FieldTypeEnum.MulBaseDataField);
        this.registerDimDynamicProps(schemeDimension.getRowDimensions(), entityType, queryParam, FieldTypeEnum.MulBaseDataField);
        // Page dimensions single-select.
        this.registerDimDynamicProps(schemeDimension.getPageDimensions(), entityType, queryParam, FieldTypeEnum.BaseDataField);
        // Pushes the panel metadata.
        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    /**
     * 注册维度属性
     */
    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType entityType,
                                         Map<String, String> queryParam, FieldTypeEnum type) {
        // Each dimension with a panel key.
        for (Dimension dimension : dimensions) {
            // Missing keys are skipped.
            String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
            if (controlKey == null) {
                continue;
            }
            // Single or multi.
            if (FieldTypeEnum.BaseDataField == type) {
                // Base data property.
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                entityType.addProperty(baseDataProp);
                // 注册关联属性refId
                entityType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else {
                // Multi-select property.
                addMultiBaseDataF7ToMainEntity((Container) this.getControl("querypanel"), entityType, controlKey, dimension.getMemberModel());
            }
        }
    }

    /**
     * Builds a multi-select type named after the F7 key and adds it to the target.
     */
    public static void addMultiBaseDataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key, String baseDataEntity) {
        DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(baseDataEntity);
        DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());
        // No alias means not stored in the database.
        multiSelcType.setDbIgnore(kd.bos.dataentity.utils.StringUtils.isBlank(originalType.getAlias()));
        // Route key only with an alias.
        multiSelcType.setDBRouteKey(kd.bos.dataentity.utils.StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(baseDataEntity);
        // Base data properties copied.
        DataEntityUtils.registerProperties(multiSelcType, baseDataEntity);
        MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(baseDataEntity);
        basedataProp.setDisplayProp("name");
        // Made unmodifiable before adding.
        DataEntityUtils.makeUnmodifiable(targetEntity);
        if (targetEntity.getParent() != null) {
            DataEntityUtils.makeUnmodifiable(targetEntity.getParent());
        }

        // Added to the main type.
        targetEntity.addProperty(basedataProp);
        DataEntityUtils.removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
        // Grid containers get it in the entry type.
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(basedataProp);
        } else {
            // Otherwise main type.
            targetEntity.addProperty(basedataProp);
        }

    }

    /**
     * 注册单据列（维度列、科目列）
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        // Grid entry type.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        // Property indexes are created first.
        entryType.createPropIndexs();

        /*模板信息*/
        SchemeDimension schemeDimension = this.getSchemeDimension();
        // Column settings.
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);

        // Mapping to update.
        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        // 控件名 -> 维度/科目/组
        Map<String, String> colKeys = new HashMap<>(16);
        // 维度/科目/组 为了排序
        List<String> colKeyList = new ArrayList<>(16);

        /* 注册行维度列 */
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        // Helper instance.
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        List<BaseColumn> dimCols;
        // Same layouts as getEntryAp.
        if (dimColOrders == null) {
            dimCols = this.convertDimToCols(schemeDimension.getRowDimensions(), colKeys, colKeyList);
        } else {
            dimCols = new ArrayList<>(16);
            // Scheme order.
            for (String dimColOrder : dimColOrders) {
                Dimension dimension = instance.getDimension(schemeDimension.getRowDimensions(), dimColOrder);
                if (dimension != null) {
                    BaseColumn column = this.convertDimToCol(dimension, colKeys, colKeyList);
                    // Text and id pair.
                    List<BaseColumn> columns = this.addTextFieldForBaseDataField(column);
                    dimCols.addAll(columns);
                }

            }
        }

        // Registers row columns.
        ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);

        /* 注册列维度属性 */
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // No columns means done.
        if (colDimensions.size() == 0) {
            return;
        }
        // 取列维度定义编码
        Dimension dimension = colDimensions.get(0);
        // Data columns.
        List<BaseColumn> settingCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeys, colKeyList, this.getView());
        // 如果列维度是预算期间，补充累计数列
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) && (this.getView() == null || this.getView().getPageCache().get("isFirst") == null || this.getView().getPageCache().get("needTotal") != null)) {
            // Cumulative column on the first registration or when totals are on.
            instance.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null, ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin"));
            // Marks the first registration.
            this.getView().getPageCache().put("isFirst","false");
        }

        // 缓存key
        dynamicKeyMapping.setEntryKeyMapping(colKeys);
        // Column order stored.
        dynamicKeyMapping.setColKeyList(colKeyList);
        // 注册列
        ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);

        // 构建表头
        EntryAp entryAp = this.getEntryAp(dimCols, settingCols);
        // Mapping cached.
        this.cacheDimKeyToMap(dynamicKeyMapping);
        // Pushes the grid.
        instance.updateGridColumns(entryAp, this.getView(), "entryentity1");

    }

    /**
     * Routes dialog returns.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // Action id.
        String actionId = event.getActionId();

        // Return data.
        Object returnData = event.getReturnData();
        // 成员返回
        if (actionId.startsWith("panel_") || actionId.startsWith("range_")) {
            // Selected rows from F7s.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                
                // Empty selection clears the field.
                if (selectedRows.size() == 0) {
                    this.getModel().setValue(actionId, null);
                    return;
                }

                // Editor type decides the value shape.
                Object source = this.getControl(actionId);
                // Multi-select takes all ids.
                if (source instanceof MulBasedataEdit) {
                    List<Object> selectIds = new ArrayList<>(16);
                    selectedRows.forEach(e -> selectIds.add(e.getPrimaryKeyValue()));
                    this.getModel().setValue(actionId, selectIds.toArray());
                } else {
                    // Single-select takes the first.
                    this.getModel().setValue(actionId, selectedRows.get(0).getPrimaryKeyValue());
                }
            }
        } else if("share".equals(actionId)) {    //数据共享返回
            // Sends the share.
            shareRecord(event);
            
        } else if ("closeTip".equals(actionId)) { // 关闭提示窗口
            // Closes the form.
            this.getView().close();
        } else if ("analyseExportData".equals(actionId)){
            //导出数据返回
            if(returnData == null){
                // No return data.
                return;
            }
            // Task result map.
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            if(returnMap.size() > 0){
                // Task info JSON.
                Map<String, Object> taskInfo = (Map<String, Object>)SerializationUtils.fromJsonString(returnMap.get("taskinfo").toString(), HashMap.class);
                // Data must exist.
                if(taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null){
                    // Result JSON.
                    Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.get("data").toString(), HashMap.class);
                    // Messages list.
                    List<String> tipMessages = (List<String>)SerializationUtils.fromJsonString(dataMap.get("tipMessage").toString(), ArrayList.class);
                    // Success flag.
                    boolean success = Convert.toBool(dataMap.get("success"));
                    if(success){
                        String url = dataMap.get("fileUrl").toString();
                        if(StringUtils.isNotEmpty(url)){
                            IClientViewProxy client = this.getView().getService(IClientViewProxy.class);
                            // Starts the download.
                            client.addAction("download", url);
                        }
                        if(tipMessages.size() != 0){
                            this.getView().showTipNotification(String.join(";", tipMessages));
                        }
                    }else{
                        // Shows the failure messages.
                        this.getView().showErrorNotification(ResManager.loadResFormat("导出数据失败： %1", "", "", String.join(";", tipMessages)));
                    }
                }

            }
        }
    }

    /**
     * Stored as a string.
     */
    private void setShowEmpty(boolean showEmpty) {
        this.getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    /**
     * Defaults to false.
     */
    private boolean isShowEmpty() {
        String showEmptyJson = this.getPageCache().get("showEmpty");
        // Absent means hidden.
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    /**
     * Show type stored as given.
     */
    private void setShowType(String type) {
        this.getPageCache().put("showType", type);
    }

    /**
     * Read via the view.
     */
    private MemberShowType getShowType() {
        return ExecuteAnalyseUtil.getInstance().getShowType(getView());
    }

    /**
     * Unit stored.
     */
    private void setUnit(String unit) {
        this.getPageCache().put("unit", unit);
    }

    /**
     * Defaults to 0.
     */
    private int getUnit() {
        String unit = this.getPageCache().get("unit");
        // Absent means 0.
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

    /**
     * Validates the panel, caches share info, and opens a user list excluding the current user.
     */
    private void selectShareUsers(){
        List<String> errInfo = new ArrayList<>(16);
        // Validation only.
        getQueryDimRange(errInfo, null);
        if(errInfo.size() != 0){
            getView().showTipNotification(ResManager.loadKDString("不能分享空报表，请选择分析条件", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin"));
            return;
        }
        // Share card info.
        Map<String, String> cardMap = new HashMap<>(3);
        DynamicObject scheme = getCurScheme(null);
        cardMap.put("reportName", scheme.getString("name"));
        cardMap.put("datasetId", String.valueOf(getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");
        // Cached for shareRecord.
        getPageCache().put("shareCache", SerializationUtils.toJsonString(cardMap));


        // User list.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Excludes the current user.
        qFilters.add(new QFilter("id", "!=", getUserId()));

        // Returns through "share".
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        getView().showForm(listShowParameter);
    }

    /**
     * Sends the share to the chosen users.
     */
    private void shareRecord(ClosedCallBackEvent evt){
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // Cancelled dialog.
        if(returnData==null){
            return;
        }
        // Receivers.
        List<Long> receivers = new ArrayList<>(returnData.size());
        for(ListSelectedRow selectedRow : returnData){
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }
        // Panel ranges.
        Map<String, List<Long>> queryDimRange = getQueryDimRange();
        // Cumulative range added.
        addTotalInfos(queryDimRange);
        addSchemeId(queryDimRange);
        // Shared data JSON.
        String dataJson = SerializationUtils.toJsonString(queryDimRange);
        String shareCache = getPageCache().get("shareCache");
        Map<String, String> shareMap = (Map<String, String>) SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        // Message id 0 means failure.
        Long msgId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, dataJson, getModelId(), getDataSetId());
        // Success.
        if(msgId != 0L){
            getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
            // Trace id copied to the pool thread.
            String traceId = RequestContext.getOrCreate().getTraceId();
            // Saved asynchronously.
            EpmThreadPools.CommPools.execute(()->{
                RequestContext.getOrCreate().setTraceId(traceId);
                ReportShareHelper.saveReportShare(receivers, msgId, getModelId(), shareCache, dataJson);
            });
        }else{
            getView().showErrorNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin"));
        }
    }

    /**
     * Adds range ids when totals apply.
     */
    private void addTotalInfos(Map<String, List<Long>> queryDimRange) {
        Object amountRange = getModel().getValue("amountrange");
        // Totals shown and checked.
        if(showTotal() && Convert.toBool(amountRange, false)){
            Long preId = getBaseDataId("range_pre");
            if (preId != null) {
                queryDimRange.put("range_pre", Collections.singletonList(preId));
            }
            Long afterId = getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(afterId));
            }
        }
    }

    /**
     * Id of a base data field, or null.
     */
    private Long getBaseDataId(String property) {
        Object value = getModel().getValue(property);
        if(value instanceof DynamicObject){
            return ((DynamicObject) value).getLong("id");
        }
        return null;
    }

    /**
     * Scheme row exists.
     */
    private boolean checkSchemeExist(){
        return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", getSchemeId())});
    }

    /**
     * Blocks when the scheme is deleted or the share revoked.
     */
    private boolean check(String itemKey){
        // Close always allowed.
        if("close".equals(itemKey)){
            return false;
        }
        // Deleted scheme.
        if(!checkSchemeExist()){
            openTipPage(null);
            return true;
        }
        // Revoked share.
        if(!checkShared()){
            openTipPage(ResManager.loadKDString("该执行分析表已被取消分享", "ExecuteAnalyseReportPlugin_23", "epm-eb-formplugin"));
            return true;
        }
        // Allowed.
        return false;
    }

    /**
     * 检查分享是否被取消
     */
    private boolean checkShared(){
        // Non-shared forms pass.
        if(!isFormEnjoy()){
            return true;
        }
        // Still shared.
        return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
    }

    /**
     * Shared forms carry "isFormEnjoy".
     */
    private boolean isFormEnjoy(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        // Presence only.
        return isFormEnjoy != null;
    }

    /**
     * 打开提示页面
     * @param tipInfo 提示信息
     */
    private void openTipPage(String tipInfo){
        // Default message.
        if(tipInfo == null){
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已被删除", "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin");
        }
        // Closes the form on close.
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        ExecuteAnalyseUtil.getInstance().openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    /**
     * Keeps caches and "schemefilter_tag" in step with panel changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // First column dimension.
        Dimension dimension = colDimensions.get(0);
        // New value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Panel fields.
        if(name.startsWith("panel_")){
            // Column dimension field.
            if (name.equals("panel_" + dimension.getNumber().toLowerCase())) {

                // Multi-select.
                if(newValue instanceof DynamicObjectCollection){
                    DynamicObjectCollection members = (DynamicObjectCollection) newValue;
                    List<Member> memberList = new ArrayList<>(16);
                    for (DynamicObject member : members) {
                        Member colMember = Member.loadFromDynamicObject(member.getDynamicObject("fbasedataid"));
                        // At most 100 members.
                        if(memberList.size()<100){
                            memberList.add(colMember);
                        }
                    }
                    // Staged for the next search.
                    getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(memberList));
                    // Forces recomputation.
                    getPageCache().remove("curColKeyMap");
                }
            }

            // Period panel with period columns.
            if ("panel_budgetperiod".equals(name) && isPeriodCol()) {
                String singleYearMaxMember = getSingleYearMaxMember();
                // No single year disables totals.
                if(singleYearMaxMember == null){
                    getModel().setValue("amountrange", false);
                    getModel().setValue("range_pre", null);
                    getModel().setValue("range_after", null);
                    getView().setVisible(false, "totalpanel");
                }else{
                    // Single year enables totals.
                    getModel().setValue("amountrange", true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                    String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                    List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper
                            .getMember(periodNumber, singleYearMaxMember, RangeEnum.ALL_DETAIL.getIndex());
                    kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
                    if(maxMember == null){
                        throw new KDBizException(ResManager.loadKDString("获取最上层成员失败","ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin"));
                    }
                    // Largest detail number.
                    String maxMemberNumber = maxMember.getNumber();
                    // substring(0, maxMemberNumber.length()-2)是去掉最后两位，再加上01就行
                    String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
                    kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper
                            .getMember(periodNumber, minMemberNumber);
                    if (minMember == null) {
                        throw new KDBizException(
                                ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25",
                                        "epm-eb-formplugin", minMemberNumber));
                    }
                    // Range start and end.
                    getModel().setValue("range_pre", minMember.getId());
                    getModel().setValue("range_after", maxMember.getId());
                    getView().setVisible(true, "totalpanel");
                }
            }
            // Panel values keyed by dimension.
            updateSchemeFilterJson(name, newValue, true);
        }else if(name.startsWith("range_")){
            // Range fields keyed by name.
            updateSchemeFilterJson(name, newValue, false);
        }else if ("amountrange".equals(name)) {
            // Cumulative flag staged.
            if(Convert.toBool(newValue, false)){
                getPageCache().put("needTotal_change", "true");
            }else{
                getPageCache().remove("needTotal_change");
            }
            // Forces recomputation.
            getPageCache().remove("curColKeyMap");
            updateSchemeFilterJson(name, newValue, false);
        }
    }

    /**
     * 更新Json中的数据
     */
    private void updateSchemeFilterJson(String name, Object newValue, boolean isDim){
        // Updates one entry in the tag JSON.
        String filterKey = name;
        // Dimension fields use dimension numbers.
        if(isDim){
            Map<String, String> queryParam = getDynamicKeyMapping().getPanelKeyMapping();
            filterKey = queryParam.get(name);
        }
        // Current JSON.
        String schemeFilterJson = getModel().getValue("schemefilter_tag").toString();
        Map<String, List<Long>> queryRange;
        // Parsed or new.
        if(StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = (Map<String, List<Long>>) SerializationUtils.fromJsonString(schemeFilterJson, Map.class);
        }else{
            queryRange = new HashMap<>(16);
        }
        List<Long> members = new ArrayList<>(16);
        // Booleans become 1 or 0.
        if(newValue instanceof Boolean){
            members.add(Convert.toBool(newValue, false) ? 1L : 0L);
        }else if(newValue instanceof DynamicObjectCollection){
            DynamicObjectCollection memberDyns = (DynamicObjectCollection) newValue;
            memberDyns.forEach(e -> members.add(e.getLong("fbasedataid.id")));
        }else if(newValue instanceof DynamicObject){
            DynamicObject member = (DynamicObject) newValue;
            members.add(member.getLong("id"));
        }
        // Empty values keep the old entry.
        if(members.size() != 0) {
            queryRange.put(filterKey, members);
        }
        // Written back.
        getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    /**
     * Applies a loaded filter scheme and reloads for reset.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        String schemeFilter = scheme.getString("schemefilter_tag");
        if(StringUtils.isEmpty(schemeFilter)){
            return;
        }
        // Parsed ranges.
        Map<String, List<Long>> queryRange = (Map<String, List<Long>>) SerializationUtils.fromJsonString(schemeFilter, Map.class);
        // Members applied.
        setSavedMembers(queryRange, null);
        setSchemeFilterJson(queryRange, null);
        // Reset reload.
        if(getPageCache().get("isReset") != null){
            getPageCache().remove("isReset");
            List<PathItem> pathItems = getPathItems();
            int size = pathItems.size();
            if(size != 0){
                // Same cached values.
                AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(getModelId(), getDataSetId(),
                        (Set) getCache("amountPeriods", HashSet.class),
                        (Map) getCache("maxMonthMap", HashMap.class),
                        getRowDimKeys(), getPageIndex(), isShowEmpty());
                PathItem pathItem = pathItems.get(size - 1);
                // Default path reload.
                if(isDefaultPathItem(pathItem)){
                    queryParameter.setQueryParam((Map) getCache("initQueryParam", HashMap.class));
                    initRows(null, queryParameter, null, 0, true, false);
                    updateDefaultPathPanel();
                }else{
                    // Drill step reload.
                    clickPathItem(queryParameter, pathItem);
                }
            }
        }
    }

    /**
     * Default item check.
     */
    private boolean isDefaultPathItem(PathItem pathItem) {
        return ExecuteAnalyseUtil.getInstance().isDefaultPathItem(pathItem.getKey());
    }

    /**
     * From the model.
     */
    private Boolean showTotal(){
        return showTotal(null);
    }

    /**
     * Period columns and single year.
     */
    private Boolean showTotal(FilterInfo filter){
        return isPeriodCol() && getSingleYearMaxMember(filter) != null;
    }

    /**
     * Budget period in columns.
     */
    private Boolean isPeriodCol(){
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        return getDimension(colDimensions, periodNumber) != null;
    }

    /**
     * From the model.
     */
    private String getSingleYearMaxMember(){
        return getSingleYearMaxMember(null);
    }

    /**
     * Single-year period number or null.
     */
    private String getSingleYearMaxMember(FilterInfo filter){
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        // Model or filter.
        if(filter == null) {
            Object memberObj = this.getModel().getValue(controlKey);
            if (memberObj instanceof DynamicObjectCollection) {
                DynamicObjectCollection members = (DynamicObjectCollection) memberObj;
                String yearNumber = null;
                String periodNumber = null;
                for (DynamicObject member : members) {
                    String number = member.getString("fbasedataid.number");
                    // Year and period parts.
                    String[] split = number.split("\\.");
                    if (yearNumber == null) {
                        yearNumber = split[0];
                        if (split.length > 1) {
                            periodNumber = split[1];
                        }
                    } else {
                        // Different years give null.
                        if (!yearNumber.equals(split[0])) {
                            return null;
                        }
                        // Bare year clears the period.
                        if (split.length == 1) {
                            periodNumber = null;
                        } else {
                            // Period kept by comparePeriod.
                            periodNumber = ExecuteAnalyseUtil.getInstance().comparePeriod(periodNumber, split[1]);
                        }
                    }
                }
                // Year or year.period.
                String budgetPeriodNumber;
                if (periodNumber == null) {
                    budgetPeriodNumber = yearNumber;
                } else {
                    budgetPeriodNumber = yearNumber + "." + periodNumber;
                }
                return budgetPeriodNumber;
            } else if (memberObj instanceof DynamicObject) {
                return ((DynamicObject) memberObj).getString("number");
            }
        }else{
            // Filter item.
            FilterItemInfo filterItem = filter.getFilterItem(controlKey);
            // First id used.
            List<Long> memberList = (List<Long>) filterItem.getValue();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberList.get(0));
            if(member !=null){
                return member.getNumber();
            }
        }
        return null;
    }

    /**
     * Period dimension in columns.
     */
    private Dimension getPeriodDimension(List<Dimension> colDimensions){
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return getDimension(colDimensions, periodNumber);
    }

    /**
     * Handles the request action.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Action flags.
        dealQueryString();
    }

    /**
     * Reads the "&ac=" action.
     */
    private void dealQueryString(){
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if(StringUtils.isEmpty(queryString)){
            return;
        }
        // Example "x&ac=search" gives "search".
        String[] split = queryString.split("&ac=");
        // Other shapes ignored.
        if(split.length != 2){
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        // Search promotes staged values.
        if("search".equals(split[1])){
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                // Column members promoted.
                pageCache.put("colMembers", colMembers_change);
            }

            String needTotal_change = pageCache.get("needTotal_change");
            // Totals promoted or removed.
            if(StringUtils.isNotEmpty(needTotal_change)){
                pageCache.put("needTotal", needTotal_change);
            }else{
                pageCache.remove("needTotal");
            }
        }else if("loadScheme".equals(split[1])) {
            pageCache.put("loadScheme", "true");
        }
    }

    /**
     * True for "reset".
     */
    private boolean isFilterSchemeLoadOp(){
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if(StringUtils.isEmpty(queryString)){
            return false;
        }
        String[] split = queryString.split("&ac=");
        if(split.length != 2){
            return false;
        }
        // Reset action.
        return "reset".equals(split[1]);
    }

    /**
     * Workflow parents pick the app by model type.
     */
    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return bizAppId;
        } else {
            String entityId = parentView.getEntityId();
            // Workflow pages.
            if (entityId.startsWith("wf_")) {
                Long modelId = this.getModelId();
                return this.getRealAppId(modelId);
            }
        }
        return bizAppId;
    }
    /**
     * New-app models use BG.
     */
    public String getRealAppId(Long modelId) {
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    /**
     * Always false.
     */
    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * Updates button text for zh_CN only.
     */
    private void updateBtnShow(String btnKey, String emptyTypeShow) {
        Map<String,Object> language = new HashMap<>();
        Map<String,Object> param = new HashMap<>();
        // Language key.
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text",language);
        this.getView().updateControlMetadata(btnKey,param);
    }
}
