/*
 * Shows a paged list of decomposition adjustment records, filtered to the dimension selection
 * passed in from a drill-down, with columns and header fields built at runtime for the selected
 * dimensions. Serialized custom params on the show parameter carry the selected dimensions, row
 * and column dimensions, captions, entity names and model ids, and loadGlobalData reloads them
 * into instance fields in many hooks before those fields are used. Row and column dimensions
 * become text list columns; beforePackageData queues member names for their cells and packageData
 * drains the queue in the same order. The other dimensions become read-only basedata fields in the
 * "dimension" panel; getEntityType registers them on a cloned entity type and beforeBindData fills
 * them. Amount cells are reformatted by the unit kept in the page cache, which the unit buttons
 * change, and a hyperlink click on a row opens the user who last modified that record.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.decompose.BasedataEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.enums.StateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.report.reportview.CommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DecomposeAdjustRecordFormPlugin extends AbstractFormPlugin {

    /**
     * Form id used as the resource project for tips and as the view refreshed after the header
     * fields are bound.
     */
    private static final String FORM_ID = "eb_adjust_record";

    /**
     * Entity name set on each generated list column.
     */
    private static final String BASE_ID = "eb_decomposeadjust";

    private static final String BILLLISTAP = "billlistap";
    /**
     * Maps a dimension key to the basedata entity holding its members; filled by loadGlobalData
     * and read through loadEntityName.
     */
    private Map<String, String> dimenEntityName = null;

    /**
     * Dimension selections from the calling page, keyed by dimension key with a member number as
     * value. The header fields and the metric lookup use only the first map, while the list
     * filters receive the whole list.
     */
    private List<Map<String, String>> selectedDimensions = null;

    /**
     * Two-way case map built by loadGlobalData: each original key maps to its lowercase form and
     * each lowercase form maps back, so "Entity" gives Entity→entity and entity→Entity, while an
     * already lowercase key maps to itself.
     */
    private Map<String, String> keyTransLowerCase = new HashMap<>();

    /**
     * Caption per dimension key, read through loadCnName; loadGlobalData loads it without checking
     * for null.
     */
    private Map<String, String> dimenCnName = null;
    /**
     * Prefixed keys of the dimensions shown as list columns. A dimension whose lowercased prefixed
     * key is listed here gets no header field, no entity property and no bound value.
     * loadGlobalData replaces this list with the copy stored in the show parameter.
     */
    private List<String> tableColumnDimenNames = new ArrayList<>(30);
    /**
     * Loaded by loadGlobalData, which treats a missing or empty map as a failed load.
     */
    private Map<String, Long> modelCollection = null;

    private static final String DIMENSION_ID = "dimension";

    /**
     * FIFO of member names, one per dynamic column per row. beforePackageData fills it and
     * packageData drains it, so both must walk rows and dynamic columns in the same order.
     */
    private Queue<String> dynamicListColumnNameQueue = new LinkedList<>();
    /**
     * Format expression given to every dynamic column; packageData recognizes a dynamic cell by
     * finding this value as its format value.
     */
    private static final String REPLACE_KEY = "DYNAMIC_TEMP_KEY_REPLACE";
    /**
     * Show-parameter key under which createListColumns stores the dynamic column keys that
     * beforePackageData iterates.
     */
    private static final String DYNAMIC_KEY = "dynamicDimensionKey";

    private static final String ADJUST_TRIAL = "adjusttrial";

    /**
     * Prefix on dynamic column and header field keys; it is stripped again before captions, entity
     * names and dimensions are looked up.
     */
    private static final String DYNAMIC_COLUMN_PRE = "dynamic_column_";



    @Override
    public void initialize() {
        super.initialize();
        // The list control is absent on custom layouts, and then no list listener is registered.
        BillList billList = this.getView().getControl(BILLLISTAP);
        if ( billList == null) {
            //自定义界面不做处理
            return;
        }
        // Column building, filtering, cell formatting, data provider replacement and hyperlink
        // handling for the list all go through methods of this plugin.
        billList.setSplitPage( true );
        billList.addCreateListColumnsListener( this::createListColumns );
        billList.addSetFilterListener( this::setFilter );
        billList.addPackageDataListener( this::packageData );
        billList.addBeforePackageDataListener( this::beforePackageData );
        billList.addCreateListDataProviderListener( this::createListDataProvider );
        billList.addHyperClickListener(this::recordHyperLinkClick);
    }

    @Override
    public void afterCreateNewData( EventObject e ) {
        this.cacheUnit();
        // Integer.parseInt throws on a non-numeric unit; cacheUnit has just ensured at least "0"
        // is cached.
        AdjustUtil.refreshBtnUnitStyle(Integer.parseInt(this.getUnit()), this.getView(), "btn_dataunit");
        this.cacheSelectedDimension();
    }

    /**
     * Copies the selected dimensions from the show parameter into the page cache in serialized
     * form. createListDataProvider hands this same page cache to the list data provider.
     */
    private void cacheSelectedDimension(){
        List<Map<String, String>> dimensionMapList = (List<Map<String, String>>) loadParam(getView().getFormShowParameter(), "selectedDimensions");
        this.getView().getPageCache().put("selectedDimensions", ObjectSerialUtil.toByteSerialized(dimensionMapList));
    }

    /**
     * Keeps a unit that is already cached; otherwise it takes the "unit" custom param, or "0" when
     * that is null or empty, so getUnit and dataUnitChange read one value for the page.
     */
    private void cacheUnit() {
        IPageCache pageCache = getView().getPageCache();
        String unit = pageCache.get("unit");
        if (StringUtils.isEmpty(unit)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object unitObj = formShowParameter.getCustomParam("unit");
            if (unitObj != null && !StringUtils.isEmpty(unitObj.toString())) {
                unit = unitObj.toString();
            } else {
                unit = "0";
            }

            pageCache.put("unit", unit);
        }
    }

    /**
     * Returns the current display unit, or "0" when nothing has been cached.
     */
    private String getUnit() {
        IPageCache pageCache = getView().getPageCache();
        String unit = pageCache.get("unit");
        if(StringUtils.isEmpty(unit)) {
            unit = "0";
        }
        return unit;
    }

    /**
     * Replaces the list's default data provider; nothing happens when no view is attached.
     */
    public void createListDataProvider( BeforeCreateListDataProviderArgs args ) {
        IFormView view = getView();
        if ( view == null ) {
            return;
        }
        args.setListDataProvider( new AdjustDecomposeListDataProvider(this.getPageCache(), this.getControl(BILLLISTAP)) );
    }

    /**
     * Runs before a page of rows is formatted and works out the display text of every dynamic
     * cell, because those cells only carry REPLACE_KEY. Each row's dimensionjson holds member
     * numbers keyed by dimension key. Every key pushes exactly one queue entry, blank when the
     * dimension is unknown or when neither the member nor the dimension's none member exists, so
     * the queue stays aligned with the cells that packageData sees.
     */
    private void beforePackageData(BeforePackageDataEvent beforePackageDataEvent) {
        // Dynamic column keys as stored by createListColumns, in column order.
        List<String> list = (List<String>) BasedataUtil.loadParam(this.getView().getFormShowParameter(), DYNAMIC_KEY);

        DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
        if (pageData == null) {
            return;
        }
        for ( int i = 0; i < pageData.size(); i ++ ) {
            DynamicObject dynamicObject = pageData.get( i );
            String dimensionjsonStr = dynamicObject.getString( "dimensionjson" );
            // 维度 编号
            Map<String, String> dimension = ObjectSerialUtil.parseObject( dimensionjsonStr, Map.class );
            IModelCacheHelper cacheHelper = this.getIModelCacheHelper();
            // 设置列值
            for ( String key : list ) {
                // 动态列的 key 带有 dynamic_column_ 前缀
                String orignKey = this.getOrignKey(key);
                String number = dimension.get(orignKey);
                // The dimension and the member number are both looked up with the key translated
                // through keyTransLowerCase.
                Dimension dimen = cacheHelper.getDimension( orignKey );
                if ( dimen == null ) {
                    dynamicListColumnNameQueue.offer("");
                    continue;
                }
                // A number that is not a member falls back to the dimension's none member.
                Member member = dimen.getMember( number);
                if (member == null ) {
                    member = dimen.getMember( dimen.getNoneNumber() );
                    if ( member != null ) {
                        dynamicListColumnNameQueue.offer( member.getName() );
                        continue;
                    }
                    dynamicListColumnNameQueue.offer("");
                    continue;
                }
                String name = member.getName();
                dynamicListColumnNameQueue.offer(name);
            }

        }
    }

    /**
     * Strips the prefix and translates the key through keyTransLowerCase. A lowercased key such as
     * "entity" comes back as the original "Entity", an original-case key comes back lowercased,
     * and an unknown key gives null. String.replace removes every occurrence of the prefix, not
     * only the leading one.
     */
    private String getOrignKey(String key) {
        if (key != null && key.startsWith(DYNAMIC_COLUMN_PRE)) {
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }
        return this.keyTransLowerCase.get(key);
    }

    /**
     * 转换列格式：动态列填入成员名称，数值列按单位转换
     */
    private void packageData( PackageDataEvent packageDataEvent ) {
        // A dynamic cell carries REPLACE_KEY as its format value; an amount cell carries an array.
        Object formatValue = packageDataEvent.getFormatValue();
        // 是否需要回算
        boolean needRecalc = this.getCache( "needRecalc", Boolean.class );
        // 动态列
        if (REPLACE_KEY.equals(formatValue)) {
            // Each dynamic cell consumes one queued name, even a blank one, which keeps later
            // cells aligned; a blank name leaves the format value unchanged.
            String poll = this.dynamicListColumnNameQueue.poll();
            if (StringUtils.isNotBlank(poll)) {
                packageDataEvent.setFormatValue(poll);
            }
        } else if (formatValue instanceof Object[]) {
            // 数值列
            Object[] objects = (Object[]) formatValue;
            // The amount sits in the second slot of the array. Both slots get the text converted
            // by the cached unit, and needRecalc comes from the metric data type stored by
            // itemsDynamicBindData.
            if ( objects.length > 1 ) {
                Object object = objects[1];
                if ( object instanceof BigDecimal ) {
                    BigDecimal val = (BigDecimal) object;
                    String toStr = CommonUtils.transBigDecimalToStr(val, this.getUnit(), needRecalc);
                    objects[1] = toStr;
                    objects[0] = toStr;
                    packageDataEvent.setFormatValue(objects);
                }
            }
        }
    }

    /**
     * Rebuilds the column list with one text column for each row and column dimension, placed
     * ahead of the designed columns. If the drill-down parameters fail to load, it shows a tip and
     * leaves the columns unchanged.
     */
    private void createListColumns( BeforeCreateListColumnsArgs beforeCreateListColumnsArgs ) {
        // 创建动态列
        List<String> arrayList = this.loadColAndRows( this.getView().getFormShowParameter() );
        // 加载上一个界面下钻携带的信息
        boolean globalState = loadGlobalData( this.getView().getFormShowParameter() );
        if ( globalState ) {
            this.tip( ResManager.loadKDString("维度参数加载失败", "DynamicReportProcess_37", "epm-eb-formplugin") );
            return;
        }
        if ( arrayList == null ) {
            return;
        }

        // The designed columns are kept so they can be appended after the dynamic ones.
        List<IListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
        beforeCreateListColumnsArgs.setListColumns( new ArrayList<>() );
        // Keys already stored under DYNAMIC_KEY are kept, and the keys created here are appended.
        List<String> list = (List<String>) BasedataUtil.loadParam( this.getView().getFormShowParameter(), DYNAMIC_KEY );
        if ( CollectionUtils.isEmpty( list ) ) {
            list = new ArrayList<>( 10 );
        }
        for ( String key : arrayList ) {
            if (StringUtils.isBlank( key)) {
                continue;
            }
            // Each column uses its prefixed key as field and list key, takes its caption from
            // loadCnName, and gets REPLACE_KEY as format expression, which packageData swaps for
            // the queued member name.
            IListColumn listColumn = new DynamicTextListColumn();
            listColumn.setListFieldKey( key );
            listColumn.setFieldName( key );
            listColumn.setEntityName( BASE_ID );
            String chineseName = loadCnName( key );
            listColumn.setCaption( new LocaleString( chineseName ) );
            ((DynamicTextListColumn) listColumn).setFormatExpression( REPLACE_KEY );
            ((DynamicTextListColumn) listColumn).setKey( key );
            listColumn.setVisible( 11 );
            listColumn.setTextAlign( "top" );
            list.add( key );
            listColumn.setTextAlign( "center" );
            beforeCreateListColumnsArgs.addListColumn( listColumn );
            // Recorded so that dimensions already shown as columns are left out of the header
            // panel and the entity properties.
            this.tableColumnDimenNames.add(key);
        }
        // 把动态的主数据 ，缓存到界面缓存
        BasedataUtil.putParam( this.getView().getFormShowParameter(), DYNAMIC_KEY, list);
        // 原有列追加在动态列之后
        for ( IListColumn listColumn : listColumns ) {
            beforeCreateListColumnsArgs.addListColumn( listColumn );
        }
    }

    /**
     * Reads the "rowAndCol" param and returns prefixed keys, rows first and then columns; for
     * example rows ["Entity"] and cols ["Period"] give ["dynamic_column_Entity",
     * "dynamic_column_Period"]. If either list is missing or empty, it shows a tip and returns an
     * empty list, so no dynamic column is made.
     */
    private List<String> loadColAndRows( FormShowParameter parameter ) {
        Map<String, List<String>> rowAndCol = (Map<String, List<String>>) loadParam( parameter, "rowAndCol" );
        if ( rowAndCol == null ) {
            this.tip( BasedataUtil.getRowOrColErrCn() );
            return new ArrayList<>();
        }
        List<String> rows = rowAndCol.get( "rows" );
        List<String> cols = rowAndCol.get( "cols" );
        if ( !CollectionUtils.isEmpty( rows ) && !CollectionUtils.isEmpty( cols ) ) {
            ArrayList<String> arrayList = new ArrayList<>( 10 );
            for ( String row : rows ) {
                arrayList.add( DYNAMIC_COLUMN_PRE + row );
            }
            for ( String col : cols ) {
                arrayList.add( DYNAMIC_COLUMN_PRE + col );
            }
            return arrayList;
        }
        this.tip( BasedataUtil.getRowOrColErrCn() );
        return new ArrayList<>();
    }


    /**
     * 创建动态列
     * 上一个界面携带的信息
     * 界面显示前，动态增加主数据字段
     */
    @Override
    public void loadCustomControlMetas( LoadCustomControlMetasArgs e ) {
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        if ( formShowParameter == null ) {
            this.tip( BasedataUtil.getLoadParamErrCn() );
            return;
        }
        // Without a non-empty "dynamicObjectCollection" param, no header field is added.
        List<Map<String, Object>> collection = (List<Map<String, Object>>) loadParam( formShowParameter, "dynamicObjectCollection" );
        if ( CollectionUtils.isEmpty( collection )) {
            return;
        }
        // 行列上的 维度，创建动态列
        List<String> rowAndCol = this.loadColAndRows( formShowParameter );
        // Stored before loadGlobalData runs, so loadGlobalData reads these keys back into
        // tableColumnDimenNames and the header panel leaves those dimensions out.
        BasedataUtil.putParam( formShowParameter, "table_show_dimen_names_key", rowAndCol);
        // 加载上一个界面下钻携带的信息
        boolean globalState = loadGlobalData( formShowParameter );
        // 校验是否加载进来了维度参数
        if ( globalState ) {
            return;
        }
        // 增加动态字段
        this.loadDynamicItems( e, formShowParameter );
        super.loadCustomControlMetas( e );
    }

    @Override
    public void setView( IFormView formView ) {
        // The runtime controls of the header fields are attached before super.setView. When any
        // guard fails, the view is set without them.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if ( formShowParameter == null ) {
            // 提示信息
            this.tip( BasedataUtil.getLoadParamErrCn() );
            super.setView( formView );
            return;
        }
        List<Map<String, Object>> collection = (List<Map<String, Object>>) loadParam( formShowParameter, "dynamicObjectCollection" );
        if ( CollectionUtils.isEmpty( collection )) {
            super.setView( formView );
            return;
        }
        boolean globalState = loadGlobalData( formShowParameter );

        // 校验是否加载进来了维度参数
        if ( globalState ) {
            super.setView( formView );
            return;
        }
        this.beforeSetViewInitItems( formView, formShowParameter );
        super.setView( formView );
    }


    @Override
    public void getEntityType( GetEntityTypeEventArgs e ) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 加载上一个界面下钻携带的信息
        boolean globalState = loadGlobalData( formShowParameter );
        if ( globalState ) {
            return;
        }
        // 复制原主体，在新主体上注册动态属性
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        // The dimension properties are registered on a clone of the original entity type. A clone
        // failure is rethrown as KDException carrying the cause's message.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch ( CloneNotSupportedException exp ) {
            throw new KDException( exp, new ErrorCode( "DecomposeAdjustRecordFormPlugin.getEntityType", exp.getMessage() ) );
        }
        // 动态设置单据模板实体对象属性
        itemsDynamicSetEntity( formShowParameter, newMainType );
        // The new type has one basedata property per header field, which bindData fills later.
        e.setNewEntityType( newMainType );
    }

    @Override
    public void beforeBindData( EventObject e ) {
        // 动态赋值
        this.bindData();
        // Header fields get their values before the base binding runs; bindData's return value is
        // not used.
        super.beforeBindData( e );
    }

    @Override
    public void registerListener( EventObject args ) {
        super.registerListener( args );
        // Clicks on the toolbar and on the float menu reach itemClick.
        this.addItemClickListeners( "toolbarap", "floatmenuap" );
    }

    private void setFilter( SetFilterEvent setFilterEvent ) {
        // 加载上一个界面下钻携带的信息
        boolean globalState = loadGlobalData( this.getView().getFormShowParameter() );
        // 校验是否加载进来了维度参数
        QFilter[] filters ;
        // When the parameters fail to load, the filter pins model, bizmodel and dataset to -1 and
        // hashcode to 0 instead of using the drill-down ids.
        if ( globalState ) {
            filters = new QFilter[]{new QFilter("model", "=", -1),
                    new QFilter("bizmodel", "=", -1),
                    new QFilter("dataset", "=", -1),
                    new QFilter("hashcode", "=", 0L)};
        } else {
            // Otherwise rows are limited to the current model, business model and dataset, to
            // records in the USING state, to sub-entries whose adjusttrial is not 0, and to
            // hashcode and dimension JSON matches for selectedDimensions.
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            filters = new QFilter[]{new QFilter("model", "=", this.getModelId()),
                    new QFilter("bizmodel", "=", this.getBizModelId()),
                    new QFilter("dataset", "=", this.getDatasetId()),
                    AdjustUtil.getStateFilter(StateEnum.USING),
                    new QFilter(String.join(".", "eb_decomposeadjustsub", ADJUST_TRIAL), "!=", 0),
                    AdjustUtil.getHashcodesFilter(this.selectedDimensions, modelCacheHelper, getDatasetId()),
                    AdjustUtil.getDimensJsonsFilter(this.selectedDimensions, modelCacheHelper, getDatasetId())};
        }
        // The filters are appended to those already on the event, not substituted for them.
        setFilterEvent.getQFilters().addAll( Arrays.asList( filters));
    }

    /**
     * 模型ID
     */
    @Override
    public Long getModelId() {
        // Checks the page cache first, then falls back to the "KEY_MODEL_ID" custom param, whose
        // value is written back under "modelId".
        String modelStr = getPageCache().get("KEY_MODEL_ID");
        Long modelId = IDUtils.toLong(modelStr);
        if (IDUtils.isNotNull(modelId)) {
            return modelId;
        }
        modelId = (Long) this.loadParam( this.getView().getFormShowParameter(), "KEY_MODEL_ID" );
        this.getPageCache().put("modelId", String.valueOf(modelId));
        return modelId;
    }
    /**
     * 获取业务模型ID
     */
    public Long getBizModelId() {
        // Read from the show parameter on each call, without caching.
        return (Long) this.loadParam( this.getView().getFormShowParameter(), "bizModelId" );
    }
    /**
     * 获取数据集ID
     */
    public Long getDatasetId() {
        // The first call loads the "datasetId" custom param and caches its string form; later
        // calls parse the id from the page cache.
        String datasetStr = getPageCache().get("datasetId");
        Long datasetId = IDUtils.toLong(datasetStr);
        if (IDUtils.isNotNull(datasetId)) {
            return datasetId;
        }
        datasetId = (Long) this.loadParam( this.getView().getFormShowParameter(), "datasetId" );
        this.getPageCache().put("datasetId", String.valueOf(datasetId));
        return datasetId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        this.getView().getFormShowParameter();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "showorhide":
                // Toggles the dimension panel: a hideflag of 1 hides it and stores 0, any other
                // Integer shows it and stores 1, and a non-Integer value changes nothing.
                String hideflagKey = "hideflag";
                Object hideflag = this.getModel().getValue(hideflagKey);
                if (hideflag instanceof Integer) {
                    Integer flag = (Integer) hideflag;
                    if (flag == 1) {
                        this.getView().setVisible(false, DIMENSION_ID);
                        this.getModel().setValue(hideflagKey, 0);
                    } else {
                        this.getView().setVisible(true, DIMENSION_ID);
                        this.getModel().setValue(hideflagKey, 1);
                    }
                }
                break;
            case "refresh_btn":
                this.getView().updateView(BILLLISTAP);
                break;
            // Each unit button's key ends with the unit digit that dataUnitChange reads.
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                this.dataUnitChange(itemKey);
                break;
            default:
        }
    }

    private void dataUnitChange(String itemKey) {
        // Takes the last character as the new unit, so "btn_unit4" gives "4"; this assumes a
        // single-digit unit, as with the five buttons above.
        String changeunit = itemKey.substring(itemKey.length() - 1);
        String oldUnit = this.getUnit();
        // Choosing the current unit again skips the refresh.
        if (StringUtils.equals(oldUnit, changeunit)) {
            return;
        }
        this.getPageCache().put("unit", changeunit);
        BillList billlistap = this.getControl(BILLLISTAP);
        // Refreshing the list runs packageData again, which formats amounts with the newly cached
        // unit.
        billlistap.refresh();
        AdjustUtil.refreshBtnUnitStyle(Integer.parseInt(changeunit), this.getView(), "btn_dataunit");
    }

    // 加载动态控件[FlexPanel]
    private void loadDynamicItems( LoadCustomControlMetasArgs e, FormShowParameter formShowParameter ) {
        FlexPanelAp panelAp = this.getItemsFlexPanelAp( formShowParameter );
        if ( panelAp == null) {
            return;
        }

        // The entry under the "dimension" id carries the item metadata of the generated panel.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", DIMENSION_ID);
        mapHead.put("items", panelAp.createControl().get("items"));
        // 创建动态列，必须在super.loadCustomControlMetas( e );之前创建完成
        e.getItems().add(mapHead);
    }

    /**
     * Builds in memory a panel with one basedata field for each dimension of the first selection
     * that is not shown as a list column, and returns null when the "modelCollection" param is
     * absent. selectedDimensions must already have been loaded by loadGlobalData. Keys are
     * prefixed and lowercased, so "Entity" becomes "dynamic_column_entity".
     */
    private FlexPanelAp getItemsFlexPanelAp( FormShowParameter formShowParameter ) {
        // 模型数量，有几个模型 维度数量不一样
        Map<String, Long> modelCollection = (Map<String, Long>) this.loadParam( formShowParameter, "modelCollection" );
        if ( modelCollection == null) {
            return null;
        }
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("dimension_panel");
        Map<String, String> stringObjectMap = this.selectedDimensions.get(0);
        Iterator<Map.Entry<String, String>> iterator = stringObjectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            String key = (DYNAMIC_COLUMN_PRE + dimenKey).toLowerCase(Locale.ENGLISH);
            if (this.tableColumnDimenNames != null && this.tableColumnDimenNames.contains(key)) {
                // 列包含表的维度排除掉
                continue;
            }
            this.createItemsDynamicField(flexPanelAp, key);
        }
        return flexPanelAp;
    }

    /**
     * The field's id and key equal the name of the property that registDynamicProps registers for
     * the same key, which is how the values set in itemsDynamicBindData reach this field.
     */
    private void createItemsDynamicField(FlexPanelAp flexPanelAp, String key) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        String cnName = this.loadCnName(key);
        // When loadCnName finds no caption, BasedataEnum is asked with the prefixed key; if it has
        // none either, the caption stays empty.
        if ( StringUtils.isBlank( cnName ) ) {
            // 找到 基础资料维度，不找到 自定义维度
            BasedataEnum basedataEnum = BasedataEnum.loadByKey( key );
            if ( basedataEnum != null) {
                cnName = basedataEnum.getCnName();
            }
        }
        fieldAp.setName( new LocaleString( cnName ) );
        fieldAp.setBackColor( "#FFFFFF" );
        // The field is locked in new and edit status, and its changes fire no update event.
        fieldAp.setFireUpdEvt( false );

        BasedataField field = new BasedataField();
        field.setId( key );
        field.setKey( key );
        field.setViewDetail( false );
        fieldAp.setField( field );
        fieldAp.setLock( "new,edit" );
        flexPanelAp.getItems().add( fieldAp );
    }

    /**
     * Adds the runtime form of each generated field to the view's existing "dimension" container
     * and makes it visible. Nothing is added when getItemsFlexPanelAp returns null.
     */
    private void beforeSetViewInitItems( IFormView formView, FormShowParameter formShowParameter ) {
        FlexPanelAp itemsFlexPanelAp = this.getItemsFlexPanelAp( formShowParameter );
        if ( itemsFlexPanelAp == null ) {
            // 创建动态控件，检查参数和上一个界面筛选的数据
            return;
        }

        // 加载动态控件
        Container dimensionGrid = formView.getControl( DIMENSION_ID );
        List<Control> dimensionItems = itemsFlexPanelAp.buildRuntimeControl().getItems();
        for( Control control : dimensionItems ) {
            String key = control.getKey();
            if (this.tableColumnDimenNames.contains(key)) {
                // 列包含表的维度排除掉
                continue;
            }
            // Each control is bound to the view before it joins the container.
            control.setView( formView );
            dimensionGrid.getItems().add( control);
            formView.setVisible(true, key);
        }
    }

    /**
     * Walks the same keys and exclusions as getItemsFlexPanelAp, so the entity gets one property
     * per header field.
     */
    private void itemsDynamicSetEntity( FormShowParameter formShowParameter, MainEntityType newMainType ) {
        Map<String, String> dimensionMap = this.selectedDimensions.get( 0 );
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            String key = (DYNAMIC_COLUMN_PRE + dimenKey).toLowerCase(Locale.ENGLISH);
            if (this.tableColumnDimenNames.contains(key)) {
                // 列包含表的维度排除掉
                continue;
            }
            String cnName = this.loadCnName(key);
            registDynamicProps( newMainType, key, cnName);
        }
    }


    /**
     * 赋值
     */
    private boolean bindData() {
        // Returns true whenever it skips binding and false after binding.
        IFormView formView = this.getView();
        if ( formView == null ) {
            return true;
        }
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if ( formShowParameter == null ) {
            return true;
        }
        List<Map<String, Object>> collection = (List<Map<String, Object>>)loadParam( formShowParameter, "dynamicObjectCollection" );
        if ( CollectionUtils.isEmpty( collection )) {
            return true;
        }
        // 加载上一个界面下钻携带的信息
        boolean globalState = loadGlobalData( formShowParameter );
        // 校验是否加载进来了维度参数
        if ( globalState ) {
            return true;
        }
        itemsDynamicBindData( formShowParameter );
        return false;
    }

    // 动态控件赋值
    private void itemsDynamicBindData( FormShowParameter formShowParameter ) {
        Control dimensionGrid = this.getControl( DIMENSION_ID );
        Long modelId = (Long) this.loadParam( formShowParameter, "KEY_MODEL_ID" );
        if ( IDUtils.isNull(modelId) ) {
            return;
        }
        Map<String, String> dimensionMap = this.selectedDimensions.get(0);
        // The metric member of the first selection decides needRecalc: a metric data type equal to
        // "1" sets it, and packageData then recalculates amounts.
        String metricDataType = CommonUtils.getMetricDataType(getModelId(), dimensionMap.get(SysDimensionEnum.Metric.getNumber()));
        this.putCache("needRecalc", "1".equals(metricDataType));
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            String keyToLow = (DYNAMIC_COLUMN_PRE + dimenKey).toLowerCase(Locale.ENGLISH);
            if (this.tableColumnDimenNames.contains(keyToLow)) {
                // 跳过列维度
                continue;
            }
            // A dimension with no selected member keeps its field empty.
            String value = dimensionMap.get(dimenKey);
            if (value == null) {
                continue;
            }
            // The selected value is looked up as a member number within the model, in the
            // dimension's basedata entity, and the object found becomes the field's value.
            DynamicObject dynamicObject = BasedataUtil.getDynamicObjectByNumber(modelId, value, this.loadEntityName(keyToLow));
            dimensionGrid.getModel().setValue(keyToLow, dynamicObject);
        }
        getView().updateView(FORM_ID);
    }

    /**
     * 在实体上注册动态主数据属性
     */
    private void registDynamicProps(MainEntityType newMainType, String key, String title) {
        String entityName = this.loadEntityNameByKey(key);
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(key);
        basedataProp.setDisplayName(new LocaleString(title));
        // The property is not stored in the database; its complex type is taken from a new object
        // of the dimension's basedata entity.
        basedataProp.setDbIgnore(true);
        basedataProp.setAlias("");
        basedataProp.setComplexType(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType());

        newMainType.registerComplexProperty( basedataProp );

    }

    /**
     * A prefixed key is stripped and resolved through dimenEntityName; any other key tries
     * BasedataEnum first, then dimenEntityName. itemsDynamicSetEntity only passes prefixed keys.
     */
    private String loadEntityNameByKey(String key) {
        boolean isDim = true;
        if (key != null && key.startsWith(DYNAMIC_COLUMN_PRE)) {
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        } else {
            isDim = false;
        }
        String entityName;
        if (isDim) {
            entityName = this.loadEntityName(key);
        } else {
            BasedataEnum basedataEnum = BasedataEnum.loadByKey( key );
            if ( basedataEnum != null ) {
                entityName = basedataEnum.getEntityName();
            } else {
                entityName = this.loadEntityName(key);
            }
        }
        return entityName;
    }

    private void tip( String msg ) {
        // The message is also the default text of the resource lookup.
        this.getView().showTipNotification( ResManager.loadKDString(msg, "DecomposeAdjustFormPlugin_0", FORM_ID) );
    }


    /**
     * Fills the instance fields from the show parameter and returns true when loading failed,
     * false when everything needed is present. It fails on a null parameter, or on a missing or
     * empty selectedDimensions, dimenEntityName or modelCollection; dimenCnName is not checked.
     * Fields assigned before a failing check keep their new values.
     */
    private boolean loadGlobalData( FormShowParameter formShowParameter ) {
        if ( formShowParameter == null ) {
            return true;
        }
        selectedDimensions = (List<Map<String, String>>) this.loadParam( formShowParameter, "selectedDimensions" );
        if ( selectedDimensions == null || selectedDimensions.size() == 0 ) {
            return true;
        }
        selectedDimensions.get( 0 ).forEach( ( k, v )->{
            keyTransLowerCase.put( k.toLowerCase( Locale.ENGLISH), k );
            keyTransLowerCase.put( k, k.toLowerCase( Locale.ENGLISH ) );
        } );
        dimenCnName = (Map<String, String>) this.loadParam( formShowParameter, "dimenCnName" );
        dimenEntityName = (Map<String, String>) this.loadParam( formShowParameter, "dimenEntityName" );
        if ( dimenEntityName == null || dimenEntityName.size() == 0 ) {
            return true;
        }
        // Defaults to an empty list so the contains checks elsewhere never meet null.
        this.tableColumnDimenNames = (List<String>) BasedataUtil.loadParam( formShowParameter, "table_show_dimen_names_key" );
        this.tableColumnDimenNames = tableColumnDimenNames == null ? new ArrayList<>() : tableColumnDimenNames;
        modelCollection = (Map<String, Long>) this.loadParam( formShowParameter, "modelCollection" );
        if ( modelCollection == null || modelCollection.size() == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Custom params are serialized strings. A blank or missing one yields null; otherwise the
     * deserialized object is returned through an unchecked cast to whatever the caller assigns. A
     * param that is not a String throws ClassCastException at the cast.
     */
    private <T>T loadParam( FormShowParameter formShowParameter, String dynamicObjectCollection ) {
        String customParam = (String) formShowParameter.getCustomParam( dynamicObjectCollection );
        if (StringUtils.isBlank( customParam )) {
            return null;
        }
        return (T)ObjectSerialUtil.deSerializedBytes(customParam);
    }

    /**
     * Strips the prefix, looks the key up in dimenCnName as it is, then tries its counterpart from
     * keyTransLowerCase. For example, "dynamic_column_entity" becomes "entity", misses when
     * captions are keyed "Entity", then hits through entity→Entity. Returns null when both lookups
     * miss.
     */
    private String loadCnName( String key ) {
        if (key != null && key.startsWith(DYNAMIC_COLUMN_PRE)) {
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }
        String cnName = this.dimenCnName.get(key);
        String transKey = this.keyTransLowerCase.get(key);
        if (StringUtils.isBlank(transKey)) {
            return cnName;
        }
        if (StringUtils.isBlank(cnName)) {
            cnName = this.dimenCnName.get(transKey);
        }
        return cnName;
    }

    /**
     * Same two-step lookup as loadCnName, against dimenEntityName.
     */
    private String loadEntityName( String key ) {
        if (key != null && key.startsWith(DYNAMIC_COLUMN_PRE)) {
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }
        String entityName = this.dimenEntityName.get(key);
        String transKey = this.keyTransLowerCase.get(key);
        if (StringUtils.isBlank(transKey)) {
            return entityName;
        }
        if (StringUtils.isBlank(entityName)) {
            entityName = this.dimenEntityName.get(transKey);
        }
        return entityName;
    }

    private void recordHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String userForm = "bos_user";
        // The event is cast to a list hyperlink event so that both the header and the entry
        // primary keys can be read.
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Joins header and sub-entry on fid and filters on both keys as bound parameters.
        sqlBuilder.append("select fmodifyoperator from t_eb_decomposeadjust tet " +
                "left join t_eb_decomposeadjustsub teb on tet.fid = teb.fid where ");
        sqlBuilder.append("tet.fid = ? ",primaryKeyValue);
        sqlBuilder.append("and teb.fentryid = ? ",entryPrimaryKeyValue);
        // Stays 0 when the query finds no row.
        Long fmodifyoperator = 0L;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sqlBuilder)) {
            if (ds != null && ds.hasNext()) {
                Row next = ds.next();
                fmodifyoperator = next.getLong("fmodifyoperator");
            }
        }

        // Opens bos_user in view status in a new main tab, with this page's id passed as
        // "parentid"; otherwise a tip says the user no longer exists.
        if (IDUtils.isNotNull(fmodifyoperator)){
            BillShowParameter formShowParameter =new BillShowParameter();
            formShowParameter.setFormId(userForm);
            formShowParameter.setPkId(fmodifyoperator);
            formShowParameter.setCustomParam("parentid", this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setHasRight(true);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("系统中已无当前用户信息", "DecomposeAdjustRecordFormPlugin_0", "epm-eb-formplugin"));
        }

    }
}
