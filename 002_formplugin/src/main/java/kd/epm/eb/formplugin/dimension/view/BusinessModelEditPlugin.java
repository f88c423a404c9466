/*
 * Edits one business model record of a model: a grid that pairs each dimension with a dimension
 * view, plus a list of application scenarios. When the form opens, an existing record is loaded if
 * an id custom param is given; otherwise the grid is seeded with the preset dataset dimensions of
 * the model. The page cache carries the record id, the model id and a JSON list of every dimension
 * number in the model, and the pickers, F7 filters, delete checks and save all read them. Toolbar
 * buttons add rows through a modal dimension picker, delete one row after several reference
 * checks, or validate and save. Saving rebuilds both entries, carries sync status columns across
 * the save with direct SQL, aligns analysis-report parameters and clears member permissions of
 * dimensions whose view changed. The two modal pickers return through closedCallBack, which fills
 * the scenario rows or appends dimension rows.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.DataSetPresetDimEnum;
import kd.epm.eb.common.enums.DimensionViewEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

/**
 * 业务模型编辑器
 */
public class BusinessModelEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys of controls and fields used with getControl, getValue and setValue. VIEW_ENTRY holds
     * one dimension and its view per row. SCENARIO_ENTRY holds the chosen application scenarios,
     * whose names are also joined into the APP_SCENARIOTEXT field.
     */
    private static final String MODEL = "model";
    private static final String TOOLBARAP = "toolbarap";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String APP_SCENARIOTEXT = "appscenariotext";
    private static final String VIEW_ENTRY = "entryentity";
    private static final String SCENARIO_ENTRY = "entryentity1";
    private static final String APPSCENARIOT = "appscenario";
    private static final String DIMENSION = "dimension";
    private static final String VIEW = "view";
    private static final String ADD = "btn_adddim";
    private static final String DEL = "btn_deldim";
    /**
     * Page cache key for the JSON list of all dimension numbers in the model. It is written when
     * the form's data is created and read by openDimSelect and beforeF7Select.
     */
    private static final String NUMBERLIST = "numberlist";
    private static final String CONFIRM = "btn_confirm";

    /**
     * Action ids given to CloseCallBack, so closedCallBack can tell which modal picker has closed.
     */
    private static final String ADD_CLOSECALLBACK = "add_appScenario";
    private static final String SELECT_DIM = "select_dim";


    /**
     * Makes this plugin the F7 listener of the model, dimension and view fields so beforeF7Select
     * can narrow their lists. It also hooks item clicks on both toolbars and the click on the
     * scenario text field, which opens the scenario picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = (BasedataEdit) getView().getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit dimension = (BasedataEdit) getView().getControl(DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit view = (BasedataEdit) getView().getControl(VIEW);
        view.addBeforeF7SelectListener(this);
        this.addItemClickListeners(ADVCONTOOLBARAP,TOOLBARAP);
        TextEdit appscenariotext = this.getControl(APP_SCENARIOTEXT);
        appscenariotext.addClickListener(this);
    }

    /**
     * Without a model custom param, the add, delete and scenario controls are disabled and nothing
     * is loaded. With an id param the stored record is copied into the form. Otherwise the grid is
     * seeded with the preset dataset dimensions that exist in this model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String modelId = (String) getView().getFormShowParameter().getCustomParam("model");
        if (StringUtils.isEmpty(modelId)) {
            getView().setEnable(false, ADD, DEL, "appscenariotext");
            getView().showTipNotification(ResManager.loadKDString("读取体系失败", "BusinessModelEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        List<String> numbers = getAllDimNumber(modelId);
        String id = (String) getView().getFormShowParameter().getCustomParam("id");
        if (StringUtils.isNotEmpty(id)) {
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(id, "eb_businessmodel");
            // If the record is missing, the method returns before the number list and the model
            // are cached, so those cache entries stay unset for the rest of the session.
            if (bizModel == null) {
                getView().showTipNotification(ResManager.loadKDString("数据不存在或已经被删除", "BusinessModelEditPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // From here on, the cached id marks the form as editing. Delete checks, the number
            // uniqueness check and save all branch on it.
            getPageCache().put("id", id);
            setPageValue(bizModel, id);
        } else {
            List<String> presetDims = DataSetPresetDimEnum.getAllNumber();
            Map<String, String> dimMap = queryDimIdByNumber(modelId, presetDims);
            setEntity(dimMap);
        }
        //所有维度编码
        getPageCache().put(NUMBERLIST,SerializationUtils.toJsonString(numbers));

        // The model is both set on the form and cached. getModelId reads the cache first and falls
        // back to this field.
        getModel().setValue(MODEL, modelId);
        getPageCache().put(MODEL, modelId);
    }


    /**
     * 设置表格默认数据
     *
     * @param dimMap
     */
    private void setEntity(Map<String, String> dimMap) {
        // The grid is emptied first, so only the seeded rows remain. Every seeded row has its
        // dimension locked. Only the Entity row gets a default view, looked up by the view number
        // from DimensionViewEnum; the view cell of every other row is locked.
        getModel().deleteEntryData(VIEW_ENTRY);
        if (dimMap.size() == 0) {
            return;
        }
        // rows holds the new row indexes in creation order, and index walks it in step with the
        // map entries.
        int[] rows = getModel().batchCreateNewEntryRow(VIEW_ENTRY, dimMap.size());
        int index = 0;
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            getView().setEnable(false, rows[index], DIMENSION);
            getModel().setValue(DIMENSION, entry.getValue(), rows[index]);
            // For the Entity row, a null id from getViewByNumber leaves the view empty but still
            // editable.
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                DimensionViewEnum viewEnum = DimensionViewEnum.getByDimNumber(SysDimensionEnum.Entity.getNumber());
                if (viewEnum != null) {
                    String id = getViewByNumber(viewEnum.getNumber(), entry.getValue());
                    getModel().setValue(VIEW, id, rows[index]);
                }
            } else {
                getView().setEnable(false, rows[index], VIEW);
            }
            index++;
        }
    }

    /**
     * Returns the id of the view with the given number under one dimension, or null when no view
     * matches. dimId must parse as a long, or Long.parseLong throws.
     */
    private String getViewByNumber(String number, String dimId) {
        QFilter qFilter = new QFilter("number", "=", number);
        QFilter dimQFilter = new QFilter("dimension", "in", Long.parseLong(dimId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter, dimQFilter});
        if (dynamicObject != null) {
            return dynamicObject.getString("id");
        }
        return null;
    }


    /**
     * 根据number查询
     *
     * @param modelId
     * @param numbers
     * @return
     */
    private Map<String, String> queryDimIdByNumber(String modelId, List<String> numbers) {
        // Maps dimension number to dimension id, both as strings, for the numbers passed in.
        // Numbers the model lacks are simply absent, so three preset numbers with only two defined
        // in the model give a two-entry map.
        Map<String, String> map = new HashMap<>();
        QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter numberQFilter = new QFilter("number", "in", numbers);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "id,number", new QFilter[]{qFilter, numberQFilter}, "dseq asc");
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
        }
        return map;
    }


    /**
     * Copies a stored business model into the form and makes the number read-only. If any dataset
     * already uses this business model (quto), every view cell is locked. Otherwise only rows
     * whose dimension is a preset without a view are locked.
     */
    private void setPageValue(DynamicObject bizModel, String id) {
        this.getView().setEnable(false, "number");
        IDataModel dataModel = getModel();
        dataModel.setValue("number", bizModel.getString("number"));
        dataModel.setValue("name", bizModel.getString("name"));
        DynamicObjectCollection dynamicObjects = bizModel.getDynamicObjectCollection("viewentry");
        boolean quto = false;
        if (StringUtils.isNotEmpty(id)) {
            // quto becomes true as soon as queryDataSetIds returns at least one id. A null or
            // empty result leaves the views editable.
            List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(Long.valueOf(id));
            if (datasetIds != null && datasetIds.size() > 0) {
                quto = true;
            }
        }
        if (dynamicObjects.size() > 0) {
            int[] rows = dataModel.batchCreateNewEntryRow(VIEW_ENTRY, dynamicObjects.size());
            int index = 0;
            List<String> list = DataSetPresetDimEnum.getNotHasViewNumber();
            for (DynamicObject dynamicObject : dynamicObjects) {
                int row = rows[index];
                // The saved view is still set on locked rows, because setting the value comes
                // after the enable step and ignores it.
                dataModel.setValue(DIMENSION, dynamicObject.getString("dimension.id"), row);
                if (quto) {
                    getView().setEnable(false, row, VIEW);
                } else if (list.contains(dynamicObject.getString("dimension.number"))) {
                    getView().setEnable(false, row, VIEW);
                }
                dataModel.setValue(VIEW, dynamicObject.getString("view.id"), row);
                index++;
            }
        }
        DynamicObjectCollection scenarioentry = bizModel.getDynamicObjectCollection("scenarioentry");
        if (scenarioentry.size() > 0) {
            Set<String> sc_names = new LinkedHashSet<>();
            int[] scRows = dataModel.batchCreateNewEntryRow(SCENARIO_ENTRY, scenarioentry.size());
            int i = 0;
            // The scenario entity cache is cleared before rows are filled, so the scenario names
            // read back below are loaded fresh.
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("eb_applicationscenario"));
            for (DynamicObject dynamicObject : scenarioentry) {
                int row = scRows[i];
                dataModel.setValue(APPSCENARIOT, dynamicObject.getString("appscenario.id"), row);
                // The name is read back from the model's F7 value rather than the stored row. A
                // scenario that no longer resolves gives null and is left out of the text.
                // LinkedHashSet keeps row order and drops repeated names.
                if ((DynamicObject) getModel().getValue(APPSCENARIOT, row) != null) {
                    sc_names.add(((DynamicObject) getModel().getValue(APPSCENARIOT, row)).getString("name"));
                }
                i++;
            }
            // Names are joined with commas, so scenarios named A and B show as "A,B".
            dataModel.setValue(APP_SCENARIOTEXT, String.join(",", sc_names));
        }

        // Both grids are refreshed so the rows created above appear on the form.
        this.getView().updateView(VIEW_ENTRY);
        this.getView().updateView(SCENARIO_ENTRY);

    }

    /**
     * Reapplies view locks after rows change. With isAll every view cell is locked; otherwise only
     * rows whose dimension is a preset without a view. It never enables a cell, so a caller that
     * needs editable cells enables them afterwards, as closedCallBack does.
     */
    private void setEntryLock(boolean isAll) {
        DynamicObjectCollection docs = getModel().getEntryEntity(VIEW_ENTRY);
        if (docs == null || docs.size() == 0) {
            return;
        }
        List<String> list = DataSetPresetDimEnum.getNotHasViewNumber();
        if (isAll) {
            for (DynamicObject doc : docs) {
                // seq starts at 1 while setEnable takes a 0-based row index, so seq 3 is row 2.
                int index = doc.getInt("seq") - 1;
                getView().setEnable(false, index, VIEW);
            }
        } else {
            for (DynamicObject doc : docs) {
                if (list.contains(doc.getString("dimension.number"))) {
                    int index = doc.getInt("seq") - 1;
                    getView().setEnable(false, index, VIEW);
                }
            }
        }
    }

    /**
     * Add first runs beforeSaveCheck, so new dimensions can be picked only when every current row
     * is complete. Delete removes one row after refusing preset dimensions and, for a saved
     * record, dimensions still in use. Confirm validates, then saves.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (ADD.equals(key)) {
            String msg = beforeSaveCheck();
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);
            } else {
                openDimSelect();
            }
        } else if (DEL.equals(key)) {
            // 删除维度
            EntryGrid entryGrid = this.getControl(VIEW_ENTRY);
            // Only rows[0] is handled, even when several rows are selected.
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "BusinessModelEditPlugin_2", "epm-eb-formplugin"));
                return;
            }
            // 维度是否被数据集引用
            String id = getPageCache().get("id");
            DynamicObject dimension = (DynamicObject) getModel().getValue(DIMENSION, rows[0]);
            if (dimension != null) {
                List<String> list = DataSetPresetDimEnum.getAllNumber();
                if (list.contains(dimension.getString("number"))) {
                    getView().showTipNotification(ResManager.loadKDString("预置维度不可删除", "BusinessModelEditPlugin_3", "epm-eb-formplugin"));
                    return;
                }
                // Reference checks run only for a saved record. On a new form any non-preset row
                // is deleted at once.
                if (id != null) {
                    Long businessModelId = Long.valueOf(getPageCache().get("id"));
                    Long dimensionId = dimension.getLong("id");
                    // The checks below run only when this boolean query reports the dimension for
                    // this business model. If it returns false, the row is deleted without further
                    // checks.
                    if (BusinessModelServiceHelper.getInstance().queryDimIdByBizModelId(businessModelId, dimensionId)) {
                        // The set form of the same query is then searched for this dimension id,
                        // and a hit stops deletion with the dataset tip.
                        Set<Long> ids = BusinessModelServiceHelper.getInstance().queryDimIdByBizModelId(businessModelId);
                        if (ids.contains(dimensionId)) {
                            getView().showTipNotification(ResManager.loadKDString("维度已被数据集引用，不可删除", "BusinessModelEditPlugin_4", "epm-eb-formplugin"));
                            return;
                        }

                        // Quote check on the dimension itself, scoped to this business model as
                        // dataset. Any remaining quote shows a message with check.getMsg() as
                        // detail and stops the deletion.
                        CheckQuote checkQuote = QuoteBuilder.build(getModelId(), dimensionId, dimensionId, MemberTypeEnum.DIMENSION);
                        checkQuote.setDatasetId(businessModelId);
                        // 剔除 数据集，维度视图的引用
                        checkQuote.addExclude(MemberQuoteResourceEnum.BusinessModel);
                        checkQuote.addExclude(MemberQuoteResourceEnum.DimView);

                        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
                        if(check.isHasQuote()){
                            getView().showMessage(ResManager.loadKDString("维度已被引用，不可删除","DimDeleteAction_0","epm-eb-formplugin",new Object[0]),check.getMsg(),MessageTypes.Default);
                            return;
                        }
                        // Control dimension records of this model and business model that list the
                        // dimension in their entries also block deletion.
                        long modelid = (Long)this.getValue(MODEL,"id");
                        QFBuilder qf = new QFBuilder("model", "=",modelid);
                        qf.add("entryentity.dimensionid", "=", dimension.getLong("id"));
                        qf.add("businessmodel", "=", Long.parseLong(id));
                        if (QueryServiceHelper.exists("eb_bgmcontroldimension", qf.toArrays())) {
                            getView().showTipNotification(ResManager.loadKDString("维度已被控制维度引用，不可删除。", "BusinessModelEditPlugin_16", "epm-eb-formplugin"));
                            return;
                        }

                        // 维度是否被分析报告模板中的参数引用
                        QFilter qFilter = new QFilter("model", "=", modelid);
                        // Finds analysis-report parameters bound to this model, business model and
                        // dimension, then asks whether anything quotes them. A hit throws
                        // KDBizException instead of showing a tip, which ends the click handler.
                        qFilter.and("bizmodel", "=", businessModelId);
                        qFilter.and("dimension", "=", dimensionId);
                        DynamicObjectCollection parameters = QueryServiceHelper.query(VariableTypeEnum.Parameter.getMetadata(), "id", new QFilter[]{qFilter});
                        Set<Long> paramIds = parameters.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                        checkQuote = new CheckQuote(getModelId(), 0L, paramIds, VariableTypeEnum.Parameter.getRefMemberType());
                        QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
                        if(quoteCheckResult.isHasQuote()) {
                            throw new KDBizException(ResManager.loadKDString("维度已被分析报告模板中的参数引用，不可删除。", "BusinessModelEditPlugin_18", "epm-eb-formplugin"));
                        }

                    }
                }
            }
            // Once the row is gone, the locks are applied again from whether datasets use this
            // record, because the rows after the deleted one move up an index.
            boolean quto = false;
            if (StringUtils.isNotEmpty(id)) {
                List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(Long.valueOf(id));
                if (datasetIds != null && datasetIds.size() > 0) {
                    quto = true;
                }
            }
            getModel().deleteEntryRow(VIEW_ENTRY, rows[0]);
            setEntryLock(quto);
        } else if (CONFIRM.equals(key)) {
            // 确定
            if(getModel().getValue(MODEL)==null){
                getView().showTipNotification(ResManager.loadKDString("体系不存在","BusinessModelEditPlugin_5","epm-eb-formplugin"));
                return;
            }
            // Checks run in order and stop at the first failure: number format, a non-empty name
            // in the current locale, a number unique within the model, then the grid checks that
            // the add button also uses.
            String number = (String) getModel().getValue("number");
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");


			if (!CheckStringsUtil.checkAllowNumStart(number)) {
                getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试",
                        "BusinessModelEditPlugin_6", "epm-eb-formplugin"), 5000);
				return;
			}
			if (StringUtils.isEmpty(name.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("名称为空，请修改后重试", "BusinessModelEditPlugin_7", "epm-eb-formplugin"));
				return;
			}
			if (checkNumberExist(number)) {
                getView().showTipNotification(ResManager.loadKDString("已存在此编码的业务模型，请修改后重试", "BusinessModelEditPlugin_8", "epm-eb-formplugin"));
                return;
            }
            String msg = beforeSaveCheck();
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);
                return;
            }
            save();
        }
    }


    /**
     * Opens the dimension selector modally, filtered to dimension numbers of this model that are
     * not yet in the grid; the chosen ids return under SELECT_DIM. The list comes from a fresh
     * deserialization, so removals do not touch the cache. Unlike the dimension F7, Account and
     * Metric are not removed here.
     */
    private void openDimSelect() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_seldimension");
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_DIM);
        List<String> numbers = SerializationUtils.fromJsonString(getPageCache().get(NUMBERLIST),List.class);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(VIEW_ENTRY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject != null && dynamicObject.get(DIMENSION) != null) {
                numbers.remove(dynamicObject.getString("dimension.number"));
            }
        }
        QFilter numbersQfilter = new QFilter("number","in",numbers);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(numbersQfilter);
        // The filter list travels as a Base64 serialized custom param, and the model id as a
        // string.
        showParameter.setCustomParam("Qflters", SerializationUtils.serializeToBase64(qFilters));
        showParameter.setCustomParam("model",String.valueOf(this.getModelId()));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("维度选择", "BusinessModelEditPlugin_9", "epm-eb-formplugin"));
        getView().showForm(showParameter);
    }

    /**
     * 保存之前的检验
     */
    private String beforeSaveCheck() {
        // Returns an empty string when the grid is valid; otherwise it returns the first problem
        // found: no rows, a row without a dimension, or a row with a view-bearing dimension but no
        // view. For rows with a complete Entity and a second dimension lacking a view, the message
        // names that second dimension.
        String msg = "";
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(VIEW_ENTRY);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            msg = ResManager.loadKDString("请添加维度视图", "BusinessModelEditPlugin_10", "epm-eb-formplugin");
            return msg;
        }
        List<String> numbers = DataSetPresetDimEnum.getNotHasViewNumber();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.get(DIMENSION) == null) {
                msg = ResManager.loadKDString("维度未填写完整", "BusinessModelEditPlugin_12", "epm-eb-formplugin");
                break;
            }
            DynamicObject dimension = dynamicObject.getDynamicObject(DIMENSION);
            if (!numbers.contains(dimension.getString("number"))) {
                if (dynamicObject.get(VIEW) == null) {
                    msg = ResManager.loadResFormat("%1维度编制视图未填写完整", "BusinessModelEditPlugin_11", "epm-eb-formplugin", dimension.getString("name"));
                    break;
                }
            }
        }
        return msg;
    }

    /**
     * True when another business model in the same model already has this number. When editing,
     * the record's own id is excluded, so keeping the current number passes.
     */
    private boolean checkNumberExist(String number) {
        String id = getPageCache().get("id");
        QFilter modelQf = new QFilter("model","=",getModelId());
        QFilter numberQf = new QFilter("number","=",number);
        if(StringUtils.isNotEmpty(id)){
            numberQf.and(new QFilter("id","!=",Long.valueOf(id)));
        }
        return QueryServiceHelper.exists("eb_businessmodel",new QFilter[]{modelQf,numberQf});
    }


    /**
     * A new record gets a generated global id and issyspreset 0, and creator and creation date are
     * set only in that case. An existing record is reloaded and modified. Modifier and modify date
     * are set on every save.
     */
    private void save() {
        String id = getPageCache().get("id");
        DynamicObject bizModel = null;
        IDataModel dataModel = getModel();
        long bizModelId;
        if (StringUtils.isEmpty(id)) {
            bizModel = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
            bizModelId = GlobalIdUtil.genGlobalLongId();
            bizModel.set("id", bizModelId);
            bizModel.set("issyspreset",0);
        } else {
            bizModel = BusinessDataServiceHelper.loadSingle(id, "eb_businessmodel");
            bizModelId = bizModel.getLong("id");
        }
        DynamicObject model = (DynamicObject) dataModel.getValue(MODEL);
        String number = (String) dataModel.getValue("number");
        OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
        Long userId = UserUtils.getUserId();
        bizModel.set("model", model.getString("id"));
        bizModel.set("number", number);
        bizModel.set("name", name);
        bizModel.set("modifier", userId);
        if (StringUtils.isEmpty(id)) {
            bizModel.set("creater", userId);
            bizModel.set("createdate", TimeServiceHelper.now());
        }
        bizModel.set("modifydate", TimeServiceHelper.now());

        // Entries are cleared and rebuilt rather than merged. The fill methods copy only ids, so
        // the sync status of rows is captured before the save and written back after it.
        DynamicObjectCollection scenarioentry = bizModel.getDynamicObjectCollection("scenarioentry");
        scenarioentry.clear();
        this.fillAppScenario(scenarioentry);
        bizModel.set("scenarioentry", scenarioentry);

        // newViewEntry is the grid's collection. It feeds the view comparison, the rebuilt
        // viewentry and the report parameter update. The comparison runs before viewEntry.clear(),
        // which removes the stored views.
        DynamicObjectCollection newViewEntry = getModel().getEntryEntity(VIEW_ENTRY);
        DynamicObjectCollection viewEntry = bizModel.getDynamicObjectCollection("viewentry");
        // 维度视图发生变化维度的ID集合
        Set<Long> changedDimId = checkDimViewChangeForMembPerm(viewEntry, newViewEntry);

        viewEntry.clear();
        this.fillDimView(viewEntry, newViewEntry);
        bizModel.set("viewentry", viewEntry);

        DynamicObject[] dynamicObjects = {bizModel};
        try {
            //记录分录同步关系
            Map<Long, String> mapScanario = getScanarioEntityData(IDUtils.toLong(id));
            // Both reads use the stored id before the save replaces the rows. When the id converts
            // to null or 0, as for a new record, the maps stay empty and the later updates do
            // nothing.
            Map<Long, List<Object>> mapDim = getDimEntityData(IDUtils.toLong(id));

            // Sync status is written back after the save, because the save rewrites the entry rows
            // the update statements target.
            SaveServiceHelper.save(dynamicObjects);

            updateScenarioidSync(mapScanario);
            updateDimSync(mapDim);

            // Has effect only for an existing record; report parameters are aligned with the
            // dimensions now in the grid.
            updateAnalyseRptParameter(id, bizModelId, newViewEntry);

            // Member permissions assigned through this business model are removed only for
            // dimensions whose view changed or that left the grid, and the permission version is
            // updated for the same set.
            if (!changedDimId.isEmpty()) {
                //维度视图变化后清理已分配的成员权限
                MembPermRecordUtil.delPermRecordByBcrAndDim(bizModel.getLong("id"), changedDimId);
                //维度视图变化更新分配进展版本
                DimMembPermVerHelper.updateVer4refViewChanged(bizModel.getLong("id"), changedDimId);
            }

            // The success tip goes to the parent view because this form closes right after.
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "BusinessModelEditPlugin_17",
                        "epm-eb-formplugin"));
            }
            writeSuccessLog(ResManager.loadKDString("保存", "BusinessModelEditPlugin_13", "epm-eb-formplugin"), number);
        } catch (Exception e) {
            // Any failure in the block is logged and rethrown with only its message. The cube
            // timestamp update and the close below are then skipped, and the form stays open.
            writeFailLog(ResManager.loadKDString("保存", "BusinessModelEditPlugin_13", "epm-eb-formplugin"), "");
            throw new KDBizException(e.getMessage());
        }
        //更新cube时间戳
        CubeUtils.get().checkBusModel(model.getLong("id"), bizModel.getLong("id"));
        // The form is closed only after a successful save. Every validation failure returns
        // earlier with a tip.
        this.getView().close();
    }


    // 更新分析报告参数
    private void updateAnalyseRptParameter(String id, long bizModelId, DynamicObjectCollection viewEntry) {
        // Keeps one report parameter per dimension of the business model. Nothing happens for a
        // new record, or when no report variable type exists for this model and business model. If
        // stored parameters cover dimensions {A,B} and the grid holds {B,C}, a parameter named
        // after C is added and A's is deleted.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel", "=", bizModelId);
        if (!QueryServiceHelper.exists("eb_reportvariabletype", new QFilter[]{ qFilter })) return;

        DynamicObjectCollection query = QueryServiceHelper.query(
                VariableTypeEnum.Parameter.getMetadata(), "dimension", new QFilter[]{qFilter});
        Set<Long> dimIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            dimIds.add(dynamicObject.getLong("dimension"));
        }

        Set<Long> curDimIds = new HashSet<>(16);
        List<DynamicObject> toAddParameters = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        // Each grid row is assumed to have a dimension; beforeSaveCheck ensures this before save
        // is reached.
        for (DynamicObject entry : viewEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            long dimId = dimension.getLong("id");
            curDimIds.add(dimId);
            if (dimIds.contains(dimId)) {
                continue;
            }
            DynamicObject parameter = BusinessDataServiceHelper.newDynamicObject(VariableTypeEnum.Parameter.getMetadata());
            parameter.set("dimension", dimId);
            parameter.set("number", dimension.getString("number"));
            parameter.set("name", dimension.getString("name"));
            parameter.set("model", modelId);
            parameter.set("bizmodel", bizModelId);
            parameter.set("creater", userId);
            parameter.set("modifier", userId);
            parameter.set("createdate", time);
            parameter.set("modifydate", time);
            toAddParameters.add(parameter);
        }

        if(toAddParameters.size() != 0){
            SaveServiceHelper.save(toAddParameters.toArray(new DynamicObject[0]));
        }

        // After removeAll, only dimensions no longer in the grid remain. qFilter still holds model
        // and bizmodel, so the delete stays within this business model.
        dimIds.removeAll(curDimIds);
        if (dimIds.size() != 0) {
            qFilter.and("dimension", "in", dimIds);
            DeleteServiceHelper.delete(VariableTypeEnum.Parameter.getMetadata(), new QFilter[]{qFilter});
        }

    }


    /**
     * Returns ids of stored dimensions whose view differs from the grid or that are no longer in
     * the grid. Only stored rows are walked, so newly added dimensions are never included. Stored
     * {D1:V1, D2:V2} against grid {D1:V1, D2:V3, D3:V4} gives {D2}.
     */
    private Set<Long> checkDimViewChangeForMembPerm(DynamicObjectCollection oldViewEntry,
                                                    DynamicObjectCollection newViewEntry) {
        Map<Long,Long> dimViews = new HashMap<>(newViewEntry.size());//new
        Set<Long> changedDimView = new HashSet<>(16);//old - new
        // Keyed by dimension id; if the grid held a dimension twice, the later row's view would
        // win.
        newViewEntry.forEach(dimView -> {

            dimViews.put(dimView.getLong("dimension.id"), dimView.getLong("view.id"));
        });

        oldViewEntry.forEach(dimView -> {
            Long dimId = dimView.getLong("dimension.id");
            Long viewId = dimView.getLong("view.id");
            Long oldViewId = dimViews.get(dimId);
            if (oldViewId == null || !oldViewId.equals(viewId)) {
                changedDimView.add(dimId);
            }
        });
        return changedDimView;
    }



    /**
     * Only the scenario text field reacts to clicks; it opens the scenario picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(APP_SCENARIOTEXT.equals(key)){
            openAppScenarioPage();
        }

    }


    /**
     * The picker gets the cached model id and, when editing, the record id; its result comes back
     * under ADD_CLOSECALLBACK.
     */
    private void openAppScenarioPage() {
       FormShowParameter showParameter = new FormShowParameter();
       showParameter.setFormId("eb_scenarioselect");
       showParameter.setCustomParam("model",getPageCache().get(MODEL));
       String id = getPageCache().get("id");
       if(StringUtils.isNotEmpty(id)){
           showParameter.setCustomParam("id",id);
       }
       CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
       showParameter.setCloseCallBack(closeCallBack);
       showParameter.getOpenStyle().setShowType(ShowType.Modal);
       showParameter.setShowTitle(true);
       showParameter.setCaption(ResManager.loadKDString("应用场景选择","BusinessModelEditPlugin_14","epm-eb-formplugin"));
       getView().showForm(showParameter);
    }

    /**
     * A non-empty map of scenario id to name replaces all scenario rows and rewrites the joined
     * text; a null or empty result keeps the current rows. A list of dimension ids from the
     * dimension picker is appended as new rows, each with a default view when one is found.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if(ADD_CLOSECALLBACK.equals(key)){
            if(closedCallBackEvent.getReturnData()!=null){
                Map<String,String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
                List<String> names = new ArrayList<>();
                if(map!=null&&map.size()>0){
                    getModel().deleteEntryData(SCENARIO_ENTRY);
                    // Rows follow the iteration order of the returned map, and the names list
                    // follows the same order.
                    int[] rows = getModel().batchCreateNewEntryRow(SCENARIO_ENTRY,map.size());
                    int index=0;
                    for(Map.Entry<String,String> entry:map.entrySet()){
                        getModel().setValue(APPSCENARIOT,entry.getKey(),rows[index]);
                        names.add(entry.getValue());
                        index++;
                    }
                    getModel().setValue(APP_SCENARIOTEXT,String.join(",",names));
                }
            }
            }else if(SELECT_DIM.equals(key)){
            if(closedCallBackEvent.getReturnData()!=null){
                List<Long> dimIds = (List<Long>) closedCallBackEvent.getReturnData();
                Map<Long,Long> viewMap = new HashMap<>();
                viewMap.putAll(DimensionViewServiceHelper.getInstance().queryViewIdByDimIds(dimIds));
                getModel().beginInit();
                int[] rows = getModel().batchCreateNewEntryRow(VIEW_ENTRY,dimIds.size());
                getModel().endInit();
                // Rows that receive a default view are recorded so they can be enabled again after
                // setEntryLock. If datasets use this record, setEntryLock locks every view, and
                // these rows are then reopened.
                List<Integer> unLockRow = new ArrayList<>();
                for(int i=0;i<rows.length;i++){
                    Long dimId = dimIds.get(i);
                    // The dimension is set before the view because the dimension change handler
                    // clears the row's view. A missing or zero view id leaves the row without a
                    // view.
                    getModel().setValue(DIMENSION,dimId,rows[i]);
                    if(viewMap.get(dimId)!=null&&viewMap.get(dimId)!=0){
                        getModel().setValue(VIEW,viewMap.get(dimId),rows[i]);
                        unLockRow.add(rows[i]);
                    }
                }
                getView().updateView(VIEW_ENTRY);
                String id = getPageCache().get("id");
                boolean quto=false;
                if(StringUtils.isNotEmpty(id)){
                    List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(Long.valueOf(id));
                    if(datasetIds!=null&&datasetIds.size()>0){
                        quto=true;
                    }
                }
                setEntryLock(quto);
                // setICView runs after the views are set, so an added internal company row picks
                // up the view that matches the Entity row's view.
                setICView();
                for(Integer integer:unLockRow){
                    getView().setEnable(true,integer,VIEW);
                }
        }

        }
    }

    /**
     * EB模型，内部公司维度，取ENTITY维度视图的编码+IC_（如：IC_HGRBY）,在维度视图获取该行数据，然后填充到内部公司视图列
     */
    private void setICView() {
        // Scans the grid for the Entity row's view number and for the internal company row,
        // skipping rows without a dimension. If several rows match, the last one wins. icRowIndex
        // keeps the 1-based seq, and -1 means no internal company row was found.
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(VIEW_ENTRY);
        if(dynamicObjects==null){
            return ;
        }
        String ICViewNumber=null;
        int icRowIndex = -1;
        Long icId=0L;
        for(DynamicObject dynamicObject:dynamicObjects){

            DynamicObject dim = dynamicObject.getDynamicObject(DIMENSION);
            if(dim==null){
                continue;
            }
            if(SysDimensionEnum.Entity.getNumber().equals(dim.getString("number"))){
                DynamicObject view = dynamicObject.getDynamicObject(VIEW);
                if(view!=null){
                    String number = view.getString("number");
                    ICViewNumber = "IC_"+number;
                }
            }else if(SysDimensionEnum.InternalCompany.getNumber().equals(dim.getString("number"))){
                icRowIndex =  dynamicObject.getInt("seq");
                icId=dim.getLong("id");
            }
        }
        // A value is written only when both an Entity view and an internal company row were found.
        // Whatever getICViewId returns is set on the 0-based row, seq minus one.
        if(StringUtils.isNotEmpty(ICViewNumber)&&icRowIndex!=-1){
            Long ICViewid = DimensionViewServiceHelper.getInstance().getICViewId(ICViewNumber, getModelId(), icId);
            getModel().setValue(VIEW,ICViewid,icRowIndex-1);
        }


    }

    /**
     * 应用场景
     * @param scenarioentry
     */
    private void fillAppScenario(DynamicObjectCollection scenarioentry) {
        // Appends one entry row per scenario grid row, carrying only the scenario id; save has
        // already cleared the collection.
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(SCENARIO_ENTRY);
        for(DynamicObject dynamicObject:dynamicObjects){
            DynamicObject row = new DynamicObject(scenarioentry.getDynamicObjectType());
            row.set("appscenario",dynamicObject.getLong(APPSCENARIOT+".id"));
            scenarioentry.add(row);
        }
    }

    /**
     * 维度视图
     * @param dimViewEntry
     * @param dynamicObjects
     */
    private void fillDimView(DynamicObjectCollection dimViewEntry, DynamicObjectCollection dynamicObjects) {
        // Appends rows in grid order with seq counting from 1, copying only the dimension and view
        // ids.
        int seq = 1;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject row = new DynamicObject(dimViewEntry.getDynamicObjectType());
            row.set("seq",seq);
            row.set("dimension",dynamicObject.get(DIMENSION+".id"));
            row.set("view", dynamicObject.get(VIEW+".id"));
            dimViewEntry.add(row);
            seq++;
        }
    }

    /**
     * Dimension F7 lists this model's dimensions except Account, Metric and those already in the
     * grid. View F7 lists the row dimension's views in this model whose usage is not "1", and it
     * is cancelled with a tip if the row has no dimension yet. The model field gets no filter
     * here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>();
        if (DIMENSION.equals(key)) {
            QFilter dimQf = new QFilter("model", "=", getModelId());
            // A fresh copy of the cached list, so the removals below do not change the cache.
            List<String> numbers = SerializationUtils.fromJsonString(getPageCache().get(NUMBERLIST),List.class);
            numbers.remove(SysDimensionEnum.Account.getNumber());
            numbers.remove(SysDimensionEnum.Metric.getNumber());
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(VIEW_ENTRY);
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject != null && dynamicObject.get(DIMENSION) != null) {
                    numbers.remove(dynamicObject.getString("dimension.number"));
                }
            }
            QFilter numberQf = new QFilter("number", "in", numbers);
            qFilters.add(dimQf);
            qFilters.add(numberQf);
            setQfilters(beforeF7SelectEvent, qFilters);
        } else if (VIEW.equals(key)) {
            int row = beforeF7SelectEvent.getRow();
            DynamicObject dimension = (DynamicObject) getModel().getValue(DIMENSION, row);
            if (dimension == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度", "BusinessModelEditPlugin_15", "epm-eb-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long dimensionId = dimension.getLong("id");
            QFilter dimQf = new QFilter("dimension", "=", dimensionId);
            QFilter modelQf = new QFilter("model", "=", getModelId());
            QFilter usageQf = new QFilter("usage", "!=", "1");
            qFilters.add(dimQf);
            qFilters.add(modelQf);
            qFilters.add(usageQf);
            setQfilters(beforeF7SelectEvent, qFilters);

        }
    }

    /**
     * 获取模型下所有维度number
     * @param modelId
     * @return
     */
    private List<String> getAllDimNumber(String modelId) {
        List<String> numbers = new ArrayList<>();
        QFilter modelQf = new QFilter("model","=",Long.parseLong(modelId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension","number",new QFilter[]{modelQf});
        for(DynamicObject dynamicObject:dynamicObjects){
            numbers.add(dynamicObject.getString("number"));
        }
        return numbers;
    }

    /**
     * Adds the new filters to the dimension control's own QFilters and installs the combined list
     * as the list filter. The DIMENSION control's filters are read for both the dimension and the
     * view F7.
     */
    private void setQfilters(BeforeF7SelectEvent beforeF7SelectEvent, List<QFilter> qFilters) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(DIMENSION)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(qFilters);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * When the dimension changes and the replaced dimension was a preset, the old value is
     * restored and nothing else happens, so presets cannot be swapped out. Any other dimension
     * change clears the view and enables or locks it depending on whether the new dimension is a
     * preset without a view. A view change on the Entity row refreshes the internal company view.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        List<String> dims = DataSetPresetDimEnum.getAllNumber();
        List<String> hasNoViews = DataSetPresetDimEnum.getNotHasViewNumber();
        if(DIMENSION.equals(key)){
            int row = changeData.getRowIndex();
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            if(oldValue!=null&&dims.contains(oldValue.getString("number"))){
                getModel().setValue(DIMENSION,oldValue.getString("id"),row);
                return;
            }
            getModel().setValue(VIEW,null,row);
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(DIMENSION, row);
            if (dynamicObject != null) {
                String number = dynamicObject.getString("number");
                if (hasNoViews.contains(number)) {
                    getView().setEnable(false, row, VIEW);
                } else {
                    getView().setEnable(true, row, VIEW);
                }
            }
        }else if(VIEW.equals(key)){
            int row = changeData.getRowIndex();
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(VIEW, row);
            DynamicObject dim = (DynamicObject) getModel().getValue(DIMENSION, row);
            // 实体维度视图变化后同步内部公司视图
            if (dynamicObject != null && dim != null
                    && SysDimensionEnum.Entity.getNumber().equals(dim.getString("number"))) {
                setICView();
            }
        }
    }

    /**
     * Returns the cached model id, filling the cache from the model field on first use; gives 0
     * when neither holds a value.
     */
    @Override
    public Long getModelId() {
        String modelId = getPageCache().get(MODEL);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
            if (model == null) {
                return 0L;
            }
            modelId = model.getString("id");
            getPageCache().put(MODEL, modelId);
        }
        return Long.valueOf(modelId);
    }


    /**
     * 记录应用场景分录与同步状态的关系
     *
     * @param id
     * @return
     */
    private Map<Long, String> getScanarioEntityData(Long id) {
        // Reads the stored scenario rows of this business model straight from the table and keeps
        // scenario id to sync status for rows with a non-empty status. A null or 0 id gives an
        // empty map.
        Map<Long, String> map = new HashMap<>(16);
        if (id != null && id != 0L) {
            String sql = "select fappscenarioid,fsyncstatus from t_eb_scenarioentry where fid = " + id;
            try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        if (StringUtils.isNotEmpty(row.getString("fsyncstatus"))) {
                            map.put(row.getLong("fappscenarioid"), row.getString("fsyncstatus"));
                        }
                    }
                }
            }
        }
        return map;
    }

    private void updateScenarioidSync(Map<Long, String> map) {
        // Each parameter array follows the placeholder order: status, record id, scenario id. A
        // scenario removed in this save matches no row, so its status is dropped.
        if (map.size() > 0) {
            List<Object[]> adjObjs = new ArrayList<>(map.size());
            for (Map.Entry entry : map.entrySet()) {
                Object[] obj = new Object[3];
                obj[0] = entry.getValue();
                obj[1] = IDUtils.toLong(getPageCache().get("id"));
                obj[2] = entry.getKey();
                adjObjs.add(obj);
            }
            String sql = "update t_eb_scenarioentry set fsyncstatus = ? where fid = ? and fappscenarioid = ?";
            DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        }
    }

    /**
     * 记录维度视图分录与同步状态的关系
     *
     * @param id
     * @return
     */
    private Map<Long, List<Object>> getDimEntityData(Long id) {
        // Maps dimension id to a list of view id (as a string) and sync status, for stored rows
        // with a non-empty status. The map is keyed by dimension, so a dimension appearing in two
        // rows keeps only the later row.
        Map<Long, List<Object>> map = new HashMap<>(16);
        if (id != null && id != 0L) {
            String sql = "select fdimensionid,fviewid,fsyncstatus from t_eb_viewentry where fid = " + id;
            try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        if (StringUtils.isNotEmpty(row.getString("fsyncstatus"))) {
                            List<Object> list = new ArrayList<>(4);
                            list.add(row.getString("fviewid"));
                            list.add(row.getString("fsyncstatus"));
                            map.put(row.getLong("fdimensionid"), list);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Each parameter array follows the placeholder order: status, dimension id, view id, record
     * id. A null view id becomes 0L before conversion.
     */
    private void updateDimSync(Map<Long, List<Object>> map) {
        if (map.size() > 0) {
            List<Object[]> adjObjs = new ArrayList<>(map.size());

            for (Map.Entry entry : map.entrySet()) {
                List<Object> list = (List<Object>) entry.getValue();
                Object[] obj = new Object[4];
                obj[0] = list.get(1);
                obj[1] = entry.getKey();
                Object o = list.get(0);
                if (o == null) {
                    o = 0L;
                }
                obj[2] = IDUtils.toLong(o);
                obj[3] = IDUtils.toLong(getPageCache().get("id"));
                adjObjs.add(obj);
            }
            // Rows are matched by business model, dimension and view, so a saved status only goes
            // back if the dimension still has the same view. If the view changed, no row matches
            // and the status is dropped.
            String sql = "update t_eb_viewentry set fsyncstatus = ? where fdimensionid = ? and fviewid = ? and fid = ?";
            DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        }

    }

}
