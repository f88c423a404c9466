/*
 * Builds a read-only view of an approval bill's history. Outside Adjust mode it lists the approval
 * steps; in the adjust modes it shows one tab and grid per budget template with each row's
 * changes, plus a rejection grid opened from a hyperlink. The grid columns are not designed in
 * advance: loadCustomControlMetas derives them from each template's column config and the
 * adjustment records, then stores the column layouts, the grid-to-template map and the grouped
 * records as Base64 custom params on the form show parameter. Later callbacks (registerListener,
 * getEntityType, onGetControl, beforeBindData) read them back through lazy getters, rebuild the
 * same columns with isFirst false and register them, and afterCreateNewData fills the rows.
 * loadCustomControlMetas must therefore run first; several of the later steps return early when no
 * cached layout exists.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.entity.RejectBill;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AdjustRecordConstant;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Implements HyperLinkClickListener so clicks on the "查看详情" cells of the adjustment grids reach
 * hyperLinkClick; the listener is attached to each grid in addHyperLinkedClickListeners.
 */
public class ApproveRecordListFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(ApproveRecordListFormPlugin.class);
    /**
     * Adjustment grids are keyed entryentity1 to entryentity10, the number being the template's
     * one-based position; the bare key entryentity is a separate grid that initRecordData fills
     * with approval steps.
     */
    private static final String PRE_ENTITY = "entryentity";
    /**
     * Tab keys mirror the grid keys, so tabpageap2 holds entryentity2; several methods convert
     * between the two by plain string replacement.
     */
    private static final String PRE_TAB = "tabpageap";
    /**
     * Only used to build the rejecttab1 to rejecttab10 key set in getAllHideRejectEntityKeys.
     */
    private static final String REJECT_TAB_PREFIX = "rejecttab";
    // 调整明细分录
    private static final String REJECT_ENTITY = "rejectentryentity";

    // 查询入参
    private RecordSearchEntry recordSearchEntry = null;
    // tab页与当前可用的模板映射
    private final Map<String, Long> templateEntityMap = new HashMap<>(16);
    // tab页与审批流调整记录映射
    private final Map<String, List<AppAdjustRecord>> adjustRecordMap = new HashMap<>(16);
    // 各分录必显字段信息
    private Map<String, ShowColumn> showColumnsMap = null;

    /**
     * Re-adds the field controls built from the cached layouts to each grid, so the grids have
     * their dynamic fields when this callback runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Needs the grid-to-template map from the custom params, so it relies on
        // loadCustomControlMetas having cached it.
        addHyperLinkedClickListeners();

        // The layouts are read with a null argument, so the view's own show parameter is used.
        Map<String, Long> templateInfo = getTemplateInfo();
        Map<String, ShowColumn> showColumnMap = getShowColumnMap(null);
        for (String entityKey : templateInfo.keySet()) {
            bindApproveData(showColumnMap, entityKey, false);
        }
        // The rejection grid is handled separately because its layout is cached under the fixed
        // key rejectentryentity and uses the reject column variant; bindApproveData returns
        // quietly when that layout does not exist.
        bindApproveData(showColumnMap, REJECT_ENTITY, true);
    }

    /**
     * Attaches this plugin as hyperlink listener to each adjustment grid in the cached map, one
     * grid per template.
     */
    private void addHyperLinkedClickListeners() {

        Map<String, Long> templateInfo = getTemplateInfo();
        EntryGrid entryGrid = null;
        for (String entityKey : templateInfo.keySet()) {
            entryGrid = this.getControl(entityKey);
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Builds the dynamic grids. It loads the adjustment records that match the search conditions
     * and groups them by template, then resolves the template ids and names. From these it derives
     * the columns each template must show and adds grid-column and tab-title metadata to the event
     * items.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Besides returning the conditions, this stores them in the recordSearchEntry field, which
        // preInitTemplateInfo reads directly, so this call must come before it.
        RecordSearchEntry recordSearchEntry = getRecordSearchEntry(formShowParameter);

        AdjustShowTypeEnum showType = recordSearchEntry.getType();
        // Without a display type there is nothing to build; the later lazy getters then find no
        // cached layout.
        if (showType == null) {
            return;
        }

        List<AppAdjustRecord> appAdjustRecords = ApproveRecordUtil.getInstance().getAppAdjustRecords(recordSearchEntry);

        // Groups the records by template id, e.g. records for templates 7, 7, 3 become {7: two
        // records, 3: one record}.
        Map<Long, List<AppAdjustRecord>> groupRecords = getGroupRecords(appAdjustRecords);

        List<Long> templates = new ArrayList<>(16);
        Map<Long, String> templateInfo = new HashMap<>(16);
        // Fills both collections in place; the order of the list fixes which entryentityN each
        // template gets.
        preInitTemplateInfo(templates, templateInfo);

        Map<Long, ShowColumn> showColumnsMap = getShowColumnMapByTemplate(templates, groupRecords, recordSearchEntry);
        // Adjust has no break, so it builds the rejection grid and then falls through to build the
        // adjustment grids as well; ApproveAdjust builds only the adjustment grids, and other
        // types build nothing.
        switch (showType) {
            case Adjust:
                //初始化调整的驳回控件
                initRejectEntryEntities(showColumnsMap, templates, e);
            case ApproveAdjust:
                //初始化调整内容
                initAdjustEntryEntities(showColumnsMap, templates, templateInfo, groupRecords, e);
                break;
            default:
                break;
        }
    }

    /**
     * Merges one grid layout into the map kept in the showColumnMap custom param and writes the
     * whole map back as Base64, so all grids share one param keyed by grid key, e.g. entryentity1
     * or rejectentryentity.
     */
    private void updateShowColumnCache(FormShowParameter formShowParameter, String entityKey, ShowColumn showColumn) {

        // Goes through the lazy getter, so the map may be the instance field itself; the put below
        // then updates the field as well.
        Map<String, ShowColumn> showColumnMap = getShowColumnMap(formShowParameter);
        if (showColumnMap == null) {
            showColumnMap = new HashMap<>(16);
        }
        showColumnMap.put(entityKey, showColumn);

        // The whole map is serialized again on every call, so the param always includes the latest
        // grid added.
        formShowParameter.setCustomParam("showColumnMap", SerializationUtils.serializeToBase64(showColumnMap));
    }

    /**
     * Reads the layouts from the custom param on first use and keeps them in the field; once the
     * field is set it is returned as is. With a null argument the view's show parameter is used,
     * and during loadCustomControlMetas the event's parameter is passed in instead. Returns null
     * when the param is empty, which bindApproveData and registerDynamicProp check for.
     */
    private Map<String, ShowColumn> getShowColumnMap(FormShowParameter formShowParameter) {

        if (showColumnsMap == null) {
            if (formShowParameter == null) {
                formShowParameter = this.getView().getFormShowParameter();
            }
            String showColumnJson = (String) formShowParameter.getCustomParam("showColumnMap");
            if (StringUtils.isNotEmpty(showColumnJson)) {
                showColumnsMap = (Map<String, ShowColumn>) SerializationUtils.deSerializeFromBase64(showColumnJson);
            }
        }
        return showColumnsMap;
    }

    /**
     * 第一次进入界面初始化配置信息时，从查询条件过滤
     *
     * @param templates
     * @param templateInfo
     */
    private void preInitTemplateInfo(List<Long> templates, Map<Long, String> templateInfo) {
        // A template of 0 in the conditions means all templates referenced by the bill's
        // adjustment records; any other id shows only that template, provided it is still found.
        Long model = this.recordSearchEntry.getModel();
        String billNo = this.recordSearchEntry.getBillNo();
        Long template = this.recordSearchEntry.getTemplate();
        // The Long is unboxed here, so the conditions must carry a non-null template value, with 0
        // meaning all.
        if (template == 0) {
            QFilter qFilter = new QFilter("model", "=", model);
            qFilter.and(new QFilter("approvebillno", "=", billNo));
            // Each adjustment record row gives one template reference, so the same template id can
            // appear many times.
            DynamicObjectCollection records = QueryServiceHelper.query("eb_centralappadjrecord", "template.id, template.name", new QFilter[]{qFilter});
            if (records == null) {
                return;
            }
            records.forEach(e -> {
                Long templateId = e.getLong("template.id");
                // Removes duplicates while keeping first-seen order, e.g. rows for templates 7, 3,
                // 7 give [7, 3]; the name map is simply overwritten with the same name.
                if (!templates.contains(templateId)) {
                    templates.add(templateId);
                }
                templateInfo.put(templateId, e.getString("template.name"));
            });
        } else {
            // Only the name is needed, for the tab title; if the template is not found, both
            // collections stay empty and no grids are created.
            DynamicObject one = QueryServiceHelper.queryOne("eb_applytemplate", "name", new QFilter[]{new QFilter("id", "=", template)});
            if (one == null) {
                return;
            }
            templates.add(template);
            templateInfo.put(template, one.getString("name"));
        }
    }

    /**
     * Adds column metadata for the single rejection grid. The same key rejectentryentity is used
     * for every template, and each pass rebuilds and re-caches that grid's layout from the current
     * template with isFirst true.
     */
    private void initRejectEntryEntities(Map<Long, ShowColumn> showColumnsMap, List<Long> templates, LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        for (Long templateId : templates) {
            //单据头
            String entityKey = REJECT_ENTITY;
            //必显控件
            ShowColumn showColumns = showColumnsMap.get(templateId);
            // isReject true selects the reject variant (_rej suffixes, paired measure columns,
            // unsuffixed fixed columns); isFirst true makes createEntryAp derive and cache that
            // variant.
            EntryAp entryAp = createEntryAp(formShowParameter, entityKey, showColumns, true, true);
            Map<String, Object> mapEntry = new HashMap<>(1);
            mapEntry.put("id", entityKey);
            // Only the columns part of the generated control is sent, keyed by the grid id, which
            // replaces the columns of the designed grid.
            mapEntry.put("columns", entryAp.createControl().get("columns"));
            args.getItems().add(mapEntry);
        }
    }

    /**
     * 初始化明细数据
     *
     * @param showColumnsMap
     * @param templates
     * @param templateInfo
     * @param groupRecords
     * @param args
     */
    private void initAdjustEntryEntities(Map<Long, ShowColumn> showColumnsMap, List<Long> templates, Map<Long, String> templateInfo, Map<Long, List<AppAdjustRecord>> groupRecords, LoadCustomControlMetasArgs args) {

        // Local maps collect the results of this pass, which are then merged into the instance
        // fields and custom params in one step.
        Map<String, Long> templateEntityMap = new HashMap<>(16);
        Map<String, List<AppAdjustRecord>> records = new HashMap<>(16);

        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        for (Long templateId : templates) {

            //单据头
            int index = templates.indexOf(templateId) + 1;
            // Grid key from the one-based position, e.g. templates [7, 3] give entryentity1 for 7
            // and entryentity2 for 3; the helpers that disable or hide grids and hyperlink columns
            // cover numbers 1 to 10.
            String entityKey = PRE_ENTITY + index;

            //必显控件
            ShowColumn showColumns = showColumnsMap.get(templateId);
            // isFirst true splits each measure into before and after columns, creates fixed
            // columns suffixed with the grid number and caches the result; later rebuilds pass
            // isFirst false to reuse it.
            EntryAp entryAp = createEntryAp(formShowParameter, entityKey, showColumns, false, true);
            Map<String, Object> mapEntry = new HashMap<>(1);
            mapEntry.put("id", entityKey);
            mapEntry.put("columns", entryAp.createControl().get("columns"));

            args.getItems().add(mapEntry);

            Map<String, Object> props = new HashMap<>(1);
            // The matching tab gets the template name as its title, e.g. entryentity2 sets the
            // text of tabpageap2.
            props.put("id", entityKey.replace(PRE_ENTITY, PRE_TAB));
            props.put("text", new LocaleString(templateInfo.get(templateId)));

            args.getItems().add(props);

            // A template taken from the conditions may have no records, so the record value can be
            // null; loadEntryEntityData then leaves that grid empty.
            templateEntityMap.put(entityKey, templateId);
            records.put(entityKey, groupRecords.get(templateId));
        }

        // Both maps are stored as Base64 custom params for the later callbacks, and the instance
        // fields are filled as well for the rest of this call.
        cacheRecordMap(formShowParameter, records);
        cacheTemplateMap(formShowParameter, templateEntityMap);
    }

    /**
     * Serializes the grid-key to records map into the adjustRecordMap param and merges it into the
     * field that getAppAdjustRecords checks first.
     */
    private void cacheRecordMap(FormShowParameter formShowParameter, Map<String, List<AppAdjustRecord>> records) {

        String templateInfo = SerializationUtils.serializeToBase64(records);
        formShowParameter.setCustomParam("adjustRecordMap", templateInfo);
        adjustRecordMap.putAll(records);
    }

    /**
     * Does the same for the grid-key to template-id map under templateInfo, which getTemplateInfo
     * reads back.
     */
    private void cacheTemplateMap(FormShowParameter formShowParameter, Map<String, Long> templateEntityMap) {

        String templateInfo = SerializationUtils.serializeToBase64(templateEntityMap);
        formShowParameter.setCustomParam("templateInfo", templateInfo);
        this.templateEntityMap.putAll(templateEntityMap);
    }

    /**
     * 获取可用模板信息
     *
     * @return
     */
    private Map<String, Long> getTemplateInfo() {

        // An empty field is taken as not yet loaded, so it is filled from the templateInfo param
        // on first use; the stored map is copied into the final field rather than replacing it.
        if (this.templateEntityMap.size() == 0) {
            String templateInfo = (String) this.getView().getFormShowParameter().getCustomParam("templateInfo");
            this.templateEntityMap.putAll((Map<String, Long>) SerializationUtils.deSerializeFromBase64(templateInfo));
        }

        return this.templateEntityMap;
    }

    /**
     * 依据模板获取必显列信息
     *
     * @param templateIds
     * @return
     */
    private Map<Long, ShowColumn> getShowColumnMapByTemplate(List<Long> templateIds, Map<Long, List<AppAdjustRecord>> groupRecords, RecordSearchEntry recordSearchEntry) {

        // The result maps each template id to the columns its grid must show; templates not found
        // in eb_applytemplate get no entry.
        Map<Long, ShowColumn> showColumnsMap = new HashMap<>(16);
        // Loads only the id, number and column-config fields needed to parse each template's
        // columns.
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_applytemplate", "id, number, entrycfgjson_tag", new QFilter[]{new QFilter("id", "in", templateIds)});
        if (templates == null || templates.size() == 0) {
            return showColumnsMap;
        }

        // Variable values from the report scheme are passed to changeVarOnColumn, which applies
        // them to each template's columns before the columns are sorted into groups.
        Map<String, Map<String, String>> varInfo = getVarInfoByScheme(recordSearchEntry);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(recordSearchEntry.getModel());
        templates.forEach(e -> {

            // 处理列表
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(e);
            ApplyTemplateUtils.changeVarOnColumn(columnList, modelCacheHelper, varInfo);
            Collection<BaseColumn> columns = columnList.getColumns();

            ShowColumn showColumns = new ShowColumn();
            Long templateId = e.getLong("id");
            showColumns.setTemplateId(templateId);

            List<AppAdjustRecord> appAdjustRecords = groupRecords.get(templateId);

            // Collects every column key that any of this template's adjustment records holds data
            // for; with no records the set stays empty and only dimension columns are kept.
            Set<String> keys = new HashSet<>(16);
            if (appAdjustRecords != null) {
                //调整记录中引用到的列是必显的
                appAdjustRecords.forEach(h -> h.getColDataInfos().forEach(k -> keys.add(k.getKey())));
            }

            // 过滤到只剩必显的列
            columns.stream().filter(h -> h.getKey().startsWith("h")).forEach(h -> {
                String key = h.getKey();
                // Only columns whose key starts with h are considered. Dimension and
                // relation-dimension columns are always kept as row dimensions, because
                // fillDimData fills them for every row from the record's member map.
                if (h instanceof DimensionColumn || h instanceof RelationDimensionColumn) {
                    showColumns.getRowDims().add(h);
                } else if (keys.contains(key)) {
                    if (h instanceof MeasureColumn) {
                        showColumns.getMeasureCols().add(h);
                    } else {
                        //其他字段中为数字类型的修改为文本类型
                        typeChange(h);
                        showColumns.getOtherCols().add(h);
                    }
                }
            });

            // Each template that was found gets one entry, even if it kept no measure or other
            // columns.
            showColumnsMap.put(templateId, showColumns);
        });

        return showColumnsMap;
    }


    /**
     * 获取方案中的变量值
     *
     * @return
     */
    private Map<String, Map<String, String>> getVarInfoByScheme(RecordSearchEntry recordSearchEntry) {
        // With a null argument the conditions are read from the view's show parameter;
        // setRejectInfo uses this path once the form is open.
        if (recordSearchEntry == null) {
            // 查询须带入参
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            recordSearchEntry = getRecordSearchEntry(formShowParameter);
        }
        Long reportSchemeId = recordSearchEntry.getReportSchemeId();
        Long modelId = recordSearchEntry.getModel();
        // Variable values are resolved for the model and report scheme in the search conditions.
        return ReportVarUtil.getVarValueFromRptScheme(modelId, reportSchemeId, true);
    }

    /**
     * 将数值类字段改为文本类
     */
    private void typeChange(BaseColumn column) {
        // Only NumberField changes to TextField; other field types are left alone. The column
        // object is changed in place, so the template's column list sees the change too.
        FieldTypeEnum fieldType = column.getFieldtype();
        if (FieldTypeEnum.NumberField == fieldType) {
            column.setFieldtype(FieldTypeEnum.TextField);
        }
    }

    /**
     * Builds grid metadata for one grid from a layout: isReject selects the rejection or
     * adjustment variant. isFirst true derives the extra columns and caches them, while false
     * reuses what the cache holds. With isFirst true the adjustment branch renames measure columns
     * in place, so it must get a fresh layout from the template.
     */
    private EntryAp createEntryAp(FormShowParameter formShowParameter, String entityKey, ShowColumn showColumns, Boolean isReject, Boolean isFirst) {

        // 创建分录
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entityKey);
        // A page size of 10000 lets up to that many rows show on one page; initEntityControl sets
        // the same size on the runtime grid.
        entryAp.setPageRow(10000);

        if (isReject) {
            List<BaseColumn> rowDims = new ArrayList<>(16);
            List<BaseColumn> measureColumns = new ArrayList<>(16);
            List<BaseColumn> otherColumns = new ArrayList<>(16);
            List<BaseColumn> fixColumns = new ArrayList<>(16);

            int index = 0;
            // Only the first build creates a new layout; in this branch the template layout passed
            // in is read but not changed.
            if (isFirst) {
                //仅在第一次分录创建时，创建驳回明细分录
                ShowColumn showColumn = new ShowColumn();
                showColumn.setTemplateId(showColumns.getTemplateId());

                //维度列拷贝，添加驳回标识
                rowDims = copyCols(showColumns.getRowDims());
                showColumn.setRowDims(rowDims);

                //指标列拆为调整、驳回两列
                for (BaseColumn measureCol : showColumns.getMeasureCols()) {
                    MeasureColumn measureColumn = (MeasureColumn) measureCol;
                    MeasureColumn measureColumnPre = new MeasureColumn();
                    MeasureColumn measureColumnReject = new MeasureColumn();
                    String key = measureCol.getKey();
                    FieldTypeEnum fieldtype = measureCol.getFieldtype();
                    ColumnEnum type = measureCol.getType();
                    int sort = measureCol.getSort();
                    String category = measureCol.getCategory();

                    //调整前数据
                    measureColumnPre.setKey(key + "_pre_rej");
                    // setRejectInfo fills _pre_rej from the old row data and _rej from the new row
                    // data. For a measure keyed hm titled Amount this gives hm_rej titled
                    // Amount(调整) and hm_pre_rej titled Amount(驳回), added to the list in that
                    // order.
                    measureColumnPre.setTitle(ResManager.loadResFormat("%1(驳回)", "ApproveRecordListFormPlugin_0", "epm-eb-formplugin", measureCol.getTitle()));
                    measureColumnPre.setDataMapDimensions(measureColumn.getDataMapDimensions());
                    measureColumnPre.setType(type);
                    measureColumnPre.setFieldtype(fieldtype);
                    measureColumnPre.setSort(sort);
                    measureColumnPre.setCategory(category);

                    //调整后数据
                    measureColumnReject.setKey(key + "_rej");
                    measureColumnReject.setTitle(ResManager.loadResFormat("%1(调整)", "ApproveRecordListFormPlugin_1", "epm-eb-formplugin", measureCol.getTitle()));
                    measureColumnReject.setDataMapDimensions(measureColumn.getDataMapDimensions());
                    measureColumnReject.setType(type);
                    measureColumnReject.setFieldtype(fieldtype);
                    measureColumnReject.setSort(sort);
                    measureColumnReject.setCategory(category);
                    measureColumns.add(measureColumnReject);
                    measureColumns.add(measureColumnPre);
                }
                showColumn.setMeasureCols(measureColumns);

                //其他列直接拷贝，添加驳回标识
                List<BaseColumn> otherCols = showColumns.getOtherCols();
                for (BaseColumn otherCol : otherCols) {
                    BaseColumn baseColumn = new BaseColumn();
                    // Other columns are rebuilt as plain BaseColumn objects with the _rej suffix;
                    // only title, type, field type, sort and category are copied.
                    baseColumn.setKey(otherCol.getKey() + "_rej");
                    baseColumn.setTitle(otherCol.getTitle());
                    baseColumn.setType(otherCol.getType());
                    baseColumn.setFieldtype(otherCol.getFieldtype());
                    baseColumn.setSort(otherCol.getSort());
                    baseColumn.setCategory(otherCol.getCategory());
                    otherColumns.add(baseColumn);
                }
                showColumn.setOtherCols(otherColumns);

                //调整预置列
                fixColumns = getFixFieldCols(AdjustRecordConstant.REJECT_FIX_FIELD_KEYS, AdjustRecordConstant.REJECT_FIX_FIELD_NAMES, index);
                // Index 0 keeps the reject fixed columns unsuffixed, which is why onGetControl
                // matches REJECT_FIX_FIELD_KEYS against the whole control key.
                showColumn.setFixCols(fixColumns);

                //更新分录信息缓存
                updateShowColumnCache(formShowParameter, entityKey, showColumn);
            } else {
                //其他情况直接从缓存提取
                rowDims = showColumns.getRowDims();
                // On rebuilds the lists come straight from the cached rejection layout, whose keys
                // already carry their _rej suffixes.
                measureColumns = showColumns.getMeasureCols();
                otherColumns = showColumns.getOtherCols();
                fixColumns = showColumns.getFixCols();
            }
            // 添加必显字段
            ApplyTemplateUtils.addFieldAps(entryAp, null, rowDims, true, null);
            // Fields are added in this order: row dimensions, measure pairs, other columns, then
            // the reject fixed columns.
            ApplyTemplateUtils.addFieldAps(entryAp, null, measureColumns, true, null);
            ApplyTemplateUtils.addFieldAps(entryAp, null, otherColumns, true, null);
            //调整
            ApplyTemplateUtils.addFieldAps(entryAp, null, fixColumns, true, null);
        } else {
            //调整前数据列
            List<BaseColumn> preCols = null;

            //维度列，调整前后相同
            List<BaseColumn> rowDims = showColumns.getRowDims();
            //指标列
            List<BaseColumn> measureCols = showColumns.getMeasureCols();

            //审批计划相关的固定列
            List<BaseColumn> planFixCols = null;

            //调整相关的固定列
            List<BaseColumn> adjustFixCols = null;

            // The grid number is parsed from its key, e.g. entryentity3 gives 3, and added to
            // every fixed column key so that each grid's fixed fields get distinct property names
            // on the form.
            int index = Integer.parseInt(entityKey.replace("entryentity", ""));

            //仅在第一次分录创建时，创建调整前数据列和固定列
            if (isFirst) {

                //调整前数据列
                preCols = getFixFieldCols(AdjustRecordConstant.PRE_FILED_KEYS, AdjustRecordConstant.PRE_FILED_NAMES, index);
                // The adjustment branch writes the derived lists back into the layout passed in,
                // so the cached layout of this grid holds the split measures and the fixed
                // columns.
                showColumns.setPreCols(preCols);

                //审批计划相关的固定列
                planFixCols = getFixFieldCols(AdjustRecordConstant.APPROVE_PLAN_FILED_KEYS, AdjustRecordConstant.APPROVE_PLAN_FILED_NAMES, index);
                showColumns.setPlanFixCols(planFixCols);

                //指标列拆为调整前、调整后两列
                measureCols = addAfterCols(measureCols);
                // addAfterCols renames the original measure columns to _pre, so only the first
                // build may take this branch; a second pass over the same layout would yield
                // _pre_pre keys.
                showColumns.setMeasureCols(measureCols);

                //调整相关的固定列
                adjustFixCols = getFixFieldCols(AdjustRecordConstant.ADJUST_FIX_FIELD_KEYS, AdjustRecordConstant.ADJUST_FIX_FIELD_NAMES, index);
                showColumns.setFixCols(adjustFixCols);

                //更新分录信息缓存
                updateShowColumnCache(formShowParameter, entityKey, showColumns);
            } else {
                // Rebuilds reuse the cached fixed and before-value columns; measureCols already
                // holds the split pairs because the layout was cached after the split.
                planFixCols = showColumns.getPlanFixCols();
                adjustFixCols = showColumns.getFixCols();
                preCols = showColumns.getPreCols();
            }

            // Column order in the adjustment grids: before-value columns, row dimensions, plan
            // columns, measure pairs, other columns, adjustment fixed columns.
            ApplyTemplateUtils.addFieldAps(entryAp, null, preCols, true, null);
            //维度列，调整前后相同
            ApplyTemplateUtils.addFieldAps(entryAp, null, rowDims, true, null);
            //审批计划相关的固定列
            ApplyTemplateUtils.addFieldAps(entryAp, null, planFixCols, true, null);
            //指标列
            ApplyTemplateUtils.addFieldAps(entryAp, null, measureCols, true, null);
            //其他自定义列
            List<BaseColumn> otherCols = showColumns.getOtherCols();
            ApplyTemplateUtils.addFieldAps(entryAp, null, otherCols, true, null);
            //调整相关的固定列
            ApplyTemplateUtils.addFieldAps(entryAp, null, adjustFixCols, true, null);
        }

        // 显示行号列
        entryAp.setShowSeq(true);

        return entryAp;
    }

    /**
     * Makes rejection-grid copies of the row dimension columns. Each copy is a DimensionColumn
     * with the _rej suffix and is not mandatory. It keeps the title, field type and base entity
     * id, so the copy refers to the same member base data.
     */
    private List<BaseColumn> copyCols(List<BaseColumn> rowDims) {

        List<BaseColumn> cols = new ArrayList<>(16);
        for (BaseColumn rowDim : rowDims) {
            BaseColumn column = new DimensionColumn();
            column.setKey(rowDim.getKey() + "_rej");
            column.setTitle(rowDim.getTitle());
            column.setIsmustinput(false);
            column.setFieldtype(rowDim.getFieldtype());
            column.setBaseEntityId(rowDim.getBaseEntityId());

            cols.add(column);
        }
        return cols;
    }

    /**
     * 获取固定列信息
     *
     * @param fieldKeys
     * @param fieldNames
     * @param index
     * @return
     */
    private List<BaseColumn> getFixFieldCols(List<String> fieldKeys, List<String> fieldNames, int index) {
        // The two lists run in parallel, the i-th name belonging to the i-th key, so fieldNames
        // must be at least as long as fieldKeys.
        List<BaseColumn> columns = new ArrayList<>(16);
        for (int i = 0; i < fieldKeys.size(); i++) {
            String fieldKey = fieldKeys.get(i);
            String fieldName = fieldNames.get(i);

            BaseColumn column = null;
            //索引为0时不加后缀，否则字段标识加分录索引
            String fieldKey_real = fieldKey + index;
            // e.g. key k with index 2 becomes k2, while index 0 leaves it as k.
            if (index == 0) {
                fieldKey_real = fieldKey;
            }
            // The column type depends on which constant list holds the unsuffixed key, checked in
            // the order base data, date, text, number. A base-data column takes its entity id from
            // BASE_ENTITY_ID at the position of its key in BASE_FIELD_KEYS.
            if (AdjustRecordConstant.BASE_FIELD_KEYS.contains(fieldKey)) {
                column = new BaseColumn(fieldName, fieldKey_real, FieldTypeEnum.BaseDataField, null);
                column.setIsmustinput(false);
                column.setBaseEntityId(AdjustRecordConstant.BASE_ENTITY_ID.get(AdjustRecordConstant.BASE_FIELD_KEYS.indexOf(fieldKey)));
            } else if (AdjustRecordConstant.DATE_FIELD_KEYS.contains(fieldKey)) {
                column = new BaseColumn(fieldName, fieldKey_real, FieldTypeEnum.DateTime, null);
            } else if (AdjustRecordConstant.TEXT_FIELD_KEYS.contains(fieldKey)) {
                column = new TextColumn();
                column.setTitle(fieldName);
                column.setKey(fieldKey_real);
                // Making the show-reject text column a hyperlink is what makes a click on the
                // row's "查看详情" text fire hyperLinkClick.
                if ("btn_showreject".equals(fieldKey)) {
                    ((TextColumn) column).setHyperLink(true);
                }
            } else if (AdjustRecordConstant.NUMBER_FIELD_KEYS.contains(fieldKey)) {
                column = new NumberColumn();
                column.setTitle(fieldName);
                column.setKey(fieldKey_real);
            }
            // A key in none of the four lists stops the build with a business exception that names
            // the column.
            if (column == null) {
                throw new KDBizException(ResManager.loadResFormat("预置列%1未能获取到列类型。", "ApproveRecordListFormPlugin_2", "epm-eb-formplugin", fieldName));
            }
            columns.add(column);
        }
        return columns;
    }

    /**
     * 依据已有列增加调整后指标
     */
    private List<BaseColumn> addAfterCols(List<BaseColumn> measureCols) {

        // The output holds two columns per input measure, before then after, e.g. [a, b] becomes
        // [a_pre, a_after, b_pre, b_after].
        List<BaseColumn> measureCols_new = new ArrayList<>(16);
        for (BaseColumn measureCol : measureCols) {
            String key = measureCol.getKey();
            String title = measureCol.getTitle();
            // Number measures are shown as text in both columns; fillMeasureAndOtherData writes
            // values rounded to two places into them.
            FieldTypeEnum fieldType = FieldTypeEnum.NumberField == measureCol.getFieldtype() ? FieldTypeEnum.TextField : measureCol.getFieldtype();
            measureCol.setFieldtype(fieldType);
            // The input column object itself is renamed and retitled, so the caller's list and any
            // layout sharing these objects see the _pre key.
            measureCol.setKey(key + "_pre");
            measureCol.setTitle(ResManager.loadResFormat("%1(调整前)", "ApproveRecordListFormPlugin_3", "epm-eb-formplugin", title));
            measureCols_new.add(measureCol);

            //复制枚举数据
            MeasureColumn measureColumn = (MeasureColumn) measureCol;
            // The after column reuses the same enum item list, so an enumerated measure offers the
            // same choices before and after.
            List<ComboItem> enumData = measureColumn.getEnumdata();

            MeasureColumn column = new MeasureColumn();
            // Only key, title, mandatory flag, field type and enum items are set on the new after
            // column.
            column.setKey(key + "_after");
            column.setTitle(ResManager.loadResFormat("%1(调整后)", "ApproveRecordListFormPlugin_4", "epm-eb-formplugin", title));
            column.setIsmustinput(false);
            column.setFieldtype(fieldType);
            column.setEnumdata(enumData);
            measureCols_new.add(column);
        }

        return measureCols_new;
    }

    /**
     * When the form's data is first created, sets which controls are shown and enabled, then fills
     * the approval-step grid and the adjustment grids.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        initVisible();
        initEnable();

        // initData fills the approval-step grid only outside Adjust mode, and the adjustment grids
        // only when templates were cached.
        initData();
    }

    /**
     * Makes every possible grid read-only, entryentity1 to entryentity10 plus the rejection grid,
     * whether or not it is in use.
     */
    private void initEnable() {

        List<String> enables = new ArrayList<>(16);
        for (int i = 1; i <= 10; i++) {
            enables.add(PRE_ENTITY + i);
        }
        enables.add(REJECT_ENTITY);
        this.getView().setEnable(false, enables.toArray(new String[0]));
    }

    private void initVisible() {

        List<String> hideKeys = new ArrayList<>(16);
        // The hyperlink columns btn_showreject1 to btn_showreject10 are hidden unless the form is
        // in Adjust mode, the only mode that builds the rejection grid.
        if (!isShowAdjust()) {
            hideKeys.addAll(getAllShowRejectKeys());
        }

        // The rejection panel starts hidden; updateRejectVisible shows it after a hyperlink click.
        hideKeys.add("rejectpanel");
        hideKeys.addAll(getHideTabKeys());

        this.getView().setVisible(false, hideKeys.toArray(new String[0]));
    }

    /**
     * Called after setRejectInfo has refilled the grid, so the panel opens with the rows of the
     * clicked record.
     */
    private void updateRejectVisible() {
        this.getView().setVisible(true, new String[]{"rejectpanel"});
    }

    /**
     * Keys of the hyperlink fields for grid numbers 1 to 10, matching the btn_showreject fixed
     * column suffixed with its grid's number.
     */
    private Set<String> getAllShowRejectKeys() {

        Set<String> showRejectKeys = new HashSet<>(16);
        for (int i = 1; i <= 10; i++) {
            showRejectKeys.add("btn_showreject" + i);
        }

        return showRejectKeys;
    }

    /**
     * Builds the keys rejecttab1 to rejecttab10.
     */
    private Set<String> getAllHideRejectEntityKeys() {

        Set<String> entityKeys = new HashSet<>(16);
        for (int i = 1; i <= 10; i++) {
            entityKeys.add(REJECT_TAB_PREFIX + i);
        }

        return entityKeys;
    }

    /**
     * 获取当前调整记录的key
     *
     * @return
     */
    private String getCurRejectEntityKey() {

        // Turns the current tab key into a reject grid key, e.g. tabpageap2 gives
        // rejectentryentity2.
        String currentTab = getCurTab();
        return currentTab.replace(PRE_TAB, REJECT_ENTITY);
    }

    /**
     * 获取当前TAB的标识
     * @return
     */
    private String getCurTab() {
        // Reads which tab of the tabap container is active; setRejectInfo and getAdjRowBillNum use
        // it to find the adjustment grid the clicked row belongs to.
        Tab tab = this.getControl("tabap");
        return tab.getCurrentTab();
    }

    /**
     * Returns the tabs to hide: those whose grid is not in the template map. For example, with
     * entryentity1 and entryentity2 in use, tabpageap3 to tabpageap10 are hidden. With no
     * templates, flexpanelap2 is hidden instead.
     */
    private Set<String> getHideTabKeys() {

        Set<String> entityKeys = new HashSet<>(16);
        for (int i = 1; i <= 10; i++) {
            entityKeys.add(PRE_ENTITY + i);
        }

        Set<String> tabKeys = new HashSet<>(16);
        Map<String, Long> templateInfo = getTemplateInfo();
        if (templateInfo.size() != 0) {
            entityKeys.removeAll(templateInfo.keySet());
            tabKeys.addAll(entityKeys.stream().map(e -> e.replace(PRE_ENTITY, PRE_TAB)).collect(Collectors.toSet()));
        } else {
            tabKeys.add("flexpanelap2");
        }

        return tabKeys;
    }

    /**
     * Fills the approval-step grid first, then the dynamic adjustment grids.
     */
    private void initData() {
        initRecordData();
        initAdjustRecordData();
    }

    /**
     * Returns the bill number from the cached search conditions.
     */
    private String getSpNumber() {
        RecordSearchEntry recordSearchEntry = getRecordSearchEntry(this.getView().getFormShowParameter());
        return recordSearchEntry.getBillNo();
    }

    private void initRecordData() {
        // 调整查看模式，则不加载审批操作记录数据
        if (isShowAdjust()) {
            // In Adjust mode the approval-step grid is left empty.
            return;
        }
        RecordSearchEntry recordSearchEntry = getRecordSearchEntry(this.getView().getFormShowParameter());

        // Loads the approval record of the bill; if there is none, the grid stays empty.
        ApproveRecord approveRecord = ApproveRecordUtil.getInstance().getApproveRecord(recordSearchEntry.getBillNo());

        if (approveRecord == null) {
            return;
        }

        // 获取审批操作数据
        List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();

        // 获取审批操作相关的所有的审批计划
        Set<String> planSet = new HashSet<>(16);
        // Each step stores its plans as a comma-separated number string; the plans of all steps
        // are collected so they can be fetched in one call.
        approveRecordEntries.forEach(e -> planSet.addAll(Arrays.asList(e.getPlans().split(","))));
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        List<ApprovePlan> approvePlans = instance.getApprovePlansByNumber(planSet, recordSearchEntry.getModel());

        for (ApproveRecordEntry approveRecordEntry : approveRecordEntries) {
            // Adds one row per approval step, in step order, to the static grid entryentity, which
            // has no number suffix.
            int index = this.getModel().createNewEntryRow("entryentity");

            this.getModel().setValue("order", approveRecordEntry.getApproveNode(), index);

            String plans = approveRecordEntry.getPlans();
            List<String> planList = Arrays.asList(plans.split(","));

            // The approval type cell joins, with ";", the classification names of the fetched
            // plans this step references, e.g. plans "P1,P2" with classifications A and B give
            // "A;B". Plan numbers the lookup did not return add nothing.
            String approveType = approvePlans.stream().filter(e -> planList.contains(e.getNumber())).map(instance::getApprovePlanClassifyName).collect(Collectors.joining(";"));
            this.getModel().setValue("approvetype", approveType, index);
            // The plan cell shows the step's own plan numbers with the commas replaced by ";".
            this.getModel().setValue("approveplan", String.join(";", planList), index);
            this.getModel().setValue("approver", approveRecordEntry.getApprover(), index);
            this.getModel().setValue("org", approveRecordEntry.getAdminOrg(), index);
            this.getModel().setValue("status", approveRecordEntry.getApproveStatus(), index);
            this.getModel().setValue("approvedate", approveRecordEntry.getApproveDate(), index);
        }
    }

    /**
     * Loads rows into every adjustment grid in the template map, then refreshes the view once
     * after all grids are filled.
     */
    private void initAdjustRecordData() {

        Map<String, Long> templateInfo = getTemplateInfo();
        // No templates means no adjustment grids were built.
        if (templateInfo.size() == 0) {
            return;
        }

        Map<String, ShowColumn> showColumnMap = getShowColumnMap(null);
        for (String entityKey : templateInfo.keySet()) {
            loadEntryEntityData(entityKey, showColumnMap);
        }

        this.getView().updateView();
    }

    /**
     * Fills one adjustment grid with one row per record, in record order; getAdjRowBillNum relies
     * on that order to map a clicked row back to its record.
     */
    private void loadEntryEntityData(String entityKey, Map<String, ShowColumn> showColumnMap) {

        DynamicObjectCollection entity = this.getModel().getEntryEntity(entityKey);
        // A grid that already has rows is left alone, so repeated calls do not add rows twice.
        if (entity.size() != 0) {
            return;
        }

        List<AppAdjustRecord> records = getRecords(entityKey);
        if (records == null || records.size() == 0) {
            return;
        }

        // The grid number, e.g. 2 for entryentity2, selects the suffixed fixed fields such as
        // approver2.
        int entityIndex = Integer.parseInt(entityKey.replace(PRE_ENTITY, ""));
        ShowColumn showColumn = showColumnMap.get(entityKey);
        for (AppAdjustRecord record : records) {
            int rowIndex = this.getModel().createNewEntryRow(entityKey);

            //维度信息
            Map<String, Long> dimMemberMap = record.getDimMemberMap();
            // Row dimension cells get member ids looked up by dimension number in the record's
            // member map; a dimension missing from the map sets null.
            fillDimData(dimMemberMap, showColumn.getRowDims(), rowIndex, record.getModel());

            //度量信息 & 其他普通信息
            List<AdjustRecordColInfo> colDataInfos = record.getColDataInfos();
            fillMeasureAndOtherData(colDataInfos, rowIndex);

            //固定列
            fillFixColData(record, rowIndex, entityIndex);

            //单据号放入缓存
            cacheAdjustRecordBillNumIndexMap(record.getApproveBill(), rowIndex);
        }
    }

    /**
     * Keeps a JSON map in the page cache from row index, as a string, to approval bill number; the
     * map is read, updated and written back for each row.
     */
    private void cacheAdjustRecordBillNumIndexMap(String billNumber, Integer index) {
        Map<String, String> indexBillNumMap = new HashMap<>(16);
        String indexBillNumMapStr = this.getPageCache().get("indexBillNumMap");
        if (StringUtils.isNotEmpty(indexBillNumMapStr)) {
            indexBillNumMap = SerializationUtils.fromJsonString(indexBillNumMapStr, HashMap.class);
        }
        indexBillNumMap.put(index + "", billNumber);
        this.getPageCache().put("indexBillNumMap", SerializationUtils.toJsonString(indexBillNumMap));
    }

    /**
     * 获取调整记录中的驳回单号
     *
     * @param rowIndex
     * @return
     */
    private String getAdjRowBillNum(Integer rowIndex) {
        // Turns the current tab key into its grid key, e.g. tabpageap2 gives entryentity2. The row
        // index is then used as a position in that grid's record list, which works because rows
        // were created in record order.
        List<AppAdjustRecord> records = getRecords(getCurTab().replace(PRE_TAB,PRE_ENTITY));
        if(records != null){
            // A record without a reject bill number yields an empty string, as does a grid with no
            // records.
            AppAdjustRecord appAdjustRecord = records.get(rowIndex);
            String rejectBillNo = appAdjustRecord.getRejectBillNo();
            return rejectBillNo == null ? "" : rejectBillNo;
        }
        return "";
    }

    /**
     * 填充维度信息
     *
     * @param dimMemberMap
     */
    private void fillDimData(Map<String, Long> dimMemberMap, List<BaseColumn> rowDims, int rowIndex, Long model) {
        // Uses the model cache to resolve each dimension column to its dimension number, the key
        // used in the record's member map.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        for (BaseColumn rowDim : rowDims) {
            String dimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(rowDim, modelCacheHelper);
            Long memberId = dimMemberMap.get(dimNumber);

            String fieldKey = rowDim.getKey();
            this.getModel().setValue(fieldKey, memberId, rowIndex);
        }
    }

    private void fillMeasureAndOtherData(List<AdjustRecordColInfo> colDataInfos, int rowIndex) {

        for (AdjustRecordColInfo colDataInfo : colDataInfos) {
            String fieldKey = colDataInfo.getKey();
            AppRecordColType type = colDataInfo.getType();
            // Measures carry a before and an after value. The before value goes into the _pre
            // field and the after value into the _after field when those fields exist, both
            // rounded to two places.
            if (AppRecordColType.MEASURE == type) {
                Object preAdjust = colDataInfo.getPreAdjust();
                if (existProperty(fieldKey + "_pre")) {
                    this.getModel().setValue(fieldKey + "_pre", changeBigDecimalShow(preAdjust), rowIndex);
                }

                Object afterAdjust = colDataInfo.getAfterAdjust();
                if (existProperty(fieldKey + "_after")) {
                    this.getModel().setValue(fieldKey + "_after", changeBigDecimalShow(afterAdjust), rowIndex);
                } else if (existProperty(fieldKey)) {
                    // When there is no _after field, the unsplit key receives the raw after value,
                    // unrounded.
                    this.getModel().setValue(fieldKey, afterAdjust, rowIndex);
                }
            } else {
                // Non-measure columns hold a single value, written unchanged to the field of the
                // same key.
                Object afterAdjust = colDataInfo.getAfterAdjust();
                this.getModel().setValue(fieldKey, afterAdjust, rowIndex);
            }
        }
    }

    /**
     * Write targets are checked here so that values for columns not registered on the model are
     * skipped rather than set on a missing property.
     */
    private boolean existProperty(String propertyKey) {

        IDataEntityProperty property = this.getModel().getProperty(propertyKey);
        return property != null;
    }

    /**
     * 金额保留两位
     *
     * @param adjust
     * @return
     */
    private Object changeBigDecimalShow(Object adjust) {

        // When ConvertUtils.toDecimal gives null, the value is returned unchanged.
        BigDecimal bigDecimal = ConvertUtils.toDecimal(adjust);
        if (bigDecimal == null) {
            return adjust;
        }

        // Rounds half-up to two places, e.g. 12.345 becomes 12.35 and 7 becomes 7.00.
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 填充固定列的取值
     *
     * @param record
     * @param rowIndex
     * @param entityIndex
     */
    private void fillFixColData(AppAdjustRecord record, int rowIndex, int entityIndex) {

        // Collects what the row's current plans say: their classification names, and the names of
        // the plans or central entities that approve.
        boolean existCentral = false;
        Set<String> centralEntities = new HashSet<>(16);
        Set<String> centralClassify = new HashSet<>(16);
        String curPlans = record.getCurPlans();
        // The current plans are a comma-separated number string; the HashSet removes repeats, so
        // the output order does not follow the stored order.
        Set<String> plans = new HashSet<>(Arrays.asList(curPlans.split(",")));

        Long model = record.getModel();
        ApprovePlanUtil instance = ApprovePlanUtil.getInstance();
        List<ApprovePlan> approvePlans = instance.getApprovePlansByNumber(plans, model);
        for (ApprovePlan approvePlan : approvePlans) {
            Boolean cenApprove = approvePlan.isCenApprove();
            // A plan that is not central approval adds its own name to the approving column; a
            // central one instead triggers the scheme lookup below.
            if (!cenApprove) {
                centralEntities.add(approvePlan.getName());
            } else {
                existCentral = true;
            }

            String name = instance.getApprovePlanClassifyName(approvePlan);
            if (StringUtils.isNotEmpty(name)) {
                centralClassify.add(name);
            }
        }
        // Written to the fixed field carrying this grid's number, e.g. approveclassify2, with
        // names joined by ";".
        this.getModel().setValue("approveclassify" + entityIndex, String.join(";", centralClassify), rowIndex);

        if (existCentral) {
            List<Long> schemes = new ArrayList<>(16);
            String curCentralScheme = record.getCurCentralScheme();
            // Central schemes are stored as a comma-separated id string, and each id is converted
            // with IDUtils.toLong.
            String[] centralSchemes = curCentralScheme.split(",");
            for (String centralScheme : centralSchemes) {
                schemes.add(IDUtils.toLong(centralScheme));
            }
            List<CentralScheme> centralSchemesById = instance.getCentralSchemesById(schemes, false);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
            // Each central scheme adds the name of its central entity member, looked up in the
            // model's Entity dimension.
            centralSchemesById.forEach(e -> centralEntities.add(modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), e.getCentralEntity()).getName()));
        }
        // Plan names and central entity names are combined in one cell joined by ";".
        this.getModel().setValue("approve_adjustentity" + entityIndex, String.join(";", centralEntities), rowIndex);


        this.getModel().setValue("approver" + entityIndex, record.getApprover(), rowIndex);
        this.getModel().setValue("adminorg" + entityIndex, record.getOrg(), rowIndex);

        this.getModel().setValue("approvedate" + entityIndex, record.getApproveTime(), rowIndex);

        //仅调整类型的记录才显示查看详情
        if ("0".equals(record.getAdjustType())) {
            // Only records whose adjust type is "0" get the link text; other rows leave the
            // hyperlink cell empty, so they offer nothing to click.
            this.getModel().setValue("btn_showreject" + entityIndex, ResManager.loadKDString("查看详情", "ApproveRecordListFormPlugin_5", "epm-eb-formplugin"), rowIndex);
        }
        // The record's approval bill number goes into this grid's billno field.
        this.getModel().setValue("billno" + entityIndex, record.getApproveBill(), rowIndex);
    }

    /**
     * Any hyperlink click in an adjustment grid ends up here; the clicked row's index selects the
     * record whose rejections are shown.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);

        int rowIndex = evt.getRowIndex();

        // Refills the rejection grid first, then shows its panel.
        setRejectInfo(rowIndex);
        updateRejectVisible();
    }


    /**
     * Loads a template by id through BusinessDataServiceHelper's cache.
     */
    private DynamicObject getTemplateById(Long templateId) {

        return BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_applytemplate");
    }


    /**
     * 填充申报调整分录的驳回数据
     */
    private void setRejectInfo(int rowIndex) {
        // Clears the rejection grid so each click lists only the clicked record's rejections.
        this.getModel().deleteEntryData(REJECT_ENTITY);

        Map<String, ShowColumn> showColumnMap = getShowColumnMap(null);
        // The rejection layout cached under rejectentryentity in Adjust mode supplies the columns
        // to fill and the template whose reject logs are accepted.
        ShowColumn showColumn = showColumnMap.get("rejectentryentity");
        List<BaseColumn> rowDims = showColumn.getRowDims();
        List<BaseColumn> measureCols = showColumn.getMeasureCols();
        List<BaseColumn> otherCols = showColumn.getOtherCols();
        //当前调整分录的维度，后面用来进行比较
        List<String> dimKeyList = rowDims.stream().map(t -> t.getKey().replace("_rej", "")).collect(Collectors.toList());
        // This template id comes from the rejection layout, which holds the template of the last
        // pass in initRejectEntryEntities.
        Long templateId = showColumn.getTemplateId();

        RecordSearchEntry recordSearchEntry = getRecordSearchEntry(this.getView().getFormShowParameter());
        Long modelId = recordSearchEntry.getModel();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Reloads the template's full column list and applies the scheme variables; the
        // h_-prefixed columns are then passed to getOldRowData with each log detail.
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(templateId);
        Map<String, Map<String, String>> varInfo = getVarInfoByScheme(null);
        ApplyTemplateUtils.changeVarOnColumn(columnList, modelCacheHelper, varInfo);
        List<BaseColumn> columns = new ArrayList<>(columnList.getColumns());
        List<BaseColumn> baseColumns = columns.stream().filter(t -> t.getKey().startsWith("h_")).collect(Collectors.toList());

        // 当前调整记录的维度数据
        String index = getCurTab().replace(PRE_TAB, "");
        // Reads the clicked row from the grid of the current tab; the tab key is reduced to its
        // number and appended to entryentity.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(PRE_ENTITY + index, rowIndex);
        // The record's reject bill number, used below to filter the reject logs.
        String adjRowBillNum = getAdjRowBillNum(rowIndex);
        Set<Long> adjDimMemberIdSet = new HashSet<>(16);

        // Collects the member ids of the clicked row's dimension fields, reaching the adjustment
        // grid's fields by the reject keys without _rej; empty cells are skipped.
        for (BaseColumn rowDim : rowDims) {
            String key = rowDim.getKey();
            String rejKey = key.replace("_rej", "");
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject(rejKey);
            if (dynamicObject == null) {
                continue;
            }
            long id = dynamicObject.getLong("id");
            adjDimMemberIdSet.add(id);
        }

        //查询当前流程的驳回单
        QFilter qf = new QFilter("bhbillnumber", "=", adjRowBillNum);
        // Loads every reject log of that bill; logs for other templates are skipped below.
        List<RejectLog> rejectLogs = RejectBillService.getInstance().getRejectLogsByFilter(qf);

        List<Map<String, Object>> rejectAdjRowData = new ArrayList<>(16);
        for (RejectLog rejectLog : rejectLogs) {
            Long logTemplateId = rejectLog.getTemplateId();
            // 获取到该模板的数据
            if (!logTemplateId.equals(templateId)) {
                continue;
            }

            List<RejectLogDetail> rejectLogDetails = rejectLog.getRejectLogDetails();
            for (RejectLogDetail rejectLogDetail : rejectLogDetails) {
                //通过维度组合进行比较 如果维度不一致进行下一条
                //维度一致，把该行的数据放入下表格中

                String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
                String fmodifyrowdatajsonnew = rejectLogDetail.getFmodifyrowdatajsonnew();

                List<Object> modifyrowdatajsonList;
                // The old row JSON is used when present, otherwise the new one; either is parsed
                // as a list whose map elements may carry dimension member ids.
                if (StringUtils.isEmpty(fmodifyrowdatajson)) {
                    modifyrowdatajsonList = SerializationUtils.fromJsonString(fmodifyrowdatajsonnew, List.class);
                } else {
                    modifyrowdatajsonList = SerializationUtils.fromJsonString(fmodifyrowdatajson, List.class);
                }

                Map<String, Object> item = new HashMap<>(16);

                // Details whose dimension members differ from the clicked row's are skipped, so
                // only rejections of the same member combination are listed.
                boolean flag = compareDimCombination(modifyrowdatajsonList.toArray(), adjDimMemberIdSet, dimKeyList);
                if (!flag) {
                    continue;
                }

                // getOldRowData returns the old and new row data under the keys old and new; a
                // detail missing either is skipped.
                Map<String, Object[]> oldAndNewRowData = RejectBillService.getInstance().getOldRowData(rejectLogDetail, baseColumns);
                Object[] oldRowData = oldAndNewRowData.get("old");
                Object[] newRowData = oldAndNewRowData.get("new");
                if(oldRowData == null || newRowData == null ){
                    continue;
                }

                // Dimension cells take member ids from the old row, looked up by the key without
                // _rej.
                for (BaseColumn rowDim : rowDims) {
                    String key = rowDim.getKey();
                    String rej = key.replace("_rej", "");
                    Object memberId = RejectBillService.getInstance().getValueFromRowDataArray(oldRowData, rej);
                    item.put(key, memberId);
                }

                // For each measure pair, _pre_rej gets the old value and _rej the new value, both
                // read by the original key, e.g. hm_pre_rej and hm_rej both look up hm. The
                // _pre_rej test must come first because those keys also end with _rej.
                for (BaseColumn baseColumn : measureCols) {
                    String key = baseColumn.getKey();
                    String rejKey;
                    if (key.endsWith("_pre_rej")) {
                        rejKey = key.replace("_pre_rej", "");
                        Object oldVal = RejectBillService.getInstance().getValueFromRowDataArray(oldRowData, rejKey);
                        item.put(key, oldVal);
                    } else {
                        rejKey = key.replace("_rej", "");
                        Object newVal = RejectBillService.getInstance().getValueFromRowDataArray(newRowData, rejKey);
                        item.put(key, newVal);
                    }
                }

                // Other columns take their values from the new row; Boolean values are not copied.
                for (BaseColumn baseColumn : otherCols) {
                    String key = baseColumn.getKey();
                    String rejKey = key.replace("_rej", "");
                    Object o = RejectBillService.getInstance().getValueFromRowDataArray(newRowData, rejKey);
                    // 跳过布尔类型的值
                    if (o instanceof Boolean) {
                        continue;
                    }
                    item.put(baseColumn.getKey(), o);
                }

                // The reject bill supplies the adjuster, adjust date and bill id, while the reject
                // log supplies the rejector and reject date.
                RejectBill rejectBill = RejectBillService.getInstance().getRejectBill(rejectLog.getBhbillNumber(), this.getModelId());
                Long modifier = rejectBill.getModifier();
                Date modifyDate = rejectBill.getModifyDate();

                Long creator = rejectLog.getCreator();
                Date createdate = rejectLog.getCreatedate();

                item.put("rejector", creator);
                item.put("rejectdate", createdate);
                item.put("rejectbillno", rejectBill.getId());

                item.put("adjuster", modifier);
                item.put("adjustdate", modifyDate);

                rejectAdjRowData.add(item);
            }
        }

        // Rows are created only after all logs are scanned, one per matching detail, and every key
        // in the item map is written to the field of the same name.
        for (Map<String, Object> data : rejectAdjRowData) {
            int newEntryRow = this.getModel().createNewEntryRow("rejectentryentity");

            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                this.getModel().setValue(key, value, newEntryRow);
            }
        }
    }

    /**
     * 获取引入单单据标识
     */
    private String getBillFormType() {
        // Returns the billFormType custom param as text, or an empty string when it is absent.
        Object billFormType = this.getView().getFormShowParameter().getCustomParam("billFormType");
        return billFormType == null ? "" : billFormType.toString();
    }

    /**
     * 判断当前驳回行的维度组合属于调整分录的维度
     */
    private boolean compareDimCombination(Object[] data, Set<Long> dimMemberIdSet, List<String> dimKeyList) {
        // Returns true unless a map element whose first value is a Long holds, for one of the
        // dimension keys, a member id not in the clicked row's set. Elements that are not maps,
        // maps whose first value is not a Long and keys absent from a map are ignored, so an empty
        // list matches.
        boolean flag = true;
        for (Object o : data) {
            if (o instanceof Map) {
                Map<String, Object> valueMap = (Map<String, Object>) o;
                Object[] values = valueMap.values().toArray();
                // Only the type of the first value, in the map's iteration order, decides whether
                // the element is treated as holding member ids.
                if (values[0] instanceof Long) {
                    for (String dimKey : dimKeyList) {
                        Object dimMemberId = valueMap.get(dimKey);
                        if (dimMemberId == null) {
                            continue;
                        }
                        // e.g. the row holds members {101, 205} and an element maps one dimension
                        // key to 205 and another to 310; 310 is not in the set, so the detail is
                        // skipped.
                        if (!dimMemberIdSet.contains(IDUtils.toLong(dimMemberId))) {
                            return false;
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * 获取分录对应的调整记录
     *
     * @param entityKey
     * @return
     */
    private List<AppAdjustRecord> getRecords(String entityKey) {

        // Returns null for a grid key without records, which loadEntryEntityData and
        // getAdjRowBillNum treat as nothing to show.
        Map<String, List<AppAdjustRecord>> appAdjustRecords = getAppAdjustRecords();

        return appAdjustRecords.get(entityKey);
    }

    /**
     * 获取调整记录状态数据
     *
     * @return
     */
    private Map<String, List<AppAdjustRecord>> getAppAdjustRecords() {
        // Loaded once. If the param is missing or holds an empty map, the records are queried
        // again, grouped per grid and written back to the param, so the next read finds them.
        if (this.adjustRecordMap.size() == 0) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String adjustRecordMapJson = (String) formShowParameter.getCustomParam("adjustRecordMap");
            if (StringUtils.isNotEmpty(adjustRecordMapJson)) {
                Map<String, List<AppAdjustRecord>> appAdjustRecords = (Map<String, List<AppAdjustRecord>>) SerializationUtils.deSerializeFromBase64(adjustRecordMapJson);
                if (appAdjustRecords.size() != 0) {
                    this.adjustRecordMap.putAll(appAdjustRecords);
                } else {
                    // Rebuilds the map from the current search conditions and template map instead
                    // of the param.
                    this.adjustRecordMap.putAll(getGroupRecords());
                    formShowParameter.setCustomParam("adjustRecordMap", SerializationUtils.serializeToBase64(this.adjustRecordMap));
                }
            } else {
                this.adjustRecordMap.putAll(getGroupRecords());
                formShowParameter.setCustomParam("adjustRecordMap", SerializationUtils.serializeToBase64(this.adjustRecordMap));
            }
        }

        return this.adjustRecordMap;
    }

    /**
     * 获取审批流调整记录
     *
     * @return
     */
    private List<AppAdjustRecord> getAllAdjustRecord() {

        // Queries every adjustment record that matches the cached search conditions.
        RecordSearchEntry recordSearchEntry = getRecordSearchEntry(this.getView().getFormShowParameter());
        return ApproveRecordUtil.getInstance().getAppAdjustRecords(recordSearchEntry);
    }

    /**
     * 按模板维度分组
     *
     * @param appAdjustRecords
     * @return
     */
    private Map<Long, List<AppAdjustRecord>> getGroupRecords(List<AppAdjustRecord> appAdjustRecords) {

        // Each template's list keeps the input order of its records.
        Map<Long, List<AppAdjustRecord>> groupedRecords = new HashMap<>(16);
        for (AppAdjustRecord appAdjustRecord : appAdjustRecords) {
            Long template = appAdjustRecord.getTemplate();
            List<AppAdjustRecord> records = groupedRecords.computeIfAbsent(template, k -> new ArrayList<>(16));

            records.add(appAdjustRecord);
        }

        return groupedRecords;
    }

    /**
     * 获取按分录区分的数据
     *
     * @return
     */
    private Map<String, List<AppAdjustRecord>> getGroupRecords() {

        // Maps each grid key to its template's records, e.g. {entryentity1: 7} with records
        // grouped under 7 gives {entryentity1: those records}; a template without records maps to
        // null.
        Map<String, List<AppAdjustRecord>> records = new HashMap<>(16);

        Map<Long, List<AppAdjustRecord>> groupRecords = getGroupRecords(getAllAdjustRecord());
        Map<String, Long> templateInfo = getTemplateInfo();
        templateInfo.forEach((key, value) -> {
            List list = records.put(key, groupRecords.get(value));
        });

        return records;
    }

    /**
     * 获取查询条件
     *
     * @return
     */
    private RecordSearchEntry getRecordSearchEntry(FormShowParameter formShowParameter) {
        // Parsed once from the recordSearchEntry JSON custom param and then kept in the field,
        // which preInitTemplateInfo reads directly.
        if (this.recordSearchEntry == null) {
            String entryJson = (String) formShowParameter.getCustomParam("recordSearchEntry");
            // Without search conditions nothing can be queried, so the form stops with a business
            // exception.
            if (StringUtils.isEmpty(entryJson)) {
                throw new KDBizException(ResManager.loadKDString("未获取到查询审批记录的条件。", "ApproveRecordListFormPlugin_6", "epm-eb-formplugin"));
            }

            this.recordSearchEntry = SerializationUtils.fromJsonString(entryJson, RecordSearchEntry.class);
        }

        return this.recordSearchEntry;
    }

    /**
     * 是否为调整查看类型
     *
     * @return
     */
    private Boolean isShowAdjust() {
        // Adjust is the mode with the rejection grid and hyperlink columns; ApproveAdjust and the
        // other types count as not Adjust here.
        RecordSearchEntry recordSearchEntry = getRecordSearchEntry(this.getView().getFormShowParameter());
        AdjustShowTypeEnum type = recordSearchEntry.getType();

        return AdjustShowTypeEnum.Adjust == type;
    }

    /**
     * Provides the form's entity type with the dynamic grid fields added, so the model can hold
     * values for columns that exist only in the cached layouts.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            // The fields are registered on a clone rather than on the type passed in; a failed
            // clone stops with a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        // Registration reads the cached template map and layouts, so it finds nothing to add when
        // loadCustomControlMetas cached none.
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * Registers fields for each adjustment grid in the template map, then for the rejection grid;
     * registerDynamicProp skips any grid without a cached layout.
     */
    private void registerDynamicProps(MainEntityType newMainType) {

        Map<String, Long> templateInfo = getTemplateInfo();

        Map<String, ShowColumn> showColumnMap = getShowColumnMap(null);
        for (String entityKey : templateInfo.keySet()) {
            registerDynamicProp(newMainType, showColumnMap, entityKey, false);
        }

        // 初始化调整明细分录映射
        registerDynamicProp(newMainType, showColumnMap, REJECT_ENTITY, true);
    }

    /**
     * Does nothing when the layout map or this grid's layout is missing. Otherwise it registers
     * the layout's columns as properties of the entry and sends matching grid columns to the
     * client.
     */
    private void registerDynamicProp(MainEntityType newMainType, Map<String, ShowColumn> showColumnMap, String entityKey, boolean isReject) {

        if (showColumnMap == null) {
            return;
        }

        ShowColumn showColumn = showColumnMap.get(entityKey);
        if (showColumn == null) {
            return;
        }

        // Takes the entry of the same key from the cloned type, so the designed form must contain
        // an entry with this key.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(entityKey);

        entryType.createPropIndexs();
        registerFields(entryType, showColumn, isReject);
        // Rebuilds the grid metadata from the cached layout with isFirst false and sends its
        // control description to the client grid's createGridColumns through
        // preInvokeControlMethod.
        EntryAp entryAp = createEntryAp(this.getView().getFormShowParameter(), entityKey, showColumn, isReject, false);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        clientViewProxy.preInvokeControlMethod(entityKey, "createGridColumns", new Object[]{control});
    }


    /**
     * 注册字段
     *
     * @param entryType
     * @param showColumn
     */
    private void registerFields(EntryType entryType, ShowColumn showColumn, boolean isReject) {


        // Plan and before-value columns are registered only for adjustment grids; rejection grids
        // register row dimensions, measure pairs, other columns and fixed columns.
        if (!isReject) {
            //审批计划相关的固定列
            //调整前数据列
            ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getPlanFixCols());
            ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getPreCols());
        }

        // 注册维度字段
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getRowDims());
        // 注册指标字段
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getMeasureCols());
        // 注册其他列字段
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getOtherCols());
        // 注册预置列,固定列
        ApplyTemplateUtils.registEntryDynamicProps(entryType, showColumn.getFixCols());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String controlKey = e.getKey();
        // Drops the last character, the grid number of a suffixed fixed column, e.g. approver3
        // becomes approver before the constant lists are checked.
        String controlKey_fix = controlKey.substring(0, controlKey.length() - 1);
        Map<String, ShowColumn> showColumnMap = getShowColumnMap(null);

        // Checks run in this order and the first match wins: template columns starting with h_,
        // plan fixed columns, adjustment or reject fixed columns, the grids themselves, then
        // before-value columns. Reject fixed keys carry no suffix, so they are compared on the
        // whole key.
        if (controlKey.startsWith("h_")) {
            //维度标识
            initBaseColControl(e, showColumnMap, controlKey, controlKey.endsWith("_rej"));
        } else if (AdjustRecordConstant.APPROVE_PLAN_FILED_KEYS.contains(controlKey_fix)) {
            //审批计划相关的固定列
            initPlanColControl(e, showColumnMap, controlKey);
        } else if (AdjustRecordConstant.ADJUST_FIX_FIELD_KEYS.contains(controlKey_fix) ||
                AdjustRecordConstant.REJECT_FIX_FIELD_KEYS.contains(controlKey)) {
            //调整预置列,和驳回明细分录中的固定列          参数为是否是驳回分录的
            initFixColControl(e, showColumnMap, controlKey, AdjustRecordConstant.REJECT_FIX_FIELD_KEYS.contains(controlKey));
        } else if (controlKey.startsWith(PRE_ENTITY) || controlKey.startsWith(REJECT_ENTITY)) {
            //初始化明细分录(单据头/驳回记录)
            initEntityControl(e, showColumnMap, controlKey);
        } else if (AdjustRecordConstant.PRE_FILED_KEYS.contains(controlKey_fix)) {
            // 初始化调整前列
            initPreColControl(e, showColumnMap, controlKey);
        }
    }

    /**
     * Finds the first adjustment grid whose before-value columns include this key and lets
     * ApplyTemplateUtils.initControl build the control there.
     */
    private void initPreColControl(OnGetControlArgs e, Map<String, ShowColumn> showColumnMap, String controlKey) {

        Map<String, Long> templateInfo = getTemplateInfo();
        for (String entityKey : templateInfo.keySet()) {
            ShowColumn showColumn = showColumnMap.get(entityKey);
            List<BaseColumn> preCols = showColumn.getPreCols();
            List<BaseColumn> cols = preCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
            if (cols.size() == 0) {
                continue;
            }

            EntryGrid grid = this.getControl(entityKey);
            ApplyTemplateUtils.initControl(e, controlKey, entityKey, grid, cols);
            // Stops after the first grid that owns the key, so a key is initialised for one grid
            // only.
            break;
        }
    }

    /**
     * Looks for the key among row dimensions, then measures, then other columns of a layout; keys
     * ending in _rej are looked up only in the rejection layout.
     */
    private void initBaseColControl(OnGetControlArgs e, Map<String, ShowColumn> showColumnMap, String controlKey, boolean isReject) {

        Map<String, Long> templateInfo = getTemplateInfo();
        // Runs once per adjustment grid. In reject mode every pass checks the same rejection
        // layout, so the first pass decides. With an empty template map, nothing is initialised.
        for (String value : templateInfo.keySet()) {
            List<BaseColumn> cols = null;
            String entityKey = null;

            //查看的如果是驳回的基础列
            if (isReject) {
                entityKey = REJECT_ENTITY;
                ShowColumn showColumn = showColumnMap.get(entityKey);
                List<BaseColumn> planFixCols = showColumn.getRowDims();
                cols = planFixCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                if (cols.size() == 0) {
                    List<BaseColumn> measureCols = showColumn.getMeasureCols();
                    cols = measureCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    if (cols.size() == 0) {
                        List<BaseColumn> otherCols = showColumn.getOtherCols();
                        cols = otherCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    }
                }
            } else {
                entityKey = value;
                ShowColumn showColumn = showColumnMap.get(entityKey);
                List<BaseColumn> rowDims = showColumn.getRowDims();
                cols = rowDims.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                if (cols.size() == 0) {
                    List<BaseColumn> measureCols = showColumn.getMeasureCols();
                    cols = measureCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    if (cols.size() == 0) {
                        List<BaseColumn> otherCols = showColumn.getOtherCols();
                        cols = otherCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
                    }
                }
            }
            // A layout without the key moves the search on to the next grid.
            if (cols.size() == 0) {
                continue;
            }
            EntryGrid grid = this.getControl(entityKey);
            ApplyTemplateUtils.initControl(e, controlKey, entityKey, grid, cols);
            break;
        }
    }

    /**
     * Same search as initPreColControl, but over each grid's plan fixed columns.
     */
    private void initPlanColControl(OnGetControlArgs e, Map<String, ShowColumn> showColumnMap, String controlKey) {

        Map<String, Long> templateInfo = getTemplateInfo();
        for (String entityKey : templateInfo.keySet()) {
            ShowColumn showColumn = showColumnMap.get(entityKey);
            List<BaseColumn> planFixCols = showColumn.getPlanFixCols();
            List<BaseColumn> cols = planFixCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
            if (cols.size() == 0) {
                continue;
            }

            EntryGrid grid = this.getControl(entityKey);
            ApplyTemplateUtils.initControl(e, controlKey, entityKey, grid, cols);
            break;
        }
    }

    /**
     * 初始化调整固定列控件
     *
     * @param e
     * @param showColumnMap
     * @param controlKey
     * @param isReject      是否是驳回固定控件
     */
    private void initFixColControl(OnGetControlArgs e, Map<String, ShowColumn> showColumnMap, String controlKey, boolean isReject) {
        // With isReject true every pass checks the rejection layout's fixed columns; otherwise
        // each adjustment grid's fixed columns are checked in turn until one owns the key.
        Map<String, Long> templateInfo = getTemplateInfo();
        for (String value : templateInfo.keySet()) {

            String entityKey = isReject ? REJECT_ENTITY : value;
            ShowColumn showColumn = showColumnMap.get(entityKey);
            List<BaseColumn> fixCols = showColumn.getFixCols();
            List<BaseColumn> cols = fixCols.stream().filter(ee -> controlKey.equals(ee.getKey())).collect(Collectors.toList());
            if (cols.size() == 0) {
                continue;
            }

            EntryGrid grid = this.getControl(entityKey);
            ApplyTemplateUtils.initControl(e, controlKey, entityKey, grid, cols);
            break;
        }
    }

    /**
     * Builds runtime field controls for a grid that has none yet, from its cached layout with
     * isFirst false; keys starting with rejectentryentity get the reject variant.
     */
    private void initEntityControl(OnGetControlArgs e, Map<String, ShowColumn> showColumnMap, String controlKey) {

        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            // Matches the 10000-row page size set in createEntryAp.
            entryGrid.setPageRow(10000);
            // Only an empty grid gets controls here, so fields already added elsewhere are not
            // added again.
            if (entryGrid.getItems().isEmpty()) {
                ShowColumn showColumn = showColumnMap.get(controlKey);
                EntryAp entryAp = createEntryAp(this.getView().getFormShowParameter(), controlKey, showColumn, controlKey.startsWith(REJECT_ENTITY), false);
                List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
                addThisViewToEntryGrid(entryGrid, fieldEdits);
            }
        }
    }

    /**
     * Adds each built control to the grid after attaching this view to it; containers other than
     * operation columns also have their children attached.
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());
                }
                fieldEdit.setView(this.getView());
            } else if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * 设置子分录View引用
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        // Recursive walk used by addThisViewToEntryGrid: it descends into nested containers but
        // not operation columns, and skips null items.
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());
                }
                fieldEdit.setView(this.getView());
            } else if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
            }
        }
    }

    /**
     * Before data binding, re-adds field controls to each grid from the cached layouts, as
     * registerListener does.
     */
    @Override
    public void beforeBindData(EventObject e) {

        Map<String, Long> templateInfo = getTemplateInfo();
        Map<String, ShowColumn> showColumnMap = getShowColumnMap(null);
        for (String entityKey : templateInfo.keySet()) {
            bindApproveData(showColumnMap, entityKey, false);
        }

        bindApproveData(showColumnMap, REJECT_ENTITY, true);
    }

    /**
     * 绑定单据明细分录中的审批流记录数据
     */
    private void bindApproveData(Map<String, ShowColumn> showColumnMap, String entityKey, boolean isReject) {

        // Without cached layouts, e.g. when loadCustomControlMetas returned early, there is
        // nothing to bind.
        if (showColumnMap == null) {
            return;
        }

        ShowColumn showColumns = showColumnMap.get(entityKey);
        if (showColumns == null) {
            return;
        }

        // isFirst false reuses the cached columns, so binding leaves the cached layout unchanged.
        EntryAp dynamicEntryAp = createEntryAp(this.getView().getFormShowParameter(), entityKey, showColumns, isReject, false);
        EntryGrid entryGrid = this.getView().getControl(entityKey);
        List<Control> fieldEdits = dynamicEntryAp.buildRuntimeControl().getItems();
        // Controls are appended as built, with the view set on each top-level control only.
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object operate = args.getSource();
        // A Donothing operation hides the rejection panel again, the reverse of
        // updateRejectVisible.
        if (operate instanceof Donothing) {
            this.getView().setVisible(false, new String[]{"rejectpanel"});
        }
    }
}
