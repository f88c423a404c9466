/*
 * Lets a user pick a model and then an apply template, builds a grid of text columns from the
 * template's header columns, and lists or deletes rows of the template's fill-in entry table. When
 * the template changes, initEntry builds the column list and pushes it to the client grid. It then
 * caches that list and an EntryTemplateConfig in the page cache. On later requests getEntityType
 * and onGetControl rebuild the grid's properties and controls from those cached values. The search
 * button shows only rows whose dimension member combination occurs more than once, and the
 * audit-bill button shows detail rows from bills numbered with "-SP-". Both searches share
 * insertRowToEntry, and the delete button removes the selected rows by fentryid after a
 * confirmation.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 搜索填报数据和填报新添加的行
 */

public class SearchRepDataPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(SearchRepDataPlugin.class);
    /**
     * Key of the runtime-built entry grid, also used as the entity name in registDynamicProps and
     * matched in onGetControl.
     */
    protected static final String entryKey = "entryentity";

    @Override
    public void initialize() {
        // Registers the grid as a custom control and adds this plugin as its bind-data listener,
        // so columns created at runtime can be bound.
        super.initialize();
        this.getView().addCustomControls(entryKey);
        EntryGrid control = (EntryGrid) this.getView().getControl(entryKey);
        control.addDataBindListener(this);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three buttons dispatched in click: search, delete and audit-bill rows.
        addClickListeners("buttonap", "buttonap2", "buttonap5");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // A model change reloads the template combo, and a template change clears the grid and
        // rebuilds its columns.
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            upateTemplateList();
        } else if ("template".equals(name)) {
            initEntry();
        }
    }

    /**
     * 更新模板列表
     */
    private void upateTemplateList() {
        Long modelId = getModelId();
        // With no model selected getModelId gives 0, so this filter then looks for templates of
        // model id 0. Each combo value is the template id as a string, which initEntry and
        // getTemplateId parse back with Long.valueOf.
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_applytemplate"
                , "id,name,number", new QFilter[]{new QFilter("model", "=", modelId)});

        List<ComboItem> items = new ArrayList<>(16);
        for (DynamicObject obj : objects) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));
            items.add(comboItem);
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl("template");
        comboEdit.setComboItems(items);
    }

    @Override
    public Long getModelId(){
        // Returns 0 instead of null when no model is chosen, so the QFilters built from it here
        // and in beforeF7Select always get a numeric value.
        Long modelId =(Long) this.getValue("model", "id");
        if (modelId == null) {
            modelId = 0L;
        }
        return modelId;
    }

    /**
     * 当模板变化时，更新分录控件缓存列信息
     */
    private void initEntry() {
        String templateId = (String)this.getValue("template", null);
        // Old rows are cleared before the columns change, and this also happens when the template
        // is cleared, so the grid ends up empty in that case.
        getModel().deleteEntryData(entryKey);

        if (StringUtils.isNotEmpty(templateId)) {
            DynamicObject Template = BusinessDataServiceHelper.loadSingleFromCache("eb_applytemplate",
                    "id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag"
                    , new QFilter[]{new QFilter("id", "=", Long.valueOf(templateId))});

            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(Template);
            EntryTemplateConfig templateConfig = new EntryTemplateConfig();
            Long datasetId = Template.getLong("dataset_id");
            templateConfig.setDatasetId(datasetId);
            templateConfig.setTemplateID(Long.parseLong(templateId));
            templateConfig.setNumber(Template.getString("number"));
            // Only columns whose category is "h" become grid columns and dimension sources.
            List<BaseColumn> main_collect = columnList.getColumns().stream().
                    filter(ee -> "h".equals(ee.getCategory()))
                    .collect(Collectors.toList());
            templateConfig.setEntryColumns(main_collect);

            // Eight fixed system columns come first. Each pair's key is both the table column and
            // the grid field key, and its value is the caption. The list's order sets the index of
            // each value in the row arrays built by both searches.
            List<Pair<String, String>> colCofig = new ArrayList<>(16);
            Pair<String, String> p1 = new Pair<>("fentryid", "fentryid");
            colCofig.add(p1);
            Pair<String, String> p2 = new Pair<>("fbilltype", "fbilltype");
            colCofig.add(p2);
            Pair<String, String> p3 = new Pair<>("fbillnumber", "fbillnumber");
            colCofig.add(p3);
            Pair<String, String> p4 = new Pair<>("fdatatype", "fdatatype");
            colCofig.add(p4);
            Pair<String, String> p5 = new Pair<>("fcreator", "fcreator");
            colCofig.add(p5);
            Pair<String, String> p6 = new Pair<>("fcreatedate", "fcreatedate");
            colCofig.add(p6);
            Pair<String, String> p7 = new Pair<>("fmodifier", "fmodifier");
            colCofig.add(p7);
            Pair<String, String> p8 = new Pair<>("fmodifydate", "fmodifydate");
            colCofig.add(p8);
            // Header columns get key "f"+key and caption "title(key)". For example, key "entity"
            // with title "Entity" becomes field "fentity" captioned "Entity(entity)". The "f"
            // prefix is also what onGetControl uses to recognise these fields.
            main_collect.forEach(col ->
                colCofig.add(new Pair<>("f"+col.getKey(), col.getTitle()+"("+col.getKey()+")")));
            // Hook, empty here, that runs before the grid is created and cached, so columns added
            // by an override become grid columns, entity properties and SQL columns alike.
            addCustomCol(main_collect, colCofig);

            // The client columns are created first, then the list is cached so later requests can
            // rebuild the entity type and controls from the page cache.
            this.createEntry(colCofig);
            getOrCacheColConfig(colCofig);

            // Dimension keys are prefixed with "f" in place so they match colConfig keys. Without
            // the prefix, the colIndex lookups in selectRowDimMembName would find nothing.
            List<String> dimKeyList = ApplyTemplateUtils.getDimKeyList(main_collect);
            for (int i=0; i< dimKeyList.size(); i++) {
                String key = dimKeyList.get(i);
                dimKeyList.set(i, "f"+ key);
            }
            List<String> rowDimNumList = ApplyTemplateUtils.getRowDimNumList(main_collect, getIModelCacheHelper());

            templateConfig.setDimKeysList(dimKeyList);
            templateConfig.setRowDimNums(rowDimNumList);
            // The table name comes from the template's entity info map under "mainentryentity" and
            // is later concatenated directly into the SELECT and DELETE statements.
            templateConfig.setEntryTable((String) columnList.getEntityinfomap().get("mainentryentity"));
            getOrCacheTempConfig(templateConfig);
        }
    }

    /**
     * Passing null reads the cached config. Passing a config stores it and returns the same
     * object. Reading with no cached value returns null.
     */
    protected EntryTemplateConfig getOrCacheTempConfig(EntryTemplateConfig templateConfig) {
        if (templateConfig == null) {
            String cacheStr = this.getPageCache().get("getOrCacheTableNum");
            if (cacheStr != null) {
                templateConfig = SerializationUtils.fromJsonString(cacheStr, EntryTemplateConfig.class);
            }
        } else {
            this.getPageCache().put("getOrCacheTableNum", SerializationUtils.toJsonString(templateConfig));
        }
        return templateConfig;
    }

    /**
     * Parses the template combo value into a long, giving 0 when no template is selected.
     */
    protected Long getTemplateId() {
        String templateId = (String)this.getValue("template", null);
        if (StringUtils.isNotEmpty(templateId)) {
            return Long.valueOf(templateId);
        }
        return 0L;
    }

    /**
     * Extension point called by initEntry with the header columns and the column list being built.
     * Anything appended here ends up in the grid, the cache and the query.
     */
    protected void addCustomCol(List<BaseColumn> main_collect, List<Pair<String, String>> colCofig) {

    }
    /**
     * 动态创建分录控件
     * @param colCofig 分录控件列配置
     */
    private void createEntry(List<Pair<String, String>> colCofig) {
        // Sends the grid metadata to the client through preInvokeControlMethod "createGridColumns"
        // so the browser renders the new columns before the data is filled.
        EntryAp entryAp = getEntryAp(colCofig);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", entryAp.createControl());
    }

    /**
     * Every column becomes a text field with a maximum length of 500, so ids and dates are shown
     * as text. The selection checkbox is what delRowData reads from. onGetControl builds its
     * controls through this same method, so the client columns and the server-side controls stay
     * alike.
     */
    protected EntryAp getEntryAp(List<Pair<String, String>> colCofig) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        for (Pair<String, String> pair : colCofig) {
            EntryFieldAp fieldAp = CustomControlHelper.createEntryFieldAp(pair.getKey(),
                    pair.getValue(), FieldTypeEnum.TextField);
            ((TextField)fieldAp.getField()).setMaxLength(500);
            entryAp.getItems().add(fieldAp);
        }
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);
        return entryAp;
    }

    @Override
    public void click(EventObject evt) {
        // The delete button only opens a confirmation. The deletion itself runs in confirmCallBack
        // under the callback id "delRowData".
        String key = ((Control)evt.getSource()).getKey();
        if ("buttonap".equals(key)) {
            //搜索按钮
            searchRepRowData();
        } else if ("buttonap2".equals(key)) {
            //删除按钮
            this.getView().showConfirm(ResManager.loadKDString("是否删除当前选择的行数据", "", "", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delRowData", this));
        } else if ("buttonap5".equals(key)) {
            //审批单据上新增的行
            searchNewRowOnAuditBill();
        }
    }

    /**
     * 搜索审批单据上新增的行
     */
    public void searchNewRowOnAuditBill() {
        // Deleting is hidden in this mode, and searchRepRowData makes the button visible again.
        this.getView().setVisible(false, "buttonap2");

        EntryTemplateConfig templateConfig = getOrCacheTempConfig(null);
        List<Pair<String, String>> colConfig = getOrCacheColConfig(null);
        // Both caches are empty until a template has been chosen. The method then returns without
        // touching the grid.
        if (templateConfig == null || colConfig == null) {
            return;
        }
        String table = templateConfig.getEntryTable();
        this.getModel().deleteEntryData(entryKey);

        List<Object[]> rowDatas = new ArrayList<>(16);
        Map<String, Integer> colIndex = createColIndex(colConfig);
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        //符合条件的填报数据行索引
        Set<Integer> rowIndexs = new HashSet<>(16);
        int rowIndex = 0;
        Object[] rowVal;
        Row row;

        // Reads every configured column from the whole table with no WHERE clause. The DataSet is
        // closed by try-with-resources.
        try (DataSet dataSet = DB.queryDataSet("fillEntryData", new DBRoute("epm"), getSql(table, colConfig))) {
            while (dataSet.hasNext()) {
                row = dataSet.next();
                rowVal = new Object[colConfig.size()];
                for (int i = 0; i < colConfig.size(); i++) {
                    // Values are fetched by column key, so rowVal[i] always matches colConfig
                    // entry i and the index given by createColIndex.
                    rowVal[i] = row.get(colConfig.get(i).getKey());
                }

                String billNumber = billAggHelper.getBillNumberOnRow(rowVal);
                // 判断是否是审批单据（编号含-SP-）上的明细行
                if (billAggHelper.isDetailRow(rowVal) && billNumber.contains("-SP-")) {
                    rowDatas.add(rowVal);
                    rowIndexs.add(rowIndex);
                    rowIndex++;
                }
            }
        }
        insertRowToEntry(rowDatas, rowIndexs, templateConfig, colIndex, colConfig);
    }

    /**
     * 将行数据插入到分录界面上
     * @param rowDatas 行数据
     * @param rowIndexs 要显示的行索引
     * @param templateConfig 模板配置
     * @param colIndex 列索引
     * @param colConfig 缓存的分录信息
     */
    private void insertRowToEntry(List<Object[]> rowDatas, Set<Integer> rowIndexs
            , EntryTemplateConfig templateConfig, Map<String, Integer> colIndex
            , List<Pair<String, String>> colConfig) {
        // With no indexes nothing is inserted, and the grid stays empty because both callers clear
        // it first.
        if (rowIndexs.size() > 0) {
            IDataModel dataModel = getModel();
            // Creates exactly one grid row per index. rowCount numbers the grid rows separately
            // from the source index, since the indexes can have gaps.
            dataModel.batchCreateNewEntryRow(entryKey, rowIndexs.size());
            // Maps each column key to its dimension number. Columns without a mapping, or whose
            // dimension has no names loaded, are written as raw values.
            Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
            int rowCount = 0;
            Map<String, Map<Long, String>> dimMembNames = selectRowDimMembName(rowDatas, rowIndexs, templateConfig, colIndex);
            int index;
            Object[] rowVal;
            String key;
            for (Integer integer : rowIndexs) {
                index = integer;
                rowVal = rowDatas.get(index);
                for(int i=0; i< colConfig.size(); i++) {
                    key = colConfig.get(i).getKey();
                    String rowDimNum = columnMapDimNum.get(key);
                    Map<Long, String> names = dimMembNames.get(rowDimNum);
                    if (names != null) {
                        Long id = (Long) rowVal[i];
                        String name = names.get(id);
                        // Dimension values are cast to Long and shown as "id(name)". For example,
                        // member 1001 named "Sales" becomes "1001(Sales)", and an id missing from
                        // the name map becomes "1001(null)".
                        dataModel.setValue(key, id +"("+ name+")", rowCount);
                    } else {
                        dataModel.setValue(key, rowVal[i], rowCount);
                    }
                }
                rowCount++;
            }
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Deletes only for the "delRowData" callback and only when the result value equals
        // MessageBoxResult.Yes.
        if ("delRowData".equals(callBackId) && event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            delRowData();
        }
    }
    /**
     * 删除填报数据中被选中的行
     */
    private void delRowData() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(entryKey);
        // Holds indexes of the checked grid rows, and an empty selection only shows a tip.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要删除的行", "", "", new Object[0]));
        } else {
            IDataModel dataModel = getModel();
            Set<Long> toDelRowIds = new HashSet<>(16);
            // 获取您要删除的对应行 ID
            for (int index : selectRows) {
                // fentryid is held as text in the grid because every column is a TextProp, so it
                // is parsed back to Long. Repeated ids collapse in the set.
                String fentryId = (String)dataModel.getValue("fentryid", index);
                toDelRowIds.add(Long.valueOf(fentryId));
            }

            EntryTemplateConfig tempConfig = getOrCacheTempConfig(null);
            String table = tempConfig.getEntryTable();
            StringBuilder sb = new StringBuilder();

            // Builds "delete from <table> where fentryid in(...)" with the parameter list sized to
            // the id count. The ids themselves are passed as bound parameters.
            sb.append("delete from ").append(table)
                    .append(" where fentryid in(")
                    .append(SqlBatchUtils.getBatchParamsSql(toDelRowIds.size()))
                    .append(')');

            // Runs inside a required transaction. On any error it logs, marks the transaction for
            // rollback and rethrows the message as a KDBizException, so the success notice is not
            // shown.
            try (TXHandle tx = TX.required()) {
                try {
                    DB.execute(new DBRoute("epm"), sb.toString(), toDelRowIds.toArray());
                } catch (Throwable e) {
                    log.error(e);
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }

            // The notice lists the deleted ids and stays for 10000 ms. The grid rows themselves
            // are not removed by this method.
            this.getView().showSuccessNotification(
                    ResManager.loadResFormat("删除成功%1", "SearchRepDataPlugin_0", "epm-eb-formplugin", new Object[]{toDelRowIds.toString()}), 10000);
        }
    }

    /**
     * 搜索填报数据
     */
    private void searchRepRowData() {
        // Re-shows the delete button that searchNewRowOnAuditBill hides.
        this.getView().setVisible(true, "buttonap2");
        EntryTemplateConfig templateConfig = getOrCacheTempConfig(null);
        List<Pair<String, String>> colConfig = getOrCacheColConfig(null);
        if (templateConfig == null || colConfig == null) {
            return;
        }
        String table = templateConfig.getEntryTable();
        List<Object[]> rowDatas = new ArrayList<>(16);
        this.getModel().deleteEntryData(entryKey);

        // These are the "f"-prefixed dimension column keys cached by initEntry.
        List<String> dimColKeys = templateConfig.getDimKeysList();
        //相同维度行数据，用于判断是否填报了相同的行数据
        Map<String, Integer> membStr = new HashMap<>(16);
        Set<Integer> sameDimMembRowIndexs = new HashSet<>(16);

        Map<String, Integer> colIndex = createColIndex(colConfig);
        int count = 0;
        Row row;
        Object[] rowVal;
        try (DataSet dataSet = DB.queryDataSet("fillEntryData", new DBRoute("epm"), getSql(table, colConfig))) {
            while (dataSet.hasNext()) {
                row = dataSet.next();
                rowVal = new Object[colConfig.size()];
                for (int i = 0; i < colConfig.size(); i++) {
                    rowVal[i] = row.get(colConfig.get(i).getKey());
                }
                // Builds the row's key from its dimension column values, located through colIndex.
                String dimMembStr = BgApplyBillUtils.getInstance().seletRowDimMembIds(rowVal, dimColKeys, colIndex);
                Integer existRowIndex = membStr.get(dimMembStr);
                // When a key repeats, both the first row and the current row are marked. For
                // example, rows 0, 3 and 5 with the same key give {0, 3, 5}, with 0 added twice
                // but kept once by the set.
                if (existRowIndex != null) {
                    sameDimMembRowIndexs.add(existRowIndex);
                    sameDimMembRowIndexs.add(count);
                } else {
                    membStr.put(dimMembStr, count);
                }
                // Every row is kept in rowDatas, so the marked indexes stay valid positions even
                // though only repeated rows are shown.
                rowDatas.add(rowVal);
                count++;
            }
        }
        insertRowToEntry(rowDatas, sameDimMembRowIndexs, templateConfig, colIndex, colConfig);
    }
    /**
     * 根据维ID编码维度信息
     * @param dimMembIds key-维度编码 value-维度成员ID
     * @return key-维度编码 value-key-维度成员ID value-维度成员名称
     */
    protected Map<String, Map<Long, String>> selectDimMembNames(Map<String, Set<Long>> dimMembIds) {
        // For each dimension number the dimension is read from the model cache. Unknown dimensions
        // are skipped, so their columns later show raw ids instead of "id(name)".
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        Map<String, Map<Long, String>> result = new HashMap<>(16);
        dimMembIds.forEach((dimNum, membIds)-> {
            Dimension dimension = iModelCacheHelper.getDimension(dimNum);
            if (dimension != null) {
                List<Member> members = dimension.getMember(0L, membIds);
                // Builds an id-to-name map for the requested members of this dimension, keyed by
                // the dimension number.
                Map<Long, String> idMapNames = members.stream().collect(Collectors.toMap(m -> m.getId(), m -> m.getName()));
                result.put(dimNum, idMapNames);
            }
        });
        return result;
    }

    /**
     * 相同维度信息的行的维度成员名称
     * @param rowDatas 行数据
     * @param sameDimMembRowIndexs 相同维度信息的行索引
     * @param templateConfig 模板配置
     * @param colIndex 列索引
     * @return key-维度编码 value-(key-维度成员ID value-维度成员名称)
     */
    private Map<String, Map<Long, String>> selectRowDimMembName(List<Object[]> rowDatas
            , Set<Integer> sameDimMembRowIndexs, EntryTemplateConfig templateConfig
            , Map<String, Integer> colIndex) {
        // Only rows that will be displayed contribute ids, which keeps the member lookup limited
        // to what insertRowToEntry writes.
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        Map<String, Set<Long>> ids = new HashMap<>();
        Object[] rowVal;
        for (Integer integer : sameDimMembRowIndexs) {
            int rowIndex = integer;
            rowVal = rowDatas.get(rowIndex);
            for (String dimKey : dimKeysList) {
                // Each dimension key must be present in colIndex; initEntry's "f" prefix ensures
                // that. Values are cast to Long, and nulls are skipped.
                Long membId = (Long) rowVal[colIndex.get(dimKey)];
                if (membId != null) {
                    // Ids are grouped by dimension number rather than by column, so two columns of
                    // the same dimension share one lookup.
                    Set<Long> idSet = ids.computeIfAbsent(columnMapDimNum.get(dimKey), k -> new HashSet<>(16));
                    idSet.add(membId);
                }
            }
        }
        return selectDimMembNames(ids);
    }

    /**
     * 获取组装后的sql
     * @param table 填报数据表名
     * @param colConfig 列信息
     * @return 组装后的sql
     */
    protected String getSql(String table, List<Pair<String, String>> colConfig) {
        // For example, columns fentryid and fbilltype on table t give "select fentryid,fbilltype
        // from t". The column list from initEntry always holds the eight fixed columns, so there
        // is always a trailing comma to remove.
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        colConfig.forEach(p -> sb.append(p.getKey()).append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" from ").append(table);
        return sb.toString();
    }

    /**
     * 根据列信息获取列索引信息
     * @param colConfig 列信息
     * @return 列索引信息
     */
    protected Map<String, Integer> createColIndex(List<Pair<String, String>> colConfig) {
        // Maps each column key to its position in colConfig, which is also its position in each
        // row array. A repeated key keeps the last position.
        Map<String, Integer> index = new HashMap<>(16);
        for (int i=0; i<colConfig.size(); i++) {
            Pair<String, String> p = colConfig.get(i);
            index.put(p.getKey(), i);
        }
        return index;
    }

    /**
     * 获取或缓存分录配置列信息
     * @param colConfig 分录配置列信息
     * @return 分录配置列信息
     */
    protected List<Pair<String, String>> getOrCacheColConfig(List<Pair<String, String>> colConfig) {
        // Same contract as getOrCacheTempConfig. The list is stored with Java serialization in
        // Base64 under "getOrCacheColConfig" and cast back unchecked.
        if (colConfig == null) {
            String cacheStr = this.getPageCache().get("getOrCacheColConfig");
            if (cacheStr != null) {
                colConfig = (List<Pair<String, String>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        } else {
            this.getPageCache().put("getOrCacheColConfig", SerializationUtils.serializeToBase64(colConfig));
        }
        return colConfig;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone so the dynamic properties are added to this page's entity type, not to
        // the original one. A failed clone is logged and rethrown as a KDException with the code
        // "LoadCustomControlMetasSample".
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            log.error(exp);
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }
    private void registDynamicProps(MainEntityType newMainType) {
        // Property indexes are created before the text properties are added. Before any template
        // is chosen the cache is empty and the entry gets no dynamic properties.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get(entryKey);
        entryType.createPropIndexs();
        List<Pair<String, String>> colConfig = getOrCacheColConfig(null);
        if (colConfig != null) {
            for (Pair<String, String> col : colConfig) {
                TextProp textProp = createTextProp(col.getKey(), col.getValue());
                entryType.addProperty(textProp);
            }
        }
    }

    private static TextProp createTextProp(String key, String name) {
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(name));
        // The property is ignored by persistence, so values live only in the page model. Deleting
        // goes through the direct SQL in delRowData instead.
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Any key starting with "f", including the fixed system columns, gets a TextEdit bound to
        // the entry grid. This is the prefix that initEntry gives header columns.
        if (key != null && key.startsWith("f")) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setView(this.getView());
            textEdit.setModel(this.getModel());
            textEdit.setEntryKey(entryKey);
            e.setControl(textEdit);
        } else if (entryKey.equals(key)) {
            Control entryControl = e.getControl();
            if (entryControl != null) {
                EntryGrid entryGrid = (EntryGrid) entryControl;
                // A grid without items on a later request gets its runtime controls rebuilt from
                // the cached column list through getEntryAp.
                if (entryGrid.getItems().isEmpty()) {
                    List<Pair<String, String>> colConfig = getOrCacheColConfig(null);
                    if (colConfig != null) {
                        EntryAp entryAp = this.getEntryAp(colConfig);
                        List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
                        addThisViewToEntryGrid(entryGrid, fieldEdits);
                    }
                }
            }
        }
    }
    /**
     * Gives every top-level control this view before adding it to the grid. Non-operation
     * containers also have their children updated recursively, while an OperationColumn only gets
     * the view on itself.
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {
                    fieldEdit.setView(this.getView());
                } else {
                    addThisViewToEntryEditField(((Container)fieldEdit).getItems());
                    fieldEdit.setView(this.getView());
                }
            } else if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
            }

            entryGrid.getItems().add(fieldEdit);
        }

    }
    /**
     * Recursive step of the same walk: containers get the view after their children, but an
     * OperationColumn's children are left untouched.
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    addThisViewToEntryEditField(((Container)fieldEdit).getItems());
                }

                fieldEdit.setView(this.getView());
            } else if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
            }
        }

    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the template F7 list is filtered: to templates of the current model, or model 0
        // when none is chosen, and to status 'A'.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (name.equals("template")) {
            QFilter filter = new QFilter("model", "=", getModelId());
            QFilter statusFilter = new QFilter("status", "=", 'A');

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(filter);
            qFilterList.add(statusFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }
}
