/*
 * Drives the configuration form for a combined chart that has one horizontal-axis dimension plus
 * two axis tabs: the left tab becomes a "bar" series config and the right tab a "line" series
 * config. loadData turns a saved ChartModel into form fields, page-cache entries and two dimension
 * grids (entryentity1 for left, entryentity2 for right). propertyChanged, click and closedCallBack
 * keep those grids, the series combos and the cached member selections in step while the user
 * edits. buildChartModel then reads the same state back, validates it, reconciles dimensions
 * shared by both axes and returns a model with two chart configs, left first. Cache keys ending in
 * _1, dimselect1 or dimension_view_left belong to the left axis, and their _2/right twins to the
 * right axis; the right axis remembers its choices under getRightRememberKey(datasetId) so the two
 * axes never overwrite each other.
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
 * 功能描述： 柱线图
 */
public class BarLineConfig extends AbstractChartConfig {


    /**
     * Restores a saved chart into the form. The relation ids, model and dataset are written to the
     * page cache first because later handlers read them back from there rather than from the
     * ChartModel: rebuildLeftDimEntry and initSerialDim read "dataset", and buildChartModel reads
     * "dataset" and "relationId". Only after that are the combos and grids filled, and visibility
     * is applied last so the axis tabs show the populated data with the left tab active.
     */
    @Override
    public void loadData(String canvasId, ChartModel chartModel) {


        // Both ids arrive as strings on the ChartModel and are converted once here, so the cache,
        // the model fields and the remember helper all get the same values.
        Long modelId = IDUtils.toLong(chartModel.getModel());
        Long dataSetId = IDUtils.toLong(chartModel.getDataset());

        //先把参数塞进缓存，后面还会用
        getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
        getPageCache().put("model", String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
        getPageCache().put("dataset", String.valueOf(dataSetId));
        this.getModel().setValue("dataset", dataSetId);
        this.getModel().setValue("charttype", chartModel.getType());

        // Written here unconditionally; initDimData writes it again only when the dimension really
        // belongs to the dataset, and only then builds its members.
        this.getModel().setValue("horizontaldim", chartModel.getHorDim());


        // Records the model and dataset per canvas, so later grid rebuilds can look up remembered
        // dimension choices by canvasId and dataset.
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));


        //开始为页面初始化数据
        clear();

        // Provides the dataset's dimension list, which decides how many rows each axis grid gets
        // and in what order.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        // The combo boxes are initialised before initDimData sets dimension values into them.
        initComboBox();

        initDimData(canvasId, chartModel, dataSetId, modelCache);

        // Runs last so the left and right axis tabs are visible and the left tab is active once
        // loading is done.
        setVisible();
    }


    @Override
    protected void setVisible() {
        super.setVisible();
        this.getView().setVisible(Boolean.FALSE, "serialdim", "serialdimrange", "horizontalaxis");
        this.getView().setVisible(Boolean.TRUE, "leftaxis", "rightaxis");
        TabPage leftAxis = this.getView().getControl("leftaxis");
        leftAxis.setText(new LocaleString(ResManager.loadKDString("左轴维度", "AnalysisCanvasChartConfigPlugin_8", "epm-eb-formplugin")));
        TabPage rightAxis = this.getView().getControl("rightaxis");
        rightAxis.setText(new LocaleString(ResManager.loadKDString("右轴维度", "AnalysisCanvasChartConfigPlugin_9", "epm-eb-formplugin")));
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab("leftaxis");
    }


    /**
     * Lays out the horizontal dimension and then both axes. count holds how many dataset
     * dimensions get their own field instead of a grid row: the horizontal dimension is counted
     * here, and each axis adds its own series dimension to its private copy, because ints are
     * passed by value. Example: 6 dataset dimensions, a valid horizontal dimension and a valid
     * series dimension on each axis gives 6 - 1 - 1 = 4 rows in each grid.
     */
    protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);


        //横轴维度
        String horDim = chartModel.getHorDim();
        int count = 0;
        // A horizontal dimension missing from the dataset, or a null one, matches nothing, so
        // count stays 0 and no horizontal members are built.
        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(horDim))) {
            this.getModel().setValue("horizontaldim", horDim);

            initHorMember(chartModel, modelCache, chartModel.getDimensionViews());
            count++;
        }

        // The horizontal view map (dimension number to view id) is cached as "{}" when absent, so
        // later readers always find a JSON object.
        JSONObject dimensionViews = chartModel.getDimensionViews();
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        getPageCache().put("dimension_view", dimensionViews.toJSONString());


        initLeftData(canvasId, chartModel, dataSetId, modelCache, dimensionList, count);


        initRightData(canvasId, chartModel, dataSetId, modelCache, dimensionList, count);
    }


    /**
     * Fills the left axis from chart config index 0. It stops early when there are no configs, so
     * no left grid rows are created.
     */
    protected void initLeftData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache, List<Dimension> dimensionList, int count) {

        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);

        JSONObject dimensionViewsLeft = chartConfig.getDimensionViews();
        if (dimensionViewsLeft == null) {
            dimensionViewsLeft = new JSONObject();
        }
        // Cached even when empty, so range and member dialogs opened with the
        // "dimension_view_left" key find a map.
        getPageCache().put("dimension_view_left", dimensionViewsLeft.toJSONString());


        String serDim = chartConfig.getSerDim();
        // The series dimension only takes its own field when it is part of the dataset. Otherwise
        // count is not raised and the loop below does not skip it, so the rows created still match
        // the rows filled.
        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(serDim))) {

            this.getModel().setValue("leftaxisdim", serDim);

            List<MemberModel> serLeftMembers = chartConfig.getSerMems();
            StringBuilder serLeftSb = new StringBuilder();
            List<TextEditSelectItem> serLeftMemItemList = buildMemberList(serLeftMembers, modelCache, serLeftSb, chartConfig.getSerDim(), dimensionViewsLeft);
            if (CollectionUtils.isNotEmpty(serLeftMemItemList)) {
                this.getPageCache().put("leftaxisdimrange_select_1", JSON.toJSONString(serLeftMemItemList));
                // Drops the last character when the builder holds a comma after its first
                // position, so a builder such as "A,B," shows as "A,B". A builder without such a
                // comma shows as an empty string.
                this.getModel().setValue("leftaxisdimrange", serLeftSb.indexOf(",") > 0 ? serLeftSb.substring(0, serLeftSb.length() - 1) : "");

            }
            count++;
        }

        // Rows must exist before setTableDim1 writes to them by index. The count is every dataset
        // dimension minus the horizontal dimension and the series dimension when those were
        // counted above.
        this.getModel().batchCreateNewEntryRow("entryentity1", dimensionList.size() - count);


        List<DimensionModel> dims = chartConfig.getDims();
        // The merge function keeps the later entry, so a dimension listed twice in the saved
        // config takes its last DimensionModel.
        Map<String, DimensionModel> dimMap = dims.stream().collect(
                Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

        // The row index advances only for dimensions that get a row, so grid rows follow the
        // dataset's dimension order with the horizontal and series dimensions left out.
        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(serDim) || dimNumber.equals(chartModel.getHorDim())) {
                continue;
            }

            DimensionModel dimensionModel = dimMap.get(dimNumber);


            int rowIndex = dimRow.getAndIncrement();
            if (dimensionModel != null) {

                // Each row uses its own view id from the left axis's view map.
                Long viewId = IDUtils.toLong(dimensionViewsLeft.getString(dimNumber));

                AnalysisCanvasPluginHelper.setTableDim1(dimensionModel, viewId, modelCache, rowIndex, getView());


                // Left choices are remembered under the plain dataset id; the right axis uses
                // getRightRememberKey, so a later rebuild restores each axis separately.
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));

            } else {
                // A dimension absent from the saved config still gets a row, filled from a
                // placeholder model with view id 0.
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);

                AnalysisCanvasPluginHelper.setTableDim1(noneDimModel, 0L, modelCache, rowIndex, getView());
            }
        }
    }


    /**
     * Mirrors initLeftData for chart config index 1, writing to entryentity2, the right-side cache
     * keys and the right remember key.
     */
    protected void initRightData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache, List<Dimension> dimensionList, int count) {

        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(1);

        JSONObject dimensionViewsRight = chartConfig.getDimensionViews();
        if (dimensionViewsRight == null) {
            dimensionViewsRight = new JSONObject();
        }
        getPageCache().put("dimension_view_right", dimensionViewsRight.toJSONString());


        String serDim = chartConfig.getSerDim();
        if (dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(serDim))) {

            this.getModel().setValue("rightaxisdim", serDim);

            List<MemberModel> serRightMembers = chartConfig.getSerMems();
            StringBuilder serRightSb = new StringBuilder();
            List<TextEditSelectItem> serRightMemItemList = buildMemberList(serRightMembers, modelCache, serRightSb, chartConfig.getSerDim(), dimensionViewsRight);
            if (CollectionUtils.isNotEmpty(serRightMemItemList)) {
                // The cache key matches the one cacheSelectedDim writes and buildSerMember reads
                // for the right axis.
                this.getPageCache().put("rightaxisdimrange_select_2", JSON.toJSONString(serRightMemItemList));
                this.getModel().setValue("rightaxisdimrange", serRightSb.indexOf(",") > 0 ? serRightSb.substring(0, serRightSb.length() - 1) : "");

            }
            count++;
        }

        this.getModel().batchCreateNewEntryRow("entryentity2", dimensionList.size() - count);


        List<DimensionModel> dims = chartConfig.getDims();
        Map<String, DimensionModel> dimMap = dims.stream().collect(
                Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(serDim) || dimNumber.equals(chartModel.getHorDim())) {
                continue;
            }

            DimensionModel dimensionModel = dimMap.get(dimNumber);


            int rowIndex = dimRow.getAndIncrement();
            if (dimensionModel != null) {

                Long viewId = IDUtils.toLong(dimensionViewsRight.getString(dimNumber));

                AnalysisCanvasPluginHelper.setTableDim2(dimensionModel, viewId, modelCache, rowIndex, getView());


                // The remember key is derived from the dataset id so right-axis choices sit apart
                // from the left-axis entries saved under the plain id.
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, getRightRememberKey(String.valueOf(dataSetId)), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, getRightRememberKey(String.valueOf(dataSetId)), dimNumber, String.valueOf(viewId));

            } else {
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);

                AnalysisCanvasPluginHelper.setTableDim2(noneDimModel, 0L, modelCache, rowIndex, getView());

            }
        }
    }


    /**
     * Rebuilds the left grid first and then the right. Passing nulls, as the dataset change does,
     * gives both grids a row for every dataset dimension.
     */
    protected void rebuildDimEntry(String horDim, String leftAxisDim, String rightAxisDim) {

        rebuildLeftDimEntry(horDim, leftAxisDim);

        rebuildRightDimEntry(horDim, rightAxisDim);

    }


    /**
     * Recreates the left grid from scratch. Each row is restored from the DimensionModel
     * remembered for this canvas and dataset; with no remembered model the row is reset: dropdown
     * disabled, member text cleared, name and number written, and any cached dropdown selector id
     * dropped.
     */
    private void rebuildLeftDimEntry(String horDim, String leftAxisDim) {

        Long modelId = getModelId();
        // With no model chosen there is no dimension list to build from, so the grid is left as it
        // is.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Collection<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        // Example: 5 dataset dimensions, horizontal "Period" and series "Entity", both in the
        // dataset, give 5 - 1 - 1 = 3 rows. Callers pass null as the series dimension when it
        // equals the horizontal one, so the same dimension is never subtracted twice while the
        // loop skips it only once.
        int rowCount = (StringUtils.isNotBlank(horDim) && dimensionMap.containsKey(horDim)) ? dimensionList.size() - 1 : dimensionList.size();

        rowCount = (StringUtils.isNotBlank(leftAxisDim) && dimensionMap.containsKey(leftAxisDim)) ? rowCount - 1 : rowCount;

        // Existing rows are removed first so that no stale row or value survives the new layout.
        this.getModel().deleteEntryData("entryentity1");

        this.getModel().batchCreateNewEntryRow("entryentity1", rowCount);

        // Remembered dimension choices are keyed by canvas, so the canvas id comes from the page
        // cache.
        String canvasId = this.getPageCache().get("canvasId");

        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(horDim) || dimNumber.equals(leftAxisDim)) {
                return;
            }

            int i = row.getAndIncrement();

            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, String.valueOf(datasetId), dimNumber);
            if (dimensionModel != null) {
                // Returns the remembered view id for this dimension; the left view cache key is
                // passed along so the helper can also work with that map.
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, String.valueOf(datasetId), dimNumber, "dimension_view_left", getView());

                AnalysisCanvasPluginHelper.setTableDim1(dimensionModel, IDUtils.toLong(viewId), modelCache, i, getView());
            } else {
                // No remembered choice: the row starts blank and its dropdown selector stays
                // disabled until the row is switched to multi.
                this.getView().setEnable(Boolean.FALSE, i, "dimselect1");

                this.getModel().setValue("dimmember1", "", i);

                this.getModel().setValue("dimname1", dimension.getName(), i);
                this.getModel().setValue("dimnumber1", dimNumber, i);

                // Without this, buildLeftDimensionModels could still pick up a selector linked to
                // the dimension before the rebuild.
                this.getView().getPageCache().remove("dimselect1" + dimNumber);
            }
        });

    }

    /**
     * Mirrors rebuildLeftDimEntry for the right grid, the right remember key and the
     * "dimension_view_right" cache key.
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

        int rowCount = (StringUtils.isNotBlank(horDim) && dimensionMap.containsKey(horDim)) ? dimensionList.size() - 1 : dimensionList.size();

        rowCount = (StringUtils.isNotBlank(rightAxisDim) && dimensionMap.containsKey(rightAxisDim)) ? rowCount - 1 : rowCount;

        this.getModel().deleteEntryData("entryentity2");

        this.getModel().batchCreateNewEntryRow("entryentity2", rowCount);

        String canvasId = this.getPageCache().get("canvasId");

        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(horDim) || dimNumber.equals(rightAxisDim)) {
                return;
            }

            int i = row.getAndIncrement();

            DimensionModel dimensionModel = AnalysisCanvasRememberHelper.getDimensionModel(canvasId, getRightRememberKey(String.valueOf(datasetId)), dimNumber);
            if (dimensionModel != null) {
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, getRightRememberKey(String.valueOf(datasetId)), dimNumber, "dimension_view_right", getView());

                AnalysisCanvasPluginHelper.setTableDim2(dimensionModel, IDUtils.toLong(viewId), modelCache, i, getView());
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "dimselect2");

                this.getModel().setValue("dimmember2", "", i);

                this.getModel().setValue("dimname2", dimension.getName(), i);
                this.getModel().setValue("dimnumber2", dimNumber, i);

                this.getView().getPageCache().remove("dimselect2" + dimNumber);
            }
        });
    }


    /**
     * Clears the left series value and its options, then its range; initSerialDim is what refills
     * the options afterwards.
     */
    private void clearLeftSerialDim() {

        this.getModel().setValue("leftaxisdim", null);
        ComboEdit leftComboEdit = (ComboEdit) plugin.getControl("leftaxisdim");
        leftComboEdit.setComboItems(null);

        clearLeftRange();
    }

    /**
     * Right-axis counterpart of clearLeftSerialDim.
     */
    private void clearRightSerialDim() {

        this.getModel().setValue("rightaxisdim", null);
        ComboEdit rightComboEdit = (ComboEdit) plugin.getControl("rightaxisdim");
        rightComboEdit.setComboItems(null);

        clearRightRange();
    }

    /**
     * Both the shown text and the cached member list are cleared, because buildSerMember checks
     * the cache and would otherwise accept members of a previous dimension.
     */
    protected void clearLeftRange() {

        this.getModel().setValue("leftaxisdimrange", null);
        this.getPageCache().remove("leftaxisdimrange_select_1");
    }

    protected void clearRightRange() {

        this.getModel().setValue("rightaxisdimrange", null);
        this.getPageCache().remove("rightaxisdimrange_select_2");
    }


    /**
     * Offers every dataset dimension except the horizontal one and the system Metric dimension as
     * a series choice on both axes. Both combos get the same option list.
     */
    @Override
    protected void initSerialDim(String horDim) {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));

        ComboEdit leftComboEdit = (ComboEdit) plugin.getControl("leftaxisdim");
        ComboEdit rightComboEdit = (ComboEdit) plugin.getControl("rightaxisdim");

        List<ComboItem> data = new ArrayList<>();

        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(horDim) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                return;
            }
            data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });

        leftComboEdit.setComboItems(data);
        rightComboEdit.setComboItems(data);
    }


    /**
     * Keeps dependent fields, grids and cache entries consistent after a field changes. Every
     * branch reads only the first entry of the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {

            // Returns when either side is null, so setting the first dataset, or clearing it,
            // triggers none of the resets below.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();

            if (newVal == null || oldVal == null) {

                return;
            }

            // Everything that depends on the old dataset is cleared before initHorizontalDim
            // refills the horizontal choices.
            this.getModel().setValue("horizontaldim", null);
            clearHorizontalDim();
            clearAllDoubleDimRange();
            clearLeftSerialDim();
            clearRightSerialDim();
            initHorizontalDim();

            //重置左右维度的数据
            this.rebuildDimEntry(null, null, null);

        } else if ("charttype".equals(key)) {

            // Visibility and horizontal choices are applied again for the new chart type before
            // the grids are rebuilt.
            setVisible();

            initHorizontalDim();

            String horDim = this.getHorizontalDim();
            String leftAxisDim = this.getLeftAxisDim();
            String rightAxisDim = this.getRightAxisDim();

            // When the horizontal dimension equals the left series dimension, the series is
            // cleared and the grid is rebuilt as if there were no series, so the dimension is
            // neither used twice nor subtracted twice.
            if (StringUtils.isNotBlank(horDim) && horDim.equals(leftAxisDim)) {
                clearLeftSerialDim();
                this.rebuildLeftDimEntry(horDim, null);
            } else {
                this.rebuildLeftDimEntry(horDim, leftAxisDim);
            }

            if (StringUtils.isNotBlank(horDim) && horDim.equals(rightAxisDim)) {
                clearRightSerialDim();
                this.rebuildRightDimEntry(horDim, null);
            } else {
                this.rebuildRightDimEntry(horDim, rightAxisDim);
            }

            // Series options are rebuilt last, so they leave out whatever the horizontal dimension
            // is now.
            initSerialDim(horDim);


        } else if ("horizontaldim".equals(key)) {

            // Same rule as for a chart-type change, but driven by the new horizontal value itself.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String leftAxisDim = this.getLeftAxisDim();
            String rightAxisDim = this.getRightAxisDim();

            if (StringUtils.isNotBlank(newVal) && newVal.equals(leftAxisDim)) {
                clearLeftSerialDim();
                this.rebuildLeftDimEntry(newVal, null);
            } else {
                this.rebuildLeftDimEntry(newVal, leftAxisDim);
            }

            if (StringUtils.isNotBlank(newVal) && newVal.equals(rightAxisDim)) {
                clearRightSerialDim();
                this.rebuildRightDimEntry(newVal, null);
            } else {
                this.rebuildRightDimEntry(newVal, rightAxisDim);
            }

            initSerialDim(newVal);

        } else if ("leftaxisdim".equals(key)) {

            // Members picked for the previous series dimension no longer apply, so the range is
            // cleared, and the grid is rebuilt without the newly chosen dimension.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String horDim = this.getHorizontalDim();

            clearLeftRange();

            this.rebuildLeftDimEntry(horDim, newVal);
        } else if ("leftaxisdimrange".equals(key)) {

            // Clearing the range text also drops its cached members, so buildSerMember will ask
            // for a range again.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("leftaxisdimrange_select_1");
            }
        } else if ("rightaxisdim".equals(key)) {

            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String horDim = this.getHorizontalDim();

            clearRightRange();

            this.rebuildRightDimEntry(horDim, newVal);
        } else if ("rightaxisdimrange".equals(key)) {

            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("rightaxisdimrange_select_2");
            }
        } else if ("dimselect1".equals(key)) {

            // Clearing the dropdown selector removes its cached id and lets the user type members
            // again. Setting one locks the member field, because the members then come from the
            // selector.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect1" + getLeftCurrEntryDim(rowIndex, getView()));

                this.getView().setEnable(Boolean.TRUE, rowIndex, "dimmember1");
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "dimmember1");
            }
        } else if ("dimselect2".equals(key)) {

            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect2" + getRightCurrEntryDim(rowIndex, getView()));

                this.getView().setEnable(Boolean.TRUE, rowIndex, "dimmember2");
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "dimmember2");
            }
        } else if ("dimmember1".equals(key)) {

            // Clearing a row's member text drops the cached member list stored under that row's
            // dimension number.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                String currEntryDim = getLeftCurrEntryDim(rowIndex, getView());
                this.getPageCache().remove(currEntryDim + "_select_1");

            }
        } else if ("dimmember2".equals(key)) {

            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                String currEntryDim = getRightCurrEntryDim(rowIndex, getView());
                this.getPageCache().remove(currEntryDim + "_select_2");

            }
        } else if ("dimmemberismulti1".equals(key)) {

            // An unchanged flag returns right away, so the row is only reset on a real switch.
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            // Switching to single selection disables and clears the dropdown and the member text,
            // and drops both cached entries for the row's dimension, so no multi-selection setting
            // is left over.
            if (!newVal) {

                this.getView().setEnable(Boolean.FALSE, rowIndex, "dimselect1");

                this.getModel().setValue("dimselect1", null, rowIndex);
                this.getModel().setValue("dimmember1", null, rowIndex);

                String currEntryDim = getLeftCurrEntryDim(rowIndex, getView());
                this.getPageCache().remove(currEntryDim + "_select_1");
                this.getPageCache().remove("dimselect1" + currEntryDim);

            } else {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "dimselect1");

            }
        } else if ("dimmemberismulti2".equals(key)) {

            // Right-grid counterpart of the multi-flag handling above.
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            if (!newVal) {

                this.getView().setEnable(Boolean.FALSE, rowIndex, "dimselect2");

                this.getModel().setValue("dimselect2", null, rowIndex);
                this.getModel().setValue("dimmember2", null, rowIndex);

                String currEntryDim = getRightCurrEntryDim(rowIndex, getView());
                this.getPageCache().remove(currEntryDim + "_select_2");
                this.getPageCache().remove("dimselect2" + currEntryDim);

            } else {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "dimselect2");

            }
        }
    }


    /**
     * Opens the selection dialog that matches the clicked control. Each dialog gets an action id
     * that closedCallBack uses to send its result back to the right field and cache key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("leftaxisdimrange".equals(ctrlKey)) {

            // A series range can only be picked once the axis has a series dimension;
            // KDBizException stops the click and shows the message.
            Object dim = this.getModel().getValue("leftaxisdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartConfigPlugin_3", "epm-eb-formplugin"));
            }

            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartLeftRangeCloseCallback", false, "dimension_view_left");
        } else if ("rightaxisdimrange".equals(ctrlKey)) {

            Object dim = this.getModel().getValue("rightaxisdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartConfigPlugin_3", "epm-eb-formplugin"));
            }

            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartRightRangeCloseCallback", false, "dimension_view_right");

        } else if ("dimmember1".equals(ctrlKey)) {

            // A null row index means the grid's current row, which is the row whose member field
            // was clicked.
            String dimNumber = getLeftCurrEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }

            boolean isMulti = getLeftCurrEntryIsMulti(this.getView());
            // The third argument is the negation of the row's multi flag, and the left view map
            // key is passed so the dialog works with the left axis's views.
            openDimSelect(dimNumber, "chartMemberCloseCallback1", !isMulti, "dimension_view_left");

        } else if ("dimselect1".equals(ctrlKey)) {

            String dimNumber = getLeftCurrEntryDim(null, this.getView());
            boolean isMulti = getLeftCurrEntryIsMulti(this.getView());
            // The dropdown config only applies to multi rows; single rows ignore the click.
            if (!isMulti) {
                return;
            }

            // Reopens the dialog with the selector id already linked to this dimension, which may
            // be null.
            String relateId = this.getPageCache().get("dimselect1" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback1");
        } else if ("dimmember2".equals(ctrlKey)) {

            String dimNumber = getRightCurrEntryDim(null, this.getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }

            boolean isMulti = getRightCurrEntryIsMulti(this.getView());
            openDimSelect(dimNumber, "chartMemberCloseCallback2", !isMulti, "dimension_view_right");

        } else if ("dimselect2".equals(ctrlKey)) {

            String dimNumber = getRightCurrEntryDim(null, this.getView());
            boolean isMulti = getRightCurrEntryIsMulti(this.getView());
            if (!isMulti) {
                return;
            }

            String relateId = this.getPageCache().get("dimselect2" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback2");
        }
    }


    /**
     * Range and member dialogs go to cacheSelectedDim, while dropdown config dialogs go to
     * setSelectedDim. The first group is matched by prefix and the second by exact id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if (actionId.startsWith("chartLeftRangeCloseCallback") || actionId.startsWith("chartRightRangeCloseCallback") || actionId.startsWith("chartMemberCloseCallback1") || actionId.startsWith("chartMemberCloseCallback2")) {
            cacheSelectedDim(actionId, evt);

        } else if ("dropdownConfigCloseCallback1".equals(actionId)) {
            setSelectedDim(actionId, evt, this.getView());
        } else if ("dropdownConfigCloseCallback2".equals(actionId)) {
            setSelectedDim(actionId, evt, this.getView());
        }
    }


    /**
     * Applies a confirmed dropdown config. Nothing happens without return data or when its "event"
     * is not "ok". Otherwise the selector id is cached under "dimselect" plus the dimension
     * number, and the current row shows the selector's name with its member string, which is empty
     * when no selector model is found.
     */
    private void setSelectedDim(String actionId, ClosedCallBackEvent evt, IFormView formView) {

        if (evt.getReturnData() == null) {
            return;
        }
        Map<String, Object> returnData = (Map) evt.getReturnData();
        if (!"ok".equals(returnData.get("event"))) {
            return;
        }

        String selectorId = String.valueOf(returnData.get("id"));

        String canvasId = formView.getPageCache().get("canvasId");


        String selectMemberStr = "";
        SelectModel selectModel = AnalysisCanvasPluginHelper.getSelectorDimModel(selectorId, formView);
        if (selectModel != null) {
            selectMemberStr = AnalysisCanvasPluginHelper.getSelectMemberStr(selectModel, formView);
        }

        if ("dropdownConfigCloseCallback1".equals(actionId)) {

            String dimNum = getLeftCurrEntryDim(null, formView);
            formView.getPageCache().put("dimselect1" + dimNum, selectorId);

            // Uses the grid's current row, which is the row whose dropdown was clicked to open the
            // dialog.
            int rowIndex = getLeftCurrEntryRow(formView);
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
     * Stores the members returned by a range or member dialog. The view key follows the axis: the
     * left range and left member actions use the left map, and every other action uses the right
     * map. The helper fills both the display text and the item list, and the list is cached under
     * the key that the build methods read later.
     */
    @Override
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        super.cacheSelectedDim(actionId, evt);
        if (evt.getReturnData() == null) {
            return;
        }

        String viewKey;
        if ("chartLeftRangeCloseCallback".equals(actionId) || "chartMemberCloseCallback1".equals(actionId)) {
            viewKey = "dimension_view_left";
        } else {
            viewKey = "dimension_view_right";
        }


        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, viewKey, getView());

        if ("chartLeftRangeCloseCallback".equals(actionId)) {
            // Same trailing-character trimming as in loadData, so "A,B," shows as "A,B".
            this.getModel().setValue("leftaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            this.getPageCache().put("leftaxisdimrange_select_1", JSON.toJSONString(list));

        } else if ("chartRightRangeCloseCallback".equals(actionId)) {

            this.getModel().setValue("rightaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            this.getPageCache().put("rightaxisdimrange_select_2", JSON.toJSONString(list));

        } else if ("chartMemberCloseCallback1".equals(actionId)) {

            String dimNumber = getLeftCurrEntryDim(null, getView());

            this.getModel().setValue("dimmember1", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getLeftCurrEntryRow(getView()));

            // The cache key is the row's dimension number plus "_select_1", which is what
            // buildLeftDimensionModels and the dimmember1 handler use.
            this.getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback2".equals(actionId)) {

            String dimNumber = getRightCurrEntryDim(null, getView());

            this.getModel().setValue("dimmember2", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getRightCurrEntryRow(getView()));

            this.getPageCache().put(dimNumber + "_select_2", JSON.toJSONString(list));
        }


        // After the horizontal range dialog, the horizontal dimension's view id is copied into
        // both axis view maps when one is set, so all three maps agree on that dimension.
        if ("chartHorRangeCloseCallback".equals(actionId)) {

            String dimNumber = this.getModel().getValue("horizontaldim").toString();

            JSONObject dimensionView = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());
            String viewId = dimensionView.getString(dimNumber);

            if (StringUtils.isNotBlank(viewId)) {
                AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_left", viewId, getView());
                AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_right", viewId, getView());
            }
        }
    }


    /**
     * Turns the form state into a ChartModel. It validates the chart type, the view ids, each
     * axis's series and every grid row, throwing KDBizException at the first problem. It then
     * aligns dimensions used by both axes and attaches the left and right configs.
     */
    @Override
    protected ChartModel buildChartModel() {
        if (this.getModel().getValue("charttype") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择图表类型。", "AnalysisCanvasChartConfigPlugin_6", "epm-eb-formplugin"));
        }
        String chartType = this.getModel().getValue("charttype").toString();

        String datasetId = this.getPageCache().get("dataset");
        String canvasId = this.getPageCache().get("canvasId");
        String boxId = this.getPageCache().get("usedBoxId");


        JSONObject dimensionViewsLeft = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_left", getView());
        JSONObject dimensionViewsRight = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_right", getView());


        JSONObject dimensionViewsAll = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());

        // These labels only name the tab in checkViewIdExisted's messages.
        String leftTabName = ResManager.loadKDString("左轴维度", "AnalysisCanvasChartConfigPlugin_8", "epm-eb-business");
        String rightTabName = ResManager.loadKDString("右轴维度", "AnalysisCanvasChartConfigPlugin_9", "epm-eb-business");
        ModelHelper.checkViewIdExisted(leftTabName, dimensionViewsLeft);
        ModelHelper.checkViewIdExisted(rightTabName, dimensionViewsRight);

        String horDim = getHorizontalDim();
        // Horizontal members are resolved against the left axis's view map.
        List<MemberModel> horMembers = buildHorMember(horDim, datasetId, dimensionViewsLeft);

        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(getModelId()));
        chartModel.setDataset(datasetId);
        chartModel.setType(chartType);
        chartModel.setHorDim(horDim);
        chartModel.setHorMems(horMembers);

        //左侧配置
        ChartConfigModel leftConfigModel = buildLeftConfigModel(datasetId, canvasId, dimensionViewsLeft);
        //右侧配置
        ChartConfigModel rightConfigModel = buildRightConfigModel(datasetId, canvasId, dimensionViewsRight);

        // For each multi-select dimension on both axes: a selector linked on the left is copied to
        // the right along with the left's view id; otherwise a selector on the right is copied to
        // the left along with the right's view id; with neither, the left view id wins. The chosen
        // view is also written to the combined map. Example: Entity is multi on both axes, the
        // left has selector s1 and the right has none, so the right gets s1 and the left's Entity
        // view.
        leftConfigModel.getDims().stream().filter(p -> !p.getS()).forEach(leftDim -> {
            rightConfigModel.getDims().stream().filter(p -> !p.getS()).forEach(rightDim -> {
                if (leftDim.getDim().equals(rightDim.getDim())) {
                    if (StringUtils.isNotBlank(leftDim.getRelSelectId())) {

                        rightDim.setRelSelectId(leftDim.getRelSelectId());

                        dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                        dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                    } else if (StringUtils.isNotBlank(rightDim.getRelSelectId())) {

                        leftDim.setRelSelectId(rightDim.getRelSelectId());

                        dimensionViewsLeft.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                        dimensionViewsAll.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
                    } else {
                        dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));

                        dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
                    }
                }
            });
        });


        // Left comes first and right second, matching the indexes 0 and 1 that initLeftData and
        // initRightData read back.
        List<ChartConfigModel> chartConfigs = new ArrayList<>(2);
        chartConfigs.add(leftConfigModel);
        chartConfigs.add(rightConfigModel);

        chartModel.setDimensionViews(dimensionViewsAll);
        chartModel.setChartConfig(chartConfigs);
        // Restores the relation ids that loadData cached as JSON.
        List<String> relationId = JSONObject.parseArray(this.getPageCache().get("relationId"), String.class);

        chartModel.setRelationId(relationId);
        chartModel.setAdd(false);
        chartModel.setEdit(false);



        // Remembering the model and dataset here lets a later grid rebuild for this canvas find
        // the choices just saved.
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(getModelId()));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(getModelId()), datasetId);
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));


        return chartModel;
    }



    /**
     * The left axis is always the "bar" series. The view map passed in may be changed by
     * buildLeftDimensionModels, which writes selector view ids into it, and the same object is set
     * on the config, so those changes are included.
     */
    private ChartConfigModel buildLeftConfigModel(String datasetId, String canvasId, JSONObject dimensionViews) {
        String tabLabel = ResManager.loadKDString("左轴维度", "AnalysisCanvasChartConfigPlugin_8", "epm-eb-formplugin");


        Pair<String, List<MemberModel>> serialPair = buildSerMember(datasetId, "leftaxisdim", "leftaxisdimrange", "_select_1", dimensionViews, tabLabel);

        String serialDim = serialPair.getLeft();
        List<MemberModel> serMembers = serialPair.getRight();

        List<DimensionModel> dimModels = buildLeftDimensionModels(datasetId, canvasId, dimensionViews, tabLabel);


        ChartConfigModel leftModel = new ChartConfigModel();
        leftModel.setType("bar");
        leftModel.setSerDim(serialDim);
        leftModel.setSerMems(serMembers);
        leftModel.setDims(dimModels);
        leftModel.setDimensionViews(dimensionViews);

        return leftModel;
    }

    /**
     * The right axis is always the "line" series; otherwise it is built just like the left.
     */
    private ChartConfigModel buildRightConfigModel(String datasetId, String canvasId, JSONObject dimensionViews) {
        String tabLabel = ResManager.loadKDString("右轴维度", "AnalysisCanvasChartConfigPlugin_9", "epm-eb-formplugin");

        Pair<String, List<MemberModel>> serialPair = buildSerMember(datasetId, "rightaxisdim", "rightaxisdimrange", "_select_2", dimensionViews, tabLabel);

        String serialDim = serialPair.getLeft();
        List<MemberModel> serMembers = serialPair.getRight();

        List<DimensionModel> dimModels = buildRightDimensionModels(datasetId, canvasId, dimensionViews, tabLabel);


        ChartConfigModel rightModel = new ChartConfigModel();
        rightModel.setType("line");
        rightModel.setSerDim(serialDim);
        rightModel.setSerMems(serMembers);
        rightModel.setDims(dimModels);
        rightModel.setDimensionViews(dimensionViews);

        return rightModel;
    }

    /**
     * Reads one axis's series dimension and its cached members. dimRange plus postSelect forms the
     * cache key, for example "leftaxisdimrange" + "_select_1", the key cacheSelectedDim writes. A
     * missing dimension or range throws with the tab label.
     */
    private Pair<String, List<MemberModel>> buildSerMember(String datasetId, String dim, String dimRange, String postSelect, JSONObject dimensionViews, String tabLabel) {
        if (this.getModel().getValue(dim) == null) {
            throw new KDBizException(ResManager.loadResFormat("请选择[%1]页签的系列维度。", "AnalysisCanvasChartConfigPlugin_17", "epm-eb-formplugin", new Object[]{tabLabel}));
        }
        String serialDim = this.getModel().getValue(dim).toString();

        String serDimRange = this.getPageCache().get(dimRange + postSelect);
        if (StringUtils.isBlank(serDimRange)) {
            throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签的系列取值范围。", "AnalysisCanvasChartConfigPlugin_18", "epm-eb-formplugin", new Object[]{tabLabel}));
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        List<TextEditSelectItem> serDimRangeList = JSON.parseArray(serDimRange, TextEditSelectItem.class);

        // The series dimension's view comes from the axis's own view map.
        Long viewId = IDUtils.toLong(dimensionViews.getString(serialDim));

        List<MemberModel> serMembers = serDimRangeList.stream().map(s -> {

            // Each member is checked against the dataset, dimension and view before it is kept.
            AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), serialDim, viewId, s.getNumber());

            MemberModel memberModel = new MemberModel();
            memberModel.setNum(s.getNumber());
            // Scope is stored as text on the item and parsed here; non-numeric text throws
            // NumberFormatException.
            memberModel.setScope(Integer.parseInt(s.getScope()));
            return memberModel;
        }).collect(Collectors.toList());


        return Pair.of(serialDim, serMembers);
    }

    /**
     * Builds one DimensionModel per left grid row. A multi row with a linked selector carries no
     * explicit members and takes its view from the selector. Any other row must have cached
     * members, or a KDBizException names the tab and the dimension. Each result is remembered
     * under the plain dataset id.
     */
    private List<DimensionModel> buildLeftDimensionModels(String datasetId, String canvasId, JSONObject dimensionViews, String tabLabel) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        DynamicObjectCollection dimEntry = this.getModel().getEntryEntity("entryentity1");
        return dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname1");
            String dimNumber = entry.getString("dimnumber1");
            boolean isMulti = entry.getBoolean("dimmemberismulti1");

            // Only multi rows may take a linked selector; single rows always use explicit members.
            String relSelectId = isMulti ? this.getPageCache().get("dimselect1" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = this.getPageCache().get(dimNumber + "_select_1");
                // isEmpty catches both a missing cache entry and an empty list.
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签[%2]的维度成员。", "AnalysisCanvasChartConfigPlugin_19", "epm-eb-formplugin", new Object[]{tabLabel, dimName}));
                }
            } else {

                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, this.getView());
                // The selector's view replaces the row's entry in the axis view map, so the config
                // built later stores it.
                dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
            }



            // Read after the possible put above, so a selector-linked row gets the selector's
            // view.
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
            // S marks a single-selection row; buildChartModel's reconciliation only considers rows
            // where it is false.
            dimModel.setS(!isMulti);
            dimModel.setMems(memberModels);
            dimModel.setRelSelectId(relSelectId);


            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);

            return dimModel;
        }).collect(Collectors.toList());
    }

    /**
     * Mirrors buildLeftDimensionModels for entryentity2, the "_select_2" and "dimselect2" cache
     * keys and the right remember key.
     */
    private List<DimensionModel> buildRightDimensionModels(String datasetId, String canvasId, JSONObject dimensionViews, String tabLabel) {

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        DynamicObjectCollection dimEntry = this.getModel().getEntryEntity("entryentity2");
        return dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname2");
            String dimNumber = entry.getString("dimnumber2");
            boolean isMulti = entry.getBoolean("dimmemberismulti2");

            String relSelectId = isMulti ? this.getPageCache().get("dimselect2" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = this.getPageCache().get(dimNumber + "_select_2");
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签[%2]的维度成员。", "AnalysisCanvasChartConfigPlugin_19", "epm-eb-formplugin", new Object[]{tabLabel, dimName}));
                }
            } else {

                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, this.getView());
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


            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, getRightRememberKey(datasetId), dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, getRightRememberKey(datasetId), dimNumber, dimViewId);

            return dimModel;
        }).collect(Collectors.toList());
    }


    /**
     * Returns the dimension number of a left grid row; a null index means the grid's current row.
     */
    private String getLeftCurrEntryDim(Integer rowIndex, IFormView formView) {
        if (rowIndex == null) {
            rowIndex = getLeftCurrEntryRow(formView);
        }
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
     * Reads the multi flag of the left grid's current row.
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
     * The current row is the last row the user focused in the left grid, which ties dialog results
     * to the row that opened them.
     */
    private int getLeftCurrEntryRow(IFormView formView) {

        return formView.getModel().getEntryCurrentRowIndex("entryentity1");
    }

    private int getRightCurrEntryRow(IFormView formView) {

        return formView.getModel().getEntryCurrentRowIndex("entryentity2");
    }



}
