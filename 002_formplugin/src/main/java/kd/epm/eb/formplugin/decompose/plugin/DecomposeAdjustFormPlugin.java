/*
 * Drives a dynamic entry form for trial-adjusting amounts: each entry row is one dimension
 * combination passed in through serialized custom parameters, with columns for the amount before
 * adjustment, the adjustment, the amount after it, an explanation and modifier data. Every
 * lifecycle stage rereads the same parameters through loadGlobalData into shared fields. In order,
 * loadCustomControlMetas builds column and header-field metadata, setView attaches those controls,
 * getEntityType registers matching non-persisted properties on a cloned entity type, and
 * beforeBindData fills the values. Edits keep after = before + adjustment, and a unit exponent
 * held in the page cache scales amounts by powers of ten. Saving validates each row and writes
 * adjustment records with one sub entry per row. It then pushes the adjustments to the
 * multidimensional store, first replaying the negated cells of the previous save so repeated saves
 * replace rather than stack.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.ModifyDateField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.BasedataEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustDeomposeStatus;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.report.reportview.CommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Plugin state is held in instance fields that loadGlobalData refills from the form's custom
 * parameters at the start of most entry points, so these fields are only meaningful after that
 * call.
 */
public class DecomposeAdjustFormPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(DecomposeAdjustFormPlugin.class);
    private static final String FORM_ID = "eb_adjust_trial";
    private static final String ENTRY_ID = "entryentity";
    /**
     * Dimension key to basedata entity name, read from the "dimenEntityName" parameter;
     * loadEntityName looks keys up here with both the original and the lower-cased spelling.
     */
    private Map<String, String> dimenEntityName = null;
    /**
     * One dimension map per entry row, index-aligned with the grid: row i's member numbers are
     * selectedDimensions.get(i), and element 0 also decides which dimension keys exist for columns
     * and header fields.
     */
    private List<Map<String, String>> selectedDimensions = null;
    /**
     * Optional list parallel to selectedDimensions; a non-null element at a row's index sends that
     * row's cell to the non-leaf path in saveData and olapSave, otherwise the cell takes the leaf
     * path.
     */
    private List<Map<String, String>> selectedDimensionsMulti = null;
    /**
     * Two-way case map filled by loadGlobalData: for the key "Entity" it holds "entity" ->
     * "Entity" and "Entity" -> "entity", so lower-cased field names can be mapped back to the
     * original dimension keys and the reverse.
     */
    private Map<String, String> keyTransLowerCase = new HashMap<>();
    /**
     * Dimension key to display caption, read from the "dimenCnName" parameter and used by
     * loadCnName.
     */
    private Map<String, String> dimenCnName = null;
    /**
     * Lower-cased keys of the entry's dynamic columns; a dimension listed here is shown as a
     * column and is therefore left out of the header panel, its entity properties and its header
     * binding.
     */
    private List<String> tableColumnDimenNames = new ArrayList<>(30);
    /**
     * Header field key to record id, read from "modelCollection"; loadMainData copies these ids
     * onto every saved adjustment record before looking at row values.
     */
    private Map<String, Long> modelCollection = null;

    private static final String PENDING_TRIAL = "pendingtrial";
    private static final String ADJUST_TRIAL = "adjusttrial";
    private static final String FIX_TRIAL = "fixtrial";

    private static final String DIMENSION_ID = "dimension";
    // 调整记录表单
    private static final String ADJUST_RECORD_FORM_ID = "eb_adjust_record";
    private static final String NOSAVE_WARN = "adjust_nosave_warn";
    /**
     * Grouping pattern used only for parsing; transBigDecimalForStr turns on setParseBigDecimal so
     * every decimal digit of the input is kept.
     */
    private static final String DECIMAL_FORMAT_STR = "#,###";
    private static final String DYNAMIC_COLUMN_PRE = "dynamic_column_";

    /**
     * Sub-entry fields used in two ways: as part of the select list when an existing adjustment
     * record is loaded, and, with the "eb_decomposeadjustsub." prefix stripped, as the set of row
     * fields setFieldVal copies into a sub entry.
     */
    private static final String[] FIELDS_STATIC = {"eb_decomposeadjustsub.id", "eb_decomposeadjustsub.seq",
            "eb_decomposeadjustsub.type", "eb_decomposeadjustsub.pendingtrial", "eb_decomposeadjustsub.fixtrial",
            "eb_decomposeadjustsub.adjusttrial", "eb_decomposeadjustsub.adjustexplain",
            "eb_decomposeadjustsub.modifytime", "eb_decomposeadjustsub.modifyoperator",
            "eb_decomposeadjustsub.status"};

    // 动态生成的非维度数据输入的列
    private static final LinkedHashMap<String, String> pageCols = new LinkedHashMap<String, String>() {
        {
            // Fixed non-dimension columns appended after the dimension columns; the insertion
            // order of this LinkedHashMap is their column order, and getEntryFieldAp also takes
            // their captions from here instead of from the dimension captions.
            put(PENDING_TRIAL, ResManager.loadKDString("调整前金额", "DynamicReportProcess_25", "epm-eb-formplugin"));
            put(ADJUST_TRIAL, ResManager.loadKDString("调整额", "DynamicReportProcess_26", "epm-eb-formplugin"));
            put(FIX_TRIAL, ResManager.loadKDString("调整后金额", "DynamicReportProcess_27", "epm-eb-formplugin"));
            put("adjustexplain", ResManager.loadKDString("调整说明", "DynamicReportProcess_28", "epm-eb-formplugin"));
            put("modifyoperator", ResManager.loadKDString("修改人", "DynamicReportProcess_29", "epm-eb-formplugin"));
            put("modifytime", ResManager.loadKDString("最后修改时间", "DynamicReportProcess_30", "epm-eb-formplugin"));
        }
    };
    /**
     * Adjustment records touched by saves of this plugin instance, keyed by the JSON of their
     * dimension map, so rows with the same dimensions reuse one record and saveRecord writes each
     * record once.
     */
    private LinkedHashMap<String, DynamicObject> dynaMap = new LinkedHashMap<>();
    /**
     * Static, so shared by every instance of this class; filled lazily by getSubFieldNames, which
     * must run before setFieldVal iterates it.
     */
    private static List<String> subFieldNames = new ArrayList<String>();
    // {rows,[row1,...],cols,[col1,...]}
    Map<String, List<String>> rowAndCol = null;
    /**
     * Negated cells of the last save per path ("LEAF" or "NOTLEAF"), mirrored as JSON to the page
     * cache under CALL_BACK_MAP_ADJUST so the next save can undo them first.
     */
    private Map<String, List<BgNumberCell>> callBackMap = new HashMap<>();
    private static final String LEAF = "LEAF";
    private static final String NOTLEAF = "NOTLEAF";
    private boolean isAlreadTip = false;
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Caches the parent's helper on first use so the member lookups done per row in loadSubData
     * reuse one instance.
     */
    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = super.getIModelCacheHelper();
        }
        return modelCacheHelper;
    }

    /**
     * Builds the runtime metadata of the dynamic parts and stops without it when rows or required
     * parameters are missing. loadDynamicColumns must run before loadDynamicItems: it fills
     * tableColumnDimenNames, which the header panel uses to drop dimensions already shown as
     * columns.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // 控件初始化
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        if (formShowParameter == null) {
            tip(BasedataUtil.getLoadParamErrCn());
            return;
        }

        List<Map<String, Object>> collection =
            loadParam(formShowParameter, "dynamicObjectCollection");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        if (loadGlobalData(formShowParameter)) {
            return;
        }

        // 加载动态列
        loadDynamicColumns(e, formShowParameter);
        // 维度信息填充到头
        loadDynamicItems(e, formShowParameter);

        super.loadCustomControlMetas(e);
    }

    /**
     * Sends the header fields as the items of the dimension container: the metadata map pairs the
     * container id with the items of the created panel control.
     */
    private void loadDynamicItems(LoadCustomControlMetasArgs e, FormShowParameter formShowParameter) {
        FlexPanelAp panelAp = this.getItemsFlexPanelAp(formShowParameter);
        if (panelAp == null) {
            return;
        }
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", DIMENSION_ID);
        mapHead.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Sends the generated column set for the entry grid, then records the column keys both in the
     * field and in the "table_show_dimen_names_key" parameter, where setView and getEntityType
     * read them to skip the same dimensions.
     */
    @SuppressWarnings("unchecked")
    private void loadDynamicColumns(LoadCustomControlMetasArgs e, FormShowParameter formShowParameter) {
        EntryAp entryAp = this.getEntryAp(formShowParameter);
        if (entryAp == null) {
            return;
        }

        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", ENTRY_ID);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);

        List<String> keys = entryAp.buildRuntimeControl().getItems().stream().map(item -> item.getKey())
            .collect(Collectors.toList());
        tableColumnDimenNames.addAll(keys);
        BasedataUtil.putParam(formShowParameter, "table_show_dimen_names_key", tableColumnDimenNames);
    }

    /**
     * Builds one header field per dimension key of the first row's map, skipping any dimension
     * whose prefixed lower-cased key, such as dynamic_column_entity for "Entity", is already an
     * entry column. Only the key set matters here; the values are bound later by
     * itemsDynamicBindData.
     */
    private FlexPanelAp getItemsFlexPanelAp(FormShowParameter formShowParameter) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(DIMENSION_ID + "_panel");

        String key;
        Map<String, String> stringObjectMap = selectedDimensions.get(0);
        Iterator<Map.Entry<String, String>> iterator = stringObjectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            key = DYNAMIC_COLUMN_PRE + dimenKey;
            if (tableColumnDimenNames != null
                && tableColumnDimenNames.contains(key.toLowerCase(Locale.ENGLISH))) {
                //行列已存在的，面板不放
                continue;
            }
            this.createItemsDynamicField(flexPanelAp, key);
        }

        return flexPanelAp;
    }

    /**
     * Header fields are basedata fields locked in new and edit states, without detail view or
     * update events. The caption comes from the dimension captions and falls back to the
     * BasedataEnum caption when blank; the key doubles as id for both the field and its
     * appearance.
     */
    private void createItemsDynamicField(FlexPanelAp flexPanelAp, String key) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        String cnName = loadCnName(key);
        if (StringUtils.isBlank(cnName)) {
            BasedataEnum basedataEnum = BasedataEnum.loadByKey(key);
            if (basedataEnum != null) {
                cnName = basedataEnum.getCnName();
            }
        }
        fieldAp.setName(new LocaleString(cnName));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setFireUpdEvt(false);
        BasedataField field = new BasedataField();
        field.setId(key);
        field.setKey(key);
        field.setViewDetail(false);
        fieldAp.setField(field);
        fieldAp.setLock("new,edit");
        flexPanelAp.getItems().add(fieldAp);
    }

    /**
     * Attaches the dynamic column and header controls to the view before super.setView runs. Every
     * early exit still calls super.setView, so the view is set in all cases; the column key list
     * written by loadDynamicColumns replaces the one from loadGlobalData when present.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setView(IFormView formView) {
        // 控件初始化
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if (formShowParameter == null) {
            super.setView(formView);
            tip(BasedataUtil.getLoadParamErrCn());
            return;
        }
        List<Map<String, Object>> collection =
            loadParam(formShowParameter, "dynamicObjectCollection");
        if (CollectionUtils.isEmpty(collection)) {
            super.setView(formView);
            return;
        }
        if (loadGlobalData(formShowParameter)) {
            super.setView(formView);
            return;
        }

        List<String> namesKey = (List<String>)BasedataUtil.loadParam(formShowParameter,
            "table_show_dimen_names_key");
        if (CollectionUtils.isNotEmpty(namesKey)) {
            tableColumnDimenNames = namesKey;
        }
        // 动态列注入到页面中
        this.beforeSetViewInitColumns(formView, formShowParameter);

        // 维度信息填充到头
        this.beforeSetViewInitItems(formView, formShowParameter);

        super.setView(formView);
    }

    /**
     * Adds each header control to the dimension container, binds it to the view and makes it
     * visible; nothing happens when the container is not on the form.
     */
    private void beforeSetViewInitItems(IFormView formView, FormShowParameter formShowParameter) {
        FlexPanelAp itemsFlexPanelAp = this.getItemsFlexPanelAp(formShowParameter);
        if (itemsFlexPanelAp == null) {
            return;
        }

        Container dimensionGrid = (Container)formView.getControl(DIMENSION_ID);
        if (dimensionGrid == null) {
            return;
        }

        List<Control> dimensionItems = itemsFlexPanelAp.buildRuntimeControl().getItems();
        String key;
        for (Control control : dimensionItems) {
            key = control.getKey();
            if (tableColumnDimenNames.contains(key)) {
                continue;
            }
            control.setView(formView);
            dimensionGrid.getItems().add(control);
            formView.setVisible(true, key);
        }

    }

    /**
     * Adds only controls whose key is not yet in the grid, so calling this again for the same view
     * adds no duplicate columns; each added control is bound to the view and made visible.
     */
    private void beforeSetViewInitColumns(IFormView formView, FormShowParameter formShowParameter) {
        EntryAp columnsEntryAp = getEntryAp(formShowParameter);
        if (columnsEntryAp == null) {
            return;
        }

        EntryGrid entryGrid = (EntryGrid) formView.getControl(ENTRY_ID);
        if (entryGrid == null) {
            return;
        }

        List<Control> items = columnsEntryAp.buildRuntimeControl().getItems();
        List<String> keys = entryGrid.getItems().stream().map(item -> item.getKey())
            .collect(Collectors.toList());
        String key;
        for (Control control : items) {
            key = control.getKey();
            if (keys.contains(key)) {
                continue;
            }
            control.setView(formView);
            entryGrid.getItems().add(control);
            formView.setVisible(true, key);
        }

    }

    /**
     * Supplies an entity type that also declares the dynamic columns and header fields, so the
     * model has properties to hold their values. Returns with the original type when global data
     * is missing.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 列动态
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        if (loadGlobalData(formShowParameter)) {
            return;
        }
        List<String> namesKey = (List<String>)BasedataUtil.loadParam(formShowParameter,
            "table_show_dimen_names_key");
        if (CollectionUtils.isNotEmpty(namesKey)) {
            tableColumnDimenNames = namesKey;
        }
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original type is cloned so the registrations below change only this form's copy;
            // a clone failure is rethrown as KDException.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("DecomposeAdjustFormPlugin.getEntityType", exp.getMessage()));
        }
        // 列动态
        this.columnsDynamicSetEntity(formShowParameter, newMainType);
        // 维度信息填充到头
        this.itemsDynamicSetEntity(formShowParameter, newMainType);

        e.setNewEntityType(newMainType);
    }

    /**
     * Registers header properties on the main entity: first one per model collection key,
     * captioned through BasedataEnum, then one per dimension that is not an entry column,
     * mirroring the fields built by getItemsFlexPanelAp.
     */
    private void itemsDynamicSetEntity(FormShowParameter formShowParameter, MainEntityType newMainType) {
        // 维度信息填充到头
        Map<String, Long> modelCollection = loadParam(formShowParameter, "modelCollection");
        if (modelCollection == null) {
            return;
        }
        Iterator<Map.Entry<String, Long>> modelsIterator = modelCollection.entrySet().iterator();
        String key;
        String cnName;
        while (modelsIterator.hasNext()) {
            Map.Entry<String, Long> next = modelsIterator.next();
            key = next.getKey();
            cnName = BasedataEnum.loadByKey(key).getCnName();
            this.registDynamicProps(newMainType, key, cnName, "items");
        }

        Map<String, String> dimensionMap = selectedDimensions.get(0);
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            key = DYNAMIC_COLUMN_PRE + dimenKey;
            if (tableColumnDimenNames.contains(key.toLowerCase(Locale.ENGLISH))) {
                //行列已存在的，面板不放
                continue;
            }
            cnName = this.loadCnName(key);
            this.registDynamicProps(newMainType, key, cnName, "items");
        }
    }

    /**
     * Registers an entry property for every column caption recorded in the "ColumnsObject"
     * parameter by getEntryFieldAp, skipping names the entry type already declares; the map value
     * becomes the property's display name.
     */
    private void columnsDynamicSetEntity(FormShowParameter formShowParameter, MainEntityType newMainType) {
        Map<String, String> columnsMap = loadColumnsMap(formShowParameter);
        List<String> collect =
            newMainType.getAllEntities().get(ENTRY_ID).getProperties().stream()
                .map(prod -> prod.getName()).collect(Collectors.toList());
        Iterator<Map.Entry<String, String>> iterator;
        iterator = columnsMap.entrySet().iterator();
        String key;
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            key = next.getKey();
            if (collect.contains(key)) {
                continue;
            }
            this.registDynamicProps(newMainType, key, next.getValue(), "columns");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.bindData();
    }

    /**
     * Fills the entry rows and the header, then restyles the unit buttons for the current unit.
     * Returns true when it stopped early because the view, parameters, rows or global data are
     * missing, false after binding.
     */
    @SuppressWarnings("unchecked")
    private boolean bindData() {
        IFormView formView = this.getView();
        if (formView == null) {
            return true;
        }
        // 注入数据
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if (formShowParameter == null) {
            return true;
        }
        List<Map<String, Object>> collection =
            loadParam(formShowParameter, "dynamicObjectCollection");
        if (CollectionUtils.isEmpty(collection)) {
            return true;
        }

        if (loadGlobalData(formShowParameter)) {
            return true;
        }

        // 分录行数据注入到页面中
        this.columnsDynamicBindData(formShowParameter, collection);
        // 维度信息填充到头
        this.itemsDynamicBindData(formShowParameter);
        AdjustUtil.refreshBtnUnitStyle(Integer.parseInt(this.getUnit()), this.getView(), "btn_dataunit");
        return false;
    }

    /**
     * Header values come from two sources: model collection entries are loaded by id with id, name
     * and number, and the other dimensions are looked up by the first row's member number. The
     * view is refreshed once at the end.
     */
    @SuppressWarnings("unchecked")
    private void itemsDynamicBindData(FormShowParameter formShowParameter) {
        // 维度信息填充到头
        Control dimensionGrid = this.getControl(DIMENSION_ID);
        Long modelId = loadParam(formShowParameter, "KEY_MODEL_ID");
        Map<String, Long> modelCollection = loadParam(formShowParameter, "modelCollection");
        if (modelCollection == null) {
            return;
        }
        Iterator<Map.Entry<String, Long>> modelsIterator = modelCollection.entrySet().iterator();
        String key;
        while (modelsIterator.hasNext()) {
            Map.Entry<String, Long> next = modelsIterator.next();
            key = next.getKey();
            String entityName = BasedataEnum.loadByKey(key).getEntityName();
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(next.getValue(), entityName, "id,name,number");
            dimensionGrid.getModel().setValue(key, dynamicObject);
        }

        String keyToLow;
        Map<String, String> dimensionMap = selectedDimensions.get(0);
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            key = DYNAMIC_COLUMN_PRE + dimenKey;
            keyToLow = key.toLowerCase(Locale.ENGLISH);
            // Keys shown as entry columns were not registered as header properties in
            // itemsDynamicSetEntity, so they are skipped here too; a null member number also
            // leaves the field empty.
            if (tableColumnDimenNames.contains(keyToLow)) {
                //行列已存在的，面板不放
                continue;
            }
            Object value = dimensionMap.get(dimenKey);
            if (value == null) {
                continue;
            }
            DynamicObject dynamicObject =
                BasedataUtil.getDynamicObjectByNumber(modelId, value, loadEntityName(key));
            dimensionGrid.getModel().setValue(keyToLow, dynamicObject);
        }
        this.getView().updateView(FORM_ID);
    }

    /**
     * Writes element i of the passed collection into entry row i, creating rows as needed.
     * Dimension columns are filled first because resolving the metric member may set needCalc,
     * which the amount formatting of the same row depends on.
     */
    private void columnsDynamicBindData(FormShowParameter formShowParameter,
        List<Map<String, Object>> collection) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ID);
        if (entryGrid == null) {
            return;
        }
        Long modelId = loadParam(formShowParameter, "KEY_MODEL_ID");
        IDataModel model = entryGrid.getModel();
        List<String> fieldNames = new ArrayList<String>();
        for (int i = 0; i < collection.size(); i++) {
            boolean needCalc = false;
            // A missing row is appended and then read again, so index i exists before values are
            // written to it.
            DynamicObject entryRowEntity = model.getEntryRowEntity(ENTRY_ID, i);
            if (entryRowEntity == null) {
                model.createNewEntryRow(ENTRY_ID);
                entryRowEntity = model.getEntryRowEntity(ENTRY_ID, i);
            }
            // Field names are computed once from the first row's type, lower-cased, and reused for
            // all rows since they share that type.
            if (CollectionUtils.isEmpty(fieldNames)) {
                DataEntityPropertyCollection properties = entryRowEntity.getDynamicObjectType().getProperties();
                fieldNames = properties.stream()
                    .map(property -> property.getName().toLowerCase(Locale.ENGLISH))
                    .collect(Collectors.toList());
            }
            Map<String, String> dimensions = selectedDimensions.get(i);
            for (String fieldName : fieldNames) {
                if (!fieldName.startsWith(DYNAMIC_COLUMN_PRE)) {
                    continue;
                }
                Object numberStr = this.getNumberStr(dimensions, fieldName);
                // A missing member number or the number "0" leaves the dimension column empty.
                if (numberStr == null || numberStr.toString().equals("0")) {
                    continue;
                }
                DynamicObject dynamicObject =
                    BasedataUtil.getDynamicObjectByNumber(modelId, numberStr, loadEntityName(fieldName));

                // Only the metric column decides scaling: when its member's data type is "1" this
                // row's amounts are formatted with the current unit, otherwise they keep their raw
                // scale.
                if (fieldName.contains("metric")) {
                    String datatype = dynamicObject.getString("datatype");
                    if ("1".equals(datatype)) {
                        needCalc = true;
                    }
                }

                entryRowEntity.set(fieldName, dynamicObject);

            }

            // 填充非维度列
            Map hashMap = collection.get(i);
            Iterator<Map.Entry<String, Object>> iterator = hashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                Object value = next.getValue();
                // Long values are ids: if the key resolves to an entity name the basedata object
                // is loaded with id, name and number, otherwise the raw id is stored.
                if (value instanceof Long) {
                    String entityName = this.loadEntityNameByKey(key);
                    if (StringUtils.isNotBlank(entityName)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(value, entityName,
                            "id,name,number");
                        this.getView().getModel().setValue(key, dynamicObject, i);
                    } else {
                        this.getView().getModel().setValue(key, value, i);
                    }
                } else if (value instanceof BigDecimal) {
                    // Amounts are stored as display strings produced by CommonUtils for the
                    // current unit and the row's needCalc flag.
                    BigDecimal val = (BigDecimal)value;
                    String format = CommonUtils.transBigDecimalToStr(val, this.getUnit(), needCalc);
                    this.getView().getModel().setValue(key, format, i);
                } else {
                    this.getView().getModel().setValue(key, value, i);
                }
            }

        }
    }

    /**
     * Maps a column field name back to the row's member number: "dynamic_column_entity" loses its
     * prefix, "entity" is translated to the original key "Entity", and dimensions.get("Entity") is
     * returned; an unknown key yields null.
     */
    private String getNumberStr(Map<String, String> dimensions, String fieldName) {
        if (fieldName != null && fieldName.startsWith(DYNAMIC_COLUMN_PRE)) {
            fieldName = fieldName.replace(DYNAMIC_COLUMN_PRE, "");
        }
        return dimensions.get(keyTransLowerCase.get(fieldName));
    }

    /**
     * Declares one basedata property whose complex type is taken from a new object of the key's
     * entity. "columns" registers it on the entry type, "items" on the main entity; both use the
     * lower-cased key as name and are DB-ignored so they are not persisted; any other type does
     * nothing.
     */
    private void registDynamicProps(MainEntityType newMainType, String key, String title, String type) {
        String entityName = loadEntityNameByKey(key);
        EntryType entryType;
        switch (type) {
            case "columns":
                // 申明动态属性-列
                entryType = (EntryType)newMainType.getAllEntities().get(ENTRY_ID);
                BasedataProp prop = new BasedataProp();

                prop.setName(key.toLowerCase(Locale.ENGLISH));
                prop.setDisplayName(new LocaleString(title));
                prop.setDbIgnore(true);
                prop.setAlias("");
                prop.setComplexType(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType());

                entryType.registerComplexProperty(prop);
                break;
            case "items":
                // 动态申明items
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName(key.toLowerCase(Locale.ENGLISH));
                basedataProp.setDisplayName(new LocaleString(title));
                basedataProp.setDbIgnore(true);
                basedataProp.setAlias("");
                basedataProp.setComplexType(
                    BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType());

                newMainType.registerComplexProperty(basedataProp);
                break;
            default:
                break;
        }

    }

    /**
     * Prefixed keys are dimensions and resolve through the dimension entity map; other keys try
     * BasedataEnum first and fall back to the dimension map when the enum has no entry.
     */
    private String loadEntityNameByKey(String key) {
        boolean isDim = true;
        String entityName;
        if (key != null && key.startsWith(DYNAMIC_COLUMN_PRE)) {
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        } else {
            isDim = false;
        }
        if (isDim) {
            entityName = loadEntityName(key);
        } else {
            BasedataEnum basedataEnum = BasedataEnum.loadByKey(key);
            if (basedataEnum != null) {
                entityName = basedataEnum.getEntityName();
            } else {
                entityName = this.loadEntityName(key);
            }
        }
        return entityName;
    }

    /**
     * Requires a row/column layout with non-empty "rows" and "cols"; otherwise shows a tip and
     * returns null, which makes the callers skip the dynamic columns.
     */
    private EntryAp getEntryAp(FormShowParameter formShowParameter) {
        if (rowAndCol == null) {
            tip(BasedataUtil.getRowOrColErrCn());
            return null;
        }

        List<String> rows = rowAndCol.get("rows");
        List<String> cols = rowAndCol.get("cols");
        if (CollectionUtils.isEmpty(rows) || CollectionUtils.isEmpty(cols)) {
            tip(BasedataUtil.getRowOrColErrCn());
            return null;
        }
        return loadDynamicCol(rows, cols, formShowParameter);
    }

    /**
     * 动态构造分录
     */
    private EntryAp loadDynamicCol(List<String> rows, List<String> cols,
        FormShowParameter formShowParameter) {
        // Column order is fixed: row dimensions, then column dimensions, each as a dynamic_column_
        // key, then the six fixed columns in the order of pageCols.
        EntryAp headPanelAp = new EntryAp();
        headPanelAp.setKey(ENTRY_ID + "_panel");
        headPanelAp.setOverflow("visible");
        EntryFieldAp fieldAp;
        for (String row : rows) {
            fieldAp = this.getEntryFieldAp(DYNAMIC_COLUMN_PRE + row, formShowParameter);
            headPanelAp.getItems().add(fieldAp);
        }
        // 动态构造列信息
        for (String col : cols) {
            fieldAp = this.getEntryFieldAp(DYNAMIC_COLUMN_PRE + col, formShowParameter);
            headPanelAp.getItems().add(fieldAp);
        }

        Iterator<Map.Entry<String, String>> pageColsIterator = pageCols.entrySet().iterator();
        while (pageColsIterator.hasNext()) {
            Map.Entry<String, String> next = pageColsIterator.next();
            String key = next.getKey();
            fieldAp = this.getEntryFieldAp(key, formShowParameter);
            headPanelAp.getItems().add(fieldAp);
        }
        return headPanelAp;
    }

    /**
     * Creates one grid column. The key is lower-cased for id and key; fixed columns take their
     * caption from pageCols, dimensions from loadCnName. Each caption is also recorded through
     * putColumnsMap so columnsDynamicSetEntity can later register a property for it.
     */
    private EntryFieldAp getEntryFieldAp(String key, FormShowParameter formShowParameter) {
        String fieldKey = key.toLowerCase(Locale.ENGLISH);
        EntryFieldAp fieldAp = new EntryFieldAp();
        Field field;
        fieldAp.setId(fieldKey);
        fieldAp.setKey(fieldKey);
        String cnName = pageCols.get(fieldKey);
        if (StringUtils.isBlank(cnName)) {
            cnName = loadCnName(key);
        }
        putColumnsMap(formShowParameter, fieldKey, cnName);
        fieldAp.setName(new LocaleString(cnName));

        switch (fieldKey) {
            // Intentional fall-through: the amount before adjustment is locked in all states and
            // then shares the non-nullable text field set up for the adjustment and the adjusted
            // amount, which stay editable.
            case PENDING_TRIAL:
                fieldAp.setLock("new,edit,view");
            case FIX_TRIAL:
            case ADJUST_TRIAL:
                field = new TextField();
                field.setFieldName(fieldKey);
                field.setEnableNull(false);
                break;
            case "modifyoperator":
                field = new ModifierField();
                ((ModifierField)field).setViewDetail(true);
                break;
            case "modifytime":
                field = new ModifyDateField();
                break;
            case "adjustexplain":
                field = new TextField();
                ((TextField)field).setMaxLength(255);
                ((TextField)field).setMinLength(0);
                break;
            // Any other key is a dimension column: a basedata field without detail view, locked in
            // new, edit and view states.
            default:
                BasedataField basedataField = new BasedataField();
                basedataField.setFieldName(fieldKey);
                basedataField.setViewDetail(false);
                field = basedataField;
                fieldAp.setLock("new,edit,view");
                break;
        }
        field.setKey(fieldKey);
        field.setId(fieldKey);
        field.setName(new LocaleString(fieldKey));
        fieldAp.setField(field);
        // Only the modify-time column gets a date-time display format.
        if (field instanceof ModifyDateField) {
            fieldAp.setDisplayFormatString("yyyy-MM-dd HH:mm:ss");
        }
        return fieldAp;
    }

    /**
     * Caption lookup by dimension key with a case fallback: "dynamic_column_entity" becomes
     * "entity"; if dimenCnName has no "entity", the translated key "Entity" is tried. Without a
     * translation the direct lookup result is returned, possibly null.
     */
    private String loadCnName(String key) {
        if (key != null && key.startsWith(DYNAMIC_COLUMN_PRE)) {
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }
        String cnName = dimenCnName.get(key);
        String transKey = keyTransLowerCase.get(key);
        if (StringUtils.isBlank(transKey)) {
            return cnName;
        } else {
            if (StringUtils.isBlank(cnName)) {
                cnName = dimenCnName.get(transKey);
            }
            return cnName;
        }
    }

    /**
     * Same lookup as loadCnName, against the dimension entity names: direct key first, then the
     * case-translated key when the direct value is blank.
     */
    private String loadEntityName(String key) {
        if (key != null && key.startsWith(DYNAMIC_COLUMN_PRE)) {
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }
        String entityName = dimenEntityName.get(key);
        String transKey = keyTransLowerCase.get(key);
        if (StringUtils.isBlank(transKey)) {
            return entityName;
        } else {
            if (StringUtils.isBlank(entityName)) {
                entityName = dimenEntityName.get(transKey);
            }
            return entityName;
        }
    }

    /**
     * Read-modify-write of the "ColumnsObject" JSON custom parameter; a key seen again overwrites
     * its earlier caption.
     */
    @SuppressWarnings("unchecked")
    private void putColumnsMap(FormShowParameter formShowParameter, String key, String cnName) {
        Map<String, String> map = loadColumnsMap(formShowParameter);
        map.put(key, cnName);
        formShowParameter.setCustomParam("ColumnsObject", JSON.toJSONString(map));
    }

    /**
     * A blank parameter yields a new empty map, so callers can always add to the result and write
     * it back.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> loadColumnsMap(FormShowParameter formShowParameter) {
        String columnsObject = (String)formShowParameter.getCustomParam("ColumnsObject");
        Map<String, String> map;
        if (StringUtils.isBlank(columnsObject)) {
            map = new HashMap<>();
        } else {
            map = (Map<String, String>)JSON.parse(columnsObject);
        }
        return map;
    }

    /**
     * Listens on the toolbars and the save and log buttons only when a view exists.
     */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        if (this.getView() != null) {
            this.addItemClickListeners(new String[] {"toolbarap", "savedatabtn",
                    "floatmenuap", "logview"});
        }
    }

    /**
     * Any failure during click handling is logged, the save button is enabled again so the user
     * can retry, and the error is rethrown as a system-error KDException.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            this.dealItemClick(evt);
        } catch (Exception e) {
            LOG.error("DecomposeAdjustFormPlugin.itemClick error:", e);
            this.getView().setEnable(true, "savedatabtn");
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    private void dealItemClick(ItemClickEvent evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "savedatabtn":
                // The save button is disabled for the duration of the save to block repeated
                // clicks and enabled again on every normal exit path.
                this.getView().setEnable(false, "savedatabtn");
                if (loadGlobalData(parameter)) {
                    this.getView().setEnable(true, "savedatabtn");
                    return;
                }
                this.saveData();
                this.getView().setEnable(true, "savedatabtn");
                break;
            case "showorhide":
                // Toggles the header panel with the "hideflag" model value: 1 hides it and stores
                // 0, any other integer shows it and stores 1; a non-integer value changes nothing.
                String hideflagKey = "hideflag";
                Object hideflag = this.getModel().getValue(hideflagKey);
                if (hideflag instanceof Integer) {
                    Integer flag = (Integer)hideflag;
                    if (flag.intValue() == 1) {
                        this.getView().setVisible(false, DIMENSION_ID);
                        this.getModel().setValue(hideflagKey, 0);
                    } else {
                        this.getView().setVisible(true, DIMENSION_ID);
                        this.getModel().setValue(hideflagKey, 1);
                    }
                }

                break;
            case "logview":
                // Opening the log view needs at least one selected row; a deep copy of the show
                // parameter is filtered, so this page's own parameter keeps all rows.
                int[] selectRows = ((EntryGrid)this.getControl(ENTRY_ID)).getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.tip(ResManager.loadKDString("请选择要查看的数据行", "DynamicReportProcess_33", "epm-eb-formplugin"));
                    return;
                }
                this.visitNewPage((FormShowParameter)ObjectSerialUtil.deepCopy(this.getView().getFormShowParameter()),
                    itemKey, selectRows);
                break;
            // The last character of the key is the new unit exponent, for example "btn_unit4"
            // gives "4".
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                this.dataUnitChange(itemKey);
                break;
            default:
                break;
        }
    }

    /**
     * Rescales the three amount columns of every row whose metric data type is "1" from the old
     * unit to the new one; other rows keep their values. The new unit is cached first so getUnit
     * returns it afterwards, and nothing happens when the unit does not change.
     */
    private void dataUnitChange(String itemKey) {
        String changeunit = itemKey.substring(itemKey.length() - 1);
        String oldUnit = this.getUnit();
        if (StringUtils.equals(oldUnit, changeunit)) {
            return;
        }
        this.getPageCache().put("unit", changeunit);
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ID);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < dataEntitys.length; i++) {
            DynamicObject dynamicObject = dataEntitys[i];
            String metricDataType = CommonUtils.getMetricDataType(this.getModelId(),
                String.valueOf(selectedDimensions.get(i).get(SysDimensionEnum.Metric.getNumber())));
            boolean needReCalc = "1".equals(metricDataType);
            BigDecimal pendingTrial = this.getBigDecimal(dynamicObject, PENDING_TRIAL, false);
            BigDecimal adjustTrial = this.getBigDecimal(dynamicObject, ADJUST_TRIAL, false);
            BigDecimal fixTrial = this.getBigDecimal(dynamicObject, FIX_TRIAL, false);
            if (needReCalc) {
                this.getModel().setValue(PENDING_TRIAL,
                    this.calcDataByUnit(changeunit, oldUnit, pendingTrial), i);
                this.getModel().setValue(ADJUST_TRIAL,
                    this.calcDataByUnit(changeunit, oldUnit, adjustTrial), i);
                this.getModel().setValue(FIX_TRIAL,
                    this.calcDataByUnit(changeunit, oldUnit, fixTrial), i);

            }

        }
        AdjustUtil.refreshBtnUnitStyle(Integer.parseInt(changeunit), this.getView(), "btn_dataunit");
    }

    /**
     * Converts a value between power-of-ten units: old "0" to new "4" turns 12345 into 12345 ×
     * 10^0 ÷ 10^4 = 1.2345, and the reverse gives 12345 again after stripTrailingZeros. Division
     * by a power of ten always terminates, so no rounding mode is needed.
     */
    private String calcDataByUnit(String newUnit, String oldUnit, BigDecimal bigDecimal) {
        BigDecimal divide = bigDecimal.multiply(BigDecimal.TEN.pow(Integer.parseInt(oldUnit)))
            .divide(BigDecimal.TEN.pow(Integer.parseInt(newUnit))).stripTrailingZeros();
        return CommonUtils.transBigDecimalToStr(divide, "0", false);

    }

    /**
     * Saves all rows: validates and locks each row, builds or updates one adjustment record per
     * dimension combination with a sub entry per row, saves the records, and only then writes the
     * cells to the multidimensional store. Synchronized on this plugin instance.
     */
    private synchronized void saveData() {
        Long modelId = this.getModelId();
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ID);
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        // 前置判空
        if (selectedDimensions == null || selectedDimensions.size() == 0) {
            tip(ResManager.loadKDString("维度信息不完整", "DynamicReportProcess_34", "epm-eb-formplugin"));
            return;
        }
        List<BgNumberCell> bgNumberCells = new ArrayList<>();
        List<BgNumberCell> bgNumberCellsIsLeaf = new ArrayList<>();
        boolean inputInvalid = false;
        for (int i = 0; i < dataEntitys.length; i++) {
            Map<String, String> stringObjectMap = selectedDimensions.get(i);
            // 检验锁定
            boolean checkLock = CommonUtils.checkLock(modelId, stringObjectMap, this::tip);
            if (!checkLock) {
                return;
            }
            DynamicObject dataEntity = dataEntitys[i];
            String metricDataType = CommonUtils.getMetricDataType(modelId,
                String.valueOf(stringObjectMap.get(SysDimensionEnum.Metric.getNumber())));
            boolean needRecalc = "1".equals(metricDataType);

            // 调整值
            String adjustTrialStr = dataEntity.getString(ADJUST_TRIAL);
            // 输入校验-单元格级校验
            if (!AdjustUtil.isNumber(adjustTrialStr, this.getUnit(), needRecalc)) {
                inputInvalid = true;
                continue;
            }
            // 调整后值
            String fixTrialStr = dataEntity.getString(FIX_TRIAL);
            // 输入校验-单元格级校验
            if (!AdjustUtil.isNumber(fixTrialStr, this.getUnit(), needRecalc)) {
                inputInvalid = true;
                continue;
            }
            // 调整值为0，忽略
            BigDecimal adjustTrial = this.getBigDecimal(dataEntity, ADJUST_TRIAL, needRecalc);
            if (adjustTrial.equals(BigDecimal.ZERO)) {
                continue;
            }
            DataEntityPropertyCollection dataEntityProperties = dataEntity.getDynamicObjectType().getProperties();
            List<String> nameList = dataEntityProperties.stream().map(e -> e.getName()).collect(Collectors.toList());
            String dimenStr = AdjustUtil.toJsonString(stringObjectMap);
            // Rows with the same dimension JSON reuse one record: first from dynaMap, then from
            // the database, else a new eb_decomposeadjust object.
            DynamicObject dynamicObject = this.getDynamicObject(dimenStr);
            DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            Long aLong = this.loadDynamicObject(dataEntity, nameList, dynamicObject, properties, stringObjectMap,
                modelId, needRecalc);
            // 记录行id
            entryGrid.getModel().setValue("newid", aLong, i);
            // A non-null selectedDimensionsMulti element at this row's index marks the cell for
            // the non-leaf path; otherwise it goes to the leaf path.
            if (selectedDimensionsMulti != null && selectedDimensionsMulti.size() > i
                && selectedDimensionsMulti.get(i) != null) {
                bgNumberCells.add(new BgNumberCell(this.getDatasetId(), stringObjectMap, adjustTrial));
            } else {
                bgNumberCellsIsLeaf.add(new BgNumberCell(this.getDatasetId(), stringObjectMap, adjustTrial));
            }
            dynaMap.put(dimenStr, dynamicObject);
        }
        // Nothing was collected: no record is written, and the generic tip is shown only when no
        // row failed validation.
        if (dynaMap == null || dynaMap.size() == 0) {
            if (!inputInvalid) {
                tip(ResManager.loadKDString("保存失败，无有效数据，请检查调整项。",
                    "DecomposeAdjustFormPlugin_0", "eb_adjust_trial"));
            }
            return;
        }
        // 操作记录表
        boolean isSuccess = this.saveRecord();
        if (isSuccess) {
            DataDecomposeService instance = DataDecomposeService.getInstance();
            this.olapSave(modelId, bgNumberCells, bgNumberCellsIsLeaf, instance);

        } else {
            tip(ResManager.loadKDString("审批调整记录保存失败", "DynamicReportProcess_35", "epm-eb-formplugin"));
        }
    }

    /**
     * Writes both cell groups so that each save replaces the previous one: the cached negated
     * cells of the last save are applied first, then the current cells, then their negation is
     * cached. Example: saving an adjustment of 100 applies +100 and caches -100; saving 150 next
     * applies -100 and +150, a net change of 150.
     */
    private void olapSave(Long modelId, List<BgNumberCell> bgNumberCells, List<BgNumberCell> bgNumberCellsIsLeaf,
        DataDecomposeService instance) {

        // Marks the following store writes with the decompose-adjust audit event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DecomposeAdjust));
        // 计算、保存与汇总
        if (bgNumberCells.size() > 0) {
            // 非叶子节点, 多维表快照，并只记录本次的变化量
            List<BgNumberCell> callBackCells = this.loadCallBackMap(NOTLEAF);
            if (CollectionUtils.isNotEmpty(callBackCells)) {
                // 撤销，回退取反
                instance.portionToDetailFromEntityInput(modelId, callBackCells);
            }
            // 将当前值，覆写到快照里
            instance.portionToDetailFromEntityInput(modelId, bgNumberCells);
            // 记录本次变化量的取反，供下次回退
            this.recordPreCells(bgNumberCells, NOTLEAF);
        }

        // Leaf cells use the same undo, apply, record sequence through saveDetailIncrement instead
        // of portionToDetailFromEntityInput.
        if (bgNumberCellsIsLeaf.size() > 0) {
            List<BgNumberCell> callBackCells = this.loadCallBackMap(LEAF);
            if (CollectionUtils.isNotEmpty(callBackCells)) {
                // 撤销，回退取反
                instance.saveDetailIncrement(modelId, callBackCells);
            }
            // 将当前值，覆写到快照里
            instance.saveDetailIncrement(modelId, bgNumberCellsIsLeaf);
            this.recordPreCells(bgNumberCellsIsLeaf, LEAF);
        }

        // The success notification also marks the page saved, which lets beforeClosed close
        // without confirmation.
        if (bgNumberCells.size() == 0 && bgNumberCellsIsLeaf.size() == 0) {
            tip(ResManager.loadKDString("多维数据保存失败", "DynamicReportProcess_36", "epm-eb-formplugin"));
            return;
        } else {
            this.getView()
                .showSuccessNotification(
                    ResManager.loadKDString("保存成功", "DynamicReportProcess_7", "epm-eb-formplugin"));
            this.getPageCache().put("ADJUST_SAVE_STATUS", Boolean.TRUE.toString());
        }
    }

    /**
     * Reads the cached undo cells for one path. A blank cache resets callBackMap to an empty map;
     * otherwise the whole cached map replaces callBackMap, so recordPreCells writes the other
     * path's entry back unchanged.
     */
    private List<BgNumberCell> loadCallBackMap(String key) {
        String backMapAdjust = this.getPageCache().get("CALL_BACK_MAP_ADJUST");
        if (StringUtils.isBlank(backMapAdjust)) {
            callBackMap = new HashMap<>();
            return new ArrayList<>();
        }
        @SuppressWarnings("unchecked")
        Map<String, List<BgNumberCell>> map = JSON.parseObject(backMapAdjust, Map.class);
        callBackMap = map;
        List<BgNumberCell> bgNumberCells = map.get(key);
        if (CollectionUtils.isEmpty(bgNumberCells)) {
            return new ArrayList<>();
        }
        // The cached lists come back from parseObject as generic JSON values, so they are
        // serialized again and parsed as BgNumberCell to get typed cells.
        List<BgNumberCell> numberCells =
            JSON.parseArray(JSON.toJSONString(bgNumberCells), BgNumberCell.class);
        return numberCells;
    }

    /**
     * Negates each cell's value in place, for example 150 becomes -150, so it must run after the
     * service call that used the positive values. The result replaces the path's entry and the
     * whole map is written to the page cache.
     */
    private void recordPreCells(List<BgNumberCell> bgNumberCells, String notleaf) {
        BigDecimal zero = BigDecimal.valueOf(0);
        List<BgNumberCell> callBack = bgNumberCells.stream().map(cell -> {
            cell.setValue(zero.subtract(cell.getValue()));
            return cell;
        }).collect(Collectors.toList());
        callBackMap.put(notleaf, callBack);
        this.getPageCache().put("CALL_BACK_MAP_ADJUST", JSON.toJSONString(callBackMap));
    }

    /**
     * Saves all collected records in two batches, those without an id and those with one, each
     * with the entity type of its first element. Returns true only when the saved count equals the
     * number of records.
     */
    private boolean saveRecord() {
        List<DynamicObject> newList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();

        // 批量更新dynaMap
        dynaMap.forEach((key, value) -> {
            Long id = value.getLong("id");
            if (IDUtils.isNull(id)) {
                newList.add(value);
            } else {
                addList.add(value);
            }
        });

        int count = 0;
        if (CollectionUtils.isNotEmpty(newList)) {
            Object[] save = SaveServiceHelper.save(newList.get(0).getDataEntityType(),
                newList.toArray(new DynamicObject[newList.size()]));
            count += save.length;
        }

        if (CollectionUtils.isNotEmpty(addList)) {
            Object[] save = SaveServiceHelper.save(addList.get(0).getDataEntityType(),
                addList.toArray(new DynamicObject[addList.size()]));
            count += save.length;
        }
        return count == dynaMap.size();
    }

    /**
     * Returns the record for a dimension JSON, looked up in order in dynaMap, in the database by
     * model and dimension filters, and finally created empty.
     */
    private DynamicObject getDynamicObject(String dimenStr) {
        DynamicObject dynamicObject = dynaMap.get(dimenStr);
        // 缓存中没有则从数据库加载
        if (dynamicObject == null) {
            dynamicObject = this.loadDynamicByDimenStr(dimenStr);
        }
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
        }
        return dynamicObject;
    }

    /**
     * The main fields must be filled before the sub entry, since loadSubData reads the
     * "dimensionjson" that loadMainData writes. Returns the row's sub-entry id.
     */
    private Long loadDynamicObject(DynamicObject dataEntity, List<String> nameList,
        DynamicObject dynamicObject, DataEntityPropertyCollection properties, Map<String, String> dimensionMap,
        Long modelId, boolean needRecalc) {
        this.loadMainData(dataEntity, nameList, dynamicObject, properties, dimensionMap, modelId);
        return this.loadSubData(dataEntity, nameList, dynamicObject, needRecalc);
    }

    /**
     * Lazily fills the static field list; callers rely on it being set before setFieldVal runs.
     */
    private List<String> getSubFieldNames() {
        if (CollectionUtils.isEmpty(subFieldNames)) {
            subFieldNames = this.loadSubFields();
        }
        return subFieldNames;
    }

    /**
     * Adds or updates the row's sub entry on the record. A row that already has a "newid" updates
     * the last sub entry of the collection; otherwise a new sub entry is created, filled and
     * appended. The entry is typed as an adjustment and gets a status from the dimension members.
     */
    @SuppressWarnings("unchecked")
    private Long loadSubData(DynamicObject dataEntity, List<String> nameList, DynamicObject dynamicObject,
        boolean needRecalc) {
        // 保存eb_decomposeadjustsub
        this.getSubFieldNames();
        DynamicObjectCollection dynamicObjectCollection =
            dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
        if (dynamicObjectCollection == null) {
            dynamicObjectCollection = new DynamicObjectCollection();
        }
        DynamicObject subDynamicObject;
        Long id;
        id = dataEntity.getLong("newid");
        if (IDUtils.isNotNull(id)) {
            subDynamicObject = dynamicObjectCollection.get(dynamicObjectCollection.size() - 1);
            id = this.setFieldVal(dataEntity, nameList, subDynamicObject, needRecalc);
        } else {
            subDynamicObject = ORM.create().newDynamicObject(dynamicObjectCollection.getDynamicObjectType());
            id = this.setFieldVal(dataEntity, nameList, subDynamicObject, needRecalc);
            dynamicObjectCollection.add(subDynamicObject);
        }
        // 类型:公式、登记、调整
        subDynamicObject.set("type", AadType.ADJUST.getNumber());
        String dimensionjson = dynamicObject.getString("dimensionjson");
        Map<String, String> dimensionMap = (Map<String, String>)JSON.parse(dimensionjson);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Member member;

        // Status is FINISHED only when no dimension member of the record is a non-leaf; members
        // missing from the model cache count as leaves. The first non-leaf member gives SAVE and
        // ends the scan.
        boolean isleaf = true;
        for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
            member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            if (member != null && !member.isLeaf()) {
                isleaf = false;
                break;
            }
        }
        if (isleaf == true) {
            subDynamicObject.set("status", AdjustDeomposeStatus.FINISHED.getNumber());
        } else {
            subDynamicObject.set("status", AdjustDeomposeStatus.SAVE.getNumber());
        }
        dynamicObject.set("eb_decomposeadjustsub", dynamicObjectCollection);
        return id;
    }

    /**
     * Copies each listed sub-entry field that the row also has, except id, from the row to the sub
     * entry. The three amounts are parsed from their display strings into numbers, scaled to the
     * base unit when needRecalc is set. Returns the row's sub-entry id.
     */
    private Long setFieldVal(DynamicObject dataEntity, List<String> nameList, DynamicObject subDynamicObject,
        boolean needRecalc) {
        Object obj;
        for (String fieldName : subFieldNames) {
            fieldName = fieldName.replace("eb_decomposeadjustsub.", "");
            if (!nameList.contains(fieldName)) {
                // 分录中没有的字段
                continue;
            }
            if ("id".equals(fieldName)) {
                // id单独处理
                continue;
            }
            obj = dataEntity.get(fieldName);
            if (!fieldName.equals(PENDING_TRIAL) && !fieldName.equals(ADJUST_TRIAL)
                && !fieldName.equals(FIX_TRIAL)) {
                subDynamicObject.set(fieldName, obj);
            } else {
                BigDecimal bigDecimal = this.transBigDecimalForStr((String)obj, needRecalc);
                subDynamicObject.set(fieldName, bigDecimal);
            }
        }
        // A row without an id gets a new global id, stored on both the row and the sub entry so
        // they stay linked across saves.
        Long newId = dataEntity.getLong("newid");
        if (IDUtils.isNull(newId)) {
            newId = DB.genGlobalLongId();
            dataEntity.set("newid", newId);
            subDynamicObject.set("id", newId);
        }
        return newId;
    }

    /**
     * Fills every main-record property except id from, in order of priority, a fixed rule for the
     * hash and the dimension JSON, the model collection ids, the row's own value, and finally a
     * member lookup by number from the dimension map. User-defined dimensions the helper reports
     * as none are removed from the map first.
     */
    private void loadMainData(DynamicObject dataEntity, List<String> nameList, DynamicObject dynamicObject,
        DataEntityPropertyCollection properties, Map<String, String> dimensionMapParam, Long modelId) {
        Map<String, String> dimensionMap =
            AdjustUtil.removeUserdefinedNoneDimens(dimensionMapParam, this.getIModelCacheHelper(),
                this.getDatasetId());
        for (int j = 0; j < properties.size(); j++) {
            IDataEntityProperty property = properties.get(j);
            String name = property.getName();
            if ("id".equals(name)) {
                continue;
            }
            // name 已小写
            String orignKey = keyTransLowerCase.get(name);
            switch (name) {
                // The hash of the filtered dimension map; the dimension JSON below is stored
                // together with its MD5.
                case "hashcode":
                    dynamicObject.set(name, dimensionMap.hashCode());
                    break;
                case "dimensionjson":
                    String toJsonString = AdjustUtil.toJsonString(dimensionMap);
                    dynamicObject.set(name, toJsonString);
                    dynamicObject.set("md5", AdjustUtil.md5(toJsonString));
                    break;
                case "id":
                    dynamicObject.set(name, GlobalIdUtil.genGlobalLongId());
                    break;
                default:
                    // Model collection ids take precedence over any row value of the same name.
                    Long aLong = modelCollection.get(name);
                    if (IDUtils.isNotNull(aLong)) {
                        dynamicObject.set(name, aLong);
                        break;
                    }
                    // A row field is copied as is when set; when it is empty the member is
                    // resolved from the dimension map by number instead.
                    if (nameList.contains(name)) {
                        Object valueObject = dataEntity.get(name);
                        if (valueObject instanceof DynamicObject) {
                            dynamicObject.set(name, (DynamicObject)valueObject);
                        } else if (valueObject != null) {
                            dynamicObject.set(name, valueObject);
                        } else {
                            Object number = dimensionMap.get(orignKey);
                            if (number != null) {
                                DynamicObject dynamicObjectByNumber = BasedataUtil.getDynamicObjectByNumber(
                                    modelId, number, this.loadEntityName(name));
                                dynamicObject.set(name, dynamicObjectByNumber);
                            }
                        }
                        break;
                    }

                    // Properties not on the row are resolved from the dimension map by member
                    // number; a missing number leaves the property unchanged.
                    Object number = dimensionMap.get(orignKey);
                    if (number != null) {
                        DynamicObject dynamicObjectByNumber =
                            BasedataUtil.getDynamicObjectByNumber(modelId, number, this.loadEntityName(name));
                        dynamicObject.set(name, dynamicObjectByNumber);
                    }
                    break;
            }

        }

    }

    private void tip(String msg) {
        this.getView().showTipNotification(msg);
    }

    /**
     * Reloads the shared fields from the form's custom parameters and returns true when any
     * required one is missing, which tells callers to stop. The required parameters are the
     * dimension maps, the entity names, the model collection and the row/column layout; the
     * captions, the multi list and the column keys are optional.
     */
    @SuppressWarnings("unchecked")
    private boolean loadGlobalData(FormShowParameter formShowParameter) {
        selectedDimensions = loadParam(formShowParameter, "selectedDimensions");
        if (selectedDimensions == null || selectedDimensions.size() == 0) {
            return true;
        }
        selectedDimensionsMulti = loadParam(formShowParameter, "selectedDimensionsMulti");
        // 建立维度键的大小写映射
        selectedDimensions.get(0).forEach((k, v) -> {
            keyTransLowerCase.put(k.toLowerCase(Locale.ENGLISH), k);
            keyTransLowerCase.put(k, k.toLowerCase(Locale.ENGLISH));
        });

        dimenCnName = loadParam(formShowParameter, "dimenCnName");

        dimenEntityName = loadParam(formShowParameter, "dimenEntityName");
        if (dimenEntityName == null || dimenEntityName.size() == 0) {
            return true;
        }
        tableColumnDimenNames =
            (List<String>)BasedataUtil.loadParam(formShowParameter, "table_show_dimen_names_key");
        // A missing column key list becomes an empty list so later contains checks never meet
        // null.
        tableColumnDimenNames = tableColumnDimenNames == null ? new ArrayList<>() : tableColumnDimenNames;
        modelCollection = loadParam(formShowParameter, "modelCollection");
        if (modelCollection == null || modelCollection.size() == 0) {
            return true;
        }

        // 动态添加-行列
        rowAndCol = loadParam(formShowParameter, "rowAndCol");
        if (rowAndCol == null || rowAndCol.size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Reads a custom parameter holding a serialized object and returns it cast to the caller's
     * type; a blank or missing parameter gives null.
     */
    private <T> T loadParam(FormShowParameter formShowParameter, String dynamicObjectCollection) {
        String customParam = (String)formShowParameter.getCustomParam(dynamicObjectCollection);
        if (StringUtils.isBlank(customParam)) {
            return null;
        }
        return (T)ObjectSerialUtil.deSerializedBytes(customParam);
    }

    /**
     * Before saving, checks the adjustment and adjusted amount of every row against the current
     * unit and the row's metric scaling; the first invalid value cancels the click, so saveData
     * does not run.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "savedatabtn":
                DynamicObject[] dataEntitys = ((EntryGrid)this.getControl(ENTRY_ID)).getEntryData().getDataEntitys();
                Long modelId = this.getModelId();

                for (int i = 0; i < dataEntitys.length; i++) {
                    DynamicObject dataEntity = dataEntitys[i];
                    Map<String, String> stringMap = selectedDimensions.get(i);
                    String metricDataType = CommonUtils.getMetricDataType(modelId,
                        String.valueOf(stringMap.get(SysDimensionEnum.Metric.getNumber())));
                    boolean needRecalc = "1".equals(metricDataType);
                    if (!this.checkInput(dataEntity.getString(ADJUST_TRIAL), needRecalc)) {
                        evt.setCancel(true);
                        return;
                    }
                    // 调整后值
                    if (!this.checkInput(dataEntity.getString(FIX_TRIAL), needRecalc)) {
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        super.beforeItemClick(evt);
    }

    /**
     * Returns false for a value that is not a valid number under the current unit. The tip names
     * the reason: too many decimal places after converting to the base unit when the count exceeds
     * AdjustUtil.DECIMAL_LEN, otherwise a general range and precision message.
     */
    private boolean checkInput(String dataEntityString, boolean needRecalc) {
        boolean isNumber = AdjustUtil.isNumber(dataEntityString, this.getUnit(), needRecalc);
        if (!isNumber) {
            if (!isAlreadTip) {
                if (AdjustUtil.checkDecimalLen(dataEntityString, this.getUnit(), needRecalc) > AdjustUtil.DECIMAL_LEN) {
                    tip(ResManager.loadResFormat("换算成元后小数位请不要超过6位:%1", "DecomposeAdjustFormPlugin_2",
                        "epm-eb-formplugin", dataEntityString));
                } else {
                    tip(ResManager.loadResFormat(
                        "换算成元后请输入整数不超过13位且小数精度不超过6位的数值，当前输入不合法:%1",
                        "DecomposeAdjustFormPlugin_1", "epm-eb-formplugin", dataEntityString));
                }
            }
            isAlreadTip = false;
            return false;
        }

        return true;
    }

    /**
     * Reacts only to edits of the adjustment or the adjusted amount. A first pass validates the
     * new values and marks the page unsaved when a value really changed; a second pass restores
     * after - before = adjustment by recomputing the field that was not edited.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        if (!FIX_TRIAL.equals(field) && !ADJUST_TRIAL.equals(field)) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        Long modelId = this.getModelId();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            Map<String, String> stringMap = selectedDimensions.get(rowIndex);
            String metricDataType = CommonUtils.getMetricDataType(modelId,
                stringMap.get(SysDimensionEnum.Metric.getNumber()));
            boolean needRecalc = "1".equals(metricDataType);

            Object dataNewValue = changeData.getNewValue();
            if (dataNewValue == null) {
                continue;
            }
            String newValueStr = dataNewValue.toString();
            // An invalid new value ends the whole handler after the tip, so no row of this change
            // set is recomputed.
            if (!this.checkInput(newValueStr, needRecalc)) {
                return;
            }
            Object dataOldValue = changeData.getOldValue();
            if (dataOldValue == null) {
                continue;
            }
            String oldValueStr = dataOldValue.toString();
            if (!AdjustUtil.isNumber(oldValueStr, this.getUnit(), needRecalc)) {
                continue;
            }
            BigDecimal newValue = this.transBigDecimalForStr(newValueStr, false);
            BigDecimal oldValue = this.transBigDecimalForStr(oldValueStr, false);
            // An edit that leaves the numeric value unchanged, such as reformatting, does not mark
            // the page unsaved; the other rows of the change set go on.
            if (newValue.equals(oldValue)) {
                continue;
            }
            if (newValue != null && !newValue.equals(oldValue)) {
                this.getPageCache().put("ADJUST_SAVE_STATUS", Boolean.FALSE.toString());
            }
        }

        BigDecimal pendingtrial;
        int compareTo;
        BigDecimal fixtrial;
        BigDecimal adjusttrial;
        // Example: with 1,000 before and 1,000 after, editing the adjustment to 200 gives 1,000 -
        // 1,000 = 0, not 200, so the adjusted amount becomes 1,200; editing the adjusted amount to
        // 900 instead makes the adjustment -100. Rows that already agree are left untouched.
        for (ChangeData changeData : changeSet) {
            int index = changeData.getRowIndex();
            DynamicObject dataEntity = changeData.getDataEntity();
            pendingtrial = this.getBigDecimal(dataEntity, PENDING_TRIAL, false);
            fixtrial = this.getBigDecimal(dataEntity, FIX_TRIAL, false);
            adjusttrial = this.getBigDecimal(dataEntity, ADJUST_TRIAL, false);

            compareTo = fixtrial.subtract(pendingtrial).compareTo(adjusttrial);
            // compareTo应该为0，不为0触发重算
            if (compareTo != 0) {
                switch (field) {
                    case FIX_TRIAL:
                        // 触发调整后，重算调整额
                        adjusttrial = fixtrial.subtract(pendingtrial);
                        this.getModel().setValue(ADJUST_TRIAL,
                            CommonUtils.transBigDecimalToStr(adjusttrial, "0", false), index);
                        this.getModel().setValue(FIX_TRIAL,
                            CommonUtils.transBigDecimalToStr(fixtrial, "0", false), index);
                        break;
                    case ADJUST_TRIAL:
                        // 修改调整额后，重算调整后金额
                        fixtrial = pendingtrial.add(adjusttrial);
                        this.getModel().setValue(FIX_TRIAL,
                            CommonUtils.transBigDecimalToStr(fixtrial, "0", false), index);
                        this.getModel().setValue(ADJUST_TRIAL,
                            CommonUtils.transBigDecimalToStr(adjusttrial, "0", false), index);
                        break;
                    default:
                        break;
                }
                // The amount before adjustment is rewritten in the same display format whenever a
                // row was recomputed, so all three columns are formatted alike.
                this.getModel().setValue(PENDING_TRIAL,
                    CommonUtils.transBigDecimalToStr(pendingtrial, "0", false), index);
            }
        }
    }

    /**
     * 读取分录字段的数值
     * 
     * @param dataEntity
     * @param key
     * @param needMultiply
     *            是否按当前单位换算成元
     * @return
     */
    private BigDecimal getBigDecimal(DynamicObject dataEntity, String key, boolean needMultiply) {
        String decimalStr = dataEntity.getString(key);
        return this.transBigDecimalForStr(decimalStr, needMultiply);
    }

    /**
     * Parses a display string, grouping commas allowed, into a BigDecimal, with blank giving zero.
     * With needMultiply the value is scaled to the base unit: "1,234.5" with unit "4" becomes
     * 1234.5 × 10^4 = 12345000.
     */
    private BigDecimal transBigDecimalForStr(String numberStr, boolean needMultiply) {
        if (StringUtils.isBlank(numberStr)) {
            return BigDecimal.ZERO;
        }
        DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_FORMAT_STR);
        decimalFormat.setParseBigDecimal(true);
        ParsePosition parsePosition = new ParsePosition(0);
        if (needMultiply) {
            String tranStr = new BigDecimal(numberStr.replace(",", "")).multiply(
                BigDecimal.TEN.pow(Integer.parseInt(this.getUnit()))).stripTrailingZeros().toPlainString();
            return (BigDecimal)decimalFormat.parse(tranStr, parsePosition);
        } else {
            return (BigDecimal)decimalFormat.parse(numberStr, parsePosition);
        }

    }

    /**
     * Uses the parent's model id when it is set and falls back to the "KEY_MODEL_ID" custom
     * parameter.
     */
    @Override
    public Long getModelId() {
        Long modelId = super.getModelId();
        if (IDUtils.isNotNull(modelId)) {
            return modelId;
        }
        return loadParam(this.getView().getFormShowParameter(), "KEY_MODEL_ID");
    }

    /**
     * Reads the "bizModelId" custom parameter.
     */
    private Long getBizModelId() {
        return loadParam(this.getView().getFormShowParameter(), "bizModelId");
    }

    /**
     * Dataset id from the "datasetId" custom parameter; every saved cell is created with it.
     */
    private Long getDatasetId() {
        return loadParam(this.getView().getFormShowParameter(), "datasetId");
    }

    /**
     * Finds an existing adjustment record by model and dimension filters, loading the id, the
     * dimension JSON, its MD5 and the sub-entry fields; returns null when there is none.
     */
    private DynamicObject loadDynamicByDimenStr(String dimenStr) {
        Map<String, String> parseMap = AdjustUtil.parseMap(dimenStr);
        QFilter[] qFilters = AdjustUtil.getFilters(this.getModelId(), parseMap);

        List<String> subFields = this.getSubFieldNames();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_decomposeadjust",
            String.join(",", "id,dimensionjson,md5", String.join(",", subFields)), qFilters);
        return dynamicObject;
    }

    /**
     * The sub-entry field list is the fixed FIELDS_STATIC list.
     */
    private List<String> loadSubFields() {
        return Arrays.asList(FIELDS_STATIC);
    }

    /**
     * Opens the adjustment record form in a new main tab with only the selected rows. The row data
     * and dimension lists are filtered to those rows, every other custom parameter is copied
     * unchanged, and the form id, show type, origin button and current unit are added.
     */
    private void visitNewPage(FormShowParameter parame, String itemKey, int[] selectRows) {
        IFormView formView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        List<String> keys = Arrays.asList("dynamicObjectCollection", "selectedDimensions");
        // 调整行数据
        setCustomParam(parame, selectRows, parameter, keys.get(0));
        setCustomParam(parame, selectRows, parameter, keys.get(1));
        parame.getCustomParams().forEach((paramKey, paramVal) -> {
            if (keys.contains(paramKey)) {
                return;
            }
            parameter.setCustomParam(paramKey, paramVal);
        });
        parameter.setPageId(StringUtils.join(new String[] {parameter.getFormId(), "_", formView.getPageId()}));
        parameter.setCustomParam("formid", ADJUST_RECORD_FORM_ID);
        parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
        parameter.setCustomParam("isFormBegin", itemKey);
        parameter.setCustomParam("unit", this.getUnit());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(ADJUST_RECORD_FORM_ID);
        parameter.setParentPageId(this.getView().getPageId());
        formView.showForm(parameter);
    }

    /**
     * Current unit exponent as a string: the page cache wins, then the "unit" form parameter, and
     * "0" when neither is set.
     */
    private String getUnit() {
        String unit = this.getPageCache().get("unit");
        if (StringUtils.isEmpty(unit)) {
            Object unitObj = this.getCustomFormParam("unit");
            if (unitObj == null || StringUtils.isEmpty(String.valueOf(unitObj))) {
                unit = "0";
            } else {
                unit = String.valueOf(unitObj);
            }
        }
        return unit;
    }

    /**
     * Keeps only the list elements whose index is selected: with selectRows {0, 2} and three
     * elements, the counter gives 0, 1, 2 and elements 0 and 2 are kept. Arrays.binarySearch
     * requires selectRows sorted ascending. A missing or non-list parameter is left out.
     */
    private void setCustomParam(FormShowParameter parame, int[] selectRows, FormShowParameter parameter,
        String key) {
        AtomicInteger atomic = new AtomicInteger(0);
        Object objc = this.loadParam(parame, key);
        if (objc == null || !(objc instanceof List)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Object collection = ((List<Map<String, String>>)objc).stream()
            .filter(obj -> Arrays.binarySearch(selectRows, atomic.getAndIncrement()) > -1)
            .collect(Collectors.toList());
        parameter.setCustomParam(key, ObjectSerialUtil.toByteSerialized(collection));
    }

    /**
     * Closing is cancelled with a confirmation while the save status is neither "true" nor
     * "CLOSE". Otherwise the undo cells and the status are cleared, the global data is reloaded so
     * selectedDimensions is filled, the row locks are released and "success" is returned to the
     * parent.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (this.getPageCache() != null) {
            String saveStatus = this.getPageCache().get("ADJUST_SAVE_STATUS");
            if (!(Boolean.TRUE.toString().equals(saveStatus) || "CLOSE".equals(saveStatus))) {
                e.setCancel(true);
                this.getView().showConfirm(
                    ResManager.loadKDString("当前调整未保存，确认退出？", "DynamicReportProcess_16", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(NOSAVE_WARN));
            } else {
                this.getPageCache().remove("CALL_BACK_MAP_ADJUST");
                this.getPageCache().remove("ADJUST_SAVE_STATUS");
                this.loadGlobalData(this.getView().getFormShowParameter());
                CommonUtils.unlock(this.getModelId(), selectedDimensions);
                this.getView().returnDataToParent("success");
            }
        }
        super.beforeClosed(e);
    }

    /**
     * Confirming the unsaved-changes prompt sets the status to "CLOSE", so the close started next
     * passes beforeClosed; any other answer keeps the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case NOSAVE_WARN:
                // 退出
                boolean flag = messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue();
                if (flag) {
                    if (this.getPageCache() != null) {
                        this.getPageCache().put("ADJUST_SAVE_STATUS","CLOSE");
                    }
                    this.getView().close();
                }
                break;

            default:
                break;
        }

    }
}
