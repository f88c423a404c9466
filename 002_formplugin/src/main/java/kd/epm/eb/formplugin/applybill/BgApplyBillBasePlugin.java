/*
 * Common page plugin for apply-type bills, whose entries come from apply templates rather than
 * fixed metadata. getEntryInfoFromFormParam turns each template named by the form parameters, or
 * assigned to the scheme, into a main entry entryentityN and, when it has "b" columns, a
 * bizentryentityN, and keeps that config in the page cache; getEntityType adds each entry's column
 * fields. Opening runs initBillData: header values, rows read from each entry's table, kept as the
 * initial data, filled into the grids with currency columns divided by the unit, then
 * refreshControlStatus gathers all control states in one BillFieldStatus and applies it once. The
 * page cache carries state between requests: the current entry, the first old value of changed
 * cells, changed row ids, business plan rows and a flag that turns off change handling while the
 * code sets values itself. Save and submit operations are cancelled and run here instead: checks,
 * then header, entry hook, OLAP cells and member quotes.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * 预算申报类单据（申请、汇总、分解、统计、审核）的公共界面插件。
 * <p>
 * 单据的分录由申报模板动态决定：每个模板一个主分录 entryentityN 和一个业务计划分录 bizentryentityN。
 * 打开时按表单参数取模板、查出分录数据填到界面、设置按钮/字段/列/单元格状态；保存时先校验，再存表头、
 * 分录数据、多维数据和维度引用。子类通过 protected 钩子改写其中各步。
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements IApplyBill, CellClickListener, RowClickEventListener {

    /**
     * Entry keys are these prefixes plus the template's sequence number, for example entryentity1
     * and bizentryentity1.
     */
    protected static final String MAIN_ENTRY_PREFIX = "entryentity";
    protected static final String BIZ_ENTRY_PREFIX = "bizentryentity";
    protected static final String BILL_ENTITY = "eb_bgapplybill";
    /** 单据数据表的固定列（行 id ... 修改时间）数 */
    protected static final int FIX_COLUMN_COUNT = ApplyBillConstant.fixEntityTableKey.length;

    /**
     * State kept between requests of the page lives under these cache keys; entryInfo below is
     * only a shortcut over CACHE_ENTRY_INFO inside one instance.
     */
    private static final String CACHE_ENTRY_INFO = "BgApplyENtryInfo";
    private static final String CACHE_INIT_ENTITY_DATA = "initEntityData";
    private static final String CACHE_COLUMN_INIT_DATA = "columnInitData";
    private static final String CACHE_CHANGED_ROW_IDS = "changedRowIds";
    private static final String CACHE_BIZ_ENTRY = "bizEntryCacheData";
    private static final String CACHE_ENTITY_UNIT = "entityUnitSet";
    private static final String CACHE_APP_SHOW_INFO = "centralAppShowInfo";
    /**
     * Holds "true" while property change handling is switched off.
     */
    private static final String CACHE_NO_PROPCHANGE = "notDealPropchange";
    private static final String CACHE_AGG_UPDATE = "isAggDataUpdate";
    private static final String CACHE_SPLIT_UPDATE = "isSplitDataUpdate";
    private static final String CACHE_CURRENT_ENTITY = "currentEntityKey";

    /** 汇总、分解单在表头上改变汇总组织时记下的明细行（页签 -> 行 id） */
    protected Map<String, Set<Long>> changeDetailRowId;
    /** 维度列的关联维度成员（列 -> 成员 id -> 关联成员 id） */
    protected Map<String, Map<Long, Long>> columnRefMembInfo;

    /**
     * Filled on the first getEntryInfoFromFormParam call of this instance.
     */
    private BgApplyENtryInfo entryInfo;

    /* ---------------- 单据特征（IApplyBill） ---------------- */

    @Override
    public String getBillType() {
        // The form parameter wins over the header field; with neither, or an empty value, the bill
        // is treated as an apply bill.
        Object billType = this.getView().getFormShowParameter().getCustomParam("bill_type");
        if (billType == null) {
            billType = this.getModel().getValue("billtype");
        }
        return billType == null || StringUtils.isEmpty(billType.toString()) ? ApplyBillType.APPLY.getNumber() : billType.toString();
    }

    /** 单据的体系：打开单据的参数 modelId，否则表头的体系 */
    @Override
    public Long getModelId() {
        // A missing or zero parameter falls back to the header model, and a bill with no header
        // model gives 0.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
        if (modelId != null && modelId != 0L) {
            return modelId;
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        return model == null ? 0L : model.getLong("id");
    }

    @Override
    public String getBillNumber() {
        Object billNumber = this.getModel().getValue("billnumber");
        return billNumber == null ? null : billNumber.toString();
    }

    @Override
    public Map<String, String> getColumnMapDimNum() {
        // Later entries overwrite an earlier entry's mapping of the same column key.
        Map<String, String> columnMapDimNum = new LinkedHashMap<>(16);
        getEntryInfoFromFormParam().getEntryTemplateConfig().values()
                .forEach(config -> columnMapDimNum.putAll(config.selectColumnMapDimNum()));
        return columnMapDimNum;
    }

    @Override
    public Log getLog() {
        return log;
    }

    public boolean isCollectBill() {
        // Collect bills and collect audit bills share the bill type and differ only by whether
        // this plugin implements IApAuditBill.
        return ApplyBillType.COLLECY.getNumber().equals(getBillType()) && !(this instanceof IApAuditBill);
    }

    public boolean isCollectAuditBill() {
        return ApplyBillType.COLLECY.getNumber().equals(getBillType()) && this instanceof IApAuditBill;
    }

    public boolean isSplitBill() {
        return ApplyBillType.SPLIT.getNumber().equals(getBillType());
    }

    protected boolean isAddNewForm() {
        // Each call runs an existence query, so a bill whose stored row was deleted counts as new
        // again.
        Long id = IDUtils.toLong(this.getModel().getValue("id"));
        return id == null || id == 0L || !QueryServiceHelper.exists(BILL_ENTITY, new QFilter[]{new QFilter("id", "=", id)});
    }

    protected boolean isMainEntry(String entityKey) {
        // Because "bizentryentity" does not start with "entryentity", a key is never both a main
        // and a business plan entry.
        return entityKey != null && entityKey.startsWith(MAIN_ENTRY_PREFIX);
    }

    protected boolean isBizEntry(String entityKey) {
        return entityKey != null && entityKey.startsWith(BIZ_ENTRY_PREFIX);
    }

    protected int getEntrySeqByMainEntryKey(String mainEntryKey) {
        // Everything after the prefix is parsed: "entryentity12" gives 12, a bare "entryentity"
        // gives 0, and a non-numeric suffix throws NumberFormatException.
        String seq = mainEntryKey.substring(mainEntryKey.indexOf(MAIN_ENTRY_PREFIX) + MAIN_ENTRY_PREFIX.length());
        return StringUtils.isEmpty(seq) ? 0 : Integer.parseInt(seq);
    }

    protected String getCurrentEntityKey() {
        // Without a cached key the first main entry in template order is used, and with no main
        // entry at all "entryentity1".
        String key = this.getPageCache().get(CACHE_CURRENT_ENTITY);
        if (StringUtils.isNotEmpty(key)) {
            return key;
        }
        return getEntryInfoFromFormParam().getEntryTemplateConfig().keySet().stream().filter(this::isMainEntry)
                .findFirst().orElse(MAIN_ENTRY_PREFIX + 1);
    }

    /** 当前页签的维度列 */
    protected List<String> getCurEntryDimKeys() {
        // An unknown entry or a config without dimension keys gives an empty list, never null.
        EntryTemplateConfig config = getTempConfig(getCurrentEntityKey());
        return config == null || config.getDimKeysList() == null ? new ArrayList<>(0) : config.getDimKeysList();
    }

    protected Long getSchemeId() {
        // The scheme comes from the form parameter, then the header field.
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        if (schemeId == null || schemeId == 0L) {
            schemeId = IDUtils.toLong(this.getValue("applyscheme", "id"));
        }
        // Only when both are missing is a stored bill looked up by the billnumber parameter and
        // its scheme used.
        DynamicObject bill = schemeId == null || schemeId == 0L ? getStoredBillByNumberParam() : null;
        if (bill != null) {
            schemeId = IDUtils.toLong(bill.get("applyscheme"));
        }
        return schemeId;
    }

    /** 表单参数 billnumber 所指的已存单据（id、申报方案）；没有时为 null */
    private DynamicObject getStoredBillByNumberParam() {
        // No billnumber parameter means no query is made.
        String billNumber = (String) this.getView().getFormShowParameter().getCustomParam("billnumber");
        if (StringUtils.isEmpty(billNumber)) {
            return null;
        }
        // Only the id and scheme of the bill with that number are read.
        return QueryServiceHelper.queryOne(BILL_ENTITY, "id, applyscheme", new QFilter[]{new QFilter("billnumber", "=", billNumber)});
    }

    protected Long getReportSchemeId() {
        // The report scheme is the apply scheme here.
        return getSchemeId();
    }

    protected Long getBgOrgId() {
        // Unlike the scheme, the header org is tried before the form parameter.
        Long orgId = IDUtils.toLong(this.getValue("org", "id"));
        if (orgId == null || orgId == 0L) {
            orgId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgId"));
        }
        return orgId;
    }

    protected Long getBizCtrlRangeId() {
        // A busModelId parameter wins; otherwise the business model of the current entry's dataset
        // is used, and with no dataset the result is null.
        Long bizModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("busModelId"));
        if (bizModelId != null && bizModelId != 0L) {
            return bizModelId;
        }
        EntryTemplateConfig config = getTempConfig(getCurrentEntityKey());
        Long datasetId = config == null ? null : config.getDatasetId();
        return datasetId == null ? null : getIModelCacheHelper().getBusModelByDataSet(datasetId);
    }

    /** 各维度的视图（维度编码 -> 视图 id），取自表单参数 viewIds */
    @SuppressWarnings("unchecked")
    protected Map<String, Long> getViewIds() {
        // The parameter may arrive Base64 serialized or as a map; anything else gives an empty
        // mutable map.
        Object viewIds = this.getView().getFormShowParameter().getCustomParam("viewIds");
        if (viewIds instanceof String && StringUtils.isNotEmpty((String) viewIds)) {
            return SerializationUtils.deSerializeFromBase64((String) viewIds);
        }
        if (viewIds instanceof Map) {
            return (Map<String, Long>) viewIds;
        }
        return new HashMap<>(16);
    }

    protected BigDecimal getZero() {
        return BigDecimal.ZERO;
    }

    /* ---------------- 模板与分录配置 ---------------- */

    /**
     * 各分录的字段来自其模板的列（模板生成的单据元数据）：维度列为引用其成员实体的基础资料，其余按列的字段类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The new fields are added to a clone of the original entity type, and the clone becomes
        // the form's type at the end.
        super.getEntityType(e);
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException exp) {
            // Cloning failure is reported as a business exception with the original message.
            throw new KDBizException(exp.getMessage());
        }
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey, config) -> {
            EntryType entryType = (EntryType) newMainType.getAllEntities().get(entityKey);
            // Template entries that the bill metadata has no entry for get no fields.
            if (entryType == null) {
                return;
            }
            for (BaseColumn column : config.getEntryColumns()) {
                // A column with a base entity becomes a basedata field plus its Long reference id
                // field; other columns get a plain field of their field type.
                if (StringUtils.isNotEmpty(column.getBaseEntityId())) {
                    BasedataProp basedataProp = CustomControlHelper.createDynamicBaseDataProp(column.getKey(), column.getBaseEntityId());
                    entryType.addProperty(basedataProp);
                    entryType.addProperty((LongProp) basedataProp.getRefIdProp());
                } else {
                    entryType.addProperty(CustomControlHelper.createDynamicFieldProp(column.getKey(), column.getTitle(), column.getFieldtype()));
                }
            }
        });
        e.setNewEntityType(newMainType);
    }

    /** 单据各分录的模板配置，首次按表单参数的模板生成后缓存在页面中 */
    protected BgApplyENtryInfo getEntryInfoFromFormParam() {
        // Config is looked up on the instance, then in the page cache, and only built from
        // templates when both are empty.
        if (entryInfo != null) {
            return entryInfo;
        }
        String cache = this.getPageCache().get(CACHE_ENTRY_INFO);
        if (StringUtils.isNotEmpty(cache)) {
            entryInfo = SerializationUtils.deSerializeFromBase64(cache);
            return entryInfo;
        }
        // The config map is set on entryInfo before it is filled, so the object cached below holds
        // every entry.
        entryInfo = new BgApplyENtryInfo();
        Map<String, EntryTemplateConfig> configs = new LinkedHashMap<>(16);
        entryInfo.setEntryTemplateConfig(configs);
        List<Long> templateIds = getTempIdsFromFormParam(this.getView().getFormShowParameter());
        int seq = 1;
        // A template that can't be loaded is skipped without using up a sequence number: ids A,
        // missing, B give entryentity1 for A and entryentity2 for B.
        for (Long templateId : templateIds) {
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_applytemplate");
            if (template == null) {
                continue;
            }
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(template);
            // Columns of category "b" go to the business plan entry and all others to the main
            // entry.
            List<BaseColumn> mainColumns = columnList.getColumns().stream()
                    .filter(col -> !"b".equals(col.getCategory())).collect(Collectors.toList());
            List<BaseColumn> bizColumns = columnList.getColumns().stream()
                    .filter(col -> "b".equals(col.getCategory())).collect(Collectors.toList());
            ColumnsContext context = new ColumnsContext(mainColumns, seq);
            // Subclasses may change the main columns here, before the config is built from them.
            addCustomColumn(context);
            ApplyTemplateTableCfgEntity tableCfg = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(templateId);
            String table = tableCfg == null ? null : tableCfg.getTablename();
            // The map keeps template order, which getCurrentEntityKey and afterInitEntityData rely
            // on to find the first main entry.
            configs.put(MAIN_ENTRY_PREFIX + seq, buildTemplateConfig(template, context.getMainColumns(), table, false));
            if (!bizColumns.isEmpty()) {
                // A business plan entry exists only when the template has "b" columns, and its
                // table is the main table name plus "_biz".
                configs.put(BIZ_ENTRY_PREFIX + seq, buildTemplateConfig(template, bizColumns, table == null ? null : table + "_biz", true));
            }
            seq++;
        }
        // The config is cached even when no template was found.
        this.getPageCache().put(CACHE_ENTRY_INFO, SerializationUtils.serializeToBase64(entryInfo));
        return entryInfo;
    }

    private EntryTemplateConfig buildTemplateConfig(DynamicObject template, List<BaseColumn> columns, String table, boolean biz) {
        // Builds one entry's config: template identity and unit, its columns, dimension keys and
        // the column positions used in row arrays.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        EntryTemplateConfig config = new EntryTemplateConfig();
        config.setTemplateID(template.getLong("id"));
        config.setNumber(template.getString("number"));
        config.setName(template.getString("name"));
        config.setDatasetId(IDUtils.toLong(template.get("dataset_id")));
        config.setUnit(template.getString("amountunit"));
        config.setEntryTable(table);
        config.setEntryColumns(columns);
        List<String> dimKeys = ApplyTemplateUtils.getDimKeyList(columns);
        config.setDimKeysList(dimKeys);
        config.setRowDimNums(ApplyTemplateUtils.getRowDimNumList(columns, modelCacheHelper));
        // The fixed keys take the first positions and each stored column follows in order, so with
        // n fixed keys the first template column is at index n; this index locates values in the
        // row arrays read from and written to the entry table.
        Map<String, Integer> columnIndex = new LinkedHashMap<>(16);
        for (String fixKey : ApplyBillConstant.fixEntityTableKey) {
            columnIndex.put(fixKey, columnIndex.size());
        }
        Set<String> currencyKeys = new LinkedHashSet<>(16);
        Set<String> aggKeys = new LinkedHashSet<>(16);
        Set<String> modifKeys = new LinkedHashSet<>(16);
        Map<String, String> bizSumColumns = new LinkedHashMap<>(16);
        for (BaseColumn column : config.selectEntryColumnsNoDimText()) {
            String key = column.getKey();
            columnIndex.put(key, columnIndex.size());
            // Number columns are both converted by the unit and aggregated.
            if (column.getFieldtype() == FieldTypeEnum.NumberField) {
                currencyKeys.add(key);
                aggKeys.add(key);
            }
            // Enabled, stored, non-dimension columns count as user-modifiable; new-row checks and
            // new-row audit records use this set.
            if (!dimKeys.contains(key) && column.isEnable() && !column.isIgnoreDB()) {
                modifKeys.add(key);
            }
            // If several columns match a prefix, the last one is kept.
            if (key.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)) {
                config.setBusPlanDetailKey(key);
            } else if (key.startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)) {
                config.setCombineDimensionKey(key);
            }
            // Only in business plan entries are number columns marked as summing into the main
            // entry; each key maps to itself.
            if (biz && currencyKeys.contains(key)) {
                bizSumColumns.put(key, key);
            }
        }
        config.setColumnIndex(columnIndex);
        config.setCurrencyColumnKeys(currencyKeys);
        config.setAggKeys(aggKeys);
        config.setModifKeys(modifKeys);
        config.setBizSumColumns(bizSumColumns);
        return config;
    }

    /** 子类在生成分录列时追加自己的列 */
    protected void addCustomColumn(ColumnsContext columnsContext) {
        // A column without a category is marked "h"; the "b" columns were split off before this
        // runs.
        for (BaseColumn column : columnsContext.getMainColumns()) {
            if (StringUtils.isEmpty(column.getCategory())) {
                column.setCategory("h");
            }
        }
    }

    protected EntryTemplateConfig getTempConfig(String entityKey) {
        return getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
    }

    /** 各分录的模板 id（分录 -> 模板） */
    protected Map<String, Long> getTemplateIds() {
        // Business plan entries share the template of their main entry, so only main entries are
        // listed.
        Map<String, Long> templateIds = new LinkedHashMap<>(16);
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((key, config) -> {
            if (isMainEntry(key)) {
                templateIds.put(key, config.getTemplateID());
            }
        });
        return templateIds;
    }

    protected ApplyTemplateModel getTemplateInfo(String entityKey) {
        // Only the name is copied; an unknown entry gives null.
        EntryTemplateConfig config = getTempConfig(entityKey);
        if (config == null) {
            return null;
        }
        ApplyTemplateModel model = new ApplyTemplateModel();
        model.setName(config.getName());
        return model;
    }

    /** 单据要用的模板：表单参数 templateIds，没有时按申报方案查 */
    @SuppressWarnings("unchecked")
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        // A list parameter is used as given, each element converted to a Long; otherwise the ids
        // come from the scheme.
        Object templateIds = formShowParameter.getCustomParam("templateIds");
        if (templateIds instanceof List) {
            List<Long> ids = new ArrayList<>(16);
            ((List<Object>) templateIds).forEach(id -> ids.add(IDUtils.toLong(id)));
            return ids;
        }
        return queryTempIdsByScheme(formShowParameter);
    }

    /** 申报方案分配的申报模板，按分配顺序 */
    protected List<Long> queryTempIdsByScheme(FormShowParameter formShowParameter) {
        // getSchemeId is only consulted when the parameter has no scheme; with no scheme at all
        // the list is empty.
        Long schemeId = IDUtils.toLong(formShowParameter.getCustomParam("schemeId"));
        if (schemeId == null || schemeId == 0L) {
            schemeId = getSchemeId();
        }
        List<Long> templateIds = new ArrayList<>(16);
        if (schemeId == null || schemeId == 0L) {
            return templateIds;
        }
        DynamicObjectCollection rows = ReportSchemeService.getInstance().queryTemplateBySchemeIds(Collections.singletonList(schemeId));
        // Rows are sorted by recordseq, and a null, zero or repeated template id is skipped, so
        // the first assignment of a template decides its place.
        rows.stream().sorted((a, b) -> Integer.compare(a.getInt("recordseq"), b.getInt("recordseq"))).forEach(row -> {
            Long templateId = IDUtils.toLong(row.get("applytemplate"));
            if (templateId != null && templateId != 0L && !templateIds.contains(templateId)) {
                templateIds.add(templateId);
            }
        });
        return templateIds;
    }

    /** 统计维度列（模板 -> 统计的维度编码），取自表单参数 statsDimColumnSet；没有时为 null */
    @SuppressWarnings("unchecked")
    protected Map<Long, Set<String>> getStatsDimColumnSet(FormShowParameter formShowParameter) {
        // Accepts a Base64 string, or a map whose keys become Longs and whose values are sets or
        // lists; lists are copied into ordered sets.
        Object stats = formShowParameter.getCustomParam("statsDimColumnSet");
        if (stats instanceof String && StringUtils.isNotEmpty((String) stats)) {
            return SerializationUtils.deSerializeFromBase64((String) stats);
        }
        if (stats instanceof Map) {
            Map<Long, Set<String>> result = new LinkedHashMap<>(16);
            ((Map<Object, Object>) stats).forEach((key, value) -> result.put(IDUtils.toLong(key),
                    value instanceof Set ? (Set<String>) value : new LinkedHashSet<>((List<String>) value)));
            return result;
        }
        return null;
    }

    /** 各分录的金额单位（分录 -> 单位）；传入时缓存 */
    protected Map<String, String> getOrCacheEntityUnitSet(Map<String, String> entityUnitSet) {
        // A non-null map is stored as JSON and returned; null reads the cache, and with nothing
        // cached the units are taken from the templates without being cached.
        if (entityUnitSet != null) {
            this.getPageCache().put(CACHE_ENTITY_UNIT, SerializationUtils.toJsonString(entityUnitSet));
            return entityUnitSet;
        }
        String cache = this.getPageCache().get(CACHE_ENTITY_UNIT);
        if (StringUtils.isNotEmpty(cache)) {
            return SerializationUtils.fromJsonString(cache, Map.class);
        }
        Map<String, String> units = new HashMap<>(16);
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((key, config) -> units.put(key, config.getUnit()));
        return units;
    }

    protected BigDecimal getUnitData(String unit) {
        // The unit's multiplier, used by changeValByUnit and changeValByDivideUnit.
        return BgApplyBillUtils.getInstance().getUnitData(unit);
    }

    /** 各模板可编辑的列（模板 -> 列） */
    protected Map<Long, List<String>> getEnableEditCols(Map<String, Long> templateIds) {
        // Entries that share a template id overwrite each other's list.
        Map<Long, List<String>> enableCols = new HashMap<>(16);
        templateIds.forEach((entityKey, templateId) -> {
            EntryTemplateConfig config = getTempConfig(entityKey);
            if (config != null) {
                enableCols.put(templateId, config.selectEntryColumnsNoDimText().stream()
                        .filter(BaseColumn::isEnable).map(BaseColumn::getKey).collect(Collectors.toList()));
            }
        });
        return enableCols;
    }

    /** 单据表头的申请信息：统计页面取自表单参数 billInfos，否则取当前单据 */
    protected ApplyBillModel getApplyBillInfo() {
        // A billInfos parameter (statistics page) wins over the current bill's header.
        Object billInfos = this.getView().getFormShowParameter().getCustomParam("billInfos");
        if (billInfos instanceof String && StringUtils.isNotEmpty((String) billInfos)) {
            return SerializationUtils.fromJsonString((String) billInfos, ApplyBillModel.class);
        }
        return ApplyTemplateUtils.instanceApplyBillModel(this.getModel().getDataEntity());
    }

    /* ---------------- 打开单据 ---------------- */

    @Override
    public void registerListener(EventObject e) {
        // Building the entry config here means registering listeners may already load the
        // templates.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        for (String entryKey : getEntryInfoFromFormParam().getEntryTemplateConfig().keySet()) {
            EntryGrid grid = this.getControl(entryKey);
            // Every entry grid, business plan ones included, reports cell and row clicks; entries
            // with no grid on the form are skipped.
            if (grid != null) {
                grid.addCellClickListener(this);
                grid.addRowClickListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New and loaded bills both go through the same initialisation.
        super.afterCreateNewData(e);
        initBillData();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initBillData();
    }

    /** 表头、分录数据和控件状态 */
    protected void initBillData() {
        // Change handling is off while values are filled, so loaded values are not recorded as
        // user edits; finally turns it back on even if loading fails.
        setNeedDealPropchange(false);
        try {
            initBillBaseInfo();
            BgApplyENtryInfo info = getEntryInfoFromFormParam();
            Map<String, List<Object[]>> billData = getBillDataFromDB(info);
            // The rows are cached as read, before the grid fill converts units, so the initial
            // data keeps stored values.
            cacheInitEntityData(billData);
            fillEntryData(billData);
            afterInitEntityData();
        } finally {
            setNeedDealPropchange(true);
        }
        // Control states are applied after handling is back on, once the entries hold their rows.
        refreshControlStatus();
    }

    /** 表头的体系、方案、单据类型 */
    protected void initBillBaseInfo() {
        FormShowParameter param = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        // Parameter values only fill header fields that are still empty, so a loaded bill keeps
        // its own model and scheme.
        Long modelId = IDUtils.toLong(param.getCustomParam("modelId"));
        if (modelId != null && modelId != 0L && model.getValue("model") == null) {
            model.setValue("model", modelId);
        }
        Long schemeId = IDUtils.toLong(param.getCustomParam("schemeId"));
        if (schemeId != null && schemeId != 0L && model.getValue("applyscheme") == null) {
            model.setValue("applyscheme", schemeId);
        }
        // 按单据编号打开（集中审批的申报审批单）：载入该已存单据
        DynamicObject bill = getStoredBillByNumberParam();
        Long id = IDUtils.toLong(model.getValue("id"));
        // The stored bill is loaded only while the page has no bill id yet.
        if (bill != null && (id == null || id == 0L)) {
            model.load(bill.getLong("id"));
        }
        // The bill type is written on every open.
        model.setValue("billtype", getBillType());
    }

    /** 新单据的表头：编号、状态、申请组织/年度/版本/数据类型、申请人与日期 */
    protected void setNewBillBaseInfo() {
        FormShowParameter param = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // An empty bill number is taken from the billnumber parameter, or made as "BA" plus a
        // global id.
        if (StringUtils.isEmpty(getBillNumber())) {
            String billNumber = (String) param.getCustomParam("billnumber");
            model.setValue("billnumber", StringUtils.isNotEmpty(billNumber) ? billNumber : "BA" + GlobalIdUtil.genGlobalLongId());
        }
        // Only an empty status is set to "A", the draft status.
        if (model.getValue("billstatus") == null) {
            model.setValue("billstatus", "A");
        }
        setIfPresent("org", param.getCustomParam("orgId"));
        setIfPresent("year", param.getCustomParam("yearId"));
        setIfPresent("version", param.getCustomParam("versionId"));
        setIfPresent("datatype", param.getCustomParam("dataTypeId"));
        // Proposer, creator and both dates are set every time this runs.
        model.setValue("proposer", userId);
        model.setValue("creater", userId);
        model.setValue("applydate", now);
        model.setValue("createdate", now);
    }

    private void setIfPresent(String key, Object value) {
        // Null or zero ids leave the field as it is.
        Long id = IDUtils.toLong(value);
        if (id != null && id != 0L) {
            this.getModel().setValue(key, id);
        }
    }

    /** 单据在各分录数据表中的行（分录 -> 行数组） */
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, List<Object[]>> billData = new HashMap<>(16);
        // An unsaved bill has no rows, so the map is empty.
        Long billId = IDUtils.toLong(this.getValue("id", null));
        if (billId == null || billId == 0L) {
            return billData;
        }
        // Every entry, business plan ones included, is read from its own table with one query
        // each.
        bgApplyENtryInfo.getEntryTemplateConfig().forEach((entityKey, config) -> billData.put(entityKey,
                ApplyTemplateUtils.getEntityData(config.getEntryTable(), billId, config.selectEntryColumnsNoDimText())));
        return billData;
    }

    /** 审核、统计页面的数据：方案下各单据（审核单只看提交过的）在各主分录数据表中的行 */
    protected Map<String, List<Object[]>> getAuditBillData(BgApplyENtryInfo bgApplyENtryInfo, boolean onlySubmitted) {
        Map<String, List<Object[]>> billData = new HashMap<>(16);
        // The filter is limited to the model, and to the scheme when there is one.
        QFilter filter = new QFilter("model", "=", getModelId());
        Long schemeId = getSchemeId();
        if (schemeId != null) {
            filter.and("applyscheme", "=", schemeId);
        }
        if (onlySubmitted) {
            // Status B or C is what counts as submitted here.
            filter.and("billstatus", "in", Arrays.asList("B", "C"));
        }
        CentralAppShowInfo showInfo = getCentralAppShowInfo();
        Set<String> billNumbers = new HashSet<>(16);
        // Bill numbers given by central approval are used as they are, and the filter is then not
        // queried at all.
        if (showInfo != null && showInfo.getReportBillNos() != null && !showInfo.getReportBillNos().isEmpty()) {
            billNumbers.addAll(showInfo.getReportBillNos());
        } else {
            QueryServiceHelper.query(BILL_ENTITY, "billnumber", filter.toArray())
                    .forEach(row -> billNumbers.add(row.getString("billnumber")));
        }
        // Only main entry tables are read, for all the bill numbers in one batch each.
        bgApplyENtryInfo.getEntryTemplateConfig().forEach((entityKey, config) -> {
            if (isMainEntry(entityKey)) {
                billData.put(entityKey, ApplyTemplateUtils.getBatchBillData(config.getEntryTable(), billNumbers,
                        config.selectEntryColumnsNoDimText()));
            }
        });
        return billData;
    }

    protected void cacheInitEntityData(Map<String, List<Object[]>> billDataFromDB) {
        // saveAllTemplateDataToOlap reads these bytes back.
        this.getPageCache().put(CACHE_INIT_ENTITY_DATA, ObjectSerialUtil.toByteSerialized(billDataFromDB));
    }

    protected void reCacheInitEntityData() {
        // The stored rows become the new baseline.
        cacheInitEntityData(getBillDataFromDB(getEntryInfoFromFormParam()));
    }

    protected void fillEntryData(Map<String, List<Object[]>> datas) {
        // Hook over dealEntryData.
        dealEntryData(datas);
    }

    /** 把各分录的行数组填到界面分录（货币列按模板单位换算成显示值） */
    protected void dealEntryData(Map<String, List<Object[]>> datas) {
        IDataModel model = this.getModel();
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey, config) -> {
            List<Object[]> rows = datas.get(entityKey);
            // Each entry is cleared first, so an entry with no stored rows does not keep rows from
            // an earlier fill.
            model.deleteEntryData(entityKey);
            if (rows == null || rows.isEmpty()) {
                return;
            }
            BigDecimal unitData = getUnitData(config.getUnit());
            List<Object[]> showRows = new ArrayList<>(rows.size());
            // Rows are copied so the arrays passed in keep stored values.
            for (Object[] row : rows) {
                Object[] copy = Arrays.copyOf(row, row.length);
                for (String key : config.getCurrencyColumnKeys()) {
                    Integer index = config.getColumnIndex().get(key);
                    if (index != null && index < copy.length) {
                        // Stored values are divided by the unit for display: 12000 with a unit of
                        // 1000 shows as 12.
                        copy[index] = changeValByDivideUnit(copy[index], unitData);
                    }
                }
                showRows.add(copy);
            }
            // Business plan rows go to the page cache, not the grid;
            // refreshBizEntryDataAndPutCombineInfo shows them for the main row clicked.
            if (isBizEntry(entityKey)) {
                cacheBizEntryRows(entityKey, config, showRows);
                return;
            }
            // Main entry rows are written into the grid by column index, then the entry is
            // redrawn.
            BgApplyBillHelper.getInstance().fillDataToEntity(config.selectEntryColumnsNoDimText(),
                    model.getEntryEntity(entityKey), config.getColumnIndex(), showRows);
            this.getView().updateView(entityKey);
        });
    }

    private void cacheBizEntryRows(String entityKey, EntryTemplateConfig config, List<Object[]> rows) {
        // Rows are keyed by their id as text, so a row read again replaces the cached one.
        BizEntryCacheData cacheData = getBizEntryCacheData();
        Map<String, SimpleDynamicObject> bizRows = cacheData.getBizEntryCache().computeIfAbsent(entityKey, k -> new LinkedHashMap<>(16));
        for (Object[] row : rows) {
            SimpleDynamicObject obj = new SimpleDynamicObject();
            obj.setValue("id", row[0]);
            for (BaseColumn column : config.selectEntryColumnsNoDimText()) {
                // Each column's value is taken from its position in the row array.
                obj.setValue(column.getKey(), row[config.getColumnIndex().get(column.getKey())]);
            }
            bizRows.put(String.valueOf(row[0]), obj);
        }
        cacheBizEntryCacheData(cacheData);
    }

    /** 分录数据填好后的处理 */
    protected void afterInitEntityData() {
        // Old-value and changed-row records are cleared, since the entries now hold exactly the
        // stored rows.
        cleanChangeCache();
        // The first main entry in template order becomes the current one.
        for (String entityKey : getEntryInfoFromFormParam().getEntryTemplateConfig().keySet()) {
            if (isMainEntry(entityKey)) {
                this.getPageCache().put(CACHE_CURRENT_ENTITY, entityKey);
                break;
            }
        }
    }

    /** 重新查出分录数据并填到界面 */
    protected void reloadEntityData() {
        // Same steps as initBillData without the header, for when only the entries need reading
        // again.
        setNeedDealPropchange(false);
        try {
            Map<String, List<Object[]>> billData = getBillDataFromDB(getEntryInfoFromFormParam());
            cacheInitEntityData(billData);
            fillEntryData(billData);
            afterInitEntityData();
        } finally {
            setNeedDealPropchange(true);
        }
        refreshControlStatus();
    }

    /* ---------------- 控件状态 ---------------- */

    /** 收集各类控件状态后一次设到界面 */
    protected void refreshControlStatus() {
        // Every step adds keys to one status object, and nothing reaches the view until
        // applyFieldStatus runs at the end.
        BillFieldStatus fieldStatus = new BillFieldStatus();
        setButtonStatus(fieldStatus);
        setFieldStatus(fieldStatus);
        setColumnStatus(fieldStatus);
        setCtrlStatusByBillStatus(fieldStatus);
        setMemberShowInfoBtnStatus(fieldStatus);
        setOtherControlStatus(fieldStatus);
        setCellsStatus(fieldStatus);
        applyFieldStatus(fieldStatus);
    }

    protected void applyFieldStatus(BillFieldStatus fieldStatus) {
        if (!fieldStatus.getShowKeys().isEmpty()) {
            // Shows are applied before hides, so a key in both sets ends up hidden.
            this.getView().setVisible(true, fieldStatus.getShowKeys().toArray(new String[0]));
        }
        if (!fieldStatus.getHideKeys().isEmpty()) {
            this.getView().setVisible(false, fieldStatus.getHideKeys().toArray(new String[0]));
        }
        if (!fieldStatus.getDisableKeys().isEmpty()) {
            // Keys are only ever disabled here; nothing is enabled again by this method.
            this.getView().setEnable(false, fieldStatus.getDisableKeys().toArray(new String[0]));
        }
        if (!fieldStatus.getColumnDisableKeys().isEmpty()) {
            // Column keys are disabled for the whole column rather than one row.
            this.getView().setEnable(false, -1, fieldStatus.getColumnDisableKeys().toArray(new String[0]));
        }
    }

    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        // Entry editing, import and export buttons start visible and the view-data button hidden;
        // later steps can hide them again.
        fieldStatus.addShowKeys(ApplyBillConstant.btns_newentry, ApplyBillConstant.btns_deleteentry,
                ApplyBillConstant.btns_import, ApplyBillConstant.btns_export);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
        // Business plan add and delete buttons are hidden when no template has a business plan
        // entry.
        if (getEntryInfoFromFormParam().getEntryTemplateConfig().keySet().stream().noneMatch(this::isBizEntry)) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_biznewentry, ApplyBillConstant.btns_bizdeleteentry);
        }
    }

    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        // Header identity fields are always read only, and org and year once the bill is stored.
        fieldStatus.addDisableKeys("model", "applyscheme", "billnumber", "billtype", "billstatus");
        if (!isAddNewForm()) {
            fieldStatus.addDisableKeys("org", "year");
        }
    }

    /** 不可编辑的列 */
    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        for (EntryTemplateConfig config : getEntryInfoFromFormParam().getEntryTemplateConfig().values()) {
            if (config.getEntryColumns() == null) {
                continue;
            }
            for (BaseColumn column : config.getEntryColumns()) {
                // Calculated columns are always read only, as are columns a template disables.
                if (!column.isEnable() || column instanceof CalculateColumn) {
                    fieldStatus.addColumnDisableKeys(new String[]{column.getKey()});
                }
                if (!column.isBaseVisible()) {
                    fieldStatus.addHideKeys(column.getKey());
                }
            }
        }
    }

    /** 按单据状态：已提交（C）、审核中（B）的单据只读 */
    protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {
        // Only statuses B and C lock the bill; any other status, null included, leaves it
        // editable.
        Object billStatus = this.getModel().getValue("billstatus");
        if ("B".equals(billStatus) || "C".equals(billStatus)) {
            batchSetItemVisable(false, fieldStatus);
            setEntityDisable(fieldStatus);
        }
    }

    protected void updateStatusForSubmit(BillFieldStatus fieldStatus) {
        // Submit and save give way to unsubmit, and the entries become read only.
        fieldStatus.addHideKeys("submit", "save");
        fieldStatus.addShowKeys("unsubmit");
        batchSetItemVisable(false, fieldStatus);
        setEntityDisable(fieldStatus);
    }

    protected void updateStatusForUnSubmit(BillFieldStatus fieldStatus) {
        // The reverse of updateStatusForSubmit; entries are not enabled here.
        fieldStatus.addShowKeys("submit", "save");
        fieldStatus.addHideKeys("unsubmit");
        batchSetItemVisable(true, fieldStatus);
    }

    /** 分录编辑类按钮的显示或隐藏 */
    protected void batchSetItemVisable(boolean visable, BillFieldStatus status) {
        // Only the add and delete entry buttons are switched.
        String[] keys = {ApplyBillConstant.btns_newentry, ApplyBillConstant.btns_deleteentry};
        if (visable) {
            status.addShowKeys(keys);
        } else {
            status.addHideKeys(keys);
        }
    }

    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(ApplyBillConstant.lab_pathpanel);
    }

    /** 成员显示方式按钮：当前的显示方式不再显示 */
    protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        // The button of the current type is hidden and the others shown: with names shown, the
        // names button is hidden and the number buttons are shown.
        MemberShowType showType = getMemberShowType();
        for (MemberShowType type : MemberShowType.values()) {
            if (type == showType) {
                fieldStatus.addHideKeys("changemembershow" + type.getValue());
            } else {
                fieldStatus.addShowKeys("changemembershow" + type.getValue());
            }
        }
    }

    /** 业务计划分录中合计到主分录的列锁定 */
    protected void setCellsStatus(BillFieldStatus fieldStatus) {
        // Locks, row by row, the business plan columns that sum into the main entry.
        lockBizSumCells();
    }

    private void lockBizSumCells() {
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey, config) -> {
            // Main entries and business plan entries without summing columns are skipped.
            if (!isBizEntry(entityKey) || config.getBizSumColumns() == null || config.getBizSumColumns().isEmpty()) {
                return;
            }
            String[] keys = config.getBizSumColumns().keySet().toArray(new String[0]);
            int rowCount = this.getModel().getEntryRowCount(entityKey);
            // Each row's lock keys are collected by addLockFixValue, so a subclass can vary them
            // by bill type or row before they are disabled.
            for (int row = 0; row < rowCount; row++) {
                Set<String> lockCellKeys = new HashSet<>(16);
                addLockFixValue(getBillType(), lockCellKeys, row, keys);
                if (!lockCellKeys.isEmpty()) {
                    this.getView().setEnable(false, row, lockCellKeys.toArray(new String[0]));
                }
            }
        });
    }

    protected void addLockFixValue(String billType, Set<String> lockCellKeys, int row, String... keys) {
        // By default every summing key is locked on every row.
        Collections.addAll(lockCellKeys, keys);
    }

    /** Locks the columns that sum into the main entry; subclasses call it from their setCellsStatus. */
    protected void lockBizSumColumn() {
        // Same locking, under the name subclasses call.
        lockBizSumCells();
    }

    /** 锁定（或解锁）分录若干行的可编辑列；lockDim 时维度列一并处理 */
    protected void lockCellsByRows(String entityKey, int[] rows, boolean lockDim, boolean lock) {
        EntryTemplateConfig config = getTempConfig(entityKey);
        if (config == null || config.getEntryColumns() == null) {
            return;
        }
        List<String> keys = new ArrayList<>(16);
        // Dimension columns are only included with lockDim, and non-dimension columns only when
        // enabled, so template-disabled columns are never unlocked here.
        for (BaseColumn column : config.getEntryColumns()) {
            boolean dim = config.getDimKeysList().contains(column.getKey());
            if ((dim && lockDim) || (!dim && column.isEnable())) {
                keys.add(column.getKey());
            }
        }
        for (int row : rows) {
            // With lock false the same cells are enabled.
            this.getView().setEnable(!lock, row, keys.toArray(new String[0]));
        }
    }

    /** 所有分录只读 */
    protected void setEntityDisable(BillFieldStatus fieldStatus) {
        // The entry keys themselves are disabled, which makes each whole entry read only, and the
        // entry editing buttons are hidden.
        getEntryInfoFromFormParam().getEntryTemplateConfig().keySet().forEach(fieldStatus::addDisableKeys);
        batchSetItemVisable(false, fieldStatus);
    }

    /** 审核单只显示集中审批显示的指标列 */
    protected void filterMetricCol4AuditBill(BillFieldStatus fieldStatus, CentralAppShowInfo showInfo) {
        // With no account set there is no filtering.
        if (showInfo == null || showInfo.getAccountSet() == null || showInfo.getAccountSet().isEmpty()) {
            return;
        }
        for (EntryTemplateConfig config : getEntryInfoFromFormParam().getEntryTemplateConfig().values()) {
            for (BaseColumn column : config.getEntryColumns()) {
                // Only measure columns with mapped dimensions are checked; other columns always
                // stay.
                if (!(column instanceof MeasureColumn) || ((MeasureColumn) column).getDataMapDimensions() == null) {
                    continue;
                }
                // A column stays visible when any of its mapped members is in the account set,
                // otherwise it is hidden.
                boolean show = ((MeasureColumn) column).getDataMapDimensions().stream()
                        .anyMatch(dim -> showInfo.getAccountSet().contains(dim.getDimensionRememberId()));
                if (!show) {
                    fieldStatus.addHideKeys(column.getKey());
                }
            }
        }
    }

    @Override
    public CentralAppShowInfo getCentralAppShowInfo() {
        // Read only: cache first, then the form parameter.
        return getOrCacheAppShowInfo(null);
    }

    /** 集中审批的显示信息：传入 JSON 时缓存（空串清除），否则取缓存或表单参数 centralAppShowInfo */
    protected CentralAppShowInfo getOrCacheAppShowInfo(String showInfoJson) {
        if (showInfoJson != null) {
            // An empty string is cached too, so later reads return null without falling back to
            // the form parameter.
            this.getPageCache().put(CACHE_APP_SHOW_INFO, showInfoJson);
        } else {
            showInfoJson = this.getPageCache().get(CACHE_APP_SHOW_INFO);
            if (showInfoJson == null) {
                Object param = this.getView().getFormShowParameter().getCustomParam("centralAppShowInfo");
                showInfoJson = param == null ? null : param.toString();
            }
        }
        return StringUtils.isEmpty(showInfoJson) ? null : SerializationUtils.fromJsonString(showInfoJson, CentralAppShowInfo.class);
    }

    /* ---------------- 成员显示 ---------------- */

    protected String getMemberShowTypeNumber() {
        // Page cache key of the member show type.
        return "membershowtype";
    }

    protected MemberShowType getMemberShowType() {
        // Unknown or missing values mean show by name.
        MemberShowType type = MemberShowType.getEnumByValue(this.getPageCache().get(getMemberShowTypeNumber()));
        return type == null ? MemberShowType.NAME : type;
    }

    /** 按当前的成员显示方式刷新 */
    protected void dealMemberShowTypeChange() {
        // Dispatches to the three display hooks, which do nothing here.
        switch (getMemberShowType()) {
            case NUMBER:
                showMemberNumber();
                break;
            case NAME_NUMBER:
                showMemberNameNumber();
                break;
            default:
                showMemberName();
                break;
        }
    }

    protected void changeMemberShowType(MemberShowType type) {
        // The type is cached before redrawing, since the hooks and the button states read it from
        // the cache.
        this.getPageCache().put(getMemberShowTypeNumber(), type.getValue());
        dealMemberShowTypeChange();
        refreshControlStatus();
    }

    /**
     * Display hook that does nothing here.
     */
    protected void showMemberName() {
    }

    protected void showMemberNumber() {
    }

    protected void showMemberNameNumber() {
    }

    /** 单元格按显示方式的文本 */
    protected String getCellData(EntityCellBaseData cellData) {
        // A missing cell gives an empty string.
        if (cellData == null) {
            return "";
        }
        switch (getMemberShowType()) {
            case NUMBER:
                return cellData.getNumber();
            case NAME_NUMBER:
                // Number and name are joined by one space, number first.
                return cellData.getNumber() + " " + cellData.getName();
            default:
                return cellData.getName();
        }
    }

    /** 带展开（-）/折叠（+）符号的单元格文本；叶子不带符号 */
    protected String formatSign(String sign, EntityCellBaseData cellData) {
        String text = getCellData(cellData);
        // Leaves and missing cells get no sign: sign "-" on a non-leaf "Sales" gives "-Sales".
        if (cellData == null || cellData.isLeaf()) {
            return text;
        }
        return sign + text;
    }

    protected String formatSign(String sign, DynamicObject member) {
        // Same rule for a member object, read from its number, name and isleaf fields.
        if (member == null) {
            return "";
        }
        String text;
        switch (getMemberShowType()) {
            case NUMBER:
                text = member.getString("number");
                break;
            case NAME_NUMBER:
                text = member.getString("number") + " " + member.getString("name");
                break;
            default:
                text = member.getString("name");
                break;
        }
        return member.getBoolean("isleaf") ? text : sign + text;
    }

    /* ---------------- 界面事件 ---------------- */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Handling is skipped while the code itself sets values.
        if (isNeedDealPropchange()) {
            dealPropertyChanged(e);
        }
    }

    /** 分录列值改变：记下改动，交给 dealModifColumnCellChange */
    public void dealPropertyChanged(PropertyChangedArgs e) {
        // The property name is the column key, and the changed row's entity type names the entry.
        String columnKey = e.getProperty().getName();
        for (ChangeData changeData : e.getChangeSet()) {
            DynamicObject rowObj = changeData.getDataEntity();
            String entityKey = rowObj.getDataEntityType().getName();
            EntryTemplateConfig config = getTempConfig(entityKey);
            // Fields outside the entry's columns (header fields) and dimension columns are not
            // tracked as value changes.
            if (config == null || !config.getColumnIndex().containsKey(columnKey) || config.getDimKeysList().contains(columnKey)) {
                continue;
            }
            // Each changed row is handled on its own, first recording then the after-change step.
            Long rowId = rowObj.getLong("id");
            dealModifColumnCellChange(entityKey, changeData.getNewValue(), changeData.getOldValue(), rowId, columnKey,
                    changeData.getRowIndex());
            afterModifColumnCellChange(entityKey, changeData.getNewValue(), changeData.getOldValue(), rowId, columnKey,
                    changeData.getRowIndex());
        }
    }

    protected void dealModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId,
                                             String columnKey, int rowIndex) {
        // By default only the old value and the row id are recorded.
        recordColumnInitData(entityKey, currentRowId, oldValue, columnKey);
    }

    public boolean isNeedDealPropchange() {
        // A missing flag counts as handling on.
        return !"true".equals(this.getPageCache().get(CACHE_NO_PROPCHANGE));
    }

    public void setNeedDealPropchange(boolean needDealPropchange) {
        // The cache holds the negation, "true" meaning handling is off.
        this.getPageCache().put(CACHE_NO_PROPCHANGE, String.valueOf(!needDealPropchange));
    }

    protected boolean isAggDataUpdate() {
        // Set while collect bill data is being updated.
        return "true".equals(this.getPageCache().get(CACHE_AGG_UPDATE));
    }

    protected void setIsAggDataUpdate(boolean aggDataUpdate) {
        this.getPageCache().put(CACHE_AGG_UPDATE, String.valueOf(aggDataUpdate));
    }

    protected boolean isSplitDataUpdate() {
        // Set while split bill data is being updated.
        return "true".equals(this.getPageCache().get(CACHE_SPLIT_UPDATE));
    }

    protected void setIsSplitDataUpdate(boolean splitDataUpdate) {
        this.getPageCache().put(CACHE_SPLIT_UPDATE, String.valueOf(splitDataUpdate));
    }

    /** 记下单元格改动前的值（每行每列只记第一次的） */
    protected void recordColumnInitData(String entityKey, Long rowId, Object oldValue, String columnKey) {
        // Only the first old value of a cell is kept: a cell changed from 10 to 20 to 30 records
        // 10, the value to compare against when saving.
        Map<String, Map<Long, Map<String, Object>>> initData = getOrCacheColumnInitData(null);
        Map<String, Object> rowData = initData.computeIfAbsent(entityKey, k -> new HashMap<>(16))
                .computeIfAbsent(rowId, k -> new HashMap<>(16));
        if (!rowData.containsKey(columnKey)) {
            rowData.put(columnKey, oldValue);
            // The cache is written only when a new cell is recorded.
            getOrCacheColumnInitData(initData);
        }
        Map<String, Set<Long>> changedRowIds = getChangedRowIds();
        // Set.add is true only for a new row id, so the cache is rewritten only then.
        if (changedRowIds.computeIfAbsent(entityKey, k -> new HashSet<>(16)).add(rowId)) {
            cacheChangedRowIds(changedRowIds);
        }
    }

    @Override
    public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(Map<String, Map<Long, Map<String, Object>>> auditData) {
        // A non-null map replaces the cache; null reads it, or an empty map when nothing is
        // cached.
        if (auditData != null) {
            this.getPageCache().put(CACHE_COLUMN_INIT_DATA, SerializationUtils.serializeToBase64(auditData));
            return auditData;
        }
        String cache = this.getPageCache().get(CACHE_COLUMN_INIT_DATA);
        return StringUtils.isEmpty(cache) ? new HashMap<>(16) : SerializationUtils.deSerializeFromBase64(cache);
    }

    protected Map<String, Set<Long>> getChangedRowIds() {
        // Changed row ids per entry, or an empty map.
        String cache = this.getPageCache().get(CACHE_CHANGED_ROW_IDS);
        return StringUtils.isEmpty(cache) ? new HashMap<>(16) : SerializationUtils.deSerializeFromBase64(cache);
    }

    protected void cacheChangedRowIds(Map<String, Set<Long>> changedRowIds) {
        // The map is copied into a HashMap before serialising.
        this.getPageCache().put(CACHE_CHANGED_ROW_IDS, SerializationUtils.serializeToBase64(new HashMap<>(changedRowIds)));
    }

    protected void cleanChangeCache() {
        // Drops both change records, as after loading or saving.
        this.getPageCache().remove(CACHE_COLUMN_INIT_DATA);
        this.getPageCache().remove(CACHE_CHANGED_ROW_IDS);
    }

    /** 还没保存过的行 */
    protected boolean isNewRow(DynamicObject rowObj) {
        // Unsaved rows have no id, or 0.
        Long rowId = rowObj.getLong("id");
        return rowId == null || rowId == 0L;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Only main entry clicks change the current entry; business plan grid clicks keep it.
        String entityKey = ((EntryGrid) cellClickEvent.getSource()).getEntryKey();
        if (isMainEntry(entityKey)) {
            this.getPageCache().put(CACHE_CURRENT_ENTITY, entityKey);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entityKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if (isMainEntry(entityKey)) {
            this.getPageCache().put(CACHE_CURRENT_ENTITY, entityKey);
        }
    }

    /** 切换主页签 */
    protected void afterMainEntityTabChange(String entityKey) {
        // Tab changes set the current entry directly.
        this.getPageCache().put(CACHE_CURRENT_ENTITY, entityKey);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save and submit are cancelled and handled by this plugin's own checks and saveBillData.
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            args.setCancel(true);
            BillVerifyResult verifyResult = new BillVerifyResult();
            verifyResult.setSuccess(true);
            // Checks start from success, and doCheckBeforeSave turns it off and adds messages.
            doCheckBeforeSave(verifyResult);
            if (!verifyResult.isSuccess()) {
                if (!verifyResult.getResultInfo().isEmpty()) {
                    // All messages are shown together, one per line.
                    this.getView().showTipNotification(String.join("\n", verifyResult.getResultInfo()));
                }
                return;
            }
            saveBillData("submit".equals(opKey), getBillNumber(), verifyResult);
        } else if ("unsubmit".equals(opKey)) {
            args.setCancel(true);
            // Unsubmit sets draft status and saves only the header entity.
            this.getModel().setValue("billstatus", "A");
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
            afterUnSumbit();
        } else if (opKey.startsWith("changemembershow")) {
            // The rest of the operation key names the show type, for example "changemembershow"
            // plus the type's value.
            MemberShowType type = MemberShowType.getEnumByValue(opKey.substring("changemembershow".length()));
            if (type != null) {
                changeMemberShowType(type);
            }
        } else if ("export".equals(opKey)) {
            Boolean wait = beforeEntryEntityExport();
            // A true answer means the export waits for a callback; false or null exports now.
            if (wait == null || !wait) {
                mainEntryEntityExport();
            }
        } else if ("statistics".equals(opKey)) {
            // A message from the check stops the statistics page from opening.
            String msg = checkOpenStatsForm();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            BaseShowParameter showParameter = getStatsShowParameter();
            if (showParameter != null) {
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Nothing beyond the base handling.
        super.afterDoOperation(args);
    }

    /** 撤销提交后按钮与分录恢复可编辑 */
    protected void afterUnSumbit() {
        // Control states are rebuilt from the new status before the message.
        refreshControlStatus();
        this.getView().showSuccessNotification(ResManager.loadKDString("撤销提交成功。", "BgApplyBillBasePlugin_2",
                "epm-eb-formplugin", new Object[0]));
    }

    /** 导出前的处理，返回 true 时由回调再导出 */
    protected Boolean beforeEntryEntityExport() {
        // Default: export right away.
        return false;
    }

    /** 导出主分录数据 */
    protected void mainEntryEntityExport() {
        // Default export only tells the user export isn't supported.
        this.getView().showTipNotification(ResManager.loadKDString("当前单据不支持导出。", "BgApplyBillBasePlugin_3",
                "epm-eb-formplugin", new Object[0]));
    }

    /** 打开统计页面前的检查，有问题时返回提示 */
    protected String checkOpenStatsForm() {
        // Statistics need a saved bill, that is a bill number.
        return StringUtils.isEmpty(getBillNumber()) ? ResManager.loadKDString("请先保存单据。", "BgApplyBillBasePlugin_4",
                "epm-eb-formplugin", new Object[0]) : null;
    }

    protected BaseShowParameter getStatsShowParameter() {
        // The statistics page opens as an apply statistics bill.
        return getCollectBillForm(ApplyBillType.APPLYSTATISTICS);
    }

    /** 统计/查看类页面的打开参数：带上方案、组织、单据信息和关联单据 */
    protected BaseShowParameter getCollectBillForm(ApplyBillType billType) {
        // The helper builds the show parameter from scheme, model, number and type; org, collect
        // org, bill info and related ids are added here.
        BaseShowParameter showParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(getSchemeId(), getModelId(),
                getBillNumber(), billType);
        showParameter.setCustomParam("orgId", getBgOrgId());
        DynamicObject collectOrg = (DynamicObject) this.getModel().getValue("collectorg");
        // The collect org is only passed when the header has one.
        if (collectOrg != null) {
            showParameter.setCustomParam("collectOrgId", collectOrg.getLong("id"));
        }
        showParameter.setCustomParam("billInfos", SerializationUtils.toJsonString(getApplyBillInfo()));
        showParameter.setCustomParam("relationIds", SerializationUtils.toJsonString(getRelationIds()));
        return showParameter;
    }

    /** 关联的单据（本单据） */
    protected List<Long> getRelationIds() {
        // Only a saved bill id is included, so an unsaved bill gives an empty list.
        List<Long> ids = new ArrayList<>(16);
        Long billId = getBillId();
        if (billId != null && billId != 0L) {
            ids.add(billId);
        }
        return ids;
    }

    protected boolean needCheckCollectOrg() {
        // Only collect bills need a collect org.
        return isCollectBill();
    }

    /** 查看调整记录的页面 */
    protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {
        // Hook; there is no adjust record page here.
        return null;
    }

    /** 是否按模板的排序、过滤设置显示分录 */
    protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig) {
        // Hook; no ordering or filtering here.
        return false;
    }

    /* ---------------- 保存 ---------------- */

    /** 保存前的校验：分录要有模板，汇总单要有汇总组织 */
    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
        // Both checks always run, so the user sees every problem at once.
        if (getEntryInfoFromFormParam().getEntryTemplateConfig().isEmpty()) {
            verifyResult.setSuccess(false);
            verifyResult.addResutInfo(ResManager.loadKDString("单据没有可用的申报模板。", "BgApplyBillBasePlugin_5",
                    "epm-eb-formplugin", new Object[0]));
        }
        if (needCheckCollectOrg() && this.getModel().getValue("collectorg") == null) {
            verifyResult.setSuccess(false);
            verifyResult.addResutInfo(ResManager.loadKDString("请选择汇总组织。", "BgApplyBillBasePlugin_6",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /** 已保存的单据须仍在库中 */
    protected void checkBillExist(BillVerifyResult verifyResult) {
        // Only an unsaved page opened by bill number is checked: if no stored bill has that number
        // any more, saving is refused.
        Long billId = getBillId();
        Object billNumberParam = this.getView().getFormShowParameter().getCustomParam("billnumber");
        if ((billId == null || billId == 0L) && billNumberParam != null && StringUtils.isNotEmpty(billNumberParam.toString())
                && !QueryServiceHelper.exists(BILL_ENTITY, new QFilter[]{new QFilter("billnumber", "=", billNumberParam)})) {
            verifyResult.setSuccess(false);
            verifyResult.addResutInfo(ResManager.loadKDString("单据已被删除，请重新打开。", "BgApplyBillBasePlugin_7",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /** 单据编号在体系内不可重复 */
    protected void checkBillNumberRepeat(BillVerifyResult verifyResult) {
        String billNumber = getBillNumber();
        if (StringUtils.isEmpty(billNumber)) {
            return;
        }
        // Numbers are unique per model, and the bill's own id is excluded so re-saving it is not a
        // repeat.
        QFilter filter = new QFilter("billnumber", "=", billNumber).and("model", "=", getModelId());
        Long billId = getBillId();
        if (billId != null && billId != 0L) {
            filter.and("id", "!=", billId);
        }
        if (QueryServiceHelper.exists(BILL_ENTITY, new QFilter[]{filter})) {
            verifyResult.setSuccess(false);
            verifyResult.addResutInfo(ResManager.loadResFormat("单据编号%1已存在。", "BgApplyBillBasePlugin_8",
                    "epm-eb-formplugin", billNumber));
        }
    }

    /** 方案须已分配到单据的年度、版本、数据类型 */
    protected boolean checkSchemeAssgin() {
        // A bill without a scheme passes.
        Long schemeId = getSchemeId();
        if (schemeId == null || schemeId == 0L) {
            return true;
        }
        // The scheme must be assigned to the header's year, version and data type; otherwise the
        // user is told why.
        boolean assigned = ReportSchemeAssignService.checkSchemeAssgin(IDUtils.toLong(this.getValue("year", "id")),
                IDUtils.toLong(this.getValue("version", "id")), IDUtils.toLong(this.getValue("datatype", "id")), schemeId);
        if (!assigned) {
            this.getView().showTipNotification(ResManager.loadKDString("申报方案未分配，不能保存。", "BgApplyBillBasePlugin_9",
                    "epm-eb-formplugin", new Object[0]));
        }
        return assigned;
    }

    /** 保存单据：表头、分录数据、多维数据、维度引用，提交时单据状态改为已提交 */
    @Override
    public void saveBillData(boolean isSubmit, String billNumber, BillVerifyResult verifyResult) {
        IDataModel model = this.getModel();
        Object pkValue = model.getValue("id");
        // A global id is given before anything is written, so entry rows and quotes can refer to
        // the bill.
        if (pkValue == null || Long.valueOf(0L).equals(IDUtils.toLong(pkValue))) {
            model.setValue("id", GlobalIdUtil.genGlobalLongId());
        }
        // An empty bill number means the header is still new and gets its number, status, org
        // values and creator.
        if (StringUtils.isEmpty(billNumber)) {
            setNewBillBaseInfo();
        }
        model.setValue("modifier", UserUtils.getUserId());
        model.setValue("modifydate", TimeServiceHelper.now());
        Object billStatus = model.getValue("billstatus");
        // Submit sets C; a plain save keeps B or C and otherwise sets A, so saving a bill in B
        // leaves it in B.
        model.setValue("billstatus", isSubmit ? "C" : ("B".equals(billStatus) || "C".equals(billStatus) ? billStatus : "A"));
        BillSaveEventArgs eventArgs = new BillSaveEventArgs();
        // Change handling stays off for all writing steps and is turned back on in finally.
        setNeedDealPropchange(false);
        try {
            // Order: entry rows, then the header, then OLAP cells, member quotes, attachments, and
            // the after-save step that resets the baseline.
            saveBillData(eventArgs);
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
            saveAllTemplateDataToOlap(eventArgs);
            saveQuoteInfo(eventArgs);
            saveAttachment();
            afterSaveData(eventArgs);
        } finally {
            setNeedDealPropchange(true);
        }
        // Reached only when every step returned normally; exceptions from the steps propagate.
        verifyResult.setSuccess(true);
        refreshControlStatus();
        this.getView().showSuccessNotification(isSubmit
                ? ResManager.loadKDString("提交成功。", "BgApplyBillBasePlugin_10", "epm-eb-formplugin", new Object[0])
                : ResManager.loadKDString("保存成功。", "BgApplyBillBasePlugin_11", "epm-eb-formplugin", new Object[0]));
    }

    /** 分录数据入库 */
    protected void saveBillData(BillSaveEventArgs eventArgs) {
    }

    /** 分录数据写入多维库 */
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {
        // The initial rows cached on open are passed along, or an empty map when none are cached.
        Map<String, List<Object[]>> initEntityData = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CACHE_INIT_ENTITY_DATA));
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((key, value) ->
                saveTemplateDataToOlap(key, value, initEntityData == null ? new HashMap<>(0) : initEntityData, null));
    }

    /** 审核单的改动写入多维库：各明细行 */
    protected void saveAuditDataToOlap(BillSaveEventArgs eventArgs) {
        // Audit bills write OLAP cells the same way.
        saveAllTemplateDataToOlap(eventArgs);
    }

    /**
     * 一个主分录的数据写入多维库：行维度成员加隐藏维度成员定位单元格，货币列按单位换算；
     * rowIndexs 为 null 时写全部行。
     */
    protected void saveTemplateDataToOlap(String entityKey, EntryTemplateConfig templateConfig, Map<String, List<Object[]>> initEntityData,
                                          List<Integer> rowIndexs) {
        // Business plan entries and entries without a dataset write nothing.
        if (!isMainEntry(entityKey) || templateConfig.getDatasetId() == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Long datasetId = templateConfig.getDatasetId();
        // The dataset's dimension numbers give the order of the member numbers in each cell.
        String[] dims = modelCacheHelper.getDimensionNums(datasetId);
        Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensions = modelCacheHelper.getDimensionMap(datasetId);
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        // Template hidden dimension members are the starting point; the header year, version and
        // data type then replace them.
        Map<String, String> hideMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
        // 单据头的财年、版本、数据类型
        putHeadMember(hideMembers, "year", SysDimensionEnum.Year);
        putHeadMember(hideMembers, "version", SysDimensionEnum.Version);
        putHeadMember(hideMembers, "datatype", SysDimensionEnum.DataType);
        Map<String, Map<String, String>> colMembers = new HashMap<>(16);
        // Each measure column maps to the members its data map names, dimension number to member
        // number; members the cache can't find are skipped.
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            if (column instanceof MeasureColumn && ((MeasureColumn) column).getDataMapDimensions() != null) {
                Map<String, String> members = new HashMap<>(4);
                for (DataMapDimension mapDim : ((MeasureColumn) column).getDataMapDimensions()) {
                    kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(mapDim.getDimensionId());
                    Member member = dimension == null ? null : modelCacheHelper.getMember(dimension.getNumber(), mapDim.getDimensionRememberId());
                    if (member != null) {
                        members.put(dimension.getNumber(), member.getNumber());
                    }
                }
                colMembers.put(column.getKey(), members);
            }
        }
        // Values are written in stored units: 12 shown with a unit of 1000 is written as 12000.
        BigDecimal unitData = getUnitData(templateConfig.getUnit());
        List<IKDCell> cells = new ArrayList<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityKey);
        for (int i = 0; i < rows.size(); i++) {
            // With rowIndexs given, only those row positions are written.
            if (rowIndexs != null && !rowIndexs.contains(i)) {
                continue;
            }
            DynamicObject row = rows.get(i);
            Map<String, String> members = new HashMap<>(hideMembers);
            boolean complete = true;
            for (String dimKey : templateConfig.getDimKeysList()) {
                DynamicObject member = row.getDynamicObject(dimKey);
                // A row with any empty dimension column writes no cells at all.
                if (member == null) {
                    complete = false;
                    break;
                }
                members.put(columnMapDimNum.get(dimKey), member.getString("number"));
            }
            if (!complete) {
                continue;
            }
            for (String key : templateConfig.getCurrencyColumnKeys()) {
                // Row members first, then the column's members on top, so a column member replaces
                // a row member of the same dimension.
                Map<String, String> cellMembers = new HashMap<>(members);
                cellMembers.putAll(colMembers.getOrDefault(key, Collections.emptyMap()));
                String[] numbers = new String[dims.length];
                for (int d = 0; d < dims.length; d++) {
                    numbers[d] = cellMembers.get(dims[d]);
                    // Dimensions with no member yet get their none member number.
                    if (numbers[d] == null && dimensions.get(dims[d]) != null) {
                        numbers[d] = dimensions.get(dims[d]).getNoneNumber();
                    }
                }
                Object value = changeValByUnit(row.get(key), unitData);
                // An empty value is written as zero, one cell per currency column per row.
                cells.add(KDCell.of(numbers, value == null ? BigDecimal.ZERO : value));
            }
        }
        // Everything is sent in one OLAP save, and nothing is sent when no cell was built.
        if (!cells.isEmpty()) {
            log.info("saveTemplateDataToOlap:" + getBillNumber() + " entry:" + entityKey + " cells:" + cells.size());
            new OlapServiceCaller().save(KDOlapRequestUtils.of(getModelId(), modelCacheHelper.getBusModelByDataSet(datasetId),
                    datasetId, cells));
        }
    }

    private void putHeadMember(Map<String, String> members, String headKey, SysDimensionEnum dimension) {
        // The header field's number is used; an empty field keeps the template's member.
        Object number = this.getValue(headKey, "number");
        if (number != null) {
            members.put(dimension.getNumber(), number.toString());
        }
    }

    /** 维度引用：删去单据旧的，再存分录中用到的成员 */
    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {
        Long billId = getBillId();
        // The bill's old quotes are deleted first, so with no members in use the bill ends up with
        // none.
        BgApplyBillUtils.getInstance().deleteDimQuote(Collections.singleton(billId));
        List<MemberQuoteDao> quotes = selectMemberQList(null);
        if (!quotes.isEmpty()) {
            // Quotes are saved through DispatchServiceHelper by the MemberQuoteService save
            // operation.
            kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    protected void saveQuteInfo4AuditBill(BillSaveEventArgs eventArgs) {
        // Audit bills save quotes the same way.
        saveQuoteInfo(eventArgs);
    }

    /** 分录（entityKey 为 null 时全部主分录）中用到的维度成员引用 */
    protected List<MemberQuoteDao> selectMemberQList(String entityKey) {
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        Long modelId = getModelId();
        Long billId = getBillId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((key, config) -> {
            // Business plan entries, and other entries when one is named, are skipped.
            if (!isMainEntry(key) || (entityKey != null && !entityKey.equals(key))) {
                return;
            }
            Map<String, String> columnMapDimNum = config.selectColumnMapDimNum();
            Map<String, Set<Long>> dimMembers = new HashMap<>(16);
            // Member ids are gathered per dimension across every row of the entry, so a member
            // used twice is quoted once.
            for (DynamicObject row : this.getModel().getEntryEntity(key)) {
                for (String dimKey : config.getDimKeysList()) {
                    DynamicObject member = row.getDynamicObject(dimKey);
                    if (member != null) {
                        dimMembers.computeIfAbsent(columnMapDimNum.get(dimKey), k -> new HashSet<>(16)).add(member.getLong("id"));
                    }
                }
            }
            dimMembers.forEach((dimNumber, memberIds) -> {
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                // A dimension number the model cache doesn't know gives no quote; otherwise one
                // quote is made per dimension per entry.
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, config.getDatasetId(), dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.ApplyBill, billId));
                }
            });
        });
        return quotes;
    }

    /** 保存后重新缓存初始数据、清除改动 */
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        // The rows just saved become the baseline for the next save.
        reCacheInitEntityData();
        cleanChangeCache();
    }

    /**
     * Hook; no rows are removed here.
     */
    protected void deleteNoDataRows(String entityKey, DynamicObjectCollection entity, EntryTemplateConfig templateConfig) {
    }

    protected Timestamp formatDateToTimestamp(Date date) {
        // Null dates stay null.
        return date == null ? null : new Timestamp(date.getTime());
    }

    /** 行数组的固定列：行 id、单据类型、单据编号、数据类型 */
    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType, String billNumber, String dataType) {
        // The first four positions of every row array are these fixed values.
        rowVal[0] = rowId;
        rowVal[1] = billType;
        rowVal[2] = billNumber;
        rowVal[3] = dataType;
    }

    /** 同上，并把空的货币列补 0 */
    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType, String billNumber, String dataType,
                                       List<BaseColumn> columns, Map<String, Integer> columnIndex) {
        setDefaultColumnVal(rowVal, rowId, billType, billNumber, dataType);
        for (BaseColumn column : columns) {
            Integer index = columnIndex.get(column.getKey());
            // Empty number and integer columns become zero.
            if (index != null && rowVal[index] == null && isNumberColumn(column)) {
                rowVal[index] = BigDecimal.ZERO;
            }
        }
    }

    /** 入库行的创建人、修改人和时间 */
    protected void updateModifInfo(List<Object[]> rowsData, Long userId, Timestamp now) {
        for (Object[] row : rowsData) {
            // Creator and create time are only filled when empty, while modifier and modify time
            // are always written, so a re-saved row keeps its creator.
            if (row[4] == null) {
                row[4] = userId;
                row[5] = now;
            }
            row[6] = userId;
            row[7] = now;
        }
    }

    /** 界面行取到行数组（货币列换算成存储单位） */
    protected void selectRowVal(List<BaseColumn> columns, DynamicObject row, Object[] rowVal, Set<String> currencyColumnKeys,
                                BigDecimal unitData) {
        // Template columns follow the fixed columns in order, which matches columnIndex when the
        // same column list is passed as buildTemplateConfig used.
        int index = FIX_COLUMN_COUNT;
        for (BaseColumn column : columns) {
            rowVal[index++] = selectColumnVal(column, row, currencyColumnKeys, unitData);
        }
    }

    protected Object selectColumnVal(BaseColumn column, DynamicObject row, Set<String> currencyColumnKeys, BigDecimal unitData) {
        // Reads the row's value for the column.
        return selectColumnVal(column, row.get(column.getKey()), currencyColumnKeys, unitData);
    }

    /** 列值的存储形式：基础资料存 id，货币列乘单位，数值列空为 0 */
    protected Object selectColumnVal(BaseColumn column, Object value, Set<String> currencyColumnKeys, BigDecimal unitData) {
        // Checks run in order: a basedata object stores its id, an empty basedata stores 0,
        // currency columns store the value times the unit (zero when empty), empty numbers store
        // zero.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (column.getFieldtype() == FieldTypeEnum.BaseDataField && value == null) {
            return 0L;
        }
        if (currencyColumnKeys.contains(column.getKey())) {
            return changeValByUnit(value == null ? BigDecimal.ZERO : value, unitData);
        }
        if (value == null && isNumberColumn(column)) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    private boolean isNumberColumn(BaseColumn column) {
        // Number and integer fields count as number columns.
        return column.getFieldtype() == FieldTypeEnum.NumberField
                || column.getFieldtype() == FieldTypeEnum.IntField;
    }

    /** 新行检查：p1 为维度没填全但有值，p2 为维度和修改列都没填 */
    protected Pair<Boolean, Boolean> checkRowValDimAndModifColVal(Object[] rowVal, Set<String> modifKeys, List<String> dimKeys,
                                                                Map<String, Integer> columnIndex) {
        // Dimension values that are null or 0 count as empty; modifiable values that are null,
        // zero or "" count as empty.
        boolean dimEmpty = false;
        boolean allEmpty = true;
        for (String key : dimKeys) {
            Object val = rowVal[columnIndex.get(key)];
            if (val == null || Long.valueOf(0L).equals(IDUtils.toLong(val))) {
                dimEmpty = true;
            } else {
                allEmpty = false;
            }
        }
        for (String key : modifKeys) {
            Integer index = columnIndex.get(key);
            Object val = index == null ? null : rowVal[index];
            if (val != null && !(val instanceof BigDecimal && ((BigDecimal) val).signum() == 0) && !"".equals(val)) {
                allEmpty = false;
            }
        }
        // For a new row with two dimension columns, one set and one empty, first is true and
        // second is false.
        return new Pair<>(dimEmpty, allEmpty);
    }

    protected String seletRowDimMembIds(Object[] rowVal, List<String> dimKeys, Map<String, Integer> columnIndex) {
        // Row's dimension member ids, joined by BgApplyBillUtils.
        return BgApplyBillUtils.getInstance().seletRowDimMembIds(rowVal, dimKeys, columnIndex);
    }

    /** 乘以单位（显示值 -> 存储值）；非数值不变 */
    protected Object changeValByUnit(Object value, BigDecimal unitData) {
        // Only BigDecimal values with a unit are changed.
        if (value instanceof BigDecimal && unitData != null) {
            return ((BigDecimal) value).multiply(unitData);
        }
        return value;
    }

    /** 除以单位（存储值 -> 显示值）；非数值不变 */
    protected Object changeValByDivideUnit(Object value, BigDecimal unitData) {
        // Division keeps ten decimal places, rounds half up and drops trailing zeros: 12345 over a
        // unit of 1000 gives 12.345; a zero unit leaves the value as it is.
        if (value instanceof BigDecimal && unitData != null && unitData.signum() != 0) {
            return ((BigDecimal) value).divide(unitData, 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return value;
    }

    /** 数值不可超过 13 位整数 */
    protected BigDecimal checkNumSize(BigDecimal value, String title) {
        // 1E13 is ten trillion: 9999999999999.99 passes and 10000000000000 throws, naming the
        // column's title.
        if (value != null && value.abs().compareTo(new BigDecimal("1E13")) >= 0) {
            throw new KDBizException(ResManager.loadResFormat("“%1”的数值超出范围。", "BgApplyBillBasePlugin_12",
                    "epm-eb-formplugin", title));
        }
        return value;
    }

    /** 多维库没有值时的默认值：数值列为 0 */
    protected Object setDefaultData(Object data, BaseColumn column) {
        // Only empty number columns are defaulted.
        if (data == null && column != null && isNumberColumn(column)) {
            return BigDecimal.ZERO;
        }
        return data;
    }

    /* ---------------- 审核记录 ---------------- */

    /** 审核记录中的改动换算成存储单位 */
    protected void updateAuditRecord(Set<String> currencyColumnKeys, Map<Long, Map<String, Object>> changeVals, BigDecimal unitData) {
        // Changed currency values are multiplied by the unit, so audit records hold stored values.
        if (changeVals == null) {
            return;
        }
        changeVals.values().forEach(row -> currencyColumnKeys.forEach(key -> {
            if (row.containsKey(key)) {
                row.put(key, changeValByUnit(row.get(key), unitData));
            }
        }));
    }

    protected AuditRecordObj selectNewRowAuditRecord(Object[] rowVal, EntryTemplateConfig templateConfig) {
        // New rows record every modifiable column with no old value.
        return selectRowAuditRecord(rowVal, templateConfig, true, true, new HashMap<>(0), null);
    }

    /** 一行的审核记录：行 id、维度成员、改动前值（oldVals）和当前值（汇总行取 bizData） */
    protected AuditRecordObj selectRowAuditRecord(Object[] rowData, EntryTemplateConfig templateConfig, boolean isNew, boolean isDetail,
                                                  Map<String, Object> oldVals, Map<String, BigDecimal> bizData) {
        AuditRecordObj record = new AuditRecordObj();
        // The row id is at position 0 of the row array.
        record.setRowId(IDUtils.toLong(rowData[0]));
        record.setNewRow(isNew);
        record.setDetail(isDetail);
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // Dimension members are read from the row by column index.
        for (String dimKey : templateConfig.getDimKeysList()) {
            record.getDimMembers().put(dimKey, IDUtils.toLong(rowData[columnIndex.get(dimKey)]));
        }
        // New rows record all modifiable columns; existing rows only the changed columns in
        // oldVals.
        Set<String> keys = isNew ? templateConfig.getModifKeys() : oldVals.keySet();
        for (String key : keys) {
            Integer index = columnIndex.get(key);
            if (index == null) {
                continue;
            }
            record.getOldValues().put(key, isNew ? null : oldVals.get(key));
            // A value in bizData replaces the row's value for that column.
            Object value = bizData != null && bizData.containsKey(key) ? bizData.get(key) : rowData[index];
            record.getNewValues().put(key, value);
        }
        return record;
    }

    protected void addBaseInfo2AuditReocrd(EntryTemplateConfig templateConfig, String billNumber, AuditRecordObj recordObj,
                                           List<AuditRecordObj> auditRecordList) {
        // Template, bill, type, modifier and time are set, then the record is added to the list.
        recordObj.setTemplateId(templateConfig.getTemplateID());
        recordObj.setBillNumber(billNumber);
        recordObj.setBillType(getBillType());
        recordObj.setModifier(UserUtils.getUserId());
        recordObj.setModifyDate(new Timestamp(TimeServiceHelper.now().getTime()));
        auditRecordList.add(recordObj);
    }

    /* ---------------- 行处理 ---------------- */

    /** 行的驳回状态文本写到驳回状态列 */
    protected void setRowRejectStatus(String txt, String entityKey, Integer rowNum, DynamicObjectCollection entryEntity,
                                      List<BaseColumn> mainColumn, IModelCacheHelper modelCacheHelper) {
        // Every reject status column of the row gets the text.
        for (BaseColumn column : mainColumn) {
            if (column.getKey().startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)) {
                this.getModel().setValue(column.getKey(), txt, rowNum);
            }
        }
    }

    /** 行的计算列按公式重算 */
    protected void updateRowsRelationValues(List<Integer> rowNums, EntryTemplateConfig entryTemplateConfig) {
        List<BaseColumn> calCols = entryTemplateConfig.getEntryColumns().stream().filter(col -> col instanceof CalculateColumn)
                .collect(Collectors.toList());
        // Entries without calculated columns do nothing.
        if (calCols.isEmpty()) {
            return;
        }
        for (Integer row : rowNums) {
            for (BaseColumn column : calCols) {
                BigDecimal value = calculate((CalculateColumn) column, row);
                // A formula that is empty or fails to evaluate leaves the cell as it is.
                if (value != null) {
                    this.getModel().setValue(column.getKey(), value, row);
                }
            }
        }
    }

    /** 导入的行重算计算列 */
    protected void updateCalculateDataByValueMap(Map<Integer, Map<String, Object>> importDatas, List<BaseColumn> calCols, String entryKey) {
        for (Map.Entry<Integer, Map<String, Object>> entry : importDatas.entrySet()) {
            for (BaseColumn column : calCols) {
                // Imported values are updated with each result as well as the grid.
                if (column instanceof CalculateColumn) {
                    BigDecimal value = calculate((CalculateColumn) column, entry.getKey());
                    if (value != null) {
                        this.getModel().setValue(column.getKey(), value, entry.getKey());
                        entry.getValue().put(column.getKey(), value);
                    }
                }
            }
        }
    }

    private BigDecimal calculate(CalculateColumn column, int rowIndex) {
        // A column without a formula has no value.
        if (StringUtils.isEmpty(column.getFormula())) {
            return null;
        }
        try {
            // The formula is parsed on every call and evaluated against the row of this view and
            // model.
            Iexpression exp = ExpressionParseHelper.parse(column.getFormula());
            exp.setContext(new ExpressionContext(rowIndex, this.getView(), this.getModel()));
            return exp.calculate();
        } catch (Exception e) {
            // Failures are logged and give null.
            log.error(e);
            return null;
        }
    }

    /** 导入的列值改变后：计算列重算 */
    protected void handleMonitorColumnChange(String key, int row, Object value) {
        // Only columns of the current entry trigger a recalculation of that row.
        String entityKey = getCurrentEntityKey();
        EntryTemplateConfig config = getTempConfig(entityKey);
        if (config != null && config.getColumnIndex().containsKey(key)) {
            updateRowsRelationValues(Collections.singletonList(row), config);
        }
    }

    /** 行的固定值（只读列）补齐；返回行是否要锁定（已提交的单据） */
    protected boolean fillFixedValue(String entryKey, int row) {
        EntryTemplateConfig config = getTempConfig(entryKey);
        if (config != null) {
            for (BaseColumn column : config.getEntryColumns()) {
                // Empty disabled number columns of the row become zero.
                if (!column.isEnable() && this.getModel().getValue(column.getKey(), row) == null && isNumberColumn(column)) {
                    this.getModel().setValue(column.getKey(), BigDecimal.ZERO, row);
                }
            }
        }
        // The row should be locked whenever the bill is in B or C, whichever row it is.
        Object billStatus = this.getModel().getValue("billstatus");
        return "B".equals(billStatus) || "C".equals(billStatus);
    }

    /** 可选的维度成员（取数方式的过滤），null 为不限 */
    protected Set<String> getQfDimMembNumberByType(IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId) {
        // Hook; no member limit here.
        return null;
    }

    /** 自定义的成员过滤，null 为不限 */
    protected Set<String> getCustomDimMembFilter(IModelCacheHelper modelCacheHelper, String dimNumber, String columnKey, Long viewId,
                                                 String entityKey, int rowIndex) {
        // Hook; no member limit here.
        return null;
    }

    /* ---------------- 业务计划分录 ---------------- */

    public BizEntryCacheData getBizEntryCacheData() {
        // Never null: a missing cache, or a cached object without its map, gives an empty one.
        String cache = this.getPageCache().get(CACHE_BIZ_ENTRY);
        BizEntryCacheData data = StringUtils.isEmpty(cache) ? null : SerializationUtils.deSerializeFromBase64(cache);
        if (data == null) {
            data = new BizEntryCacheData();
        }
        if (data.getBizEntryCache() == null) {
            data.setBizEntryCache(new LinkedHashMap<>(16));
        }
        return data;
    }

    protected void cacheBizEntryCacheData(BizEntryCacheData data) {
        // Writes the whole business plan cache back.
        this.getPageCache().put(CACHE_BIZ_ENTRY, SerializationUtils.serializeToBase64(data));
    }

    /** 行的维度成员 id 以下划线连接，作为业务计划行的组合维度 */
    protected String joinCombineDimensionIds(List<BaseColumn> dimColumns, DynamicObject rowObj) {
        // Member ids in column order joined by "_", with 0 for an empty column: 101, empty, 205
        // gives "101_0_205".
        StringBuilder sb = new StringBuilder();
        for (BaseColumn column : dimColumns) {
            DynamicObject member = rowObj.getDynamicObject(column.getKey());
            if (sb.length() > 0) {
                sb.append('_');
            }
            sb.append(member == null ? "0" : member.getPkValue());
        }
        return sb.toString();
    }

    protected boolean isMatchEntry(String combineDimensions, String dimStr) {
        // A null combination never matches.
        return combineDimensions != null && combineDimensions.equals(dimStr);
    }

    private List<BaseColumn> getDimColumns(EntryTemplateConfig config) {
        // Keeps template column order.
        Set<String> dimKeys = new HashSet<>(config.getDimKeysList());
        return config.getEntryColumns().stream().filter(col -> dimKeys.contains(col.getKey())).collect(Collectors.toList());
    }

    /** 主分录行点选后，业务计划分录显示该行的业务计划行 */
    protected void entryentityRowClickToRefreshBizEntry(int row, String entryName) {
        // Only main entry rows load business plan rows.
        if (!isMainEntry(entryName) || row < 0) {
            return;
        }
        DynamicObject rowObj = this.getModel().getEntryRowEntity(entryName, row);
        if (rowObj != null) {
            refreshBizEntryDataAndPutCombineInfo(rowObj, entryName, true);
        }
    }

    /** 业务计划分录换成主分录行的业务计划行，并记下该行的组合维度 */
    protected void refreshBizEntryDataAndPutCombineInfo(DynamicObject rowObj, String entityName, boolean show) {
        // The business plan entry is "biz" plus the main key, for example bizentryentity2 for
        // entryentity2.
        String bizEntityName = "biz" + entityName;
        EntryTemplateConfig config = getTempConfig(entityName);
        EntryTemplateConfig bizConfig = getTempConfig(bizEntityName);
        if (config == null || bizConfig == null) {
            return;
        }
        String dimStr = joinCombineDimensionIds(getDimColumns(config), rowObj);
        // The clicked row's combination is stored under the main entry key; business plan add and
        // delete handlers read it back.
        this.getPageCache().put("combinedimension" + entityName, dimStr);
        IDataModel model = this.getModel();
        // The business plan grid is always cleared, and refilled only when show is set.
        model.deleteEntryData(bizEntityName);
        if (!show) {
            return;
        }
        Map<String, SimpleDynamicObject> bizRows = getBizEntryCacheData().getBizEntryDynamicObjCol(bizEntityName);
        if (bizRows == null) {
            return;
        }
        String combineKey = bizConfig.getCombineDimensionKey();
        for (SimpleDynamicObject bizRow : bizRows.values()) {
            Object combine = combineKey == null ? null : bizRow.getValue(combineKey);
            // Only cached rows whose combination equals the clicked row's are shown.
            if (combine == null || !isMatchEntry(combine.toString(), dimStr)) {
                continue;
            }
            int index = model.createNewEntryRow(bizEntityName);
            // The row keeps its cached id, then every other known column is set.
            model.getEntryRowEntity(bizEntityName, index).set("id", IDUtils.toLong(bizRow.getValue("id")));
            bizRow.getValues().forEach((key, value) -> {
                if (!"id".equals(key) && bizConfig.getColumnIndex().containsKey(key)) {
                    model.setValue(key, value, index);
                }
            });
        }
        this.getView().updateView(bizEntityName);
    }

    protected void refreshBizEntryDataAndPutCombineInfo(DynamicObject rowObj, String entityName, Boolean show) {
        // A null Boolean counts as false.
        refreshBizEntryDataAndPutCombineInfo(rowObj, entityName, show != null && show.booleanValue());
    }

    /** 从缓存中删去组合维度为 combineDimension 的业务计划行 */
    protected void removeBizEntryRowsToCache(String bizEntityName, String combineDimension, String combineDimensionKey) {
        BizEntryCacheData data = getBizEntryCacheData();
        Map<String, SimpleDynamicObject> bizRows = data.getBizEntryDynamicObjCol(bizEntityName);
        // Nothing is removed without cached rows, a combination and its column key.
        if (bizRows == null || combineDimension == null || combineDimensionKey == null) {
            return;
        }
        bizRows.values().removeIf(row -> {
            Object combine = row.getValue(combineDimensionKey);
            return combine != null && isMatchEntry(combine.toString(), combineDimension);
        });
        cacheBizEntryCacheData(data);
    }

    /** 业务计划分录新增行：记入缓存，带上当前主分录行的组合维度 */
    protected void doBizPlanUpAfterAddRow(AfterAddRowEventArgs e) {
        String bizEntityName = e.getEntryProp().getName();
        if (!isBizEntry(bizEntityName)) {
            return;
        }
        EntryTemplateConfig bizConfig = getTempConfig(bizEntityName);
        // substring(3) drops "biz": bizentryentity2 reads the combination stored for entryentity2.
        String combineDimension = this.getPageCache().get("combinedimension" + bizEntityName.substring(3));
        BizEntryCacheData data = getBizEntryCacheData();
        Map<String, SimpleDynamicObject> bizRows = data.getBizEntryCache().computeIfAbsent(bizEntityName, k -> new LinkedHashMap<>(16));
        for (RowDataEntity rowData : e.getRowDataEntities()) {
            DynamicObject rowObj = rowData.getDataEntity();
            Long rowId = rowObj.getLong("id");
            // A new row without an id gets a global id, so it can be keyed in the cache.
            if (rowId == null || rowId == 0L) {
                rowId = GlobalIdUtil.genGlobalLongId();
                rowObj.set("id", rowId);
            }
            // The new row gets the combination of the main row now shown.
            if (bizConfig != null && bizConfig.getCombineDimensionKey() != null && combineDimension != null) {
                rowObj.set(bizConfig.getCombineDimensionKey(), combineDimension);
            }
            SimpleDynamicObject obj = new SimpleDynamicObject();
            obj.setValue("id", rowId);
            if (bizConfig != null) {
                for (BaseColumn column : bizConfig.selectEntryColumnsNoDimText()) {
                    Object value = rowObj.get(column.getKey());
                    // Basedata values are cached as their ids.
                    obj.setValue(column.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            bizRows.put(String.valueOf(rowId), obj);
        }
        cacheBizEntryCacheData(data);
    }

    /** 业务计划分录删行：按界面上留下的行重建该组合维度的缓存 */
    protected void doBizPlanUpAfterDelRow(AfterDeleteRowEventArgs e) {
        String bizEntityName = e.getEntryProp().getName();
        if (!isBizEntry(bizEntityName)) {
            return;
        }
        Set<String> remain = new HashSet<>(16);
        // Ids of the rows still in the grid after the delete.
        for (DynamicObject rowObj : this.getModel().getEntryEntity(bizEntityName)) {
            remain.add(String.valueOf(rowObj.getLong("id")));
        }
        EntryTemplateConfig bizConfig = getTempConfig(bizEntityName);
        String combineDimension = this.getPageCache().get("combinedimension" + bizEntityName.substring(3));
        BizEntryCacheData data = getBizEntryCacheData();
        Map<String, SimpleDynamicObject> bizRows = data.getBizEntryDynamicObjCol(bizEntityName);
        if (bizRows == null || bizConfig == null) {
            return;
        }
        // Only rows of the current combination are dropped when they are gone from the grid; rows
        // of other main rows are never shown, so they stay; with no combination stored nothing
        // matches.
        bizRows.entrySet().removeIf(entry -> {
            Object combine = bizConfig.getCombineDimensionKey() == null ? null : entry.getValue().getValue(bizConfig.getCombineDimensionKey());
            return combine != null && isMatchEntry(combine.toString(), combineDimension) && !remain.contains(entry.getKey());
        });
        cacheBizEntryCacheData(data);
    }
}
