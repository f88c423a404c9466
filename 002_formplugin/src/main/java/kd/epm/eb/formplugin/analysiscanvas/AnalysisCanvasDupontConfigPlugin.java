/*
 * Runs a modal form that builds a Dupont model for an analysis-canvas item and returns it to the
 * page that opened it. On creation it copies the caller's custom item, canvas id and box id into
 * the page cache. It then either restores a saved Dupont configuration or fills in defaults from
 * the remembered model and data set. The page cache is the shared state: property changes and F7
 * close callbacks write keys such as "dataset", "dimension_view", "indexdimmember_select",
 * "<dim>_select" and "dimselect<dim>", and the OK button reads them back when it builds the model.
 * The entry grid holds one row for each data-set dimension except the chosen indicator dimension.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 配置杜邦生成插件
 */
public class AnalysisCanvasDupontConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,
        ClickListener {

    /**
     * Key of the combo that picks the indicator dimension. Its value is a dimension number, and
     * that dimension is left out of the entry grid.
     */
    private static final String INDICATOR_DIM = "indicatordim";
    /**
     * Key of both the indicator-member text field and its click target. Adding "_select" gives the
     * same "indexdimmember_select" cache key that is also written literally elsewhere.
     */
    private static final String INDEX_DIMMEMBER = "indexdimmember";
    /**
     * Action id for the single-select F7 that picks the indicator member. openDimSelect maps it to
     * the indicator cache key, and closedCallBack sends it to cacheSelectedDim.
     */
    private static final String CLOSE_CALLBACK_INDEX_DIMMEMBER = "closeCallbackIndexDimmember";

    /**
     * The custom params must hold non-null "customItem", "canvasId" and "usedBoxId", because
     * toString is called on each of them; a missing one throws NullPointerException.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 1. 从父页面获取参数
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // 2. 缓存到页面
        getPageCache().put("customItem", params.get("customItem").toString());
        // The canvas id is cached before setInitData because the add branch reads it back from the
        // page cache, not from params.
        String canvasId = params.get("canvasId").toString();
        getPageCache().put("canvasId", canvasId);
        getPageCache().put("usedBoxId", params.get("usedBoxId").toString());

        // 3. 初始化数据
        setInitData(canvasId, params);
    }

    /**
     * Chooses edit mode when the item's content object carries a "dupontModel" and isAdd is false
     * for the item. Otherwise it uses add mode, which restores the remembered model and data set.
     */
    private void setInitData(String canvasId, Map<String, Object> params) {
        // 3.1 获取自定义项
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        // A missing "dupontModel" key yields null here and sends control to the add branch.
        JSONObject dupontModelJson = customItem.getC().getJSONObject("dupontModel");
        // 3.2 数据展示
        if (dupontModelJson != null && !AnalysisCanvasControlHelper.isAdd(customItem)) {
            DupontModel dupontModel = dupontModelJson.toJavaObject(DupontModel.class);
            Long modelId = IDUtils.toLong(dupontModel.getModel());
            Long dataSetId = IDUtils.toLong(dupontModel.getDataset());
            // 编辑页面的model、dataset初始化
            getPageCache().put("model", String.valueOf(modelId));
            getModel().setValue("model", modelId);
            getPageCache().put("dataset", String.valueOf(dataSetId));
            getModel().setValue("dataset", dataSetId);
            // 记住
            AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
            AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // 指标维度信息
            clearDupontDim();
            initDupontDim();
            // 数据初始化
            initDupontData(canvasId, dupontModel, dataSetId, modelCache);
        } else {
            // 3.3 添加页面初始化：默认值设置及记忆
            String modelId = AnalysisCanvasRememberHelper.getModel(getView(), getPageCache().get("canvasId"));
            String datasetId = AnalysisCanvasRememberHelper.getDataset(getPageCache().get("canvasId"), modelId);
            if (modelId != null) {
                getModel().setValue("model", modelId);
                getPageCache().put("model", modelId);
            }
            if (datasetId != null) {
                getModel().setValue("dataset", datasetId);
                getPageCache().put("dataset", datasetId);
                // 添加页面，初始化杜邦下拉框数据：科目、业务维度
                initDupontDim();
                // 默认赋值科目维度
                getModel().setValue(INDICATOR_DIM, SysDimensionEnum.Account.getNumber());
                // The grid is built directly from the Account number, so the add page starts with
                // one row for each dimension other than Account.
                initDimEntry(SysDimensionEnum.Account.getNumber());
            }
        }
    }

    /**
     * Restores a saved configuration. Only the first BizValue of the Dupont config is used. Its
     * dimension views map each dimension number to a view id and are cached as "dimension_view"
     * for later F7 and build steps.
     */
    private void initDupontData(String canvasId, DupontModel dupontModel, Long dataSetId, IModelCacheHelper modelCache) {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

        // get(0) throws when the saved config list is empty.
        BizValue dupontConfig = dupontModel.getDupontConfig().get(0);
        JSONObject dimensionViews = dupontConfig.getDimensionViews();
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        getPageCache().put("dimension_view", dimensionViews.toJSONString());
        // 指标
        String dim = dupontConfig.getDim();
        // The saved indicator dimension is restored only if it is still in the data set. If it is
        // not, every dimension gets a grid row and no indicator is set.
        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(dim))) {
            getModel().setValue(INDICATOR_DIM, dim);
            Long indexDimViewId = IDUtils.toLong(dimensionViews.getString(dim));
            Member indexMember = AnalysisCanvasPluginHelper.getMember(modelCache, dim, indexDimViewId, dupontConfig.getNum());
            if (indexMember != null) {
                TextEditSelectItem indexItem = new TextEditSelectItem();
                indexItem.setId(indexMember.getId().toString());
                indexItem.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                indexItem.setNumber(indexMember.getNumber());
                indexItem.setName(indexMember.getName());
                getModel().setValue(INDEX_DIMMEMBER, indexMember.getName());
                // The member is cached as a one-item JSON list, the same form cacheSelectedDim
                // writes, so buildDupontModel can read its number from "indexdimmember_select".
                getPageCache().put("indexdimmember_select", JSON.toJSONString(Collections.singletonList(indexItem)));
            }
            // Example: a data set with 8 dimensions, one of which is the indicator, gets 7 rows,
            // one for each other dimension.
            getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);
        } else {
            getModel().batchCreateNewEntryRow("entryentity", dimensionList.size());
        }
        // 业务维度
        List<DimensionModel> mainDims = dupontConfig.getDims();
        // If the saved list repeats a dimension number, the merge function keeps the later entry.
        Map<String, DimensionModel> dimMap = mainDims.stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        // The counter advances only for rows that are written, so row indexes stay contiguous
        // after the indicator is skipped; e.g. with the indicator second, the third dimension
        // fills row 1.
        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(dim)) {
                continue;
            }
            int rowIndex = dimRow.getAndIncrement();
            DimensionModel dimensionModel = dimMap.get(dimNumber);
            // Dimensions in the saved list are shown with their view and remembered again under
            // this canvas and data set. A dimension missing from the list gets an empty model with
            // view id 0 and is not remembered.
            if (dimensionModel != null) {
                Long viewId = IDUtils.toLong(dimensionViews.getString(dimNumber));
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, viewId, modelCache, rowIndex, getView());
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));
            } else {
                // 某个业务维度没有数据，页面初始化为空值
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                AnalysisCanvasPluginHelper.setTableDim(noneDimModel, 0L, modelCache, rowIndex, getView());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these keys go to click below. Only model and dataset also get F7 filtering.
        addClickListeners("btn_ok", "btn_cancel", INDEX_DIMMEMBER, "dimmember", "dimselect");
        // model数据过滤
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);

        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The model and data set F7s share one helper for filtering.
        AnalysisCanvasPluginHelper.beforeF7Select(e, getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // 清除切换前的缓存
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
            // A switch between two data sets, or a first choice with no cached data set, rebuilds
            // the page; clearing the field puts the cached data set back (which rebuilds nothing),
            // so the field never stays empty.
            if (newVal != null && (oldVal != null || getPageCache().get("dataset") == null)) {
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);
                // 清除科目、核算维度
                getModel().setValue(INDICATOR_DIM, null);
                clearDupontDim();
                // 指标、业务维度下拉框初始化
                initDupontDim();
                getModel().setValue(INDICATOR_DIM, SysDimensionEnum.Account.getNumber());
            } else {
                // 重置数据
                getModel().setValue("dataset", getPageCache().get("dataset"));
            }
        } else if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                // A new model loads the data set remembered for it on this canvas. A null lookup
                // clears the field, and the dataset branch then puts the cached data set back.
                String modelId = newVal.getString("id");
                getPageCache().put("model", modelId);
                String datasetId = AnalysisCanvasRememberHelper.getDataset(getPageCache().get("canvasId"), modelId);
                getModel().setValue("dataset", datasetId);
            } else {
                // 重置数据
                getModel().setValue("model", String.valueOf(getModelId()));
            }
        } else if (INDICATOR_DIM.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // Clearing and no-op assignments are ignored, so the grid is rebuilt only when the
            // indicator dimension actually changes.
            if (newVal == null || newVal.equals(oldValue)) {
                return;
            }
            // 清空科目体系、杜邦配置信息
            clearDupontDim();
            // 业务维度赋值
            initDimEntry(newVal);
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Blanking a row's member text also drops that row's cached selection.
            // buildDupontModel then rejects the row unless a dropdown is linked to it.
            if (StringUtils.isBlank(newVal)) {
                // 清空缓存
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // For each row, a linked dropdown and a direct member pick exclude each other. While a
            // dropdown is set, the member button is disabled, and buildDupontModel uses the
            // dropdown instead of "<dim>_select".
            if (StringUtils.isBlank(newVal)) {
                // 清除缓存
                getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView()));
                // 启用选择按钮
                getView().setEnable(true, rowIndex, "dimmember");
            } else {
                // 禁用选择按钮
                getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // An unchanged flag returns before anything is reset.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Switching a row to single select drops its dropdown link and its member choice.
            // buildDupontModel ignores dropdowns on single-select rows and would otherwise read a
            // stale multi selection.
            if (!newVal) {
                // 单选
                getView().setEnable(false, rowIndex, "dimselect");
                getModel().setValue("dimselect", null, rowIndex);
                getModel().setValue("dimmember", null, rowIndex);
                // 清除缓存
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select");
                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                // 多选
                getView().setEnable(true, rowIndex, "dimselect");
            }
        }
    }

    @Override
    public Long getModelId() {
        // Every model-cache lookup in this class takes its model id from here, not from the
        // "model" page-cache key.
        return AnalysisCanvasPluginHelper.getModelId(getView());
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            // The built model goes to the parent under "data" with event "ok". buildDupontModel
            // throws KDBizException on invalid input, and in that case nothing is returned and the
            // form stays open.
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", buildDupontModel());
            getView().returnDataToParent(returnMap);
            getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            getView().returnDataToParent(returnMap);
            getView().close();
        } else if (INDEX_DIMMEMBER.equals(ctrlKey)) {
            // 选择指标
            Object bizDim = getModel().getValue(INDICATOR_DIM);
            if (bizDim == null) {
                throw new KDBizException(ResManager.loadKDString("请选择指标维度。", "AnalysisCanvasDupontConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            String dimNumber = bizDim.toString();
            // 选择杜邦指标-单选
            openDimSelect(dimNumber, CLOSE_CALLBACK_INDEX_DIMMEMBER, true);
        } else if ("dimmember".equals(ctrlKey)) {
            // A null row index lets the helper choose the current entry row. A blank dimension
            // ends the click without opening anything.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // 非多选，只能选一个成员
            openDimSelect(dimNumber, "varMemberCloseCallback", !isMulti);
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            if (!isMulti) {
                // 非多选不能点击
                return;
            }
            // Null when no dropdown is linked yet for this dimension.
            String relateId = getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(dimNumber, relateId);
        }
    }

    /**
     * Opens the dropdown configuration form as a modal. Its result comes back through
     * closedCallBack under "dropdownConfigCloseCallback" and is applied by setSelectedDim.
     */
    private void openDropdownConfig(String dimNumber, String relateId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dropdownConfigCloseCallback"));
        // 传参数
        fsp.setCustomParam("name", JSON.parseObject(getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", getPageCache().get("dataset"));
        fsp.setCustomParam("model", getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);

        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The indicator action must match exactly, while the row action is matched by prefix. Both
        // write the chosen members through cacheSelectedDim.
        if (CLOSE_CALLBACK_INDEX_DIMMEMBER.equals(actionId)
                || actionId.startsWith("varMemberCloseCallback")) {
            cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            AnalysisCanvasPluginHelper.setSelectedDim(evt, getView());
        }
    }

    // 首页面：初始化指标维度下拉框（不含度量维度）
    private void initDupontDim() {
        // The Metric dimension is left out of the choices. Each other dimension becomes an item
        // labelled with its name and valued with its number.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        ComboEdit comboEdit = this.getControl(INDICATOR_DIM);
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> {
                    data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
                });
        comboEdit.setComboItems(data);
    }

    // 首页面：清除科目体系、核算维度相关缓存
    private void clearDupontDim() {
        getModel().deleteEntryData("entryentity");
        getModel().setValue(INDEX_DIMMEMBER, null);
        getPageCache().remove("indexdimmember_select");
        // Without a model id the data set's dimensions can't be listed, so only the grid and the
        // indicator member are cleared.
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // 清除F7选择缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        dimensionList.forEach(dimension -> {
            // Both per-dimension keys are removed for every dimension of the data set currently
            // cached. "dimselect<dim>" and "dimension_view" are not touched here.
            getPageCache().remove(dimension.getNumber() + "_select");
            getPageCache().remove(dimension.getNumber() + "viewId");
        });
    }

    /**
     * Builds one grid row for each data-set dimension other than bizDim. A row is filled from the
     * remembered dimension model when there is one, and with defaults otherwise.
     */
    private void initDimEntry(String bizDim) {
        if (StringUtils.isBlank(bizDim)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        // Example: with 6 dimensions in the data set and bizDim among them, 5 rows are created.
        getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);

        String canvasId = getPageCache().get("canvasId"), datasetId = getPageCache().get("dataset");
        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(bizDim)) {
                // Returning from the lambda skips only this dimension, like continue.
                return;
            }
            int i = row.getAndIncrement();
            // 取记忆
            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, datasetId, dimNumber);
            if (dimensionModel != null) {
                // The remembered view id is also copied into the "dimension_view" cache, so later
                // F7s and buildDupontModel use it.
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, datasetId, dimNumber, "dimension_view", getView());
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, IDUtils.toLong(viewId), modelCache, i, getView());
            } else {
                // 设置默认值：禁用下拉框选择按钮
                getView().setEnable(false, i, "dimselect");
                getModel().setValue("dimmember", "", i);
                getModel().setValue("dimname", dimension.getName(), i);
                getModel().setValue("dimnumber", dimNumber, i);
                getView().getPageCache().remove("dimselect" + dimNumber);
            }
        });
    }

    /**
     * Checks the indicator fields, then builds one DimensionModel per grid row and one BizValue
     * for the indicator. It wraps them in a DupontModel, remembers the choices and calls
     * getAnalysisDataset.
     */
    private DupontModel buildDupontModel() {
        // 1. 校验
        Object indicatorDim = getModel().getValue(INDICATOR_DIM);
        if (indicatorDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择指标维度。", "AnalysisCanvasDupontConfigPlugin_2",
                    "epm-eb-formplugin", new Object[0]));
        }
        Object indexDimMember = getModel().getValue(INDEX_DIMMEMBER);
        if (indexDimMember == null || StringUtils.isBlank(String.valueOf(indexDimMember))) {
            throw new KDBizException(ResManager.loadKDString("请选择指标成员。", "AnalysisCanvasDupontConfigPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        String datasetId = getPageCache().get("dataset");
        String canvasId = getPageCache().get("canvasId");
        String boxId = getPageCache().get("usedBoxId");

        // checkViewIdExisted runs on the cached views before any row overwrites its entry with a
        // dropdown view id.
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());
        ModelHelper.checkViewIdExisted(dimensionViews);

        DynamicObjectCollection dimEntry = getModel().getEntryEntity("entryentity");
        List<DimensionModel> dimModels = dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname");
            String dimNumber = entry.getString("dimnumber");
            boolean isMulti = entry.getBoolean("dimmemberismulti");

            // 自定义下拉框维度，用下拉框成员配置信息；一般维度，用选择成员构建scopeMembers
            // 单选时：relSelectId 为空
            String relSelectId = isMulti ? getPageCache().get("dimselect" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = getPageCache().get(dimNumber + "_select");
                // A missing cache entry gives null here, and CollectionUtils.isEmpty treats null
                // as empty, so the row is rejected with its name.
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("请配置[%1]的维度成员。",
                            "AnalysisCanvasVarConfigPlugin_5", "epm-eb-formplugin", new Object[]{dimName}));
                }
            } else {
                // With a dropdown the member list stays empty and the row's view is replaced by
                // the dropdown's view. That view also ends up in the model's dimensionViews.
                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, getView());
                // 修改dimension_view，修改成下拉框的关联视图ID
                dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
            }

            List<TextEditSelectItem> finalSelectItemList = selectItemList;
            String dimViewId = dimensionViews.getString(dimNumber);
            List<MemberModel> memberModels = finalSelectItemList.stream().map(s -> {
                // 校验：科目体系、核算维度
                AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId),
                        dimNumber, IDUtils.toLong(dimViewId), s.getNumber());
                MemberModel memberModel = new MemberModel();
                memberModel.setNum(s.getNumber());
                memberModel.setScope(Integer.parseInt(s.getScope()));
                return memberModel;
            }).collect(Collectors.toList());

            DimensionModel dimModel = new DimensionModel();
            dimModel.setDim(dimNumber);
            // A true "s" flag means single select.
            dimModel.setS(!isMulti);
            dimModel.setMems(memberModels);
            dimModel.setRelSelectId(relSelectId);

            // 记住设置：业务维度、业务维度视图
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);
            return dimModel;
        }).collect(Collectors.toList());

        // 指标数据
        String indexDim = getPageCache().get("indexdimmember_select");
        List<TextEditSelectItem> indexItemList = JSON.parseArray(indexDim, TextEditSelectItem.class);
        BizValue indexValue = new BizValue();
        // Only the first cached indicator item is used, and its value is the fixed string "0.00".
        indexValue.setNum(indexItemList.get(0).getNumber());
        indexValue.setValue("0.00");
        indexValue.setDim(indicatorDim.toString());
        indexValue.setDims(dimModels);
        indexValue.setDimensionViews(dimensionViews);
        List<BizValue> dupontConfig = Collections.singletonList(indexValue);

        // 校验
        AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), indexValue.getDim(),
                IDUtils.toLong(dimensionViews.getString(indexValue.getDim())), indexValue.getNum());

        // 针对以上维度数据构建：杜邦模型
        DupontModel dupontModel = new DupontModel();
        dupontModel.setDupontConfig(dupontConfig);
        dupontModel.setModel(String.valueOf(getModelId()));
        dupontModel.setDataset(datasetId);
        // Both the add and edit flags are written as false.
        dupontModel.setAdd(false);
        dupontModel.setEdit(false);
        dupontModel.setDimensionViews(dimensionViews);

        // 记住：体系、数据集
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(getModelId()));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(getModelId()), datasetId);

        // The returned dataset is discarded, so only the call's side effects matter.
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId),
                IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return dupontModel;
    }

    private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        // Every F7 is limited to the current model. Account is also limited to the data set, and
        // Metric to currency, non-monetary and rate data types.
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            // 科目只能选数据集对应的科目
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            // 指标维度选需要的成员
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
                    MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }

        // The view id comes from the "dimension_view" cache entry for this dimension.
        long viewId = AnalysisCanvasPluginHelper.getViewId(dimNumber, "dimension_view", getView());

        String selectKey;
        // The indicator selection is cached under "indexdimmember_select" and row selections under
        // "<dim>_select". The existing selection is passed to the F7 helper.
        if (CLOSE_CALLBACK_INDEX_DIMMEMBER.equals(callback)) {
            selectKey = INDEX_DIMMEMBER;
        } else {
            selectKey = dimNumber;
        }
        String selectItemStr = getPageCache().get(selectKey + "_select");
        // Single select opens an F7 bound to the data set. Multi select opens a range F7 with the
        // business model found for the data set.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId,
                    callback, qFilters, selectItemStr, getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dimNumber, viewId,
                    callback, qFilters, selectItemStr, getView(), this);
        }
    }

    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // No return data means nothing was chosen, so the previous selection and text stay as they
        // were.
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper fills sb with the display text and list with the selected items.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", getView());
        if (CLOSE_CALLBACK_INDEX_DIMMEMBER.equals(actionId)) {
            getPageCache().put("indexdimmember_select", JSON.toJSONString(list));
            // If sb has a comma after its first character, its last character is cut off, e.g.
            // "A,B," becomes "A,B" and "A," becomes "A". Otherwise the text is set to "".
            getModel().setValue(INDEX_DIMMEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
        } else {
            // The dimension and row index both come from the current entry row, and the list is
            // cached under that dimension's "_select" key.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
                    AnalysisCanvasPluginHelper.getCurrEntryRow(getView()));
            getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }
}
