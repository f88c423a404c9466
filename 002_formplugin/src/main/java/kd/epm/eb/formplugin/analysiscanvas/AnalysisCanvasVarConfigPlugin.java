/*
 * Drives a modal dialog that configures a variable for an analysis canvas component: a model and
 * dataset, one variable dimension with a list of members and their start and end values, and a
 * member choice for every other dimension of the dataset. On open, afterCreateNewData caches the
 * caller's parameters and either restores a saved VarModel or falls back to the model and dataset
 * remembered for the canvas. Most shared state lives in the page cache under keys such as "model",
 * "dataset", "canvasId", "dimension_view", "vardim_select", "<dim>_select" and "dimselect<dim>",
 * which the handlers read and rewrite. Member pickers are opened by openDimSelect and their
 * results come back through closedCallBack into the cache and entry rows. On OK, buildVarModel
 * validates everything, remembers the choices and returns the model to the parent view.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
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
 * <p>
 * 设置变量
 * </p>
 */
public class AnalysisCanvasVarConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {

    // region 常量
    private static final String VAR_DIM = "vardim";
    /**
     * Field keys of the variable entry rows; VAR_DIM above is the combo that holds the variable
     * dimension's number.
     */
    private static final String VAR_NUMBER = "varnumber";
    private static final String VAR_NAME = "varname";
    private static final String VAR_START = "varstart";
    private static final String VAR_END = "varend";
    /**
     * Entry with one row per variable member, separate from "entryentity", which holds one row for
     * each non-variable dimension.
     */
    private static final String VAR_ENTRY = "varentryentity";
    // endregion

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // region 获取自定义参数
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass customItem, canvasId and usedBoxId, since calling toString on a
        // missing parameter throws NullPointerException; they go into the page cache because
        // openDropdownConfig and buildVarModel read them back from there.
        this.getPageCache().put("customItem", params.get("customItem").toString());
        String canvasId = params.get("canvasId").toString();
        this.getPageCache().put("canvasId", canvasId);
        this.getPageCache().put("usedBoxId", params.get("usedBoxId").toString());
        // endregion

        setInitData(canvasId, params);
    }

    /**
     * 设置初始化数据
     *
     * @param canvasId 看板ID
     * @param params 自定义参数
     */
    private void setInitData(String canvasId, Map<String, Object> params) {
        // region 获取组件对象，取出已配置的变量，有变量优先使用变量
        // 变量模型
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        // A saved varModel under the component's "c" object is restored only when present and when
        // AnalysisCanvasControlHelper.isAdd does not report the item; otherwise the else branch
        // starts from the remembered model and dataset.
        JSONObject varModelJson = customItem.getC().getJSONObject("varModel");
        if (varModelJson != null && !AnalysisCanvasControlHelper.isAdd(customItem)) {
            VarModel varModel = varModelJson.toJavaObject(VarModel.class);

            // region 体系和数据集
            Long modelId = IDUtils.toLong(varModel.getModel());
            Long dataSetId = IDUtils.toLong(varModel.getDataset());
            // Model and dataset are cached as well as set on the form, because initVarDim,
            // clearVarDim, initDimEntry and openDimSelect all read the dataset id from the page
            // cache rather than from the field.
            this.getPageCache().put("model", String.valueOf(modelId));
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("dataset", String.valueOf(dataSetId));
            this.getModel().setValue("dataset", dataSetId);
            // Recording the restored pair under the canvas id lets the fallback branch and the
            // model-change handler find this dataset again for the same model.
            AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
            AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));
            // endregion

            // region 获取维度视图，并放到缓存里
            JSONObject dimensionViews = varModel.getDimensionViews();
            // An empty object stands in for missing views so the getString lookups below, and the
            // "dimension_view" cache entry, never work on null.
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            this.getPageCache().put("dimension_view", dimensionViews.toJSONString());
            // endregion

            // region 初始化指标和维度
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            // Clearing before filling means the entry tables and the per-dimension cache keys
            // start empty before initVarData creates rows; initVarDim fills the combo from the
            // dataset just cached.
            clearVarDim();
            initVarDim();
            // endregion

            // region 初始化变量
            initVarData(canvasId, varModel, dataSetId, modelCache, dimensionViews);
            // endregion
        } else {
            // region 体系和数据集
            String modelId = AnalysisCanvasRememberHelper.getModel(this.getView(), this.getPageCache().get("canvasId"));
            String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);
            if (modelId != null) {
                this.getModel().setValue("model", modelId);
                this.getPageCache().put("model", modelId);
            }
            if (datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                this.getPageCache().put("dataset", datasetId);
                // region 初始化指标和维度
                initVarDim();
                // endregion
                // region 设置变量维度为科目，并初始化变量成员选择页面
                this.getModel().setValue(VAR_DIM, SysDimensionEnum.Account.getNumber());
                initDimEntry(SysDimensionEnum.Account.getNumber());
                // endregion
            }
            // endregion
        }
    }

    /**
     * 初始化变量和维度
     *
     * @param canvasId 看板ID
     * @param varModel 组件变量模型
     * @param dataSetId 数据集
     * @param modelCache 体系缓存
     * @param dimensionViews 维度视图
     */
    private void initVarData(String canvasId, VarModel varModel, Long dataSetId, IModelCacheHelper modelCache, JSONObject dimensionViews) {
        // region 变量列表批量创建
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        String varDim = varModel.getVarDim();
        // The saved variable dimension is used only if the current dataset still contains it;
        // otherwise no variable rows are made and every dimension gets a row in "entryentity".
        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(varDim))) {
            this.getModel().setValue(VAR_DIM, varDim);
            // 已选变量维度视图
            Long varDimViewId = IDUtils.toLong(dimensionViews.getString(varDim));
            List<VarRange> vars = varModel.getVars();
            List<TextEditSelectItem> varItemList = new ArrayList<>(vars.size());
            // Rows are created up front for every saved variable, while varRow advances only for
            // members that still resolve, so filled rows run from index 0; for saved A, B and C
            // with B unresolvable, A goes to row 0 and C to row 1.
            this.getModel().batchCreateNewEntryRow(VAR_ENTRY, vars.size());
            AtomicInteger varRow = new AtomicInteger(0);
            vars.forEach(var -> {
                String num = var.getNum();
                Member member = AnalysisCanvasPluginHelper.getMember(modelCache, varDim, varDimViewId, num);
                if (member == null) {
                    return;
                }
                int i = varRow.getAndIncrement();
                // 用于缓存
                TextEditSelectItem item = new TextEditSelectItem();
                item.setName(member.getName());
                item.setNumber(num);
                // Each restored item gets scope ONLY and is collected so that "vardim_select"
                // matches what the range picker returns; openDimSelect later passes it as the
                // preselection.
                item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                varItemList.add(item);
                // 变量
                this.getModel().setValue(VAR_NAME, member.getName(), i);
                this.getModel().setValue(VAR_NUMBER, num, i);
                this.getModel().setValue(VAR_START, var.getS(), i);
                this.getModel().setValue(VAR_END, var.getE(), i);
            });
            // When no saved member resolves, all the pre-created rows are removed instead of being
            // left blank.
            if (varItemList.isEmpty()) {
                this.getModel().deleteEntryData(VAR_ENTRY);
            }
            this.getPageCache().put("vardim_select", JSON.toJSONString(varItemList));
            // 维度列表
            this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);
        } else {
            this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size());
        }
        // endregion

        List<DimensionModel> dims = varModel.getDims();
        // Indexes saved dimension configs by number; if a number repeats, the later entry wins.
        Map<String, DimensionModel> dimMap = dims.stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // When varDim is absent from the dataset this never matches, so each dimension takes a
            // row, which fits the full-size batch created in that case.
            if (dimNumber.equals(varDim)) {
                continue;
            }
            int rowIndex = dimRow.getAndIncrement();
            DimensionModel dimensionModel = dimMap.get(dimNumber);
            if (dimensionModel != null) {
                // 获取缓存的维度视图
                Long viewId = IDUtils.toLong(dimensionViews.getString(dimNumber));
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, viewId, modelCache, rowIndex, this.getView());

                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));
            } else {
                // 数据集中有，但是组件配置中没有，需要填上
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                // 此处无需维度视图
                AnalysisCanvasPluginHelper.setTableDim(noneDimModel, 0L, modelCache, rowIndex, this.getView());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Besides the buttons, the "dimmember" and "dimselect" entry fields are registered so that
        // clicking them opens a picker in click.
        this.addClickListeners(new String[]{"btn_ok", "btn_cancel", "btn_config", "dimmember", "dimselect"});

        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);

        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // F7 filtering for the model and dataset fields is left entirely to the shared helper.
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        if ("dataset".equals(key)) {
            // Clearing the dataset is reverted to the dataset held in the page cache; the restored
            // value itself rebuilds nothing. A first choice with no cached dataset is taken.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // The dimension views are dropped on every dataset change, including one that is about
            // to be reverted.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
            if (newVal == null || (oldVal == null && this.getPageCache().get("dataset") != null)) {
                // 强制数据集不能为空
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
                return;
            }

            // The new id is cached before clearVarDim and initVarDim run, since both read the
            // dataset from the page cache; clearVarDim therefore removes the per-dimension keys of
            // the new dataset's dimensions.
            String dataSetId = newVal.getString("id");
            this.getPageCache().put("dataset", dataSetId);
            // region 重置变量维度
            this.getModel().setValue(VAR_DIM, null);
            clearVarDim();
            initVarDim();
            // endregion
        } else if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal == null) {
                // 体系不能为空
                this.getModel().setValue("model", String.valueOf(this.getModelId()));
                return;
            }

            String modelId = newVal.getString("id");
            this.getPageCache().put("model", modelId);

            // Switching model loads the dataset remembered for this canvas and model; setting it
            // runs the dataset branch above, which restores the cached dataset if the lookup gives
            // null.
            String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);
            this.getModel().setValue("dataset", datasetId);
        } else if (VAR_DIM.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // Re-selecting the same dimension does nothing; any real change goes through
            // clearVarDim, which also empties the variable rows and "vardim_select", so configured
            // variables are discarded.
            if (newVal == null || newVal.equals(oldValue)) {
                return;
            }
            clearVarDim();
            initDimEntry(newVal);
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Blanking the member text drops the cached selection, so buildVarModel will ask for
            // members again unless a dropdown config is linked.
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(dimNumber + "_select");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A linked dropdown config replaces manual members, so the member field is locked
            // while "dimselect" has a value; clearing it removes the cached relate id and unlocks
            // the field.
            if (StringUtils.isBlank(newVal)) {
                // 下拉框选择
                this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView()));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Unchanged values are ignored so the reset below does not fire without a real toggle.
            if (newVal.equals(oldVal)) {
                // 如果值没有改变，不执行事件
                return;
            }

            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Switching multi off disables the dropdown config, clears both row fields and removes
            // both the member selection and the relate id from the cache for that row's dimension.
            if (!newVal) {
                // 不启用下拉框
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);

                // 清除缓存
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(currEntryDim + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            } else {
                // 设置下拉框为启用状态
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        }
    }
    
    // region 实现父类抽象方法
    @Override
    public Long getModelId() {
        // Resolved from the view by the shared helper; the rest of the plugin uses it to get the
        // model cache.
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }
    // endregion

    /**
     * 清空变量维度
     */
    private void clearVarDim() {
        // region 清空列表和缓存
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData(VAR_ENTRY);
        this.getPageCache().remove("vardim_select");
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // endregion
        // region 清除缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        dimensionList.forEach(dimension -> {
            // Removes each dimension's cached member selection and its "viewId" key;
            // "dimselect<dim>" keys are not touched here.
            this.getPageCache().remove(dimension.getNumber() + "_select");
            this.getPageCache().remove(dimension.getNumber() + "viewId");
        });
        // endregion
    }

    /**
     * 初始化下拉框
     */
    private void initVarDim() {
        // region 获取维度
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        // Fills the variable dimension combo from the cached dataset's dimensions, leaving out
        // Metric, so Metric can only appear as an ordinary dimension row.
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        // endregion
        // region 判断是否有指标，如果有删除
        ComboEdit comboEdit = this.getControl(VAR_DIM);
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);
        // endregion
    }

    /**
     * 获取维度的数量，根据数量创建实体行数
     *
     * @param varDim 变量维度
     */
    private void initDimEntry(String varDim) {
        // region 获取维度
        if (StringUtils.isBlank(varDim)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        // endregion
        // region 创建实体行
        this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);
        String canvasId = this.getPageCache().get("canvasId");
        String datasetId = this.getPageCache().get("dataset");
        AtomicInteger row = new AtomicInteger(0);
        // endregion
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(varDim)) {
                return;
            }
            int i = row.getAndIncrement();

            // region 获取记住的维度信息
            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, datasetId, dimNumber);
            if (dimensionModel != null) {
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, datasetId, dimNumber, "dimension_view", this.getView());
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, IDUtils.toLong(viewId), modelCache, i, this.getView());
            } else {
                this.getView().setEnable(false, i, "dimselect");
                this.getModel().setValue("dimmember", "", i);
                this.getModel().setValue("dimname", dimension.getName(), i);
                this.getModel().setValue("dimnumber", dimNumber, i);
                this.getView().getPageCache().remove("dimselect" + dimNumber);
            }
            // endregion
        });
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        // buildVarModel throws KDBizException on any validation failure, which leaves the dialog
        // open without returning data.
        if ("btn_ok".equals(ctrlKey)) {
            // region 确定按钮
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", buildVarModel());// 返回的变量模型
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
            // endregion
        } else if ("btn_cancel".equals(ctrlKey)) {
            // region 取消按钮
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
            // endregion
        } else if ("btn_config".equals(ctrlKey)) {
            // region 配置按钮
            // region 校验体系、选择数据集
            Object model = this.getModel().getValue("model");
            if (model == null) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "AnalysisCanvasVarConfigPlugin_7", "epm-eb-formplugin"));
            }
            Object dataset = this.getModel().getValue("dataset");
            if (dataset == null) {
                throw new KDBizException(ResManager.loadKDString("请选择数据集。", "AnalysisCanvasVarConfigPlugin_8", "epm-eb-formplugin"));
            }
            // endregion
            // region 根据维度号打开F7
            Object varDim = this.getModel().getValue(VAR_DIM);
            if (varDim == null) {
                throw new KDBizException(ResManager.loadKDString("请选择维度。", "AnalysisCanvasVarConfigPlugin_9", "epm-eb-formplugin"));
            }
            String dimNumber = varDim.toString();
            // The variable picker is always a range picker, defaulting to ONLY scope, and its
            // result lands in "vardim_select".
            openDimSelect(dimNumber, "varRangeCloseCallback", false, RangeEnum.ONLY);
            // endregion
            // endregion
        } else if ("dimmember".equals(ctrlKey)) {
            // Works on the current entry row; a row without a dimension number opens nothing.
            // Single-select is used exactly when the row is not multi.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            openDimSelect(dimNumber, "varMemberCloseCallback", !isMulti, null);
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            // Dropdown config is available only on multi rows; relateId is null until a config has
            // been linked, which opens a fresh config.
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(dimNumber, relateId);
        }
    }

    /**
     * 配置下拉
     *
     * @param relateId 关联ID
     */
    private void openDropdownConfig(String dimNumber, String relateId) {
        // Opens the dropdown selector config modally with the component name, canvas, dataset,
        // model, dimension and any existing relate id; the result is handled under
        // "dropdownConfigCloseCallback" in closedCallBack.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dropdownConfigCloseCallback"));

        CustomItem customItem = JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class);
        fsp.setCustomParam("name", customItem.getName());
        fsp.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", this.getPageCache().get("dataset"));
        fsp.setCustomParam("model", this.getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);

        fsp.setCustomParam("relateId", relateId);

        this.getView().showForm(fsp);
    }

    /**
     * 构建变量模型
     *
     * @return 变量模型
     */
    private VarModel buildVarModel() {
        // region 校验已选维度和已选变量
        // region 校验变量
        Object varDim = this.getModel().getValue(VAR_DIM);
        // Both the variable dimension and at least one variable row are required before anything
        // else is read.
        if (varDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择变量维度。", "AnalysisCanvasVarConfigPlugin_1", "epm-eb-formplugin"));
        }
        DynamicObjectCollection varEntry = this.getModel().getEntryEntity(VAR_ENTRY);
        if (CollectionUtils.isEmpty(varEntry)) {
            throw new KDBizException(ResManager.loadKDString("请配置变量列表。", "AnalysisCanvasVarConfigPlugin_2", "epm-eb-formplugin"));
        }
        // endregion
        // region 获取缓存，用户已选维度和维度视图
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        String datasetId = this.getPageCache().get("dataset");
        String canvasId = this.getPageCache().get("canvasId");
        String boxId = this.getPageCache().get("usedBoxId");
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        // The collected dimension views are checked before being used to validate members.
        ModelHelper.checkViewIdExisted(dimensionViews);
        // endregion
        // region 构建变量
        List<VarRange> varRanges = varEntry.stream().map(entry -> {
            String varName = entry.getString(VAR_NAME);
            String varNumber = entry.getString(VAR_NUMBER);
            BigDecimal varStart = entry.getBigDecimal(VAR_START);
            BigDecimal varEnd = entry.getBigDecimal(VAR_END);
            // Start must be strictly below end; equal and reversed bounds get separate messages
            // naming the variable.
            if (varStart.compareTo(varEnd) == 0) {
                throw new KDBizException(ResManager.loadResFormat(
                        "变量[%1]的最小值不能等于最大值。", "AnalysisCanvasVarConfigPlugin_3", "epm-eb-formplugin",
                        varName));
            }
            if (varStart.compareTo(varEnd) > 0) {
                throw new KDBizException(ResManager.loadResFormat(
                        "变量[%1]的最小值不能大于最大值。", "AnalysisCanvasVarConfigPlugin_4", "epm-eb-formplugin",
                        varName));
            }
            // 校验变量成员是否存在于体系中
            AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), varDim.toString(), IDUtils.toLong(dimensionViews.getString(varDim.toString())), varNumber);
            VarRange varRange = new VarRange();
            varRange.setName(varName);
            varRange.setNum(varNumber);
            // Bounds are stored as whole numbers rounded toward positive infinity, so a start of
            // 1.2 becomes 2 and an end of -1.5 becomes -1.
            varRange.setS(varStart.setScale(0, RoundingMode.CEILING).longValue());
            varRange.setE(varEnd.setScale(0, RoundingMode.CEILING).longValue());
            return varRange;
        }).collect(Collectors.toList());
        // endregion
        DynamicObjectCollection dimEntry = this.getModel().getEntryEntity("entryentity");
        // region 构建维度信息
        List<DimensionModel> dimModels = dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname");
            String dimNumber = entry.getString("dimnumber");
            // region 是否多选。为单选取单选框中的值，为多选走下拉配置中的值
            boolean isMulti = entry.getBoolean("dimmemberismulti");
            // Only multi rows consult a linked dropdown config; single rows always take their
            // members from the cache.
            String relSelectId = isMulti ? this.getPageCache().get("dimselect" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                // 未关联下拉配置，取已选成员
                String selectItemStr = this.getPageCache().get(dimNumber + "_select");
                // Without a linked config, the row's members come from "<dim>_select"; an absent
                // or empty selection fails with the dimension's name.
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat(
                            "请配置[%1]的维度成员。", "AnalysisCanvasVarConfigPlugin_5", "epm-eb-formplugin",
                            dimName));
                }
            } else {
                // 关联了下拉配置，保存其视图ID
                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, this.getView());
                // With a linked config the member list stays empty and the selector's view id
                // replaces this dimension's entry in the views saved with the model.
                dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
            }
            // Read after the possible overwrite above, so a linked row uses the selector's view.
            String dimViewId = dimensionViews.getString(dimNumber);
            // endregion
            // region 保存维度信息
            List<MemberModel> memberModels = selectItemList.stream().map(s -> {
                // Each selected member is validated against the dataset with this dimension's
                // view, and its scope string is parsed as an integer.
                AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), dimNumber, IDUtils.toLong(dimViewId), s.getNumber());
                MemberModel memberModel = new MemberModel();
                memberModel.setNum(s.getNumber());
                memberModel.setScope(Integer.parseInt(s.getScope()));
                return memberModel;
            }).collect(Collectors.toList());
            DimensionModel dimModel = new DimensionModel();
            dimModel.setDim(dimNumber);
            // The flag is stored inverted: a multi row produces a model whose s is false.
            dimModel.setS(!isMulti);
            dimModel.setMems(memberModels);
            dimModel.setRelSelectId(relSelectId);
            // Each row's config and view are remembered per canvas, dataset and dimension, which
            // initDimEntry and initVarData use when rows are rebuilt.
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);
            return dimModel;
            // endregion
        }).collect(Collectors.toList());
        VarModel varModel = new VarModel();
        varModel.setModel(String.valueOf(this.getModelId()));
        varModel.setDataset(datasetId);
        varModel.setVarDim(varDim.toString());
        varModel.setVars(varRanges);
        varModel.setDims(dimModels);
        // The returned model is marked as neither added nor edited.
        varModel.setAdd(false);
        varModel.setEdit(false);
        varModel.setDimensionViews(dimensionViews);
        // 记住体系和数据集
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(this.getModelId()));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(this.getModelId()), datasetId);
        // The cube service is called for this canvas, box and dataset before returning; an
        // exception from it stops the OK action.
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return varModel;
        // endregion
    }

    /**
     * 打开选择页面
     *
     * @param dimNumber 维度号
     * @param callback 回调
     * @param singleSelect 是否单选
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, RangeEnum defaultRange) {
        // region 打开维度选择属性
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in",
                    Lists.<String>newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
                            MetricDataTypeEnum.NONMONETARY.getIndex(),
                            MetricDataTypeEnum.RATE.getIndex())));
        }
        long viewId = AnalysisCanvasPluginHelper.getViewId(dimNumber, "dimension_view", this.getView());
        // The preselection key matches what cacheSelectedDim writes: the variable picker reads
        // "vardim_select", while row pickers read "<dim>_select".
        String selectKey = "varRangeCloseCallback".equals(callback) ? VAR_DIM : dimNumber;
        String selectItemStr = this.getPageCache().get(selectKey + "_select");
        // Single-select rows use the plain F7 scoped by dataset; otherwise the range F7 scoped by
        // the business model of the dataset is opened with the given default range.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback,
                    qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dimNumber, viewId, callback,
                    qFilters, selectItemStr, this.getView(), this, defaultRange);
        }
        // endregion
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        // Member callbacks are matched by prefix and the range callback exactly; both feed
        // cacheSelectedDim.
        if ("varRangeCloseCallback".equals(actionId) || actionId.startsWith("varMemberCloseCallback")) {
            cacheSelectedDim(actionId, evt);
        }

        if ("dropdownConfigCloseCallback".equals(actionId)) {
            // The dropdown config result is applied to the view by the shared helper.
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView());
        }
    }

    /**
     * 缓存选择的维度
     *
     * @param actionId 动作ID
     * @param evt 关闭回调事件
     */
    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // No return data means the picker was closed without confirming, so entries and cache are
        // left as they were.
        if (evt.getReturnData() == null) {
            return;
        }
        // region 获取返回值数据
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();

        // The helper fills sb with the chosen members' text and list with the items, using
        // "dimension_view".
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());
        // endregion

        // region 数据存缓存
        if ("varRangeCloseCallback".equals(actionId)) {
            // The variable picker rebuilds the variable rows and caches the items as the new
            // preselection.
            initVarEntry(list);
            this.getPageCache().put("vardim_select", JSON.toJSONString(list));
        } else {
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            // The text is taken to end with a comma that is cut off, and any sb whose first comma
            // is not after index 0 gives an empty field; "A,B," becomes "A,B".
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
                    AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
        // endregion
    }

    /**
     * 初始化变量实体
     *
     * @param list 返回的成员列表
     */
    private void initVarEntry(List<TextEditSelectItem> list) {
        // An empty pick keeps the existing variable rows.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // region 获取原来实体行
        DynamicObjectCollection currEntry = this.getModel().getEntryEntity(VAR_ENTRY);
        // endregion
        // region 删除原来所有变量，重建变量
        this.getModel().deleteEntryData(VAR_ENTRY);
        this.getModel().batchCreateNewEntryRow(VAR_ENTRY, list.size());
        AtomicInteger row = new AtomicInteger(0);
        // endregion
        list.forEach(item -> {
            String varNumber = item.getNumber();
            // region 获取当行对象
            DynamicObject currRowObj = null;
            // The first earlier row with the same number supplies the bounds; members without a
            // match get rows with start and end unset, which buildVarModel later rejects.
            Optional<DynamicObject> optional = currEntry.stream().filter(obj -> varNumber.equals(obj.getString(VAR_NUMBER))).findFirst();
            if (optional.isPresent()) {
                currRowObj = optional.get();
            }
            // endregion
            // region 设置变量编号
            int i = row.getAndIncrement();
            this.getModel().setValue(VAR_NUMBER, varNumber, i);
            this.getModel().setValue(VAR_NAME, item.getName(), i);
            if (currRowObj != null) {
                this.getModel().setValue(VAR_START, currRowObj.getLong(VAR_START), i);
                this.getModel().setValue(VAR_END, currRowObj.getLong(VAR_END), i);
            }
            // endregion
        });
    }
}
