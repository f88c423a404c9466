/*
 * Backs the dialog that configures a business-indicator widget on an analysis canvas. The user
 * picks a model and dataset, a main indicator dimension and member, and an optional sub indicator
 * dimension and member. Every other dimension of the dataset gets a row in one of two grids:
 * "entryentity" for the main indicator and "entryentity1" for the sub indicator. Each row holds
 * picked members or a linked dropdown selector. On opening, the form either restores a saved
 * BizModel from the "customItem" parameter or starts from the model and dataset remembered for the
 * canvas, with Account as the default dimension. State is shared through the page cache under keys
 * such as "dataset", "maindimmember_select", "<dim>_select", "<dim>_select_1", "dimselect<dim>"
 * and the three "dimension_view*" JSON maps; picker callbacks write these keys and the build
 * methods read them back. Pressing OK assembles a BizModel from the form and the cache, returns it
 * to the parent view and closes.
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
import kd.bos.form.IFormView;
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
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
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
 * 配置业务指标挂件
 **/
public class AnalysisCanvasBizIndicatorConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {
    /**
     * Field keys of the main and sub indicator dimension combos and their member text fields; the
     * same strings also serve as page-cache key prefixes in openDimSelect.
     */
    private static final String MAIN_DIM = "maindim";
    private static final String MAIN_DIMMEMBER = "maindimmember";
    private static final String SUB_DIM = "subdim";
    private static final String SUB_DIMMEMBER = "subdimmember";
    /**
     * Action ids for the main and sub member pickers; closedCallBack and cacheSelectedDim use them
     * to tell the two pickers' results apart.
     */
    private static final String CLOSE_CALLBACK_MAIN_DIMMEMBER = "closeCallbackMainDimmember";
    private static final String CLOSE_CALLBACK_SUB_DIMMEMBER = "closeCallbacksubDimmember";

    /**
     * Copies the launch parameters into the page cache before building anything, because
     * initBizDim, the rebuild methods and the click handlers read canvasId, dataset and customItem
     * from the cache, not from the parameters. Each of customItem, canvasId and usedBoxId must be
     * present, since toString is called on each one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.getPageCache().put("customItem", params.get("customItem").toString());

        String canvasId = params.get("canvasId").toString();
        this.getPageCache().put("canvasId", canvasId);

        this.getPageCache().put("usedBoxId", params.get("usedBoxId").toString());

        setInitData(canvasId, params);
    }

    /**
     * Chooses between two start paths. A new widget, or one whose config has no "bizModel" object,
     * gets the remembered model and dataset with Account defaults. Otherwise the saved BizModel is
     * restored into the combos, the two grids and the page cache.
     */
    private void setInitData(String canvasId, Map<String, Object> params) {
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        JSONObject bizModelJson = customItem.getC().getJSONObject("bizModel");
        if (bizModelJson == null || AnalysisCanvasControlHelper.isAdd(customItem)) {
            // 设置上次保存的数据集，默认选择维度为：科目
            final String modelId = AnalysisCanvasRememberHelper.getModel(this.getView(), this.getPageCache().get("canvasId"));
            // Datasets are remembered per canvas and per model, so the lookup uses the model id
            // fetched just above.
            final String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);
            if (modelId != null) {
                this.getModel().setValue("model", modelId);
                this.getPageCache().put("model", modelId);
            }
            // The combos and grids are filled only when a dataset is known, because initBizDim and
            // the rebuild methods read the dataset id from the page cache key written just before
            // them.
            if (datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                this.getPageCache().put("dataset", datasetId);
                initBizDim();
                // Both indicators start on Account, and both grids are built without Account's
                // row; for example, 6 dataset dimensions give 5 rows in each grid.
                this.getModel().setValue(MAIN_DIM, SysDimensionEnum.Account.getNumber());
                this.getModel().setValue(SUB_DIM, SysDimensionEnum.Account.getNumber());
                rebuildMainDimEntry(SysDimensionEnum.Account.getNumber());
                rebuildSubDimEntry(SysDimensionEnum.Account.getNumber());
            }
        } else {
            // The saved model and dataset ids go into both the page cache and the form fields, and
            // are remembered for the canvas so that the next new widget opens on the same pair.
            BizModel bizModel = bizModelJson.toJavaObject(BizModel.class);
            Long modelId = IDUtils.toLong(bizModel.getModel());
            Long dataSetId = IDUtils.toLong(bizModel.getDataset());
            this.getPageCache().put("model", String.valueOf(modelId));
            this.getModel().setValue("model", modelId);

            this.getPageCache().put("dataset", String.valueOf(dataSetId));
            this.getModel().setValue("dataset", dataSetId);

            AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
            AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));

            // A config saved without views still puts an empty JSON object in the cache, so
            // readers of "dimension_view" get an empty map instead of nothing.
            JSONObject dimensionViews = bizModel.getDimensionViews();
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            this.getPageCache().put("dimension_view", dimensionViews.toJSONString());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // Clearing first empties both combos and both grids along with their cached
            // selections; the combos are then refilled from the saved dataset before any saved
            // value is put back into them.
            clearBizDim();
            initBizDim();
            // 回填主指标维度值
            initMainData(canvasId, bizModel, dataSetId, modelCache);
            // 回填副指标维度值
            if (bizModel.getBizConfig().size() == 2) {
                // Runs only when the saved config holds exactly two BizValues; the second one is
                // the sub indicator.
                initSubData(canvasId, bizModel, dataSetId, modelCache);
            }
        }
    }

    /**
     * Restores the main tab from the first BizValue. If the saved main dimension still belongs to
     * the dataset, it sets the main dimension and member. It then writes one grid row for each
     * other dataset dimension, in the order the model cache lists them.
     */
    private void initMainData(String canvasId, BizModel bizModel, Long dataSetId, IModelCacheHelper modelCache) {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        BizValue mainConfig = bizModel.getBizConfig().get(0);
        String dim = mainConfig.getDim();
        // 获取到当前业务指标的维度视图范围
        JSONObject mainViews = mainConfig.getDimensionViews();
        if (mainViews == null) {
            mainViews = new JSONObject();
        }
        // The main tab's view map is cached under "dimension_view_main", which openDimSelect reads
        // for view ids and buildBizModel validates and saves.
        this.getPageCache().put("dimension_view_main", mainViews.toJSONString());

        // The saved main dimension may be gone from the dataset. In that case the combo stays
        // unset, no dimension is skipped in the loop below, and the grid gets one row for every
        // dimension.
        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(dim))) {
            this.getModel().setValue(MAIN_DIM, dim);

            // The member is cached as a one-element list with scope ONLY, the same JSON shape
            // cacheSelectedDim writes, so buildMainConfig can read it the usual way.
            Long mainDimViewId = IDUtils.toLong(mainViews.getString(dim));
            Member mainMember = AnalysisCanvasPluginHelper.getMember(modelCache, dim, mainDimViewId, mainConfig.getNum());
            if (mainMember != null) {
                TextEditSelectItem mainItem = new TextEditSelectItem();
                mainItem.setId(mainMember.getId().toString());
                mainItem.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                mainItem.setNumber(mainMember.getNumber());
                mainItem.setName(mainMember.getName());
                this.getModel().setValue(MAIN_DIMMEMBER, mainMember.getName());
                this.getPageCache().put("maindimmember_select", JSON.toJSONString(Collections.singletonList(mainItem)));
            }

            // One row fewer than the dataset has dimensions, because the main dimension gets no
            // row of its own; for example, 6 dimensions with Account as main give 5 rows, filled
            // at indexes 0 to 4.
            this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);
        } else {
            this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size());
        }
        List<DimensionModel> mainDims = mainConfig.getDims();
        // Keyed by dimension number; if the saved dims list the same number twice, the merge
        // function keeps the later entry.
        Map<String, DimensionModel> dimMap = mainDims.stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        // Counts only the rows actually written, so row indexes stay dense while the main
        // dimension is skipped.
        AtomicInteger dimRow = new AtomicInteger(0);

        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(dim)) {
                continue;
            }
            // 按照实体的数据顺序依次往行上赋值
            final int rowIndex = dimRow.getAndIncrement();
            DimensionModel dimensionModel = dimMap.get(dimNumber);

            // 如果当前配置的按钮里有当前维度，就回填这个维度，如果没有当前维度，就记忆
            if (dimensionModel != null) {
                // A saved dimension is written into its row with its saved view, and is remembered
                // per canvas, dataset and dimension so that rebuildMainDimEntry can restore it
                // after the main dimension changes.
                Long viewId = IDUtils.toLong(mainViews.getString(dimNumber));
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, viewId, modelCache, rowIndex, this.getView());
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));
            } else {
                // A dimension missing from the saved config gets a placeholder model from
                // buildNoneDimModel with view id 0, and is not remembered.
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                AnalysisCanvasPluginHelper.setTableDim(noneDimModel, 0L, modelCache, rowIndex, this.getView());
            }
        }
    }

    /**
     * Same steps as initMainData, applied to the second BizValue: writes go to entryentity1
     * through setTableDim1 and to the "_1"-suffixed and "dimension_view_sub" cache keys.
     */
    private void initSubData(String canvasId, BizModel bizModel, Long dataSetId, IModelCacheHelper modelCache) {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        BizValue subConfig = bizModel.getBizConfig().get(1);
        String dim = subConfig.getDim();
        JSONObject subViews = subConfig.getDimensionViews();
        if (subViews == null) {
            subViews = new JSONObject();
        }
        this.getPageCache().put("dimension_view_sub", subViews.toJSONString());

        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(dim))) {
            this.getModel().setValue(SUB_DIM, dim);

            Long subDimViewId = IDUtils.toLong(subViews.getString(dim));
            Member subMember = AnalysisCanvasPluginHelper.getMember(modelCache, dim, subDimViewId, subConfig.getNum());
            if (subMember != null) {
                TextEditSelectItem subItem = new TextEditSelectItem();
                subItem.setId(subMember.getId().toString());
                subItem.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                subItem.setNumber(subMember.getNumber());
                subItem.setName(subMember.getName());
                this.getModel().setValue(SUB_DIMMEMBER, subMember.getName());
                // Cached under "subdimmember_select_1", the key openDimSelect uses to preselect
                // the sub member and buildSubConfig reads the sub member from.
                this.getPageCache().put("subdimmember_select_1", JSON.toJSONString(Collections.singletonList(subItem)));
            }

            // Same row count rule as the main grid: the sub dimension itself gets no row when it
            // belongs to the dataset.
            this.getModel().batchCreateNewEntryRow("entryentity1", dimensionList.size() - 1);
        } else {
            this.getModel().batchCreateNewEntryRow("entryentity1", dimensionList.size());
        }
        List<DimensionModel> subDims = subConfig.getDims();
        Map<String, DimensionModel> dimMap = subDims.stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        AtomicInteger subDimRow = new AtomicInteger(0);

        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(dim)) {
                continue;
            }
            // 按照实体的数据顺序依次往行上赋值
            final int rowIndex = subDimRow.getAndIncrement();
            DimensionModel dimensionModel = dimMap.get(dimNumber);

            // Remembered with the same canvas, dataset and dimension arguments as the main tab
            // uses; the call carries no marker for the sub tab.
            if (dimensionModel != null) {
                Long viewId = IDUtils.toLong(subViews.getString(dimNumber));
                AnalysisCanvasPluginHelper.setTableDim1(dimensionModel, viewId, modelCache, rowIndex, this.getView());
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));
            } else {
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                AnalysisCanvasPluginHelper.setTableDim1(noneDimModel, 0L, modelCache, rowIndex, this.getView());
            }
        }
    }

    /**
     * Clicks on the two buttons and on the member and dropdown text fields open pickers or close
     * the dialog. The model and dataset F7 pickers are filtered before they open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel",
                "maindimmember", "subdimmember",
                "dimmember", "dimselect", "dimmember1", "dimselect1");
        // Both base-data fields share one listener, so beforeF7Select handles model and dataset
        // alike through the helper.
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    /**
     * Lets the shared helper apply its filters to the model or dataset F7 list, based on this
     * view.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    /**
     * Dispatches on the key of the changed field. Every branch reads only the first change-set
     * entry; for grid fields, that entry's row index picks the row to act on.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            // A dataset change clears all three view maps, so views chosen for the old dataset
            // never carry over to the new one.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();

            // 切换模型/数据集会来触发该事件，此时需要清空维度记忆值
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view_main", this.getView());
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view_sub", this.getView());
            // Clearing either model or dataset is undone by restoring the cached dataset, so the
            // form never keeps an empty dataset; the restored value itself rebuilds nothing. A
            // first choice with no cached dataset is taken. The view caches above are cleared
            // before this check, so they are cleared even when the value is restored.
            if (newVal == null || (oldVal == null && this.getPageCache().get("dataset") != null)) {
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
                return;
            }
            // The new dataset id goes into the page cache first, since clearBizDim and initBizDim
            // read the dataset id from there.
            String dataSetId = newVal.getString("id");
            this.getPageCache().put("dataset", dataSetId);

            // 清空维度下拉值
            clearBizDim();
            // 初始化当前数据集对应的维度下拉列表
            initBizDim();

            // Setting null before Account gives the MAIN_DIM and SUB_DIM branches an old value of
            // null, so they do not take their equal-value exit when Account was already selected,
            // and the grids are rebuilt for the new dataset.
            this.getModel().setValue(MAIN_DIM, null);
            this.getModel().setValue(SUB_DIM, null);
            this.getModel().setValue(MAIN_DIM, SysDimensionEnum.Account.getNumber());
            this.getModel().setValue(SUB_DIM, SysDimensionEnum.Account.getNumber());
        } else if ("model".equals(key)) {
            // Choosing a model writes the dataset remembered for this canvas and model into the
            // dataset field. Clearing the model writes back the id that getModelId returns.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String modelId = newVal.getString("id");
                this.getPageCache().put("model", modelId);
                // This may be null when nothing is remembered for the model; the dataset branch
                // then puts back the dataset held in the page cache.
                String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);
                this.getModel().setValue("dataset", datasetId);
            } else {
                this.getModel().setValue("model", String.valueOf(getModelId()));
            }
        } else if (SUB_DIMMEMBER.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove(SUB_DIMMEMBER);
            }
        } else if (MAIN_DIM.equals(key)) {
            // Null and unchanged values are ignored, so the null step in the dataset branch
            // rebuilds nothing by itself.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if (newVal == null) {
                return;
            }
            if (newVal.equals(oldValue)) {
                return;
            }
            // The grid has to be cleared first: rebuildMainDimEntry adds new rows and does not
            // remove the old ones.
            clearMainDim();
            rebuildMainDimEntry(newVal);

            // 如果副指标维度不存在，则自动回填
            String subMember = this.getModel().getValue(SUB_DIMMEMBER).toString();
            if (StringUtils.isBlank(subMember)) {
                this.getModel().setValue(SUB_DIM, newVal);
            }
        } else if (SUB_DIM.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if (newVal == null) {
                return;
            }
            if (newVal.equals(oldValue)) {
                return;
            }
            // A blank but non-null value empties the sub member and its cache; rebuildSubDimEntry
            // then returns at once because of its blank check, and the sub grid stays empty.
            if (StringUtils.isBlank(newVal)) {
                this.getModel().setValue(SUB_DIMMEMBER, null);
                this.getPageCache().remove(SUB_DIMMEMBER);
            }
            clearSubDim();
            rebuildSubDimEntry(newVal);
        } else if ("dimmember".equals(key)) {
            // Clearing a row's member text drops that dimension's "<dim>_select" entry, which
            // buildMainConfig otherwise reads as the row's members.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(dimNumber + "_select");
            }
        } else if ("dimselect".equals(key)) {
            // A linked dropdown and directly picked members exclude each other: while a dropdown
            // is set, the row's member field is locked; clearing the dropdown unlocks the field
            // and forgets the "dimselect<dim>" link.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView()));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) {
            // Turning multi-select off disables and empties the row's dropdown and member fields
            // and drops both of their cache entries, since buildMainConfig reads a dropdown link
            // only for multi-select rows.
            final Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            final Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if (newVal.equals(oldVal))
                return;
            final int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(currEntryDim + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        } else if ("dimmember1".equals(key)) {
            // Same rule as "dimmember" for the sub grid, using the "_select_1" key.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = getCurrSubEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(dimNumber + "_select_1");
            }
        } else if ("dimselect1".equals(key)) {
            // Same lock rule as "dimselect" for the sub grid, using the "dimselect1<dim>" key.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect1" + getCurrSubEntryDim(rowIndex, this.getView()));
                this.getView().setEnable(true, rowIndex, "dimmember1");
            } else {
                this.getView().setEnable(false, rowIndex, "dimmember1");
            }
        } else if ("dimmemberismulti1".equals(key)) {
            // Same reset as "dimmemberismulti" for the sub grid and its "_1"-suffixed cache keys.
            final Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            final Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if (newVal.equals(oldVal))
                return;
            final int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect1");
                this.getModel().setValue("dimselect1", null, rowIndex);
                this.getModel().setValue("dimmember1", null, rowIndex);
                String currEntryDim = getCurrSubEntryDim(rowIndex, this.getView());
                this.getPageCache().remove(currEntryDim + "_select_1");
                this.getPageCache().remove("dimselect1" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect1");
            }
        }
    }

    /**
     * Reads the model id from the view through the shared helper; every model-cache lookup in this
     * class is keyed on this id.
     */
    @Override
    public Long getModelId() {
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }

    /**
     * Routes clicks: the OK and Cancel buttons return a result to the parent view, and the member
     * and dropdown fields open modal pickers whose results come back through closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        if ("btn_ok".equals(ctrlKey)) {
            // The OK result is a map with event "ok" and the BizModel under "data". buildBizModel
            // throws KDBizException when a choice is missing; in that case nothing is returned and
            // the dialog stays open.
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", buildBizModel());

            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {
            // Cancel returns only the event, with no data.
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
        // ControlKey为：maindimmember；
        else if ("maindimmember".equals(ctrlKey)) {
            // With no main dimension chosen, the main member picker silently does nothing, while
            // the sub picker below shows a message instead.
            String dimNumber = (String) this.getModel().getValue(MAIN_DIM);
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            openDimSelect(dimNumber, CLOSE_CALLBACK_MAIN_DIMMEMBER, true, "dimension_view_main");
        }
        // ControlKey为：subdimmember；
        else if ("subdimmember".equals(ctrlKey)) {
            // A blank sub dimension raises a business message rather than opening a picker that
            // has no dimension.
            String dimNumber = (String) this.getModel().getValue(SUB_DIM);
            if (StringUtils.isBlank(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("请先选择副指标维度。",
                        "AnalysisCanvasBizIndicatorConfigPlugin_7", "epm-eb-formplugin", new Object[]{}));
            }
            openDimSelect(dimNumber, CLOSE_CALLBACK_SUB_DIMMEMBER, true, "dimension_view_sub");
            // ControlKey为：dimmember；
        } else if ("dimmember".equals(ctrlKey)) {
            // A null row index means the main grid's current row. Non-multi rows open a
            // single-select picker and multi-select rows open a range picker.
            final String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            final boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            openDimSelect(dimNumber, "bizMemberCloseCallback", !isMulti, "dimension_view_main");
        } else if ("dimselect".equals(ctrlKey)) {
            // Dropdown configuration is offered only for multi-select rows; relateId is the
            // selector linked before and is null the first time.
            final String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            final boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            if (!isMulti)
                return;
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback");
        } else if ("dimmember1".equals(ctrlKey)) {
            // Same as "dimmember" for the current row of the sub grid, with sub-tab views and its
            // own callback.
            final String dimNumber = getCurrSubEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            final boolean isMulti = getCurrSubEntryIsMulti(this.getView());
            openDimSelect(dimNumber, "bizMemberCloseCallback1", !isMulti, "dimension_view_sub");
        } else if ("dimselect1".equals(ctrlKey)) {
            final String dimNumber = getCurrSubEntryDim(null, this.getView());
            final boolean isMulti = getCurrSubEntryIsMulti(this.getView());
            if (!isMulti)
                return;
            String relateId = this.getPageCache().get("dimselect1" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback1");
        }
    }

    /**
     * Opens the modal "eb_analysiscanvas_select" form with the widget name, canvas, dataset,
     * model, dimension and the currently linked selector id. Its result comes back under closeBack
     * to setSelectedDim.
     */
    private void openDropdownConfig(String dimNumber, String relateId, String closeBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, closeBack));
        // The widget name is parsed again from the cached customItem JSON each time this form
        // opens.
        fsp.setCustomParam("name", JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", this.getPageCache().get("dataset"));
        fsp.setCustomParam("model", getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        this.getView().showForm(fsp);
    }


    /**
     * Sends the four member-picker action ids to cacheSelectedDim and the two dropdown ids to
     * setSelectedDim; any other action is left to the base class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        if (CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(actionId) || CLOSE_CALLBACK_SUB_DIMMEMBER.equals(actionId)
                || "bizMemberCloseCallback".equals(actionId) || "bizMemberCloseCallback1".equals(actionId)) {
            cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId) || "dropdownConfigCloseCallback1".equals(actionId)) {
            setSelectedDim(actionId, evt, this.getView());
        }
    }

    /**
     * Applies a chosen dropdown selector to the current row of the matching grid. It caches the
     * selector id under "dimselect<dim>" or "dimselect1<dim>", shows the selector's remembered
     * name, and fills the member text from the selector's members. It returns without changes when
     * the return data is null or the event is not "ok".
     */
    private void setSelectedDim(String actionId, ClosedCallBackEvent evt, IFormView formView) {
        if (evt.getReturnData() == null)
            return;
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (!"ok".equals(returnData.get("event")))
            return;
        final String selectorId = String.valueOf(returnData.get("id"));
        final String canvasId = formView.getPageCache().get("canvasId");
        String selectMemberStr = "";
        // When the helper finds no selector model, the member text stays an empty string, while
        // the selector id and name are still stored.
        final SelectModel selectModel = AnalysisCanvasPluginHelper.getSelectorDimModel(selectorId, formView);
        if (selectModel != null) {
            selectMemberStr = AnalysisCanvasPluginHelper.getSelectMemberStr(selectModel, formView);
        }
        // The row is taken as the grid's current row, so it must still be the row that opened the
        // dropdown form.
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            final String dimNum = AnalysisCanvasPluginHelper.getCurrEntryDim(null, formView);
            formView.getPageCache().put("dimselect" + dimNum, selectorId);
            final int rowIndex = AnalysisCanvasPluginHelper.getCurrEntryRow(formView);
            formView.getModel().setValue("dimselect", AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
            formView.getModel().setValue("dimmember", selectMemberStr, rowIndex);
        }
        if ("dropdownConfigCloseCallback1".equals(actionId)) {
            final String dimNum = getCurrSubEntryDim(null, formView);
            formView.getPageCache().put("dimselect1" + dimNum, selectorId);
            final int rowIndex = getCurrSubEntryRow(formView);
            formView.getModel().setValue("dimselect1", AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
            formView.getModel().setValue("dimmember1", selectMemberStr, rowIndex);
        }
    }

    /**
     * Fills both dimension combos with the same list: every dimension of the cached dataset except
     * Metric, shown by name with its number as the value. Both the model and the dataset must
     * already be set, since both ids are read here.
     */
    private void initBizDim() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        ComboEdit mainComboEdit = this.getControl(MAIN_DIM);
        ComboEdit subComboEdit = this.getControl(SUB_DIM);
        List<ComboItem> data = new ArrayList<>();
        // Metric is left out, so neither indicator can use it as its dimension; Metric rows can
        // still appear in the grids.
        dimensionList.stream()
                .filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        mainComboEdit.setComboItems(data);
        subComboEdit.setComboItems(data);
    }

    /**
     * Empties both combos by setting null items, then clears both grids together with their cached
     * selections.
     */
    private void clearBizDim() {
        ComboEdit mainComboEdit = this.getControl(MAIN_DIM);
        ComboEdit subComboEdit = this.getControl(SUB_DIM);
        mainComboEdit.setComboItems(null);
        subComboEdit.setComboItems(null);

        clearMainDim();
        clearSubDim();
    }

    /**
     * Deletes the main grid rows, clears the main member and its cache, then removes each dataset
     * dimension's "_select" and "viewId" keys.
     */
    private void clearMainDim() {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().setValue(MAIN_DIMMEMBER, null);
        this.getPageCache().remove("maindimmember_select");

        // 清除各维度已选成员及视图的缓存
        Long modelId = getModelId();
        // With no model yet, there is no model cache to list dimensions from, so only the grid and
        // the member are cleared.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        dimensionList.forEach(dimension -> {
            this.getPageCache().remove(dimension.getNumber() + "_select");
            this.getPageCache().remove(dimension.getNumber() + "viewId");
        });
    }

    /**
     * Same steps as clearMainDim for the sub tab, removing the "_select_1" and "viewId_1" keys.
     */
    private void clearSubDim() {
        this.getModel().deleteEntryData("entryentity1");
        this.getModel().setValue(SUB_DIMMEMBER, null);
        this.getPageCache().remove("subdimmember_select_1");

        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        dimensionList.forEach(dimension -> {
            this.getPageCache().remove(dimension.getNumber() + "_select_1");
            this.getPageCache().remove(dimension.getNumber() + "viewId_1");
        });
    }

    /**
     * Recreates one main grid row for each dataset dimension except bizDim, in dataset order. A
     * row gets its remembered DimensionModel if one exists, and otherwise a blank single-select
     * row with the dropdown locked. The grid should be empty first (see clearMainDim), and the
     * model and dataset must be set in the page cache.
     */
    private void rebuildMainDimEntry(String bizDim) {
        if (StringUtils.isBlank(bizDim)) {
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        // The row count assumes bizDim belongs to the dataset; for example, 5 dimensions give 4
        // rows.
        this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);

        final String canvasId = this.getPageCache().get("canvasId");
        final String datasetId = this.getPageCache().get("dataset");

        // An AtomicInteger holds the counter because the forEach lambda cannot change a local int.
        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(bizDim)) {
                return;
            }
            final int i = row.getAndIncrement();

            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, datasetId, dimNumber);
            // A remembered model restores the row's members or dropdown link together with the
            // view id that the helper copies into "dimension_view_main".
            if (dimensionModel != null) {
                // 如果有之前记忆过的非指标维度，则先将其维度视图ID填充到视图对应的pagecache中
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, datasetId, dimNumber, "dimension_view_main", this.getView());
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, IDUtils.toLong(viewId), modelCache, i, this.getView());
            } else {
                // A blank row also drops any old dropdown link for that dimension, so
                // buildMainConfig does not pick up a stale one.
                this.getView().setEnable(false, i, "dimselect");
                this.getModel().setValue("dimmember", "", i);
                this.getModel().setValue("dimname", dimension.getName(), i);
                this.getModel().setValue("dimnumber", dimNumber, i);
                this.getView().getPageCache().remove("dimselect" + dimNumber);
            }
        });
    }

    /**
     * Same steps as rebuildMainDimEntry for entryentity1, with its "1"-suffixed fields and the
     * "dimension_view_sub" map.
     */
    private void rebuildSubDimEntry(String subDim) {
        if (StringUtils.isBlank(subDim)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        // Same row count rule as the main grid: one row fewer than the dataset's dimensions.
        this.getModel().batchCreateNewEntryRow("entryentity1", dimensionList.size() - 1);
        final String canvasId = this.getPageCache().get("canvasId");
        final String datasetId = this.getPageCache().get("dataset");

        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(subDim)) {
                return;
            }
            final int i = row.getAndIncrement();

            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, datasetId, dimNumber);
            if (dimensionModel != null) {
                // 如果有之前记忆过的非指标维度，则先将其维度视图ID填充到视图对应的pagecache中
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, datasetId, dimNumber, "dimension_view_sub", this.getView());
                AnalysisCanvasPluginHelper.setTableDim1(dimensionModel, IDUtils.toLong(viewId), modelCache, i, this.getView());
            } else {
                // Blank sub row: the dropdown is locked and any old "dimselect1<dim>" link is
                // dropped.
                this.getView().setEnable(false, i, "dimselect1");
                this.getModel().setValue("dimmember1", "", i);
                this.getModel().setValue("dimname1", dimension.getName(), i);
                this.getModel().setValue("dimnumber1", dimension.getNumber(), i);
                this.getView().getPageCache().remove("dimselect1" + dimension.getNumber());
            }
        });
    }

    /**
     * Assembles the saved result. Both tab view maps are checked, then the main and sub configs
     * are built; a null sub config means there is no sub indicator. The merged views go into the
     * top-level map. The model and dataset are also remembered for the canvas, and the cube
     * service is called for the canvas, box and dataset.
     */
    private BizModel buildBizModel() {
        final String datasetId = this.getPageCache().get("dataset");
        final String canvasId = this.getPageCache().get("canvasId");
        final String boxId = this.getPageCache().get("usedBoxId");
        BizModel bizModel = new BizModel();
        List<BizValue> configs = new ArrayList<>(2);

        // 获取主指标、副指标及全部的维度视图
        final JSONObject dimensionViewsMain = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_main", this.getView());
        final JSONObject dimensionViewsSub = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_sub", this.getView());
        final JSONObject dimensionViewsAll = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        String mainTabName = ResManager.loadKDString("主指标维度取值范围", "AnalysisCanvasBizIndicatorConfigPlugin_5", "epm-eb-business", new Object[]{});
        String subTabName = ResManager.loadKDString("副指标维度取值范围", "AnalysisCanvasBizIndicatorConfigPlugin_6", "epm-eb-business", new Object[]{});
        // Each tab's view map is checked with the tab's display name before any config is built.
        ModelHelper.checkViewIdExisted(mainTabName, dimensionViewsMain);
        ModelHelper.checkViewIdExisted(subTabName, dimensionViewsSub);
        // buildMainConfig and buildSubConfig add dropdown view ids into the maps passed in, so the
        // merge below sees those views.
        BizValue mainConfig = buildMainConfig(datasetId, canvasId, dimensionViewsMain);
        BizValue subConfig = buildSubConfig(datasetId, canvasId, dimensionViewsSub);
        if (subConfig != null) {
            // 对主、副指标中都为多选的相同维度，同步关联的下拉及维度视图
            mainConfig.getDims().stream().filter(p -> !p.getS()).forEach(leftDim -> {
                subConfig.getDims().stream().filter(p -> !p.getS()).forEach(rightDim -> {
                    // Dimensions are matched by number. For example, if Entity is multi-select on
                    // both tabs with dropdown X linked only on the main tab, the sub Entity gets X
                    // and the main tab's Entity view, and the top-level map gets that view too.
                    if (leftDim.getDim().equals(rightDim.getDim())) {
                        //主指标有下拉，就把主指标选的下拉赋值给副指标
                        if (StringUtils.isNotBlank(leftDim.getRelSelectId())) {
                            rightDim.setRelSelectId(leftDim.getRelSelectId());
                            dimensionViewsSub.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                            dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                        }
                        //副指标有下拉，主指标没有，就把副指标选的下拉赋值给主指标的下拉
                        else if (StringUtils.isNotBlank(rightDim.getRelSelectId())) {
                            leftDim.setRelSelectId(rightDim.getRelSelectId());
                            dimensionViewsMain.fluentPut(rightDim.getDim(), dimensionViewsSub.get(rightDim.getDim()));
                            dimensionViewsAll.fluentPut(rightDim.getDim(), dimensionViewsSub.get(rightDim.getDim()));
                        }
                        //都没有，就按主指标的视图加到dimensionViews里面
                        else {
                            dimensionViewsSub.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                            dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
                        }
                    }
                });
            });
            // Order matters: main at index 0 and sub at index 1, which is how initMainData and
            // initSubData read them back.
            configs.add(mainConfig);
            configs.add(subConfig);
        } else {
            configs.add(mainConfig);
            // Without a sub indicator, each multi-select main dimension's view is copied into the
            // top-level map; single-select dimensions are not copied.
            mainConfig.getDims().stream().filter(p -> !p.getS()).forEach(leftDim -> {
                dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsMain.get(leftDim.getDim()));
            });
        }
        // The model id is taken from the form, not from the page cache.
        bizModel.setDimensionViews(dimensionViewsAll);
        bizModel.setBizConfig(configs);
        bizModel.setModel(String.valueOf(this.getModelId()));     // 模型ID取当前界面上的模型
        bizModel.setDataset(datasetId);
        bizModel.setAdd(false);
        bizModel.setEdit(false);
        // Remembering the pair here means the next new widget on this canvas opens on the model
        // and dataset just saved.
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(this.getModelId()));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(this.getModelId()), datasetId);
        // Calls the cube service for this canvas, box and dataset before the model is returned;
        // its return value is not kept.
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId),
                IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return bizModel;
    }

    /**
     * Builds the main BizValue from the main combo, the cached main member and one DimensionModel
     * per main grid row. It throws KDBizException when the main dimension or member is missing, or
     * when a row has neither a dropdown link nor cached members. Dropdown view ids are written
     * into the dimensionViews map passed in.
     */
    private BizValue buildMainConfig(String datasetId, String canvasId, JSONObject dimensionViews) {
        final Object mainDim = this.getModel().getValue(MAIN_DIM);
        if (mainDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择主指标维度。",
                    "AnalysisCanvasBizIndicatorConfigPlugin_0", "epm-eb-formplugin", new Object[]{}));
        }

        final Object mainMember = this.getModel().getValue(MAIN_DIMMEMBER);
        // A null or blank member fails this check; otherwise buildMainConfig reads the cached
        // selection at index 0.
        if (mainMember == null || StringUtils.isBlank(mainMember.toString())) {
            throw new KDBizException(ResManager.loadKDString("请选择主指标成员。",
                    "AnalysisCanvasBizIndicatorConfigPlugin_1", "epm-eb-formplugin", new Object[]{}));
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        // 主指标页签中非指标维度对应的维度值
        final DynamicObjectCollection dimEntry = this.getModel().getEntryEntity("entryentity");
        // Rows are read in grid order, so the dims list keeps the dataset's dimension order.
        List<DimensionModel> dimModels = dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname");
            String dimNumber = entry.getString("dimnumber");
            boolean isMulti = entry.getBoolean("dimmemberismulti");
            // Only multi-select rows look up a dropdown link; a single-select row ignores any
            // cached "dimselect<dim>" value.
            String relSelectId = isMulti ? this.getPageCache().get("dimselect" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            // A row without a link needs at least one cached member; an absent "<dim>_select"
            // entry parses to null and fails the isEmpty check, which raises the row's message
            // naming the dimension.
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = this.getPageCache().get(dimNumber + "_select");
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("请配置主指标页签[%1]的维度成员。",
                            "AnalysisCanvasBizIndicatorConfigPlugin_3", "epm-eb-formplugin", new Object[]{dimName}));
                }
            } else {
                // A linked row takes its view id from the selector, replacing that dimension's
                // entry in the map, and keeps an empty member list.
                final Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, this.getView());
                dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
            }
            // Read after the map may have been updated, so a linked row uses the selector's view.
            String dimViewId = dimensionViews.getString(dimNumber);
            // Each member is validated against the dataset, dimension and view. The scope string
            // is parsed with Integer.parseInt, so it must hold a whole number.
            List<MemberModel> memberModels = selectItemList.stream().map(s -> {
                AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), dimNumber, IDUtils.toLong(dimViewId), s.getNumber());
                MemberModel memberModel = new MemberModel();
                memberModel.setNum(s.getNumber());
                memberModel.setScope(Integer.parseInt(s.getScope()));
                return memberModel;
            }).collect(Collectors.toList());

            DimensionModel dimModel = new DimensionModel();
            dimModel.setDim(dimNumber);
            dimModel.setS(!isMulti);
            dimModel.setMems(memberModels);
            dimModel.setRelSelectId(relSelectId);
            // Remembered per canvas, dataset and dimension, so reopening the dialog or changing
            // the main dimension can restore this row.
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);
            return dimModel;
        }).collect(Collectors.toList());

        final String mainItemStr = this.getPageCache().get("maindimmember_select");
        List<TextEditSelectItem> mainItemList = JSON.parseArray(mainItemStr, TextEditSelectItem.class);

        BizValue mainConfig = new BizValue();
        mainConfig.setDim(mainDim.toString());
        mainConfig.setNum(mainItemList.get(0).getNumber());
        // The main value starts at 0; buildSubConfig sets no value on the sub indicator.
        mainConfig.setValue(0D);
        mainConfig.setDims(dimModels);
        mainConfig.setDimensionViews(dimensionViews);
        // Validates the main member against the main dimension's view from the same map.
        AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), mainConfig.getDim(), IDUtils.toLong(dimensionViews.getString(mainConfig.getDim())), mainConfig.getNum());
        return mainConfig;
    }

    /**
     * Same steps as buildMainConfig for the sub grid, except that a missing sub dimension or
     * member returns null instead of throwing; buildBizModel reads null as "no sub indicator".
     * Problems in individual rows still throw.
     */
    private BizValue buildSubConfig(String datasetId, String canvasId, JSONObject dimensionViews) {
        String subDim = (String) this.getModel().getValue(SUB_DIM);
        // A blank sub dimension means the sub tab is unused.
        if (StringUtils.isBlank(subDim)) {
            return null;
        }

        // A member value whose text is blank also means no sub indicator.
        final Object subMember = this.getModel().getValue(SUB_DIMMEMBER);
        if (StringUtils.isBlank(String.valueOf(subMember))) {
            return null;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        final DynamicObjectCollection dimEntry = this.getModel().getEntryEntity("entryentity1");
        // Rows of entryentity1 with their "1"-suffixed fields; each row follows the same rules as
        // the main grid, using the "_select_1" and "dimselect1" cache keys.
        List<DimensionModel> dimModels = dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname1");
            String dimNumber = entry.getString("dimnumber1");
            boolean isMulti = entry.getBoolean("dimmemberismulti1");
            String relSelectId = isMulti ? this.getPageCache().get("dimselect1" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = this.getPageCache().get(dimNumber + "_select_1");
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("请配置副指标页签[%1]的维度成员。",
                            "AnalysisCanvasBizIndicatorConfigPlugin_4", "epm-eb-formplugin", new Object[]{dimName}));
                }
            } else {
                final Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, this.getView());
                dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
            }
            String dimViewId = dimensionViews.getString(dimNumber);
            List<MemberModel> memberModels = selectItemList.stream().map(s -> {
                AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), dimNumber, IDUtils.toLong(dimViewId), s.getNumber());
                MemberModel memberModel = new MemberModel();
                memberModel.setNum(s.getNumber());
                memberModel.setScope(Integer.parseInt(s.getScope()));
                return memberModel;
            }).collect(Collectors.toList());

            DimensionModel dimModel = new DimensionModel();
            dimModel.setDim(dimNumber);
            dimModel.setS(!isMulti);
            dimModel.setMems(memberModels);
            dimModel.setRelSelectId(relSelectId);
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);
            return dimModel;
        }).collect(Collectors.toList());

        final String subItemStr = this.getPageCache().get("subdimmember_select_1");
        List<TextEditSelectItem> subItemList = JSON.parseArray(subItemStr, TextEditSelectItem.class);

        BizValue subConfig = new BizValue();
        subConfig.setDim(subDim);
        // Only the first cached sub member is used as the indicator's number.
        subConfig.setNum(subItemList.get(0).getNumber());
        subConfig.setDims(dimModels);
        subConfig.setDimensionViews(dimensionViews);
        // 校验副指标成员
        AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), subConfig.getDim(), IDUtils.toLong(dimensionViews.getString(subConfig.getDim())), subConfig.getNum());
        return subConfig;
    }

    /**
     * Opens the member picker for a dimension. Single select lists members by dataset; range
     * select uses the dataset's business model. The tab's view id and the previous selection are
     * passed along for preselection.
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The model cache maps the dataset to its business model, which only the range picker
        // receives.
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);    // 维度视图ID要传业务模型的
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        // Filters always include the model. Account adds the dataset, Metric adds the currency,
        // non-monetary and rate data types, and any other dimension gets the model filter only.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        // The view id comes from the JSON map cached under viewKey, so the main and sub tabs can
        // use different views of the same dimension.
        long viewId = AnalysisCanvasPluginHelper.getViewId(dimNumber, viewKey, this.getView());
        // The preselection key prefix is MAIN_DIMMEMBER or SUB_DIMMEMBER for the indicator pickers
        // and the dimension number for grid pickers.
        String selectKey = CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(callback) ? MAIN_DIMMEMBER :
                (CLOSE_CALLBACK_SUB_DIMMEMBER.equals(callback) ? SUB_DIMMEMBER : dimNumber);
        String selectItemStr = this.getPageCache().get(selectKey + "_select");
        // Sub-tab pickers read the "_1"-suffixed key: "subdimmember_select_1" for the sub member
        // and "<dim>_select_1" for sub grid rows.
        if ("bizMemberCloseCallback1".equals(callback) || CLOSE_CALLBACK_SUB_DIMMEMBER.equals(callback)) {
            selectItemStr = this.getPageCache().get(selectKey + "_select_1");
        }
        // singleSelect is true for both indicator pickers and for non-multi grid rows.
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * Handles the four member-picker results. The helper fills sb with the display text and list
     * with the picked items, using the tab's view key; the list is cached as JSON under the key
     * openDimSelect reads next time, and the text goes into the matching field or grid row.
     */
    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // Main member and main grid pickers use "dimension_view_main"; the other two actions use
        // "dimension_view_sub".
        String viewKey = CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(actionId) || "bizMemberCloseCallback".equals(actionId) ? "dimension_view_main" : "dimension_view_sub";
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, viewKey, this.getView());

        if (CLOSE_CALLBACK_MAIN_DIMMEMBER.equals(actionId)) {
            this.getPageCache().put("maindimmember_select", JSON.toJSONString(list));
            // When sb has a comma after position 0, its last character is dropped, so "A,B," is
            // shown as "A,B"; otherwise the field is set to "". The main branch always writes, so
            // an empty pick clears the main member.
            this.getModel().setValue(MAIN_DIMMEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
        }

        // The sub branch writes only for a non-empty list, so an empty pick keeps the previous sub
        // member and its cache.
        if (CLOSE_CALLBACK_SUB_DIMMEMBER.equals(actionId) && (list.size() > 0)) {
            this.getPageCache().put("subdimmember_select_1", JSON.toJSONString(list));
            this.getModel().setValue(SUB_DIMMEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
        }
        // The grid's current row must still be the row that opened the picker, since both the row
        // index and the dimension are read from it now.
        if ("bizMemberCloseCallback".equals(actionId)) {
            final String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
        // Same as the main grid branch, writing the sub grid's current row and the
        // "<dim>_select_1" key.
        if ("bizMemberCloseCallback1".equals(actionId)) {
            final String dimNumber = getCurrSubEntryDim(null, this.getView());
            this.getModel().setValue("dimmember1", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getCurrSubEntryRow(this.getView()));
            this.getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(list));
        }
    }

    /**
     * A null rowIndex means the current row of entryentity1; the row's "dimnumber1" is the
     * dimension it stands for.
     */
    private String getCurrSubEntryDim(Integer rowIndex, IFormView formView) {
        if (rowIndex == null)
            rowIndex = getCurrSubEntryRow(formView);
        final DynamicObject row = formView.getModel().getEntryRowEntity("entryentity1", rowIndex);
        return row.getString("dimnumber1");
    }

    /**
     * Reads the multi-select flag of the sub grid's current row, which decides between the single
     * and range pickers.
     */
    private Boolean getCurrSubEntryIsMulti(IFormView formView) {
        final DynamicObject row = formView.getModel().getEntryRowEntity("entryentity1", getCurrSubEntryRow(formView));
        return row.getBoolean("dimmemberismulti1");
    }

    /**
     * Current row index of entryentity1, used by the click handlers and callbacks to find the row
     * being edited.
     */
    private int getCurrSubEntryRow(IFormView formView) {
        return formView.getModel().getEntryCurrentRowIndex("entryentity1");
    }
}
