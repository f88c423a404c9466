/*
 * Drives the configuration form for a two-sided progress chart: a target side backed by
 * entryentity1 and a comparison side backed by entryentity2. loadData restores a saved ChartModel
 * into form values, page cache entries and canvas memory. propertyChanged, click and
 * closedCallBack keep each side's series dimension, series range and per-dimension member rows in
 * step as the user edits. Many selections live only in the page cache under suffixed keys:
 * "_select_1" for the left side and "_select_2" for the right side. buildChartModel later reads
 * those keys back, validates both sides against each other and returns a ChartModel holding two
 * ChartConfigModels.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasRememberHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 进度图表配置
 */
public class ProgressConfig extends AbstractChartConfig {

    /**
     * Restores a saved chart. chartModel is expected to carry its chart configs in a fixed order:
     * index 0 holds the target side and index 1 holds the comparison side. The steps run in a set
     * order. The page-cache "dataset" entry is written before initSerialDim and the dim-data
     * methods run, because they read the dataset id back from the cache or from the argument.
     * Visibility is applied last, once the entries exist.
     */
    @Override
    public void loadData(String canvasId, ChartModel chartModel) {
        // IDUtils.toLong turns the stored string ids into Longs that the model cache and the form
        // fields accept.
        Long modelId = IDUtils.toLong(chartModel.getModel());
        Long dataSetId = IDUtils.toLong(chartModel.getDataset());

        // 1、关联缓存
        getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));

        // 2、模型、数据集回显+保存缓存
        getPageCache().put("model", String.valueOf(modelId));
        // Each id goes both into the page cache, where later handlers read it, and into the form
        // field, where the user sees it.
        getModel().setValue("model", modelId);
        getPageCache().put("dataset", String.valueOf(dataSetId));
        getModel().setValue("dataset", dataSetId);
        // 3、图形类型
        getModel().setValue("charttype", chartModel.getType());
        // 4、记忆模型和数据集
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
        // Remembers the model and dataset under the canvas id, so that later edits on the same
        // canvas can recall them.
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));
        // 5、清空
        clear();
        // The model cache supplies the dataset's dimension list, which every later step uses to
        // size and fill the entry rows.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        // 6、初始化可供选择的维度
        initSerialDim();
        // 7、初始化维度配置数据
        initDimData(canvasId, chartModel, dataSetId, modelCache);

        // 设置可见性
        setVisible();
    }

    /**
     * Shows only the controls that this two-sided chart uses. The base visibility is applied
     * first. The single-series and horizontal-axis fields are then hidden, and the left and right
     * tabs are shown in their place.
     */
    @Override
    protected void setVisible() {
        super.setVisible();
        // 只有目标+对比才展示
        getView().setVisible(Boolean.FALSE, "serialdim", "serialdimrange", "horizontalaxis", "horizontaldim", "herizontaldimrange");
        // The leftaxis tab is the target side and the rightaxis tab is the comparison side; every
        // "1" and "2" suffixed field below belongs to one of them.
        getView().setVisible(Boolean.TRUE, "leftaxis", "rightaxis");
        // 设置页签显示
        TabPage leftTab = getView().getControl("leftaxis");
        // Tab captions come from resource keys AnalysisCanvasChartConfigPlugin_10 and _11.
        // buildChartModel uses the same keys for its error labels, so the captions and the
        // messages match.
        leftTab.setText(new LocaleString(ResManager.loadKDString("\u76ee\u6807\u7ef4\u5ea6", "AnalysisCanvasChartConfigPlugin_10", "epm-eb-formplugin", new Object[0])));
        TabPage rightTab = getView().getControl("rightaxis");
        rightTab.setText(new LocaleString(ResManager.loadKDString("\u5bf9\u6bd4\u7ef4\u5ea6", "AnalysisCanvasChartConfigPlugin_11", "epm-eb-formplugin", new Object[0])));
        // 激活左侧
        Tab tab = getView().getControl("tabap");
        // Activates the target tab so the form always opens on the left side.
        tab.activeTab("leftaxis");
    }

    /**
     * 初始化维度配置数据
     */
    protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
        // 维度视图缓存
        JSONObject dimensionViews = chartModel.getDimensionViews();
        // A chart saved without views still gets an empty JSON object. Later calls to getString on
        // the cached view JSON then return null instead of failing on a missing cache entry.
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        getPageCache().put("dimension_view", dimensionViews.toJSONString());

        // The left side must be filled before the right side. Both sides create rows in their own
        // entry, and each one writes its own view cache key.
        initLeftData(canvasId, chartModel, dataSetId, modelCache);
        initRightData(canvasId, chartModel, dataSetId, modelCache);
    }


    /**
     * 处理【目标维度】。
     * 1、排除系列维度后，剩余维度循环给行赋值。
     */
    protected void initLeftData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
        // With no saved chart configs there is nothing to restore, so the left entry stays as it
        // is.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

        // Index 0 is taken as the target side. initRightData takes index 1 for the comparison
        // side.
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);

        // 视图信息
        JSONObject dimensionViewsLeft = chartConfig.getDimensionViews();
        if (dimensionViewsLeft == null) {
            dimensionViewsLeft = new JSONObject();
        }
        getPageCache().put("dimension_view_left" /* 维度视图缓存 */, dimensionViewsLeft.toJSONString());

        // 1、系列维度回显
        String serDim = chartConfig.getSerDim();
        // 1.1、系列维度是否在数据集维度中
        boolean isAnySerialDim = dimensionList.stream().anyMatch(p -> p.getNumber().equals(serDim));
        // The saved series dimension is restored only if the current dataset still contains it. If
        // it does not, the combo stays empty and every dataset dimension gets an entry row.
        if (isAnySerialDim) {
            getModel().setValue("leftaxisdim", serDim);

            // 系列维度取值范围回显，单独存一个缓存提供后续使用。
            List<MemberModel> serLeftMembers = chartConfig.getSerMems();
            // buildMemberList fills serLeftSb with a comma-joined display text and returns the
            // structured items. The items are cached for buildSerMember and for the F7 dialog.
            StringBuilder serLeftSb = new StringBuilder();
            List<TextEditSelectItem> serLeftMemItemList = buildMemberList(serLeftMembers, modelCache, serLeftSb, chartConfig.getSerDim(), dimensionViewsLeft);
            if (CollectionUtils.isNotEmpty(serLeftMemItemList)) {
                // Cached under "leftaxisdimrange_select_1". buildChartModel and buildSerMember
                // read exactly this key, so the string must not change.
                getPageCache().put("leftaxisdimrange" + "_select_1", JSON.toJSONString(serLeftMemItemList));
                // Drops the trailing comma from the display text. Example: "A,B," becomes "A,B". A
                // buffer with no comma after position 0 gives an empty string.
                getModel().setValue("leftaxisdimrange", serLeftSb.indexOf(",") > 0 ? serLeftSb.substring(0, serLeftSb.length() - 1) : "");
            }
            // 新增行。维度数量-1
            getModel().batchCreateNewEntryRow("entryentity1", dimensionList.size() - 1);
        } else {
            // 新增行。维度数量
            getModel().batchCreateNewEntryRow("entryentity1", dimensionList.size());
        }

        // 下拉框代码上面已经初始化好了

        List<DimensionModel> dims = chartConfig.getDims();
        // Indexes the saved dimension configs by dimension number. If two configs share a number,
        // the later one wins.
        Map<String, DimensionModel> dimMap = dims.stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        // The row counter moves only for dimensions that get a row. This keeps row indices dense,
        // from 0 to the number of rows created minus one.
        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();//维度编码
            // Skipping the series dimension matches the one row that was left out when the rows
            // were batch-created above.
            if (dimNumber.equals(serDim)) {
                continue;
            }
            DimensionModel dimensionModel = dimMap.get(dimNumber);
            // Example: dimensions [Entity, Period, Metric] with series dimension Period give
            // Entity row 0 and Metric row 1.
            int rowIndex = dimRow.getAndIncrement();
            if (dimensionModel != null) {
                // 维度视图ID
                Long viewId = IDUtils.toLong(dimensionViewsLeft.getString(dimNumber));
                // Fills the target row from the saved config. The same config and view id are then
                // written to canvas memory under the plain dataset id, where rebuildLeftDimEntry
                // looks for it.
                AnalysisCanvasPluginHelper.setTableDim1(dimensionModel, viewId, modelCache, rowIndex, getView());

                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));
            } else {
                // A dataset dimension with no saved config still gets a row. It is filled from a
                // "none" model with view id 0.
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                AnalysisCanvasPluginHelper.setTableDim1(noneDimModel, 0L, modelCache, rowIndex, getView());
            }
        }
    }

    /**
     * 初始化【对比维度】
     * 1、排除系列维度后，剩余维度循环给行赋值。
     */
    protected void initRightData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
        // Mirrors initLeftData for the comparison side. It uses chart config index 1,
        // entryentity2, the "_select_2" cache suffix and the right-side remember key.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

        // The config list must hold a second element here. The empty check above only guards
        // against a list with no elements at all.
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(1);

        // 视图信息
        JSONObject dimensionViewsRight = chartConfig.getDimensionViews();
        if (dimensionViewsRight == null) {
            dimensionViewsRight = new JSONObject();
        }

        // The right-side view cache is kept apart from the left one, so the two sides can use
        // different views of the same dimension.
        getPageCache().put("dimension_view_right" /* 维度视图缓存 */, dimensionViewsRight.toJSONString());

        // 1、系列维度回显
        String serDim = chartConfig.getSerDim();
        // 1.1、系列维度是否在数据集维度中
        boolean isAnySerialDim = dimensionList.stream().anyMatch(p -> p.getNumber().equals(serDim));
        // The series dimension and its range are restored only when the dataset contains the saved
        // dimension. The row count then leaves out that dimension, the same way as on the left.
        if (isAnySerialDim) {
            getModel().setValue("rightaxisdim", serDim);

            // 系列维度取值范围回显，单独存一个缓存提供后续使用。
            List<MemberModel> serRightMembers = chartConfig.getSerMems();
            StringBuilder serRightSb = new StringBuilder();
            List<TextEditSelectItem> serRightMemItemList = buildMemberList(serRightMembers, modelCache, serRightSb, chartConfig.getSerDim(), dimensionViewsRight);
            if (CollectionUtils.isNotEmpty(serRightMemItemList)) {
                getPageCache().put("rightaxisdimrange" + "_select_2", JSON.toJSONString(serRightMemItemList));
                // The same trailing-comma trim as on the left side, written to the comparison
                // range field.
                getModel().setValue("rightaxisdimrange", serRightSb.indexOf(",") > 0 ? serRightSb.substring(0, serRightSb.length() - 1) : "");
            }
            // 新增行。维度数量-1
            getModel().batchCreateNewEntryRow("entryentity2", dimensionList.size() - 1);
        } else {
            // 新增行。维度数量
            getModel().batchCreateNewEntryRow("entryentity2", dimensionList.size());
        }

        // 下拉框代码上面已经初始化好了

        List<DimensionModel> dims = chartConfig.getDims();
        // The duplicate-number rule is the same as on the left: the last config with a given
        // dimension number is kept.
        Map<String, DimensionModel> dimMap = dims.stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();//维度编码
            if (dimNumber.equals(serDim)) {
                continue;
            }
            DimensionModel dimensionModel = dimMap.get(dimNumber);
            int rowIndex = dimRow.getAndIncrement();
            if (dimensionModel != null) {
                // 维度视图ID
                Long viewId = IDUtils.toLong(dimensionViewsRight.getString(dimNumber));
                // The right side is written through setTableDim2 into the "2" suffixed columns.
                AnalysisCanvasPluginHelper.setTableDim2(dimensionModel, viewId, modelCache, rowIndex, getView());

                // Memory for the right side is keyed by getRightRememberKey of the dataset id, not
                // by the plain id that the left side uses. rebuildRightDimEntry reads it back with
                // the same key.
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, getRightRememberKey(String.valueOf(dataSetId)), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, getRightRememberKey(String.valueOf(dataSetId)), dimNumber, String.valueOf(viewId));
            } else {
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                AnalysisCanvasPluginHelper.setTableDim2(noneDimModel, 0L, modelCache, rowIndex, getView());
            }
        }
    }

    /**
     * This overrides the base two-argument rebuild and ignores both arguments. It rebuilds both
     * sides with no horizontal dimension and no series dimension, so every dataset dimension gets
     * a row on each side.
     */
    @Override
    protected void rebuildDimEntry(String horDim, String serialDim) {
        rebuildDimEntry(null, null, null);
    }

    /**
     * Rebuilds the target entry, then the comparison entry. Each side leaves out horDim and its
     * own series dimension.
     */
    protected void rebuildDimEntry(String horDim, String leftAxisDim, String rightAxisDim) {
        // 目标
        rebuildLeftDimEntry(horDim, leftAxisDim);
        // 对比
        rebuildRightDimEntry(horDim, rightAxisDim);
    }

    /**
     * Clears and refills entryentity1 from canvas memory. The row count leaves out horDim and
     * leftAxisDim, but only when they are present in the dataset. The per-row loop skips the same
     * dimensions, so the count and the loop agree.
     */
    private void rebuildLeftDimEntry(String horDim, String leftAxisDim) {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // The dataset id comes from the page cache. loadData, or an earlier change, must already
        // have stored it.
        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Collection<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // Example: the dataset has 6 dimensions and horDim is null, so 6 rows.
        int rowCount = StringUtils.isNotBlank(horDim) && dimensionMap.containsKey(horDim) ? dimensionList.size() - 1 : dimensionList.size();
        // Continuing the example: if leftAxisDim is a dataset dimension, the count becomes 5. A
        // blank value, or a number that is not in the dataset, leaves it at 6.
        rowCount = StringUtils.isNotBlank(leftAxisDim) && dimensionMap.containsKey(leftAxisDim) ? rowCount - 1 : rowCount;

        // Existing rows are deleted first. Without this, the new rows would be added after the
        // stale ones, and the row indices below would not line up.
        getModel().deleteEntryData("entryentity1");
        getModel().batchCreateNewEntryRow("entryentity1", rowCount);

        // canvasId is the key for all memory lookups; it is read from the page cache rather than
        // taken as a parameter.
        String canvasId = getPageCache().get("canvasId");

        // 填充维度成员
        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();

            // 横轴、系列维度不显示
            if (dimNumber.equals(horDim) || dimNumber.equals(leftAxisDim)) {
                // Inside forEach, return skips only this dimension, and it does so before the row
                // counter moves.
                return;
            }
            // Taking the row index after the skip keeps the rows dense, matching rowCount.
            int i = row.getAndIncrement();

            // Looks up the left-side memory that initLeftData or buildLeftDimensionModels saved
            // under the plain dataset id.
            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, String.valueOf(datasetId), dimNumber);

            // 有记忆的维度配置则回显
            if (dimensionModel != null) {
                // 获取记忆中的视图ID，需要放到pageCache中
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, String.valueOf(datasetId), dimNumber, "dimension_view_left", getView());

                // setRememberViewIdToPageCache copies the remembered view id into the
                // "dimension_view_left" cache and returns it, so the row and the cache agree.
                AnalysisCanvasPluginHelper.setTableDim1(dimensionModel, IDUtils.toLong(viewId), modelCache, i, getView());
            } else {
                // A dimension with no memory gets a row with the dropdown-config selector
                // disabled, no member, and its name and number filled in.
                getView().setEnable(Boolean.FALSE, i, "dimselect1");
                getModel().setValue("dimmember1", "", i);
                getModel().setValue("dimname1", dimension.getName(), i);
                getModel().setValue("dimnumber1", dimNumber, i);
                // Removes any stale selector id under "dimselect1" plus the dimension number.
                // Without this, buildLeftDimensionModels could pick up a dropdown config from an
                // earlier dataset.
                getView().getPageCache().remove("dimselect1" + dimNumber);//记忆清空
            }
        });
    }

    /**
     * Same procedure as rebuildLeftDimEntry, applied to entryentity2, the right-side memory key,
     * the "dimension_view_right" cache and the "2" suffixed fields.
     */
    private void rebuildRightDimEntry(String horDim, String rightAxisDim) {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Collection<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // Row count example: 6 dataset dimensions, no horDim and a valid rightAxisDim give 5 rows.
        int rowCount = StringUtils.isNotBlank(horDim) && dimensionMap.containsKey(horDim) ? dimensionList.size() - 1 : dimensionList.size();
        rowCount = StringUtils.isNotBlank(rightAxisDim) && dimensionMap.containsKey(rightAxisDim) ? rowCount - 1 : rowCount;

        getModel().deleteEntryData("entryentity2");
        getModel().batchCreateNewEntryRow("entryentity2", rowCount);

        String canvasId = getPageCache().get("canvasId");

        // 填充维度成员
        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();

            // 横轴、系列维度不显示
            if (dimNumber.equals(horDim) || dimNumber.equals(rightAxisDim)) {
                return;
            }
            int i = row.getAndIncrement();

            // The right side reads memory under getRightRememberKey, which is the key
            // initRightData and buildRightDimensionModels write to.
            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, getRightRememberKey(String.valueOf(datasetId)), dimNumber);

            // 有记忆的维度配置则回显
            if (dimensionModel != null) {
                // 获取记忆中的视图ID，需要放到pageCache中
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, getRightRememberKey(String.valueOf(datasetId)), dimNumber, "dimension_view_right", getView());

                // Remembered rows are filled through setTableDim2 with the view id that was just
                // cached.
                AnalysisCanvasPluginHelper.setTableDim2(dimensionModel, IDUtils.toLong(viewId), modelCache, i, getView());
            } else {
                // Rows without memory are left blank and locked in the same way as on the left
                // side.
                getView().setEnable(Boolean.FALSE, i, "dimselect2");
                getModel().setValue("dimmember2", "", i);
                getModel().setValue("dimname2", dimension.getName(), i);
                getModel().setValue("dimnumber2", dimNumber, i);
                getView().getPageCache().remove("dimselect2" + dimNumber);//记忆清空
            }
        });
    }

    /**
     * Extends the base reset. Both series combos lose their value and their item list, and both
     * range fields and range caches are cleared.
     */
    @Override
    protected void clearSerialRange() {
        super.clearSerialRange();
        getModel().setValue("leftaxisdim", null);
        getModel().setValue("rightaxisdim", null);
        // plugin is the form plugin from the base class; its control gives the combo whose items
        // are replaced. Passing null empties the list.
        ComboEdit leftComboEdit = (ComboEdit) plugin.getControl("leftaxisdim");
        leftComboEdit.setComboItems(null);
        ComboEdit rightComboEdit = (ComboEdit) plugin.getControl("rightaxisdim");
        rightComboEdit.setComboItems(null);

        clearLeftRange();
        clearRightRange();
    }

    /**
     * Clears the left range value together with its cache entry, so buildSerMember cannot read a
     * range that is no longer shown.
     */
    protected void clearLeftRange() {
        getModel().setValue("leftaxisdimrange", null);
        getPageCache().remove("leftaxisdimrange" + "_select_1");
    }

    /**
     * Right-side counterpart of clearLeftRange, for the "_select_2" key.
     */
    protected void clearRightRange() {
        getModel().setValue("rightaxisdimrange", null);
        getPageCache().remove("rightaxisdimrange" + "_select_2");
    }

    /**
     * Resets both series selectors and their ranges. initSerialDim is expected to repopulate the
     * item lists afterwards.
     */
    @Override
    protected void clearSerialDim() {
        getModel().setValue("leftaxisdim", null);
        ComboEdit leftComboEdit = (ComboEdit) plugin.getControl("leftaxisdim");
        leftComboEdit.setComboItems(null);
        clearLeftRange();

        getModel().setValue("rightaxisdim", null);
        ComboEdit rightComboEdit = (ComboEdit) plugin.getControl("rightaxisdim");
        rightComboEdit.setComboItems(null);
        clearRightRange();
    }

    /**
     * Fills both series combos from the current dataset's dimensions. It does nothing when no
     * model id is set.
     */
    protected void initSerialDim() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The dataset id is read from the page cache, so callers must have cached it first.
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        ComboEdit leftComboEdit = (ComboEdit) plugin.getControl("leftaxisdim");
        ComboEdit rightComboEdit = (ComboEdit) plugin.getControl("rightaxisdim");
        List<ComboItem> data = new ArrayList<>();

        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // 度量不允许作为系列维度
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                // The Metric dimension is left out, so it can never be chosen as a series
                // dimension on either side.
                return;
            }
            data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });

        // Both combos are given the same item list, so the two sides always offer the same series
        // choices.
        leftComboEdit.setComboItems(data);
        rightComboEdit.setComboItems(data);
    }

    /**
     * Routes each field change to its handler by property name. Handlers for the same field on the
     * left and right sides mirror each other through the "1"/"2" and "_select_1"/"_select_2"
     * suffixes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            // 数据集变更清空所有
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // The reset runs only when both the old and the new value are set. Setting a dataset
            // for the first time, or clearing it, does not rebuild anything.
            if (newVal == null || oldVal == null) {
                return;
            }

            // Clears the ranges before the combos and entries are rebuilt for the new dataset.
            clearAllDoubleDimRange();

            clearSerialDim();
            initSerialDim();

            // Called with all nulls, so each new dataset dimension gets a row on both sides.
            rebuildDimEntry(null, null, null);
        } else if ("charttype".equals(key)) {
            // A chart type change keeps the chosen series dimensions. Each entry is rebuilt
            // without them, and then both ranges are cleared.
            setVisible();

            initSerialDim();
            String leftAxisDim = getLeftAxisDim();
            String rightAxisDim = getRightAxisDim();

            rebuildDimEntry(null, leftAxisDim, rightAxisDim);

            // 图表类型变更
            clearLeftRange();
            clearRightRange();
        } else if ("leftaxisdim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            clearLeftRange();
            // A new left series dimension makes the old range meaningless, so the range is cleared
            // and the entry is rebuilt without that dimension.
            rebuildLeftDimEntry(null, newVal);
        } else if ("leftaxisdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // A user-blanked range field also drops its cached item list, so buildSerMember
            // reports a missing range instead of reusing the old one.
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("leftaxisdimrange" + "_select_1");
            }
        } else if ("rightaxisdim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            clearRightRange();
            rebuildRightDimEntry(null, newVal);
        } else if ("rightaxisdimrange".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("rightaxisdimrange" + "_select_2");
            }
        } else if ("dimselect1".equals(key)) {
            // 选择下拉配置
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clearing the dropdown config removes the cached selector id for the row's dimension
            // and unlocks manual member entry. Choosing a config locks the member field.
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("dimselect1" + getLeftCurrEntryDim(rowIndex, getView()));//记忆清空
                getView().setEnable(Boolean.TRUE, rowIndex, "dimmember1");
            } else {
                getView().setEnable(Boolean.FALSE, rowIndex, "dimmember1");
            }
        } else if ("dimselect2".equals(key)) {
            // 选择下拉配置
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("dimselect2" + getRightCurrEntryDim(rowIndex, getView()));//记忆清空
                getView().setEnable(Boolean.TRUE, rowIndex, "dimmember2");
            } else {
                getView().setEnable(Boolean.FALSE, rowIndex, "dimmember2");
            }
        } else if ("dimmember1".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A blank member field drops that dimension's cached selection, so
            // buildLeftDimensionModels will ask for members again.
            if (StringUtils.isBlank(newVal)) {
                String currEntryDim = getLeftCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select_1");
            }
        } else if ("dimmember2".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                String currEntryDim = getRightCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select_2");
            }
        } else if ("dimmemberismulti1".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // An unchanged value is ignored, so the reset below runs only on a real toggle.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Switching to single selection disables the dropdown config and clears both the
            // config and the member. It also removes both page-cache keys for the dimension, so no
            // multi-select state carries over.
            if (!newVal) {// 点击了单个选择 清除下拉选择
                getView().setEnable(Boolean.FALSE, rowIndex, "dimselect1");
                getModel().setValue("dimselect1", null, rowIndex);
                getModel().setValue("dimmember1", null, rowIndex);

                // 选择
                String currEntryDim = getLeftCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select_1");
                //下拉选择
                getPageCache().remove("dimselect1" + currEntryDim);//记忆清空
            } else {
                // Switching to multiple selection only enables the dropdown config; the existing
                // member selection is kept.
                getView().setEnable(Boolean.TRUE, rowIndex, "dimselect1");
            }
        } else if ("dimmemberismulti2".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (!newVal) {// 点击了单个选择 清除下拉选择
                getView().setEnable(Boolean.FALSE, rowIndex, "dimselect2");
                getModel().setValue("dimselect2", null, rowIndex);
                getModel().setValue("dimmember2", null, rowIndex);

                // 选择
                String currEntryDim = getRightCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select_2");

                //下拉选择
                getPageCache().remove("dimselect2" + currEntryDim);//记忆清空
            } else {
                getView().setEnable(Boolean.TRUE, rowIndex, "dimselect2");
            }
        }
    }

    /**
     * Opens the right picker for each clickable field. Range pickers need a series dimension and
     * are always single-rooted. Member pickers use the row's checkbox, and dropdown configs open
     * only for rows with multiple selection.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("leftaxisdimrange".equals(ctrlKey)) {
            Object dim = getModel().getValue("leftaxisdim");
            // Opening a range without a series dimension raises a business error with resource key
            // AnalysisCanvasChartConfigPlugin_3.
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7cfb\u5217\u7ef4\u5ea6\u3002", "AnalysisCanvasChartConfigPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
            String dimNumber = dim.toString();
            // The callback id tells closedCallBack which side the result belongs to. The view key
            // makes the picker use the left side's dimension views.
            openDimSelect(dimNumber, "chartLeftRangeCloseCallback", true, "dimension_view_left");
        } else if ("rightaxisdimrange".equals(ctrlKey)) {
            Object dim = getModel().getValue("rightaxisdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7cfb\u5217\u7ef4\u5ea6\u3002", "AnalysisCanvasChartConfigPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartRightRangeCloseCallback", true, "dimension_view_right");
        } else if ("dimmember1".equals(ctrlKey)) {

            // Passing null makes the helper use the focused row of entryentity1. A row without a
            // dimension number opens nothing.
            String dimNumber = getLeftCurrEntryDim(null, getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            // 是否选择多成员
            boolean isMulti = getLeftCurrEntryIsMulti(getView());

            // The checkbox is inverted before it is passed on: a checked "multi" box sends false.
            // Unchecked rows send true.
            openDimSelect(dimNumber, "chartMemberCloseCallback1", !isMulti, "dimension_view_left");
        } else if ("dimselect1".equals(ctrlKey)) {
            String dimNumber = getLeftCurrEntryDim(null, getView());

            // 是否选择多成员
            boolean isMulti = getLeftCurrEntryIsMulti(getView());

            // Dropdown configs apply only to rows marked for multiple selection; for other rows
            // the click is ignored.
            if (!isMulti) {
                return;
            }

            // The previously chosen selector id, if any, is passed so the dialog can open on the
            // current config.
            String relateId = this.getPageCache().get("dimselect1" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback1");
        } else if ("dimmember2".equals(ctrlKey)) {

            String dimNumber = getRightCurrEntryDim(null, getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            // 是否选择多成员
            boolean isMulti = getRightCurrEntryIsMulti(getView());

            // Right-side member picker. Its callback ends in 2, so the result is written to
            // entryentity2 and "_select_2".
            openDimSelect(dimNumber, "chartMemberCloseCallback2", !isMulti, "dimension_view_right");
        } else if ("dimselect2".equals(ctrlKey)) {
            String dimNumber = getRightCurrEntryDim(null, getView());

            // 是否选择多成员
            boolean isMulti = getRightCurrEntryIsMulti(getView());

            // Same multiple-selection gate as on the left side.
            if (!isMulti) {
                return;
            }

            String relateId = this.getPageCache().get("dimselect2" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback2");
        }
    }

    /**
     * Routes dialog results. The four member and range pickers share cacheSelectedDim, and the two
     * dropdown-config dialogs share setSelectedDim.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The picker ids are matched with startsWith. cacheSelectedDim compares them exactly, so
        // an id with extra characters passes this gate but skips all of its side-specific
        // branches.
        if (actionId.startsWith("chartLeftRangeCloseCallback")
                || actionId.startsWith("chartRightRangeCloseCallback")
                || actionId.startsWith("chartMemberCloseCallback1")
                || actionId.startsWith("chartMemberCloseCallback2")) {
            cacheSelectedDim(actionId, evt);
        }
        // The dropdown-config ids must match exactly.
        if ("dropdownConfigCloseCallback1".equals(actionId)) {
            setSelectedDim(actionId, evt, getView());
        }
        if ("dropdownConfigCloseCallback2".equals(actionId)) {
            setSelectedDim(actionId, evt, getView());
        }
    }

    /**
     * 选择下拉配置返回值处理
     */
    private void setSelectedDim(String actionId, ClosedCallBackEvent evt, IFormView formView) {
        // A dialog closed without data changes nothing.
        if (evt.getReturnData() == null) {
            return;
        }
        // The return data is cast to a map; only an "event" value of "ok" is applied.
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        if (!"ok".equals(returnData.get("event"))) {
            return;
        }
        // String.valueOf turns a missing id into the text "null" instead of failing.
        String selectorId = String.valueOf(returnData.get("id"));

        String canvasId = formView.getPageCache().get("canvasId");

        String selectMemberStr = "";
        // The member text stays empty when the selector model cannot be resolved.
        SelectModel selectModel = AnalysisCanvasPluginHelper.getSelectorDimModel(selectorId, formView);
        if (selectModel != null) {
            selectMemberStr = AnalysisCanvasPluginHelper.getSelectMemberStr(selectModel, formView);
        }

        // The selector id is cached under "dimselect1" plus the dimension number.
        // buildLeftDimensionModels reads it later as relSelectId.
        if ("dropdownConfigCloseCallback1".equals(actionId)) {
            String dimNum = getLeftCurrEntryDim(null, formView);
            // The id is written before the form values. The setValue calls below can fire
            // propertyChanged, and the non-blank dimselect1 value there only locks the member
            // field.
            formView.getPageCache().put("dimselect1" + dimNum, selectorId);
            int rowIndex = getLeftCurrEntryRow(formView);
            // The row shows the selector's remembered name, and the member column shows its
            // resolved member text.
            formView.getModel().setValue("dimselect1", AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
            formView.getModel().setValue("dimmember1", selectMemberStr, rowIndex);
        }
        if ("dropdownConfigCloseCallback2".equals(actionId)) {
            String dimNum = getRightCurrEntryDim(null, formView);
            formView.getPageCache().put("dimselect2" + dimNum, selectorId);
            int rowIndex = getRightCurrEntryRow(formView);
            formView.getModel().setValue("dimselect2", AnalysisCanvasRememberHelper.getSelectName(canvasId, selectorId), rowIndex);
            formView.getModel().setValue("dimmember2", selectMemberStr, rowIndex);
        }
    }

    /**
     * Turns a picker result into display text plus a cached item list. The side and the target
     * field are chosen from the action id. A horizontal-range result also copies its view to both
     * sides.
     */
    @Override
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        super.cacheSelectedDim(actionId, evt);
        // The base handling runs first. A missing result then stops the side-specific caching.
        if (evt.getReturnData() == null) {
            return;
        }
        // Only the two left-side ids choose the left view cache. Every other id, including the
        // horizontal one, uses the right cache.
        String viewKey = !("chartLeftRangeCloseCallback".equals(actionId) || "chartMemberCloseCallback1".equals(actionId)) ?
                "dimension_view_right" : "dimension_view_left";

        // The helper fills sb with comma-terminated text and list with the selected items.
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, viewKey, getView());
        if ("chartLeftRangeCloseCallback".equals(actionId)) {
            // Range results go to the range field (trailing comma trimmed) and to the fixed range
            // cache key.
            getModel().setValue("leftaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("leftaxisdimrange" + "_select_1", JSON.toJSONString(list));
        } else if ("chartRightRangeCloseCallback".equals(actionId)) {
            getModel().setValue("rightaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("rightaxisdimrange" + "_select_2", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback1".equals(actionId)) {
            String dimNumber = getLeftCurrEntryDim(null, getView());
            // Member results go to the focused row, and are cached under the row's dimension
            // number plus the side suffix.
            getModel().setValue("dimmember1", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getLeftCurrEntryRow(getView()));
            getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback2".equals(actionId)) {
            String dimNumber = getRightCurrEntryDim(null, getView());
            getModel().setValue("dimmember2", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getRightCurrEntryRow(getView()));
            getPageCache().put(dimNumber + "_select_2", JSON.toJSONString(list));
        }

        // 横向维度变更
        if ("chartHorRangeCloseCallback".equals(actionId)) {
            // The horizontal branch assumes horizontaldim has a value; its view id is read from
            // the shared "dimension_view" cache.
            String dimNumber = getModel().getValue("horizontaldim").toString();
            JSONObject dimensionView = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());
            String viewId = dimensionView.getString(dimNumber);
            // The view is copied to both side caches only when one exists, so both sides use the
            // same view for that dimension.
            if (StringUtils.isNotBlank(viewId)) {
                AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_left", viewId, getView());
                AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_right", viewId, getView());
            }
        }
    }

    /**
     * Validates the form and builds the ChartModel to save. The checks run in order: chart type,
     * distinct series ranges, series and member completeness inside each side, metric consistency
     * between the sides, and the view existence check. Any failure throws KDBizException. On
     * success the model and dataset are also remembered for the canvas.
     */
    @Override
    protected ChartModel buildChartModel() {
        // A missing chart type is reported before anything else is read.
        if (getModel().getValue("charttype") == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u56fe\u8868\u7c7b\u578b\u3002", "AnalysisCanvasChartConfigPlugin_6", "epm-eb-formplugin", new Object[0]));
        }

        String leftDimRanges = getPageCache().get("leftaxisdimrange_select_1");
        String rightDimRanges = getPageCache().get("rightaxisdimrange_select_2");
        // Objects.equals is also true when both caches are null. An unset range on both sides
        // fails here, before buildSerMember would report it per side.
        if (Objects.equals(leftDimRanges, rightDimRanges)) {
            throw new KDBizException(ResManager.loadKDString("\u76ee\u6807\u7ef4\u5ea6\u7cfb\u5217\u53d6\u503c\u8303\u56f4\u548c\u5bf9\u6bd4\u7ef4\u5ea6\u7cfb\u5217\u53d6\u503c\u8303\u56f4\u4e0d\u80fd\u76f8\u540c\u6216\u8005\u4e3a\u7a7a\u3002", "AnalysisCanvasChartConfigPlugin_21", "epm-eb-formplugin", new Object[0]));
        }

        String chartType = getModel().getValue("charttype").toString();
        String datasetId = getPageCache().get("dataset");
        String canvasId = getPageCache().get("canvasId");
        String boxId = getPageCache().get("usedBoxId");

        // 视图信息
        JSONObject dimensionViewsLeft = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_left", getView());
        // Three view caches are read: one per side and the shared one. The inheritance step below
        // can add entries to all three.
        JSONObject dimensionViewsRight = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_right", getView());
        JSONObject dimensionViewsAll = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());

        String leftTabName = ResManager.loadKDString("\u76ee\u6807\u7ef4\u5ea6", "AnalysisCanvasChartConfigPlugin_10", "epm-eb-business", new Object[0]);
        String rightTabName = ResManager.loadKDString("\u5bf9\u6bd4\u7ef4\u5ea6", "AnalysisCanvasChartConfigPlugin_11", "epm-eb-business", new Object[0]);

        // 检查选中的维度视图是否存在
        ModelHelper.checkViewIdExisted(leftTabName, dimensionViewsLeft);
        // Each side's chosen view ids are checked for existence, with the tab label identifying
        // the side in any error.
        ModelHelper.checkViewIdExisted(rightTabName, dimensionViewsRight);

        // The header values of the result come from the current model id, the cached dataset and
        // the form's chart type.
        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(getModelId()));
        chartModel.setDataset(datasetId);
        chartModel.setType(chartType);

        // Both configs are built before the cross-side checks, because those checks compare their
        // dimension lists.
        ChartConfigModel leftConfigModel = buildLeftConfigModel(datasetId, canvasId, dimensionViewsLeft);
        ChartConfigModel rightConfigModel = buildRightConfigModel(datasetId, canvasId, dimensionViewsRight);
        // 目标和对比都含度量维度时，单选/多选须一致，单选时成员须相同
        Optional<DimensionModel> leftMetricDim = leftConfigModel.getDims().stream().filter(d -> SysDimensionEnum.Metric.getNumber().equals(d.getDim())).findFirst();
        // The metric rows of both sides are found by the Metric system dimension number.
        Optional<DimensionModel> rightMetricDim = rightConfigModel.getDims().stream().filter(d -> SysDimensionEnum.Metric.getNumber().equals(d.getDim())).findFirst();
        // The rule applies only when both sides have a metric row.
        if (leftMetricDim.isPresent() && rightMetricDim.isPresent()) {
            DimensionModel leftMetricDimModel = leftMetricDim.get();
            DimensionModel rightMetricDimModel = rightMetricDim.get();
            // The S flags of the two sides must agree. buildLeftDimensionModels sets S to the
            // inverse of the multi-selection checkbox.
            if ((leftMetricDimModel.getS() && !rightMetricDimModel.getS()) || (!leftMetricDimModel.getS() && rightMetricDimModel.getS())) {
                throw new KDBizException(ResManager.loadKDString("\u76ee\u6807\u7ef4\u5ea6\u548c\u5bf9\u6bd4\u7ef4\u5ea6\u8bf7\u9009\u62e9\u76f8\u540c\u7684\u5ea6\u91cf\u6210\u5458\u3002", "AnalysisCanvasChartConfigPlugin_20", "epm-eb-formplugin", new Object[0]));
            }
            // When both flags are set, the first member numbers must match; any other members are
            // not compared.
            if (leftMetricDimModel.getS() && rightMetricDimModel.getS()) {
                MemberModel leftMetric = leftMetricDimModel.getMems().get(0);
                MemberModel rightMetric = rightMetricDimModel.getMems().get(0);
                if (!leftMetric.getNum().equals(rightMetric.getNum())) {
                    throw new KDBizException(ResManager.loadKDString("\u76ee\u6807\u7ef4\u5ea6\u548c\u5bf9\u6bd4\u7ef4\u5ea6\u8bf7\u9009\u62e9\u76f8\u540c\u7684\u5ea6\u91cf\u6210\u5458\u3002", "AnalysisCanvasChartConfigPlugin_20", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

        // 维度值相同则按照视图ID继承
        leftConfigModel.getDims().stream().filter(p -> !p.getS()).forEach(leftDim -> {
            // For each pair of flag-unset dimensions with the same number on both sides, a
            // dropdown config and its view are copied across. The left side's config wins when
            // both sides have one.
            rightConfigModel.getDims().stream().filter(p -> !p.getS()).forEach(rightDim -> {
                if (leftDim.getDim().equals(rightDim.getDim())) {
                    // 采用非空的下拉配置视图
                    if (StringUtils.isNotBlank(leftDim.getRelSelectId())) {
                        // The right side takes the left selector and view. The shared view map is
                        // updated too, so the saved chart keeps one view per dimension.
                        rightDim.setRelSelectId(leftDim.getRelSelectId());
                        dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                        dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                    } else if (StringUtils.isNotBlank(rightDim.getRelSelectId())) {
                        // The right side's selector is used only when the left side has none.
                        leftDim.setRelSelectId(rightDim.getRelSelectId());
                        dimensionViewsLeft.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                        dimensionViewsAll.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                    } else {
                        // With no selector on either side, the left view is still copied to the
                        // right and shared maps, so both sides match.
                        dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                        dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim/* left、right均可 */.getDim()));
                    }
                }
            });
        });

        // The list order is fixed: target first, then comparison. loadData reads index 0 and index
        // 1 in the same order.
        List<ChartConfigModel> chartConfigs = new ArrayList<>(2);
        chartConfigs.add(leftConfigModel);
        chartConfigs.add(rightConfigModel);

        chartModel.setDimensionViews(dimensionViewsAll);
        chartModel.setChartConfig(chartConfigs);

        // 关联缓存
        List<String> relationId = JSONObject.parseArray(getPageCache().get("relationId"), String.class);

        // The relation ids cached in loadData are parsed back into a list and carried into the
        // result.
        chartModel.setRelationId(relationId);
        chartModel.setAdd(false);
        chartModel.setEdit(false);

        // The model and dataset are remembered again so that a reopened canvas recalls this
        // choice.
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(getModelId()));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(getModelId()), datasetId);

        //返回分析数据集
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));

        return chartModel;
    }

    /**
     * Assembles the target side: its series dimension and range, then one DimensionModel per
     * entryentity1 row. The view JSON passed in is the same object buildChartModel holds, so view
     * ids added here are seen there.
     */
    private ChartConfigModel buildLeftConfigModel(String datasetId, String canvasId, JSONObject dimensionViews) {
        String tabLabel = ResManager.loadKDString("\u76ee\u6807\u7ef4\u5ea6", "AnalysisCanvasChartConfigPlugin_10", "epm-eb-formplugin", new Object[0]);
        Pair<String, List<MemberModel>> serialPair = buildSerMember(datasetId, "leftaxisdim", "leftaxisdimrange", "_select_1", dimensionViews, tabLabel);
        String serialDim = serialPair.getLeft();
        List<MemberModel> serMembers = serialPair.getRight();

        List<DimensionModel> dimModels = buildLeftDimensionModels(datasetId, canvasId, dimensionViews, tabLabel);

        ChartConfigModel leftModel = new ChartConfigModel();
        // Both sides get the same fixed type string.
        leftModel.setType("pie");// 目标和对比的类型都一样，随便设置一个
        leftModel.setSerDim(serialDim);
        leftModel.setSerMems(serMembers);
        leftModel.setDims(dimModels);
        leftModel.setDimensionViews(dimensionViews);
        return leftModel;
    }

    /**
     * Assembles the comparison side from the right-axis fields, the "_select_2" cache and
     * entryentity2.
     */
    private ChartConfigModel buildRightConfigModel(String datasetId, String canvasId, JSONObject dimensionViews) {
        String tabLabel = ResManager.loadKDString("\u5bf9\u6bd4\u7ef4\u5ea6", "AnalysisCanvasChartConfigPlugin_11", "epm-eb-formplugin", new Object[0]);
        Pair<String, List<MemberModel>> serialPair = buildSerMember(datasetId, "rightaxisdim", "rightaxisdimrange", "_select_2", dimensionViews, tabLabel);
        String serialDim = serialPair.getLeft();
        List<MemberModel> serMembers = serialPair.getRight();

        List<DimensionModel> dimModels = buildRightDimensionModels(datasetId, canvasId, dimensionViews, tabLabel);

        ChartConfigModel rightModel = new ChartConfigModel();
        rightModel.setType("pie");// 目标和对比的类型都一样，随便设置一个
        rightModel.setSerDim(serialDim);
        rightModel.setSerMems(serMembers);
        rightModel.setDims(dimModels);
        rightModel.setDimensionViews(dimensionViews);
        return rightModel;
    }

    /**
     * Reads a side's series dimension and its cached range. The cache key is dimRange plus
     * postSelect, for example "leftaxisdimrange" plus "_select_1". Each range item is checked
     * against the dataset and the series view before it becomes a MemberModel.
     */
    private Pair<String, List<MemberModel>> buildSerMember(String datasetId, String dim, String dimRange, String postSelect, JSONObject dimensionViews, String tabLabel) {
        // A side with no series dimension fails with a message that names its tab.
        if (getModel().getValue(dim) == null) {
            throw new KDBizException(ResManager.loadResFormat("\u8bf7\u9009\u62e9[%1]\u9875\u7b7e\u7684\u7cfb\u5217\u7ef4\u5ea6\u3002", "AnalysisCanvasChartConfigPlugin_17", "epm-eb-formplugin", new Object[]{tabLabel}));
        }
        String serialDim = getModel().getValue(dim).toString();
        // The range is read from the page cache, not from the display field. An edited display
        // text has no effect unless the cache was updated too.
        String serDimRange = getPageCache().get(dimRange + postSelect);
        if (StringUtils.isBlank(serDimRange)) {
            throw new KDBizException(ResManager.loadResFormat("\u8bf7\u914d\u7f6e[%1]\u9875\u7b7e\u7684\u7cfb\u5217\u53d6\u503c\u8303\u56f4\u3002", "AnalysisCanvasChartConfigPlugin_18", "epm-eb-formplugin", new Object[]{tabLabel}));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<TextEditSelectItem> serDimRangeList = JSON.parseArray(serDimRange, TextEditSelectItem.class);

        // The view id for the series dimension comes from this side's view JSON; a missing entry
        // gives whatever IDUtils.toLong returns for null.
        Long viewId = IDUtils.toLong(dimensionViews.getString(serialDim));

        List<MemberModel> serMembers = serDimRangeList.stream().map(s -> {
            // checkDimension runs for each member, so the first invalid member stops the build.
            AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), serialDim, viewId, s.getNumber());
            MemberModel memberModel = new MemberModel();
            memberModel.setNum(s.getNumber());
            // The scope is stored as text in the cache and must parse as an integer.
            memberModel.setScope(Integer.parseInt(s.getScope()));
            return memberModel;
        }).collect(Collectors.toList());

        // Returns the dimension number and its members together, so the caller needs only one
        // lookup.
        return Pair.of(serialDim, serMembers);
    }

    /**
     * Builds one DimensionModel per entryentity1 row. A multi-selection row that has a dropdown
     * config keeps only the selector id and its view, and gets no explicit members. Every other
     * row needs a cached member list. Each built model is also saved to canvas memory under the
     * plain dataset id.
     */
    private List<DimensionModel> buildLeftDimensionModels(String datasetId, String canvasId, JSONObject dimensionViews, String tabLabel) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DynamicObjectCollection dimEntry = getModel().getEntryEntity("entryentity1");
        // Rows are processed in entry order, so the returned list follows the order of the form
        // rows.
        return dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname1"), dimNumber = entry.getString("dimnumber1");
            // “是否选择成员”字段可以选择多个成员
            boolean isMulti = entry.getBoolean("dimmemberismulti1");
            // 多选时取关联的下拉配置
            String relSelectId = isMulti ? getPageCache().get("dimselect1" + dimNumber) : null;
            // Starting from an empty list means a selector-backed row produces an empty member
            // list without any parsing.
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            // This branch also covers a multi-selection row with no chosen config, which then
            // falls back to its cached members.
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = getPageCache().get(dimNumber + "_select_1");
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                // A missing or empty cache for the row's dimension fails with both the tab label
                // and the dimension name in the message.
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("\u8bf7\u914d\u7f6e[%1]\u9875\u7b7e[%2]\u7684\u7ef4\u5ea6\u6210\u5458\u3002", "AnalysisCanvasChartConfigPlugin_19", "epm-eb-formplugin", new Object[]{tabLabel, dimName}));
                }
            } else {
                // The selector's own view takes the place of any view chosen earlier for this
                // dimension.
                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, getView());
                // Writing into dimensionViews changes the JSON shared with buildChartModel and
                // stored in the config.
                dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
            }
            // The view id is read after the selector branch, so selector-backed rows pick up the
            // selector's view.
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
            // S is stored as the inverse of the multi-selection checkbox; buildChartModel compares
            // this flag between the sides.
            dimModel.setS(!isMulti);
            dimModel.setMems(memberModels);
            dimModel.setRelSelectId(relSelectId);

            // Saving here lets rebuildLeftDimEntry restore this row after a later series or
            // chart-type change.
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);

            return dimModel;
        }).collect(Collectors.toList());
    }

    /**
     * Right-side counterpart of buildLeftDimensionModels. It reads entryentity2, the "dimselect2"
     * and "_select_2" cache keys, and the "2" suffixed columns.
     */
    private List<DimensionModel> buildRightDimensionModels(String datasetId, String canvasId, JSONObject dimensionViews, String tabLabel) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DynamicObjectCollection dimEntry = getModel().getEntryEntity("entryentity2");
        // Rows are processed with the same rules as on the left: a selector-backed row has no
        // member list, and any other row needs a non-empty cached list.
        return dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname2"), dimNumber = entry.getString("dimnumber2");
            // “是否选择成员”字段可以选择多个成员
            boolean isMulti = entry.getBoolean("dimmemberismulti2");
            // 多选时取关联的下拉配置
            String relSelectId = isMulti ? getPageCache().get("dimselect2" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = getPageCache().get(dimNumber + "_select_2");
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("\u8bf7\u914d\u7f6e[%1]\u9875\u7b7e[%2]\u7684\u7ef4\u5ea6\u6210\u5458\u3002", "AnalysisCanvasChartConfigPlugin_19", "epm-eb-formplugin", new Object[]{tabLabel, dimName}));
                }
            } else {
                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, getView());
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

            // Memory is saved under the right remember key, so it does not overwrite the left
            // side's entry for the same dimension.
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, getRightRememberKey(datasetId), dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, getRightRememberKey(datasetId), dimNumber, dimViewId);

            return dimModel;
        }).collect(Collectors.toList());
    }

    /**
     * Returns the dimension number of a target row. A null rowIndex means the focused row of
     * entryentity1.
     */
    private String getLeftCurrEntryDim(Integer rowIndex, IFormView formView) {
        if (rowIndex == null) {
            rowIndex = getLeftCurrEntryRow(formView);
        }
        // The row is fetched from the form's model, so the answer follows the current entry state.
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity1", rowIndex);
        return row.getString("dimnumber1");
    }

    private String getRightCurrEntryDim(Integer rowIndex, IFormView formView) {
        if (rowIndex == null) {
            rowIndex = getRightCurrEntryRow(formView);
        }
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity2", rowIndex);
        return row.getString("dimnumber2");
    }

    /**
     * Reads the multi-selection checkbox of the focused target row.
     */
    private Boolean getLeftCurrEntryIsMulti(IFormView formView) {
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity1", getLeftCurrEntryRow(formView));
        return row.getBoolean("dimmemberismulti1");
    }

    private Boolean getRightCurrEntryIsMulti(IFormView formView) {
        DynamicObject row = formView.getModel().getEntryRowEntity("entryentity2", getRightCurrEntryRow(formView));
        return row.getBoolean("dimmemberismulti2");
    }

    /**
     * The focused-row index lookups are used by every handler that is not given a row index.
     */
    private int getLeftCurrEntryRow(IFormView formView) {
        return formView.getModel().getEntryCurrentRowIndex("entryentity1");
    }

    private int getRightCurrEntryRow(IFormView formView) {
        return formView.getModel().getEntryCurrentRowIndex("entryentity2");
    }
}
