/*
 * Lets a user create, edit or save-as an execution-analysis scheme. The scheme's dimensions are
 * spread over page, row and column panels, members are picked through a range selector, and the
 * result is stored in eb_execschemeentity along with member-quote records. Loading runs through
 * initBaseData and initBusModelData, which set the model and dataset, build or deserialize a
 * SchemeDimension, and show one text control per placed dimension; the grid columns are then
 * derived from the row dimensions and the column settings. Dragging, member selection and saving
 * all change the same SchemeDimension, which is mirrored in the page cache under
 * "schemeDimension". Other page-cache keys carry state between events: "curScheme",
 * "customKeyMap", "isNew" (unsaved), "isOtherSave" (save-as copy), "needAutoSave" and
 * "changeModel".
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.SchemeOrderDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 执行分析-新建分析方案/编辑分析方案
 **/
public class ExecuteAnalyseSchemeEditPlugin extends AbstractFormPlugin {

    /**
     * 系统预置的页面维
     */
    private final List<String> pageDim = Arrays.asList("datatype", "version", "audittrail", "changetype", "currency", "metric", "internalcompany");

    /**
     * 系统预置的行、列和页面维组合
     */
    private final List<String> commonDim = Arrays.asList("entity", "account", "budgetperiod",
            "custom1", "custom2", "custom3", "custom4", "custom5", "custom6", "custom7", "custom8", "custom9");

    //当前方案
    private DynamicObject curScheme = null;

    //方案维度
    private SchemeDimension schemeDimension = null;

    /**
     * Column settings for the grid. getSchemeColSettings fills this list only while it is empty,
     * so every later call returns the same entries from this instance.
     */
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    /**
     * Keeps, in place, only the dimensions whose id appears among the business model's control
     * dimensions. When the model defines none, the list is left untouched. Example: ids [1, 2, 3]
     * with control ids [2] leave only dimension 2. The copy is taken before clearing because the
     * caller's list object itself must hold the result.
     */
    private void filterByControlDimension(List<Dimension> dimensionList, Long bizModelId) {
        List<Long> controlDimension = getControlDimension(bizModelId);
        if (controlDimension.size() == 0) {
            return;
        }
        List<Dimension> tmp = new ArrayList<>(dimensionList);
        dimensionList.clear();
        for (Dimension dimension : tmp) {
            Long pkId = dimension.getId();
            if (controlDimension.contains(pkId)) {
                dimensionList.add(dimension);
            }
        }
    }

    /**
     * Reads the control-dimension entries configured for the business model. Returns a new empty
     * list when there are none, which filterByControlDimension takes to mean "no filtering".
     */
    private List<Long> getControlDimension(Long bizModelId) {
        QFilter qFilter = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection dimensionIds = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{qFilter});
        if (dimensionIds == null || dimensionIds.size() == 0) {
            return new ArrayList<>(16);
        }
        return dimensionIds.stream().map(e -> e.getLong("entryentity.dimensionid")).collect(Collectors.toList());
    }

    /**
     * Default layout for a freshly chosen dataset: Account goes to the rows, BudgetPeriod to the
     * columns and every other dimension to the page panel. A SchemeOrderDimension is created so
     * that a row column order can be attached later without wrapping.
     */
    private SchemeDimension getDefaultDimension(List<Dimension> dimensionList) {
        SchemeDimension schemeDimension = new SchemeOrderDimension();
        dimensionList.forEach(e -> {
            if (SysDimensionEnum.Account.getNumber().equals(e.getNumber())) {
                schemeDimension.getRowDimensions().add(e);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getNumber())) {
                schemeDimension.getColDimensions().add(e);
            } else {
                schemeDimension.getPageDimensions().add(e);
            }
        });
        return schemeDimension;
    }

    /**
     * Restores the layout stored in a scheme's memberjson field, which holds a Base64-serialized
     * SchemeDimension. A null result stops loading with a business exception instead of letting
     * later steps fail on a null layout.
     */
    private SchemeDimension getSchemeDimension(String memberJson) {
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        return schemeDimension;
    }

    /**
     * Builds the grid metadata: row dimensions become frozen base-data columns, then data columns
     * are added from the column settings. The page row size is 10000, and columns are keyed by
     * dimension number.
     */
    private EntryAp createEntryAp(SchemeDimension schemeDimension, List<SchemeColSetting> schemeColSettings) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setPageRow(10000);

        //处理维度字段
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        // Without a stored order, every row dimension is added in list order. With an order, only
        // the numbers listed in it are added, and in that sequence. Names that no longer match a
        // row dimension are skipped, and row dimensions missing from the order get no column.
        if (dimColOrder == null) {
            List<BaseColumn> rowDimCols = convertDimToCols(rowDimensions);
            ApplyTemplateUtils.addFieldAps(entryAp, null, rowDimCols, false, null);
        } else {
            for (String dimOrder : dimColOrder) {
                Dimension dimension = instance.getDimension(rowDimensions, dimOrder);
                if (dimension == null) {
                    continue;
                }
                BaseColumn column = convertDimToCol(dimension);
                ApplyTemplateUtils.addFieldAp(entryAp, new HashMap<>(16), column, false, null);
            }
        }

        //处理数据集字段，数值字段
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        // With no column dimension the grid keeps only the dimension columns and no sequence
        // column. checkBeforeSave refuses to save such a layout.
        if (colDimensions.size() == 0) {
            return entryAp;
        }

        // Only the first column dimension is used to expand the settings into data columns. The
        // drop handler caps the column panel at one dimension.
        List<BaseColumn> dataCols = instance.convertSettingToCols(schemeColSettings, colDimensions.get(0), null, null, getView());
        ApplyTemplateUtils.addFieldAps(entryAp, new HashMap<>(16), dataCols, true, null);
        entryAp.setShowSeq(true);
        return entryAp;
    }

    private List<BaseColumn> convertDimToCols(List<Dimension> rowDimensions) {
        List<BaseColumn> columns = new ArrayList<>(16);
        for (Dimension rowDimension : rowDimensions) {
            columns.add(convertDimToCol(rowDimension));
        }
        return columns;
    }

    /**
     * Maps one dimension to a base-data column whose key is the dimension number and whose base
     * entity is the dimension's member model, so cells pick members of that dimension.
     */
    private BaseColumn convertDimToCol(Dimension dimension) {
        DimensionColumn column = new DimensionColumn();
        column.setKey(dimension.getNumber());
        column.setTitle(dimension.getName());
        column.setIsmustinput(false);
        column.setFieldtype(FieldTypeEnum.BaseDataField);
        column.setBaseEntityId(dimension.getMemberModel());
        //维度字段设置冻结
        column.setFreeze(true);
        return column;
    }

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Member selectors for the "dataset" and "model" fields are filtered in beforeF7Select.
        // Clicks on any possible dimension text control open the member picker. Toolbar clicks go
        // to itemClick.
        super.registerListener(e);
        addF7SelectListener(this::beforeF7Select, "dataset", "model");
        // getAllDims yields 43 keys: 7 page-only plus 12 shared keys for the page panel, and 12
        // each for rows and columns. Listeners are therefore bound even to controls that stay
        // hidden.
        addClickListeners(getAllDims().toArray(new String[0]));
        addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 处理页面初始化
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始将所有维度不展示
        setAllDimUnVisible();

        //初始化数据
        initData();

        //页面标签切换
        setLabelVisible();

        //设置控件可拖拽
        setControlDraggable();

        //清空表格中的默认数据
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * Shows exactly one of the two page-dimension labels, depending on whether the view or the
     * current model uses the newer application type.
     */
    private void setLabelVisible() {
        boolean newEbApp = NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId());
        getView().setVisible(newEbApp, new String[]{"newebpagedimlable"});
        getView().setVisible(!newEbApp, new String[]{"bgmdpagedimlable"});
    }

    /**
     * Hides all 43 dimension controls. initDimInfos then re-shows only those whose dimension is
     * actually placed, and a dataset change starts from the same blank state.
     */
    private void setAllDimUnVisible() {
        getView().setVisible(false, getAllDims().toArray(new String[0]));
    }

    /**
     * Base data must come first, because initBusModelData reads the model id through getModelId,
     * which reads the "model" field that initBaseData fills.
     */
    private void initData() {
        //处理基础信息
        initBaseData();

        //处理业务模型
        initBusModelData();
    }

    /**
     * Copies the model passed by the caller and, when a scheme is present, its header fields. When
     * editing a stored scheme, number, model and dataset are locked, and type is locked too unless
     * the user is a model admin or the creator. With no scheme at all, the page is flagged "isNew"
     * (unsaved).
     */
    private void initBaseData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("model");
        this.getModel().setValue("model", modelId);

        DynamicObject scheme = getCurScheme();
        if (scheme != null) {
            this.getModel().setValue("name", scheme.getString("name"));
            this.getModel().setValue("number", scheme.getString("number"));
            this.getModel().setValue("type", scheme.getString("type"));
            this.getModel().setValue("status", scheme.getString("status"));
            this.getModel().setValue("desc", scheme.getString("desc"));

            // Save-as copies already carry "isNew" from getCurScheme, so their number, model and
            // dataset remain editable for the new record.
            if (getPageCache().get("isNew") == null) {
                getView().setEnable(false, "number");
                getView().setEnable(false, "model");
                getView().setEnable(false, "dataset");
                if (!CentralAppBillService.getInstance().isModelAdmin(getModelId()) && scheme.getLong("creater.id") != getUserId()) {
                    getView().setEnable(false, "type");
                }
            }
        } else {
            getPageCache().put("isNew", "true");
        }
    }

    /**
     * 获取当前方案
     *
     * @return
     */
    private DynamicObject getCurScheme() {
        // Resolves the scheme in this order: the field, then the page cache, then the "id"
        // parameter (loaded from eb_execschemeentity), then a Base64 "curScheme" parameter for
        // save-as. The save-as path also sets "isNew" and "isOtherSave". Returns null when neither
        // parameter is given, which means a brand-new scheme. Whatever is resolved from parameters
        // is written to the page cache, so later requests deserialize it instead of reloading.
        if (curScheme == null) {
            String curSchemeJson = getView().getPageCache().get("curScheme");
            if (StringUtils.isEmpty(curSchemeJson)) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Object pkId = formShowParameter.getCustomParam("id");
                if (pkId == null) {
                    String curSchemeDynamicJson = (String) formShowParameter.getCustomParam("curScheme");
                    if (curSchemeDynamicJson == null) {
                        return null;
                    }
                    getPageCache().put("isNew", "true");
                    getPageCache().put("isOtherSave", "true");
                    curScheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(curSchemeDynamicJson);
                } else {
                    curScheme = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(pkId), "eb_execschemeentity");
                }
                cacheCurScheme(curScheme);
            } else {
                curScheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(curSchemeJson);
            }
        }
        return curScheme;
    }

    /**
     * 取方案对应的列设置
     *
     * @return
     */
    private List<SchemeColSetting> getSchemeColSettings() {
        // For save-as, the settings come from the "schemeSettings" parameter, falling back to the
        // settings stored under scheme id 0 when that parameter is empty. Otherwise they are
        // loaded by the current scheme's id, or by id 0 when no scheme exists yet.
        if (schemeColSettings.size() == 0) {
            if (getPageCache().get("isOtherSave") != null) {
                List<SchemeColSetting> schemeColSettings = getSchemeSettingFromParam();
                if (schemeColSettings.size() == 0) {
                    this.schemeColSettings.addAll(ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(0L));
                } else {
                    this.schemeColSettings.addAll(schemeColSettings);
                }
            } else {
                //无当前方案时按方案id为0取列设置
                DynamicObject curScheme = getCurScheme();
                long schemeId = 0;
                if (curScheme != null) {
                    schemeId = curScheme.getLong("id");
                }
                this.schemeColSettings.addAll(ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(schemeId));
            }
        }
        return this.schemeColSettings;
    }

    /**
     * Returns a new empty list when the parameter is absent or empty; otherwise returns the
     * Base64-deserialized settings list passed by the opener.
     */
    private List<SchemeColSetting> getSchemeSettingFromParam() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String schemeSettings = (String) formShowParameter.getCustomParam("schemeSettings");
        if (StringUtils.isEmpty(schemeSettings)) {
            return new ArrayList<>(16);
        }
        return (List<SchemeColSetting>) SerializationUtils.deSerializeFromBase64(schemeSettings);
    }

    /**
     * Sets up the dataset and layout. A new scheme gets the dataset's default layout; a stored
     * scheme gets its saved layout plus any dimensions added to the dataset since. Either way the
     * layout is then cached and displayed.
     */
    private void initBusModelData() {
        DynamicObject scheme = getCurScheme();
        boolean newEbModel = NewEbAppUtil.isNewEbModel(getModelId());
        if (scheme == null) {
            Long busModelId = 0L;
            //如果是新管报，默认取第一个数据集
            if (NewEbAppUtil.isNewEbApp(getView()) || newEbModel) {
                List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(getModelId());
                if (allDatasets.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("未查询到数据集信息", "ExecuteAnalyseSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                busModelId = allDatasets.get(0).getId();
            } else {
                Object busModel = getView().getFormShowParameter().getCustomParam("busModel");
                if (busModel == null) {
                    return;
                }
                busModelId = ConvertUtils.toLong(busModel);
            }

            this.getModel().setValue("dataset", busModelId);//外面选择的业务模型或模型的第一个业务模型
            // If the dataset yields no dimensions, a tip has already been shown, and returning
            // here leaves the page without a cached layout.
            if (!dealBusModelChange(busModelId)) {
                return;
            }
        } else {
            long busModelId = scheme.getLong("bizmodel.id");
            this.getModel().setValue("dataset", busModelId);
            // The stored layout already holds the members chosen earlier, so no default members
            // are applied except to newly found dimensions.
            schemeDimension = getSchemeDimension(scheme.getString("memberjson"));
            //判断是否存在新增的自定义维度
            addNewCustomDim(schemeDimension, busModelId);
            //缓存方案维度的成员信息
            this.cacheAllMemberInfos(schemeDimension);
        }

        // Hidden because in the newer application type the dataset is always the model's first one
        // and cannot be chosen.
        if (NewEbAppUtil.isNewEbApp(getView()) || newEbModel) {
            getView().setVisible(false, "dataset");
        }

        // Cached before display, so later events that rebuild the plugin can read the layout back
        // through getSchemeDimension.
        cacheSchemeDimension(schemeDimension);
        initDimInfos(schemeDimension);
    }

    /**
     * Compares the dataset's current (control-filtered) dimensions with those placed in the stored
     * layout, matched by number. If the counts match, nothing is done. Otherwise each dataset
     * dimension missing from the layout is appended to the page panel with default members, and
     * "needAutoSave" is set so the next preview persists the grown layout. Example: the dataset
     * has entity, account, budgetperiod and custom1, and the scheme holds the first three; custom1
     * is added to the page panel.
     */
    private void addNewCustomDim(SchemeDimension schemeDimension, Long busModelId) {
        List<Dimension> dimensionList = getDimensionByDataSet(busModelId);
        Long bizModelId = getBizModelId(busModelId);
        filterByControlDimension(dimensionList, bizModelId);

        Map<String, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(Dimension::getNumber, e -> e));
        Set<String> dimKeys = dimensionMap.keySet();

        Set<String> schemeDimKeys = new HashSet<>(16);
        schemeDimension.getPageDimensions().forEach(e -> schemeDimKeys.add(e.getNumber()));
        schemeDimension.getRowDimensions().forEach(e -> schemeDimKeys.add(e.getNumber()));
        schemeDimension.getColDimensions().forEach(e -> schemeDimKeys.add(e.getNumber()));

        if (dimKeys.size() == schemeDimKeys.size()) {
            return;
        }

        // dimKeys is the map's key-set view, so this also drops those entries from dimensionMap;
        // the keys that remain still resolve to their dimensions below.
        dimKeys.removeAll(schemeDimKeys);
        List<Dimension> toAddDimensions = new ArrayList<>(16);
        dimKeys.forEach(e -> toAddDimensions.add(dimensionMap.get(e)));

        //需要给新增的维度赋默认的成员
        setDefaultMembers(toAddDimensions, bizModelId);
        // Renaming works on the same Dimension objects that were just collected, so the added
        // dimensions carry the replaced names.
        replaceDimensionName(dimensionList);

        schemeDimension.getPageDimensions().addAll(toAddDimensions);
        getPageCache().put("needAutoSave", "true");
    }

    /**
     * Rebuilds the layout for a newly chosen dataset: control-dimension filter, default members,
     * name replacement, then the default panel split. Returns false after showing a tip when the
     * dataset has no dimensions. The new layout is only stored in the field; callers must cache
     * it.
     */
    private Boolean dealBusModelChange(Long busModelId) {
        List<Dimension> dimensionList = getDimensionByDataSet(busModelId);
        if (dimensionList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("获取数据集的维度失败，请检查数据集", "ExecuteAnalyseSchemeEditPlugin_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        Long bizModelId = getBizModelId(busModelId);
        filterByControlDimension(dimensionList, bizModelId);

        //重新初始化默认的维度成员
        setDefaultMembers(dimensionList, bizModelId);

        //替换名称
        replaceDimensionName(dimensionList);

        schemeDimension = getDefaultDimension(dimensionList);
        return true;
    }

    /**
     * 按页面缓存中的名称映射替换维度名称
     *
     * @param dimensionList
     */
    private void replaceDimensionName(List<Dimension> dimensionList) {
        // Renames dimensions from a JSON number-to-name map held under "replaceNameMap".
        // Dimensions whose number is not in the map keep their names, and a missing map leaves all
        // names unchanged.
        String replaceNameMapJson = getPageCache().get("replaceNameMap");
        if (StringUtils.isEmpty(replaceNameMapJson)) {
            return;
        }

        Map<String, String> replaceNameMap = SerializationUtils.fromJsonString(replaceNameMapJson, HashMap.class);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (replaceNameMap.containsKey(number)) {
                dimension.setName(replaceNameMap.get(number));
            }
        }
    }

    /**
     * Translates a dataset id into the business model id that control dimensions, control versions
     * and member selection are keyed by.
     */
    private Long getBizModelId(Long busModelId) {
        return DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(busModelId);
    }

    /**
     * Assigns default members by dimension kind. Custom dimensions get their root member with
     * range ALL, which includes the root itself. Entity, account and budget period get the root
     * with ALL_EXCLUDE. Data type, version and audit trail get the control-version members. Change
     * type, currency, metric and internal company each get one fixed member. Every assignment is
     * also written to the page cache through cacheMemberInfo. Other system dimensions keep
     * whatever members they had.
     */
    private void setDefaultMembers(List<Dimension> dimensionList, Long bizModelId) {
        Long modelId = getModelId();
        //获取控制版本，用于数据类型、版本、线索的默认成员
        Map<String, List<String>> controlVersions = getControlVersions(bizModelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);

            if (dimensionEnum == null) {
                //自定义维度，默认全部成员，并且包含本身
                setAllMember(modelCacheHelper, dimension, true);
                continue;
            }
            switch (dimensionEnum) {
                case Entity:
                case Account:
                case BudgetPeriod:
                    //实体、科目、预算期间，默认全部成员，不包含本身
                    setAllMember(modelCacheHelper, dimension, false);
                    break;
                case DataType:
                case Version:
                case AuditTrail:
                    setControlVersionMember(modelCacheHelper, dimension, controlVersions, number);
                    break;
                case ChangeType:
                    setSpecialMember(modelCacheHelper, dimension, number, "CurrentPeriod");
                    break;
                case Currency:
                    setSpecialMember(modelCacheHelper, dimension, number, "CNY");
                    break;
                case Metric:
                    setSpecialMember(modelCacheHelper, dimension, number, "Money");
                    break;
                case InternalCompany:
                    setSpecialMember(modelCacheHelper, dimension, number, "ICNone");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Collects, per dimension number, the version, data type and audit-trail member numbers from
     * the business model's control versions that have not expired. Rows without an invalid time
     * count as valid. Duplicates are kept. With no rows at all, an empty map is returned, so all
     * three dimensions fall back to all members.
     */
    private Map<String, List<String>> getControlVersions(Long bizModelId) {
        Map<String, List<String>> controlVersionMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("bussmodel", "=", bizModelId);
        DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion", "version.number, invalidtime, datatype.number, audittrail.number", new QFilter[]{qFilter});

        if (controlVersions == null || controlVersions.size() == 0) {
            return controlVersionMap;
        }

        Date now = TimeServiceHelper.now();

        List<String> versions = new ArrayList<>(16);
        List<String> dataTypes = new ArrayList<>(16);
        List<String> auditTrails = new ArrayList<>(16);
        for (DynamicObject controlVersion : controlVersions) {
            Date invalidTime = controlVersion.getDate("invalidtime");
            if (invalidTime != null) {
                // Example: an invalid time earlier than now skips the row entirely, so none of its
                // three numbers are collected; a future time keeps it.
                if (invalidTime.before(now)) {
                    continue;//控制版本已失效
                }
            }
            String versionNumber = controlVersion.getString("version.number");
            if (StringUtils.isNotEmpty(versionNumber)) {
                versions.add(versionNumber);
            }
            String dataTypeNumber = controlVersion.getString("datatype.number");
            if (StringUtils.isNotEmpty(dataTypeNumber)) {
                dataTypes.add(dataTypeNumber);
            }
            String auditNumber = controlVersion.getString("audittrail.number");
            if (StringUtils.isNotEmpty(auditNumber)) {
                auditTrails.add(auditNumber);
            }
        }
        controlVersionMap.put(SysDimensionEnum.Version.getNumber(), versions);
        controlVersionMap.put(SysDimensionEnum.DataType.getNumber(), dataTypes);
        controlVersionMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);
        return controlVersionMap;
    }

    /**
     * Sets the dimension to the single member with the given number, taken from the model cache. A
     * member missing from the model stops processing with a business exception. No range is set
     * here, so the member keeps the range loaded from cache.
     */
    private void setSpecialMember(IModelCacheHelper modelCacheHelper, Dimension dimension, String number, String memberNumber) {
        Member member = Member.loadFormCache(modelCacheHelper.getMember(number, memberNumber));
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度成员信息失败", "ExecuteAnalyseSchemeEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        List<Member> members = Collections.singletonList(member);
        dimension.setMembers(members);
        ExecuteAnalyseUtil.getInstance().cacheMemberInfo(getPageCache(), number, members);
    }

    /**
     * Uses the listed control-version members. When the dimension has no entry, or an empty one,
     * it falls back to all members excluding the root. If the cache returns null for the list, the
     * dimension's members and the cached member info are left as they were.
     */
    private void setControlVersionMember(IModelCacheHelper modelCacheHelper, Dimension dimension, Map<String, List<String>> controlVersions, String number) {
        List<String> members = controlVersions.get(number);
        if (members == null || members.size() == 0) {
            setAllMember(modelCacheHelper, dimension, false);
            return;
        }

        List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMembers(number, members);
        if (memberList == null) {
            return;
        }

        List<Member> memberList_new = new ArrayList<>(16);
        memberList.forEach(e -> memberList_new.add(Member.loadFormCache(e)));
        dimension.setMembers(memberList_new);
        ExecuteAnalyseUtil.getInstance().cacheMemberInfo(getPageCache(), number, memberList_new);
    }

    /**
     * The root member is the one whose number equals the dimension number. A single root member
     * with a range stands for the whole tree: ALL when containSelf is true, otherwise ALL_EXCLUDE.
     * A missing root stops processing with a business exception.
     */
    private void setAllMember(IModelCacheHelper modelCacheHelper, Dimension dimension, boolean containSelf) {
        String number = dimension.getNumber();
        Member member = Member.loadFormCache(modelCacheHelper.getMember(number, number));
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseSchemeEditPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        RangeEnum rangeEnum = RangeEnum.ALL_EXCLUDE;
        if (containSelf) {
            rangeEnum = RangeEnum.ALL;
        }
        member.setRange(rangeEnum.getIndex());
        List<Member> members = Collections.singletonList(member);
        dimension.setMembers(members);
        ExecuteAnalyseUtil.getInstance().cacheMemberInfo(getPageCache(), number, members);
    }

    /**
     * Reads the dataset's dimensions and appends the model's Account dimension at the end. An
     * empty result is returned unchanged, with no Account added, so dealBusModelChange can still
     * detect a dataset without dimensions.
     */
    private List<Dimension> getDimensionByDataSet(Long busModelId) {
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(busModelId);
        if (dimensions.isEmpty()) {
            return dimensions;
        }
        //补充科目维度
        Dimension dimension = DimensionServiceHelper.getDimension(getModelId(), SysDimensionEnum.Account.getNumber());
        dimensions.add(dimension);
        return dimensions;
    }

    /**
     * Writes the layout as Base64 under "schemeDimension". Every change must be re-cached, because
     * getSchemeDimension prefers the field only while it is set.
     */
    private void cacheSchemeDimension(SchemeDimension schemeDimension) {
        //缓存起来
        getPageCache().put("schemeDimension", SerializationUtils.serializeToBase64(schemeDimension));
    }

    /**
     * Returns the field, or restores it from the page cache when it is null. Returns null when
     * neither holds a layout, for example before a dataset is chosen or after
     * removeCurSchemeDimension.
     */
    public SchemeDimension getSchemeDimension() {
        if (schemeDimension == null) {
            String schemeDimensionJson = getPageCache().get("schemeDimension");
            if (StringUtils.isNotEmpty(schemeDimensionJson)) {
                schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(schemeDimensionJson);
            }
        }
        return schemeDimension;
    }

    /**
     * Fills the panels in the order page, row, column, then shows the filled controls and rebuilds
     * the grid. The order matters for custom keys: each call continues numbering after the highest
     * key written by the previous one. Example: page custom dimensions A and B get custom1 and
     * custom2, so a row custom dimension C gets custom3.
     */
    private void initDimInfos(SchemeDimension schemeDimension) {
        List<String> visibleDims = new ArrayList<>(16);
        initDimPanelData(schemeDimension.getPageDimensions(), visibleDims, "page");
        initDimPanelData(schemeDimension.getRowDimensions(), visibleDims, "row");
        initDimPanelData(schemeDimension.getColDimensions(), visibleDims, "col");

        //展示数据
        getView().setVisible(true, visibleDims.toArray(new String[0]));

        //更新表格列
        updateGridColumns(schemeDimension);
    }

    /**
     * Maps each dimension to its text control and fills the control's text. A system dimension
     * uses the panel prefix plus its lowercased number. A custom dimension takes the next free
     * "customN" key and records customN to dimension number in "customKeyMap". That map is
     * rewritten only when an entry changed.
     */
    private void initDimPanelData(List<Dimension> dimensions, List<String> visibleDims, String panelKey) {
        Map<String, String> customKeyMap = getCustomKeyMap();
        int customIndex = getMaxIndex(customKeyMap);
        boolean needUpdateKeyMap = false;
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            String controlKey = null;
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            if (dimensionEnum != null) {
                controlKey = panelKey + "_" + number.toLowerCase();
            } else {
                //自定义维度使用新的排序
                String customKey = "custom" + (++customIndex);
                controlKey = panelKey + "_" + customKey;

                String dimNum = customKeyMap.get(customKey);
                if (!number.equals(dimNum)) {
                    customKeyMap.put(customKey, number);
                    needUpdateKeyMap = true;
                }
            }
            visibleDims.add(controlKey);
            setDimMemberValue(dimension, controlKey);
        }
        if (needUpdateKeyMap) {
            getPageCache().put("customKeyMap", SerializationUtils.toJsonString(customKeyMap));
        }
    }

    /**
     * Returns the highest N among the "customN" keys, or 0 for an empty map. Example: keys custom1
     * and custom3 give 3, so the next custom dimension becomes custom4.
     */
    private int getMaxIndex(Map<String, String> customKeyMap) {
        if (customKeyMap.size() == 0) {
            return 0;
        }
        int index = 0;
        for (String customKey : customKeyMap.keySet()) {
            String indexStr = customKey.replace("custom", "");
            index = Math.max(index, Integer.parseInt(indexStr));
        }
        return index;
    }

    /**
     * Shows the selection as "name_rangeName" entries joined by ";". Example: two members A and B
     * show as "A_<range of A>;B_<range of B>". An empty member list writes an empty string, which
     * updateDimensionMembers later treats as "no members".
     */
    private void setDimMemberValue(Dimension dimension, String controlKey) {
        List<Member> allMembers = dimension.getMembers();
        List<String> showMembers = allMembers.stream().map(e -> e.getName() + "_" + RangeEnum.getRangeByVal(e.getRange()).getName())
                .collect(Collectors.toList());
        this.getModel().setValue(controlKey, String.join(";", showMembers));
    }

    /**
     * Reads the customN-to-number map from page-cache JSON, or returns a new empty map when
     * nothing is cached yet.
     */
    private Map<String, String> getCustomKeyMap() {
        String customKeyMap = getPageCache().get("customKeyMap");
        if (StringUtils.isEmpty(customKeyMap)) {
            return new HashMap<>(16);
        }
        return SerializationUtils.fromJsonString(customKeyMap, Map.class);
    }

    /**
     * Lists every possible dimension control key across the three panels. Only the page panel
     * includes the page-only dimensions.
     */
    private List<String> getAllDims() {
        List<String> allDims = new ArrayList<>(16);
        allDims.addAll(getDimKeys("page", true));
        allDims.addAll(getDimKeys("row", false));
        allDims.addAll(getDimKeys("col", false));
        return allDims;
    }

    /**
     * Builds keys of the form panelKey + "_" + dimension key. Page-only keys are prepended only
     * when isPage is true.
     */
    private List<String> getDimKeys(String panelKey, boolean isPage) {
        List<String> dimKeys = new ArrayList<>(16);
        if (isPage) {
            pageDim.forEach(e -> dimKeys.add(panelKey + "_" + e));
        }
        commonDim.forEach(e -> dimKeys.add(panelKey + "_" + e));
        return dimKeys;
    }

    /**
     * A null argument means "use the cached layout"; the column-settings callback relies on this.
     * The entry is rebuilt from scratch and pushed to the view under "entryentity".
     */
    private void updateGridColumns(SchemeDimension schemeDimension) {
        if (schemeDimension == null) {
            schemeDimension = getSchemeDimension();
        }

        List<SchemeColSetting> schemeColSettings = getSchemeColSettings();
        EntryAp entryAp = createEntryAp(schemeDimension, schemeColSettings);
        ExecuteAnalyseUtil.getInstance().updateGridColumns(entryAp, getView(), "entryentity");
    }

    /**
     * Makes the three panels accept drops and makes their current child controls draggable. The
     * drop handling is in customEvent.
     */
    private void setControlDraggable() {
        getControl("pagepanel").setDroppable(true);
        getControl("rowpanel").setDroppable(true);
        getControl("colpanel").setDroppable(true);

        ((Container) getControl("pagepanel")).getItems().forEach((item) -> {
            item.setDraggable(true);
        });
        ((Container) getControl("rowpanel")).getItems().forEach((item) -> {
            item.setDraggable(true);
        });
        ((Container) getControl("colpanel")).getItems().forEach((item) -> {
            item.setDraggable(true);
        });
    }

    /**
     * 处理保存、预览
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Before any toolbar action except btn_close, checks that a stored scheme still exists. If
        // it was deleted, a tip page is opened instead of saving or previewing.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (checkSchemeNotExist(itemKey)) {
            openTipPage();
            return;
        }

        if ("btn_save".equals(itemKey)) {
            saveScheme();
        } else if ("btn_view".equals(itemKey)) {
            //预览
            viewReportPage();
        }
    }

    /**
     * Opens the report for the saved scheme. It requires a non-zero id with no unsaved changes,
     * and the scheme must be enabled. Pending new dimensions are persisted first through
     * autoSaveScheme. The report form id gets "_nbg" appended in the newer application type, and
     * the form opens in a new main tab.
     */
    private void viewReportPage() {
        DynamicObject curScheme = getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isNew") != null) {
            getView().showTipNotification(ResManager.loadKDString("请先保存方案", "ExecuteAnalyseSchemeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        boolean enable = curScheme.getBoolean("status");
        if (!enable) {
            getView().showTipNotification(ResManager.loadKDString("仅能查看启用方案下的报表", "ExecuteAnalyseSchemeEditPlugin_33", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long modelId = getModelId();
        long schemeId = curScheme.getLong("id");
        autoSaveScheme(schemeId);

        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_execanalysereport";
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("model", modelId);
        long bizModel = curScheme.getLong("bizmodel.id");
        // A scheme saved by saveScheme holds its bizmodel as a plain id rather than a referenced
        // object. When "bizmodel.id" reads 0, the field itself is read as the id.
        if (bizModel == 0) {
            bizModel = curScheme.getLong("bizmodel");
        }
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            formShowParameter.setCustomParam("newEbForm", "true");
            formId += "_nbg";
        }

        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("dataset", bizModel);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openReport"));
        getView().showForm(formShowParameter);
    }

    /**
     * 存在新增维度时自动保存方案维度
     *
     * @param schemeId
     */
    private void autoSaveScheme(long schemeId) {
        // Runs only when addNewCustomDim has flagged the layout as grown. It reloads the stored
        // scheme, syncs cleared members, writes the layout to memberjson, saves, and rewrites the
        // member quotes. The flag is cleared afterwards so the next preview does not save again.
        if (getPageCache().get("needAutoSave") == null) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "eb_execschemeentity");
        SchemeDimension schemeDimension = getSchemeDimension();
        updateSchemeDimension(schemeDimension);
        cacheSchemeDimension(schemeDimension);

        scheme.set("memberjson", SerializationUtils.serializeToBase64(schemeDimension));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        updateQuote(scheme, schemeDimension);

        getPageCache().remove("needAutoSave");
    }

    /**
     * 保存方案
     */
    private void saveScheme() {
        // Saves the form as a scheme record. Validation failures return without saving, with the
        // message already shown by checkBeforeSave.
        String name = this.getModel().getValue("name").toString();
        String number = this.getModel().getValue("number").toString();

        if (checkBeforeSave(number, name)) {
            return;
        }

        DynamicObject curScheme = getCurScheme();
        // A save-as copy gets a new record with a fresh global id, so the source scheme stays
        // untouched. A brand-new scheme is created the same way. Both are marked not preset, with
        // the current user as creator.
        if (curScheme == null || getPageCache().get("isOtherSave") != null) {
            curScheme = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
            curScheme.set("id", DB.genGlobalLongId());
            curScheme.set("ispreset", false);
            curScheme.set("creater", getUserId());
            curScheme.set("creater_id", getUserId());
        }

        curScheme.set("name", name);
        curScheme.set("number", number);

        Long modelId = getModelId();
        curScheme.set("model", modelId);
        curScheme.set("bizmodel", ((DynamicObject) this.getModel().getValue("dataset")).getLong("id"));
        curScheme.set("type", this.getModel().getValue("type"));
        curScheme.set("status", this.getModel().getValue("status"));
        curScheme.set("desc", this.getModel().getValue("desc"));

        SchemeDimension schemeDimension = getSchemeDimension();
        // Syncing before serialization makes any dimension whose control text was cleared store an
        // empty member list rather than its previous members.
        updateSchemeDimension(schemeDimension);
        cacheSchemeDimension(schemeDimension);
        curScheme.set("memberjson", SerializationUtils.serializeToBase64(schemeDimension));

        Long userId = getUserId();
        curScheme.set("modifier", userId);
        curScheme.set("modifier_id", userId);

        SaveServiceHelper.save(new DynamicObject[]{curScheme});

        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExecuteAnalyseSchemeEditPlugin_6", "epm-eb-formplugin", new Object[0]));

        afterSave(curScheme, schemeDimension, modelId);
    }

    /**
     * The order matters: the cache is updated and flags are cleared first, then fields are locked.
     * The quotes are written last, from the layout that was just saved.
     */
    private void afterSave(DynamicObject curScheme, SchemeDimension schemeDimension, Long modelId) {
        updateCache(curScheme, modelId);
        setControlEnable();

        //插入引用关系
        updateQuote(curScheme, schemeDimension);
    }

    /**
     * Replaces the member-quote records of this scheme: all existing ones are deleted, then one
     * record is inserted per non-root member across the three panels. A zero id aborts before
     * anything is deleted. The save call is skipped when no member qualifies.
     */
    private void updateQuote(DynamicObject curScheme, SchemeDimension schemeDimension) {
        long schemeId = curScheme.getLong("id");
        if (schemeId == 0) {
            throw new KDBizException(ResManager.loadKDString("方案主键获取失败，请检查", "ExecuteAnalyseSchemeEditPlugin_7", "epm-eb-formplugin", new Object[0]));
        }

        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.ExecAnalyseScheme.getType(),
                Sets.newHashSet(schemeId)});
        //插入成员引用表,分别从行列页面维度中获取成员信息
        List<MemberQuoteDao> quotes = new LinkedList<>();
        quotes.addAll(getQuotes(schemeDimension.getPageDimensions(), schemeId));
        quotes.addAll(getQuotes(schemeDimension.getRowDimensions(), schemeId));
        quotes.addAll(getQuotes(schemeDimension.getColDimensions(), schemeId));

        if (quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * Builds one quote per chosen member. Dimensions without members are skipped, and the root
     * member (whose number equals the dimension number) is skipped because it stands for a range
     * rather than a concrete dependency. Example: entity members [root with ALL_EXCLUDE, E01]
     * yield one quote, for E01.
     */
    private List<MemberQuoteDao> getQuotes(List<Dimension> dimensions, long schemeId) {
        List<MemberQuoteDao> quotes = new ArrayList<>(16);

        Long modelId = getModelId();
        Long datasetId = (Long) this.getValue("dataset", "id");//datasetId
        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            List<Member> members = dimension.getMembers();
            if (members == null || members.size() == 0) {
                continue;
            }
            String dimensionNumber = dimension.getNumber();
            for (Member member : members) {
                //取除了自己之外的的成员设置为依赖
                if (member.getNumber().equals(dimensionNumber)) {
                    continue;
                }
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, member.getId(), MemberQuoteResourceEnum.ExecAnalyseScheme, schemeId));
            }
        }
        return quotes;
    }

    /**
     * Makes the saved record the current scheme and compares its model with the one the page was
     * opened with. "changeModel" is set when they differ, so beforeClosed returns the new model id
     * to the parent. "isNew" is cleared. A save-as copy then gets its column settings saved and
     * "isOtherSave" removed, so later saves update this same record.
     */
    private void updateCache(DynamicObject curScheme, Long modelId) {
        cacheCurScheme(curScheme);

        //如果切换了体系，关闭时需要通知父页面
        if (!modelId.equals(getModelByFormShow())) {
            getPageCache().put("changeModel", "true");
        } else {
            getPageCache().remove("changeModel");
        }

        getPageCache().remove("isNew");

        //另存的方案需要保存列设置数据
        if (getPageCache().get("isOtherSave") != null) {
            saveSchemeSettings(curScheme.getLong("id"));
            getPageCache().remove("isOtherSave");
        }
        getPageCache().remove("needAutoSave");
    }

    /**
     * After the first save, number, model and dataset are fixed for the life of the scheme.
     */
    private void setControlEnable() {
        //设置字段不再可编辑
        getView().setEnable(false, "number");
        getView().setEnable(false, "model");
        getView().setEnable(false, "dataset");
    }

    /**
     * Copies the column settings passed by the opener onto the new scheme id. Settings whose
     * scheme id is 0 are left unchanged. Each other setting gets the new scheme id, a fresh id and
     * the new flag. A formula setting also has its old id text replaced by the new id inside its
     * number. Example: old id 100 and new id 555 turn every "100" in the number into "555".
     */
    private void saveSchemeSettings(Long schemeId) {
        //保存自定义列数据
        List<SchemeColSetting> schemeSettings = getSchemeSettingFromParam();
        if (schemeSettings.size() == 0) {
            return;
        }

        // One id is generated per setting, skipped ones included. The index advances only for
        // processed settings, so it can never run past the array.
        long[] pkIds = DB.genGlobalLongIds(schemeSettings.size());
        int index = 0;
        for (SchemeColSetting schemeSetting : schemeSettings) {
            Long settingSchemeId = schemeSetting.getSchemeId();
            //方案id为0的列设置不处理
            if (settingSchemeId == 0) {
                continue;
            }

            schemeSetting.setSchemeId(schemeId);

            long pkId = pkIds[index++];
            SchemeColType colType = schemeSetting.getColType();
            if (SchemeColType.FORMULA == colType) {
                //重置公式
                String settingNumber = schemeSetting.getNumber();
                schemeSetting.setNumber(settingNumber.replace(String.valueOf(schemeSetting.getId()), String.valueOf(pkId)));
            }
            schemeSetting.setId(pkId);
            schemeSetting.setNew(true);
        }
        List<DynamicObject> dynamicObjects = ExecuteAnalyseUtil.getInstance().convertSchemeSettingToDyn(schemeSettings);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    /**
     * Syncs all three panels in turn, checking each dimension's control text for the panel that
     * currently holds it.
     */
    private void updateSchemeDimension(SchemeDimension schemeDimension) {
        updateDimensionMembers(schemeDimension.getPageDimensions(), "page");
        updateDimensionMembers(schemeDimension.getRowDimensions(), "row");
        updateDimensionMembers(schemeDimension.getColDimensions(), "col");
    }

    /**
     * For each dimension, finds its control and, if the control text is empty, sets an empty
     * member list and caches it. A non-empty text leaves the members set by the picker callback
     * untouched.
     */
    private void updateDimensionMembers(List<Dimension> dimensions, String panel) {
        Map<String, String> customKeyMap = getCustomKeyMap();
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            String fieldKey = null;
            if (dimensionEnum != null) {
                fieldKey = panel + "_" + number.toLowerCase();
            } else {
                String customKey = getCustomKey(customKeyMap, number);
                if (customKey == null) {
                    throw new KDBizException(ResManager.loadKDString("获取自定义维度映射失败", "ExecuteAnalyseSchemeEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
                fieldKey = panel + "_" + customKey;
            }
            Object memberInfo = getModel().getValue(fieldKey);
            if (memberInfo == null || StringUtils.isEmpty(memberInfo.toString())) {
                List<Member> members = new ArrayList<>(16);
                dimension.setMembers(members);
                ExecuteAnalyseUtil.getInstance().cacheMemberInfo(getPageCache(), number, members);
            }
        }
    }

    /**
     * Reverse lookup in the customN-to-number map. When no entry matches, the dimension number
     * itself is returned as the key.
     */
    private String getCustomKey(Map<String, String> customKeyMap, String number) {
        for (Map.Entry<String, String> entry : customKeyMap.entrySet()) {
            String value = entry.getValue();
            if (number.equals(value)) {
                return entry.getKey();
            }
        }
        return number;
    }

    /**
     * Keeps the field and the page cache in step, so a later request restores the same scheme
     * without reloading it.
     */
    private void cacheCurScheme(DynamicObject scheme) {
        this.curScheme = scheme;
        getPageCache().put("curScheme", SerializationUtils.serializeToBase64(curScheme));
    }

    /**
     * Returns true when saving must stop, after showing why. The checks are: the number rule, a
     * blank or whitespace-only name, no layout (no dataset chosen yet), no row dimension, no
     * column dimension, and a duplicate number within the same model.
     */
    private boolean checkBeforeSave(String number, String name) {
        String result = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(result)) {
            getView().showTipNotification(result);
            return true;
        }

        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
            getView().showTipNotification(ResManager.loadKDString("保存失败，名称不能为纯空格。", "ExecuteAnalyseSchemeEditPlugin_32", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        SchemeDimension schemeDimension = getSchemeDimension();
        if (schemeDimension == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据集", "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();

        if (rowDimensions.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，请设置行维度", "ExecuteAnalyseSchemeEditPlugin_9", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        if (colDimensions.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，请设置列维度", "ExecuteAnalyseSchemeEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject curScheme = getCurScheme();
        // When editing, the scheme's own row is excluded so that it does not clash with itself in
        // the uniqueness check of number within the model; a save-as copy is a new scheme.
        if (curScheme != null && curScheme.get("id") != null && getPageCache().get("isOtherSave") == null) {
            qFilter.and("id", "!=", curScheme.getLong("id"));
        }
        qFilter.and("number", "=", number);
        if (QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{qFilter})) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败，存在相同编码方案", "ExecuteAnalyseSchemeEditPlugin_11", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 处理点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Opens the member range picker for a clicked dimension control. A stored scheme (not a
        // save-as copy) that has been shared cannot have its dimensions changed. The control key
        // becomes the callback id, so closedCallBack can match it against getAllDims. Permission
        // checks are on, and account members are restricted to the current dataset.
        super.click(evt);
        if (checkSchemeNotExist(null)) {
            openTipPage();
            return;
        }
        DynamicObject curScheme = getCurScheme();
        if (curScheme != null && curScheme.getLong("id") != 0 && getPageCache().get("isOtherSave") == null) {
            long schemeId = curScheme.getLong("id");
            //存在方案分享，不允许编辑方案
            if (ReportShareHelper.checkSingleEnjoyed(schemeId)) {
                throw new KDBizException(ResManager.loadKDString("该方案已被分享，不允许修改维度设置", "ExecuteAnalyseSchemeEditPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
        }
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Dimension dimension = getDimension(key);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        Object dataset = getModel().getValue("dataset");
        // Without a selected dataset there is no business model to choose members from, so the
        // click is ignored.
        if (!(dataset instanceof DynamicObject)) {
            return;
        }

        //打开成员选择框
        String number = dimension.getNumber();

        long datasetId = ((DynamicObject) dataset).getLong("id");
        Long bizModelId = getBizModelId(datasetId);
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, number);
        Long modelId = getModelId();

        RangeF7Param param = new RangeF7Param();
        param.setEnableView(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        param.setSign(number);
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            //科目需要按数据集过滤
            param.setqFilters(Collections.singletonList(new QFilter("dataset", "=", datasetId)));
        }
        CustomF7utils.openCustomF7Range(modelId, number, viewId, getView(), param);
    }

    /**
     * Splits a control key such as "row_custom3" into the panel ("rowpanel") and the dimension
     * key, then resolves "custom3" through the custom key map to the dimension number.
     */
    private Dimension getDimension(String key) {
        String[] split = key.split("_");
        SchemeDimension schemeDimension = getSchemeDimension();
        List<Dimension> dimensionList = getDimensionList(schemeDimension, getPanelKey(split[0]));
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        return getDimension(dimensionList, getCustomKeyMap(), split[1]);
    }

    /**
     * Handles a dimension dropped onto another panel. The message gives the target panel key and a
     * source control key such as "page_custom1". A drop onto the panel the control already sits in
     * is ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("drop".equals(e.getEventName())) {
            String eventArgs = e.getEventArgs();
            String[] msg = DiffAnalyzeHelper.translateMessage(eventArgs);
            String target = msg[0];//pageOrColOrRow_panel  target
            String source = msg[1];//page_custom1  source
            if (StringUtils.isEmpty(source)) {
                return;
            }
            String[] split = source.split("_");
            if (split.length != 2) {
                return;
            }
            String panelKey = getPanelKey(split[0]);
            if (target.equals(panelKey)) {
                return;
            }
            String dimControlKey = split[1];

            //页面维专用的维度不允许拖出页面维
            if (pageDim.contains(dimControlKey)) {
                if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId())) {
                    getView().showTipNotification(ResManager.loadKDString("数据类型、版本、线索、变动类型、度量、币别只能在页面维", "ExecuteAnalyseSchemeEditPlugin_31", "epm-eb-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("数据类型、版本、线索、变动类型、度量、币别、往来组织只能在页面维", "ExecuteAnalyseSchemeEditPlugin_15", "epm-eb-formplugin", new Object[0]));
                }
                return;
            }

            SchemeDimension schemeDimension = getSchemeDimension();

            if ("rowpanel".equals(target)) {
                List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
                // The count is checked before adding, so five row dimensions already present block
                // a sixth, and one column dimension blocks a second.
                if (rowDimensions.size() >= 5) {
                    getView().showTipNotification(ResManager.loadKDString("行维不能多于5个", "ExecuteAnalyseSchemeEditPlugin_16", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } else if ("colpanel".equals(target)) {
                List<Dimension> colDimensions = schemeDimension.getColDimensions();
                if (colDimensions.size() >= 1) {
                    getView().showTipNotification(ResManager.loadKDString("列维不能多于1个", "ExecuteAnalyseSchemeEditPlugin_17", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }

            //存在过滤方案，需要提示
            DynamicObject curScheme = getCurScheme();
            // For a stored scheme, sharing blocks the move. When report filter schemes exist for
            // this scheme, the user must confirm first. The move is encoded into the callback id,
            // for example "clearFilterpagepanel_entity_rowpanel", which confirmCallBack splits
            // back into its three parts.
            if (curScheme != null && curScheme.getLong("id") != 0 && getPageCache().get("isOtherSave") == null) {
                long schemeId = curScheme.getLong("id");
                //存在方案分享，不允许编辑方案
                if (ReportShareHelper.checkSingleEnjoyed(schemeId)) {
                    throw new KDBizException(ResManager.loadKDString("该方案已被分享，不允许修改维度设置", "ExecuteAnalyseSchemeEditPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                FilterModel filterModel = new FilterModel();
                filterModel.setFormId("eb_execanalysereport");
                List<FilterScheme> filterSchemes = filterModel.getSchemeList();
                ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
                List<FilterScheme> curFilterSchemes = instance.filterSchemeByPkId(filterSchemes, schemeId);
                if (curFilterSchemes.size() == 0) {
                    changeDimAndUpdate(schemeDimension, panelKey, dimControlKey, target);
                } else {
                    String callBackId = "clearFilter" + panelKey + "_" + dimControlKey + "_" + target;
                    getView().showConfirm(ResManager.loadKDString("更改维度设置将会重置报表过滤方案，是否继续？", "ExecuteAnalyseSchemeEditPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
                }
            } else {
                changeDimAndUpdate(schemeDimension, panelKey, dimControlKey, target);
            }
        }
    }

    /**
     * Moves a dimension between panels. The control suffix is kept, so "page_custom2" becomes
     * "row_custom2" and the custom key map stays valid. Any stored column order is dropped because
     * the set of row dimensions has changed. The result is then cached and the grid rebuilt.
     */
    private void changeDimAndUpdate(SchemeDimension schemeDimension, String panelKey, String dimControlKey, String target) {
        //执行拖拽，更新pageCache中的数据
        Map<String, String> customKeyMap = getCustomKeyMap();
        Dimension dimension = removePanelControl(schemeDimension, panelKey, customKeyMap, dimControlKey);
        addNewPanelControl(schemeDimension, target, dimension, dimControlKey);

        //清除之前的排序
        clearDimOrders(schemeDimension);

        //缓存方案维度
        cacheSchemeDimension(schemeDimension);
        //处理表格列
        updateGridColumns(schemeDimension);
    }

    /**
     * Removes the dimension from the source panel's list, then hides and blanks its source control
     * so no stale text is read by updateDimensionMembers.
     */
    private Dimension removePanelControl(SchemeDimension schemeDimension, String panelKey, Map<String, String> customKeyMap, String dimControlKey) {
        List<Dimension> dimensionList = getDimensionList(schemeDimension, panelKey);
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度列表信息失败", "ExecuteAnalyseSchemeEditPlugin_20", "epm-eb-formplugin", new Object[0]));
        }
        Dimension dimension = getDimension(dimensionList, customKeyMap, dimControlKey);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        dimensionList.remove(dimension);

        String controlKey = getControlPreKey(panelKey) + "_" + dimControlKey;
        getView().setVisible(false, controlKey);
        getModel().setValue(controlKey, "");

        return dimension;
    }

    /**
     * System dimensions are matched to their enum ignoring case, because control keys are
     * lowercase. Other keys must be in the custom map, otherwise an exception is thrown. Returns
     * null when the resolved number is not in the given panel's list.
     */
    private Dimension getDimension(List<Dimension> dimensionList, Map<String, String> customKeyMap, String dimControlKey) {
        String dimKey = null;
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimControlKey);
        if (dimensionEnum == null) {
            dimKey = customKeyMap.get(dimControlKey);
            if (StringUtils.isEmpty(dimKey)) {
                throw new KDBizException(ResManager.loadKDString("获取维度编码失败", "ExecuteAnalyseSchemeEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            dimKey = dimensionEnum.getNumber();
        }
        Dimension retDimension = null;
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            if (number.equals(dimKey)) {
                retDimension = dimension;
                break;
            }
        }
        return retDimension;
    }

    /**
     * Maps a panel key to the live list inside the layout, so adding or removing in the result
     * changes the layout. An empty or unknown key gives null.
     */
    private List<Dimension> getDimensionList(SchemeDimension schemeDimension, String panelKey) {
        if (StringUtils.isEmpty(panelKey)) {
            return null;
        }
        List<Dimension> dimensionList = null;
        switch (panelKey) {
            case "pagepanel":
                dimensionList = schemeDimension.getPageDimensions();
                break;
            case "rowpanel":
                dimensionList = schemeDimension.getRowDimensions();
                break;
            case "colpanel":
                dimensionList = schemeDimension.getColDimensions();
                break;
            default:
                break;

        }
        return dimensionList;
    }


    /**
     * Appends the dimension to the target panel, shows the matching control there and fills it
     * with the dimension's current members.
     */
    private void addNewPanelControl(SchemeDimension schemeDimension, String panelKey, Dimension dimension, String dimControlKey) {
        List<Dimension> dimensionList = getDimensionList(schemeDimension, panelKey);
        if (dimensionList == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度列表信息失败", "ExecuteAnalyseSchemeEditPlugin_20", "epm-eb-formplugin", new Object[0]));
        }

        dimensionList.add(dimension);

        String controlKey = getControlPreKey(panelKey) + "_" + dimControlKey;
        getView().setVisible(true, controlKey);
        setDimMemberValue(dimension, controlKey);
    }

    /**
     * Converts a control prefix ("page", "row", "col") to its panel key. Anything else gives null.
     */
    private String getPanelKey(String controlPreKey) {
        if (controlPreKey == null) {
            return null;
        }
        String panelKey = null;
        switch (controlPreKey) {
            case "page":
                panelKey = "pagepanel";
                break;
            case "row":
                panelKey = "rowpanel";
                break;
            case "col":
                panelKey = "colpanel";
                break;
            default:
                break;
        }
        return panelKey;
    }

    /**
     * Reverse of getPanelKey. Unknown panel keys give null.
     */
    private String getControlPreKey(String panelKey) {
        if (panelKey == null) {
            return null;
        }
        String controlPreKey = null;
        switch (panelKey) {
            case "pagepanel":
                controlPreKey = "page";
                break;
            case "rowpanel":
                controlPreKey = "row";
                break;
            case "colpanel":
                controlPreKey = "col";
                break;
            default:
                break;
        }
        return controlPreKey;
    }

    @Override
    public Long getModelId() {
        Object model = this.getModel().getValue("model");
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        return 0L;
    }

    /**
     * 处理向导选择项变化，变动数据
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if ("dataset".equals(name)) {
            //清除界面所有维度信息
            setAllDimUnVisible();
            // A new dataset rebuilds the default layout and drops "customKeyMap", so custom keys
            // are renumbered from custom1. Clearing the dataset removes the layout and resets the
            // grid to an empty entry.
            if (newValue instanceof DynamicObject) {
                //需要切换业务模型，将原维度信息置空，重新设置默认值
                boolean success = dealBusModelChange(((DynamicObject) newValue).getLong("id"));
                if (!success) {
                    return;
                }

                SchemeDimension schemeDimension = getSchemeDimension();

                //需要将维度信息更新到pagecache中
                cacheSchemeDimension(schemeDimension);
                getPageCache().remove("customKeyMap");

                //更新界面维度信息
                initDimInfos(schemeDimension);
            } else {
                //清空缓存
                removeCurSchemeDimension();

                EntryAp entryAp = new EntryAp();
                entryAp.setKey("entryentity");
                entryAp.setPageRow(10000);
                ExecuteAnalyseUtil.getInstance().updateGridColumns(entryAp, getView(), "entryentity");
            }
        } else if ("model".equals(name)) {
            // In the classic type, changing the model clears the dataset, which triggers the
            // dataset branch above. In the newer type the model's first dataset is forced, and a
            // model without one throws.
            if (!NewEbAppUtil.isNewEbApp(getView()) && !NewEbAppUtil.isNewEbModel(getModelId())) {
                //经典管报置空数据集
                this.getModel().setValue("dataset", null);
                getView().setVisible(true, "dataset");
            } else {
                //新管报选择模型后，只能选择第一条数据集，并且不可编辑数据集字段
                if (newValue instanceof DynamicObject) {
                    List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(((DynamicObject) newValue).getLong("id"));
                    if (datasets.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("未查询到数据集信息", "ExecuteAnalyseSchemeEditPlugin_24", "epm-eb-formplugin", new Object[0]));
                    }
                    this.getModel().setValue("dataset", datasets.get(0).getId());
                } else {
                    this.getModel().setValue("dataset", null);
                }
                getView().setVisible(false, "dataset");
            }
        }

        // Any property change marks the page as unsaved. beforeClosed then asks for confirmation,
        // and preview and column settings demand a save first.
        getPageCache().put("isNew", "true");
    }

    private void removeCurSchemeDimension() {
        schemeDimension = null;
        getPageCache().remove("schemeDimension");
    }

    /**
     * Narrows the selector lists. Datasets are limited to the selected model and require a model
     * first. When that model is the one passed in, datasets are also limited to the passed
     * business model. Models are limited to those the user may access in the resolved application.
     */
    private void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        if ("dataset".equals(name)) {
            //按已选体系过滤数据集
            Long modelId = getModelId();
            if (modelId == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ExecuteAnalyseSchemeEditPlugin_25", "epm-eb-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            qs.add(new QFilter("model", "=", modelId));

            //体系与传入体系一致时，按传入的业务模型过滤
            Object bizModel = getView().getFormShowParameter().getCustomParam("bizModel");
            Long bizModelId = ConvertUtils.toLong(bizModel);
            if (bizModelId != 0 && modelId.equals(getModelByFormShow())) {
                qs.add(new QFilter("businessmodel", "=", bizModelId));
            }
        } else if ("model".equals(name)) {
            IFormView parentView = getView().getParentView();
            addSpecialParam(showP);
            String entityId = parentView.getEntityId();
            ApplicationTypeEnum application;

            if (existSpecialParam()) {
                application = ModelUtil.queryApp(parentView);
            } else {
                String curBizAppIndex = ExecuteAnalyseUtil.getInstance().getCurBizAppIndex(getView());
                showP.setCustomParam("special_appId", curBizAppIndex);
                application = ApplicationTypeEnum.getEnumByIndex(curBizAppIndex);
            }
            //按应用及用户权限过滤体系
            Set<Long> ids = ModelUtil.getModelIdsWithPerm(entityId, application);
            qs.add(new QFilter("id", "in", ids));
        }
        event.setFormShowParameter(showP);
    }

    /**
     * Reads the "model" parameter the page was opened with, accepting a Long or a numeric String;
     * any other value gives 0.
     */
    private Long getModelByFormShow() {
        Object model = getView().getFormShowParameter().getCustomParam("model");
        if (model instanceof Long) {
            return ConvertUtils.toLong(model);
        } else if (model instanceof String) {
            return Long.parseLong(model.toString());
        }
        return 0L;
    }

    /**
     * 成员选择框关闭回调事件
     *
     * @param closedCallBackEvent 回调对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //处理维度信息
        String actionId = closedCallBackEvent.getActionId();
        // Member picker results: a collection replaces the dimension's members, and an empty
        // collection clears them. Any other return value, such as a cancelled picker, changes
        // nothing. The control text, the cached layout and the per-dimension member cache are then
        // updated together.
        if (getAllDims().contains(actionId)) {
            Dimension dimension = getDimension(actionId);

            if (dimension == null) {
                throw new KDBizException(ResManager.loadKDString("获取维度信息失败", "ExecuteAnalyseSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            }

            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof DynamicObjectCollection) {
                DynamicObjectCollection retData = (DynamicObjectCollection) returnData;
                if (retData.size() == 0) {
                    //未选择成员时置为空
                    dimension.setMembers(new ArrayList<>(16));
                } else {
                    List<Member> members = new ArrayList<>(16);
                    retData.forEach(e -> {
                        Member member = Member.loadFromDynamicObject(e);
                        updateMemberInfo(member, e);
                        members.add(member);
                    });
                    dimension.setMembers(members);
                }

                //更新为方案维度
                setDimMemberValue(dimension, actionId);
                cacheSchemeDimension(getSchemeDimension());
                ExecuteAnalyseUtil.getInstance().cacheMemberInfo(getPageCache(), dimension.getNumber(), dimension.getMembers());
            }
        } else if ("openColSetting".equals(actionId)) {
            //如果重设了列设置，需要将列重新加载一下
            updateGridColumns(null);
        } else if ("closeTip".equals(actionId)) {
            // "isNew" is removed first so that beforeClosed does not block the close with its
            // unsaved-changes prompt.
            getPageCache().remove("isNew");
            getView().close();
        } else if ("openDimOrder".equals(actionId)) {
            //更新维度排序
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            // The order dialog returns a JSON list of dimension numbers. A plain SchemeDimension
            // is wrapped in a SchemeOrderDimension so the order can be attached before the grid is
            // rebuilt and cached.
            List<String> dimOrders = SerializationUtils.fromJsonString(returnData.toString(), ArrayList.class);
            SchemeDimension schemeDimension = getSchemeDimension();
            if (!(schemeDimension instanceof SchemeOrderDimension)) {
                schemeDimension = new SchemeOrderDimension(schemeDimension);
            }
            schemeDimension.setDimColOrder(dimOrders);

            updateGridColumns(schemeDimension);
            cacheSchemeDimension(schemeDimension);
        }
    }

    /**
     * Completes a member from the picker row: the id from "mid", the level from the number of
     * "!"-separated parts of the long number (for example "A!B!C" gives 3), and the range from
     * "scope".
     */
    private void updateMemberInfo(Member member, DynamicObject memberDyn) {
        String mid = memberDyn.getString("mid");
        member.setId(ConvertUtils.toLong(mid));

        String longNumber = memberDyn.getString("longnumber");
        String[] split = longNumber.split("!");
        //层级从1开始
        member.setLevel(split.length);

        int scope = memberDyn.getInt("scope");
        member.setRange(scope);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (checkSchemeNotExist(null)) {
            openTipPage();
            args.setCancel(true);
            return;
        }

        FormOperate formOperate = (FormOperate) args.getSource();
        if ("colsetting".equals(formOperate.getOperateKey())) {
            openColSettingPage();
        } else if ("colorder".equals(formOperate.getOperateKey())) {
            openColOrderPage();
        }

    }

    /**
     * Opens the row column order dialog with the current order or, when none is stored, the row
     * dimension numbers in panel order.
     */
    private void openColOrderPage() {
        Object dataset = this.getModel().getValue("dataset");
        if (dataset == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据集", "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimcolorder");
        SchemeDimension schemeDimension = getSchemeDimension();
        formShowParameter.setCustomParam("dimColOrders", SerializationUtils.toJsonString(getDimOrders(schemeDimension)));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openDimOrder"));
        getView().showForm(formShowParameter);
    }

    /**
     * Drops any stored column order. createEntryAp then falls back to the plain row order.
     */
    private void clearDimOrders(SchemeDimension schemeDimension) {
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (dimColOrder != null) {
            schemeDimension.setDimColOrder(null);
        }
    }

    /**
     * Returns the stored order or, when it is missing or empty, a new list of the row dimension
     * numbers in panel order.
     */
    private List<String> getDimOrders(SchemeDimension schemeDimension) {
        List<String> dimColOrder = schemeDimension.getDimColOrder();
        if (dimColOrder == null || dimColOrder.size() == 0) {
            dimColOrder = new ArrayList<>(16);
            List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
            dimColOrder.addAll(rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList()));
        }
        return dimColOrder;
    }

    /**
     * Column settings are stored per scheme id, so the dialog is only offered for a saved scheme
     * with no pending changes and a selected dataset.
     */
    private void openColSettingPage() {
        DynamicObject curScheme = getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isNew") != null) {
            getView().showTipNotification(ResManager.loadKDString("请先保存方案", "ExecuteAnalyseSchemeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Object dataset = this.getModel().getValue("dataset");
        if (dataset == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据集", "ExecuteAnalyseSchemeEditPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execcolsetting");
        formShowParameter.setCustomParam("schemeId", curScheme.getLong("id"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openColSetting"));
        getView().showForm(formShowParameter);
    }

    /**
     * Writes the members of every placed dimension to the per-dimension page cache, panel by
     * panel.
     */
    private void cacheAllMemberInfos(SchemeDimension schemeDimension) {
        cacheDimMemberInfos(schemeDimension.getRowDimensions());
        cacheDimMemberInfos(schemeDimension.getColDimensions());
        cacheDimMemberInfos(schemeDimension.getPageDimensions());
    }

    private void cacheDimMemberInfos(List<Dimension> dimensions) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        dimensions.forEach(e -> {
            instance.cacheMemberInfo(getPageCache(), e.getNumber(), e.getMembers());
        });
    }

    /**
     * 关闭时弹窗确认
     *
     * @param e e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getPageCache().get("changeModel") != null) {
            getView().returnDataToParent(getModelId());
        }

        if (getPageCache().get("isNew") != null) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("分析方案存在修改未保存内容，是否退出？", "ExecuteAnalyseSchemeEditPlugin_29", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = event.getCallBackId();

        if ("closeConfirm".equals(callBackId)) {
            getPageCache().remove("isNew");
            getView().close();
        } else if (callBackId.startsWith("clearFilter")) {
            //先删除之前的过滤方案，更新分享记录，再更新维度数据
            clearAllFilterSchemes();

            String[] split = callBackId.replace("clearFilter", "").split("_");
            if (split.length != 3) {
                return;
            }

            changeDimAndUpdate(getSchemeDimension(), split[0], split[1], split[2]);
        }
    }

    /**
     * Deletes every report filter scheme tied to this scheme id. Errors are collected while the
     * loop continues, and thrown together afterwards. Share records are blanked only when every
     * deletion succeeded.
     */
    private void clearAllFilterSchemes() {
        DynamicObject curScheme = getCurScheme();
        if (curScheme == null) {
            return;
        }
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId("eb_execanalysereport");
        List<FilterScheme> filterSchemes = filterModel.getSchemeList();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        long schemeId = curScheme.getLong("id");
        List<FilterScheme> curFilterSchemes = instance.filterSchemeByPkId(filterSchemes, schemeId);

        StringBuilder errMessage = new StringBuilder();
        curFilterSchemes.forEach(e -> {
            filterModel.deleteScheme(e.getId(), errMessage);
        });
        if (errMessage.length() != 0) {
            throw new KDBizException(errMessage.toString());
        }
        updateShareRecord(schemeId);
    }

    /**
     * Loads the share records whose report id is this scheme id as text and empties their "data"
     * field, so shares do not keep a state built for the old layout.
     */
    private void updateShareRecord(long schemeId) {
        QFilter qf = new QFilter("reportid", "=", String.valueOf(schemeId));
        List<DynamicObject> updateRecords = new ArrayList<>(16);
        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache("eb_reportshare", new QFilter[]{qf});

        if (records.size() == 0) {
            return;
        }

        records.values().forEach(e -> {
            e.set("data", "");
            updateRecords.add(e);
        });

        SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[0]));
    }

    /**
     * Returns true only when a stored scheme (non-zero id, not a save-as copy) is no longer found
     * in the database. btn_close is never blocked, so the user can always leave.
     */
    private boolean checkSchemeNotExist(String itemKey) {
        if ("btn_close".equals(itemKey)) {
            return false;
        }

        DynamicObject curScheme = getCurScheme();
        if (curScheme == null || curScheme.getLong("id") == 0 || getPageCache().get("isOtherSave") != null) {
            return false;
        }
        return !QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{new QFilter("id", "=", curScheme.getLong("id"))});
    }

    /**
     * Shows the "scheme deleted" tip. Its "closeTip" callback closes this page without the
     * unsaved-changes prompt.
     */
    private void openTipPage() {
        String tipInfo = ResManager.loadKDString("该方案已被删除", "ExecuteAnalyseSchemeEditPlugin_30", "epm-eb-formplugin", new Object[0]);
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        ExecuteAnalyseUtil.getInstance().openTipPage(tipInfo, getView(), closeCallBack);
    }
}
