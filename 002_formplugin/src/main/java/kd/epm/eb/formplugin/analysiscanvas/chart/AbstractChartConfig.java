/*
 * Backs a chart configuration form: it loads a saved ChartModel into the form fields and page
 * cache, keeps the dimension pickers, value ranges and the dimension entry grid in step as the
 * user edits, and builds a new ChartModel when the user confirms. Field reads go through the data
 * model, while view, page cache and controls go through the plugin, so setPlugin and setModel must
 * both be called first. Member selectors are opened through AnalysisCanvasPluginHelper, and their
 * results come back through closedCallBack. Those results are stored in the page cache under keys
 * such as "herizontaldimrange_select", "serialdimrange_select" and "<dimension number>_select",
 * which buildChartModel later parses. The page cache entries "model", "dataset", "canvasId",
 * "dimension_view" and "dimselect<dimension number>" are shared state that nearly every method
 * reads. Choices are also remembered per canvas and dataset through AnalysisCanvasRememberHelper,
 * so rebuilding the grid can restore earlier row settings.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasChartConfigPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasRememberHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AbstractChartConfig {

    /**
     * Source of the view, the page cache and controls, and the owner of every close callback these
     * methods create, so it must be set before any method that touches the view.
     */
    protected AnalysisCanvasChartConfigPlugin plugin;

    /**
     * Form data model, reached by subclasses only through getModel; it must be set through
     * setModel before fields are read or written.
     */
    private IDataModel model;

    public void setPlugin(AnalysisCanvasChartConfigPlugin plugin) {
        this.plugin = plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    protected IDataModel getModel() {
        return model;
    }

    protected IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    /**
     * Fills the form from a saved chart. It writes ids to both the page cache and the fields,
     * resets the captions, clears old selections, and then rebuilds the combos, the ranges and the
     * dimension grid in that order.
     */
    public void loadData(String canvasId, ChartModel chartModel) {
        Long modelId = IDUtils.toLong(chartModel.getModel());
        Long dataSetId = IDUtils.toLong(chartModel.getDataset());
        // Only the first chart configuration is used, so the list must hold at least one element
        // at this point.
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        String chartType = chartModel.getType();

        // Stored as JSON so that buildChartModel can parse it back with parseArray when the chart
        // is saved.
        getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
        getPageCache().put("model", String.valueOf(modelId));
        getModel().setValue("model", modelId);
        getPageCache().put("dataset", String.valueOf(dataSetId));
        getModel().setValue("dataset", dataSetId);
        getModel().setValue("charttype", chartType);
        getModel().setValue("horizontaldim", chartModel.getHorDim());
        getModel().setValue("serialdim", chartConfig.getSerDim());

        // Records the model and dataset for this canvas, so that a later change of the model field
        // can restore the dataset last used with that model.
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));

        // 图表类型响应
        switchChartType(chartType);

        // 构建缓存视图Id
        JSONObject dimensionViews = chartConfig.getDimensionViews();
        // A chart saved without views gets an empty object, so the lookups by dimension number
        // below return nothing instead of failing on null.
        if (dimensionViews == null) {
            dimensionViews = new JSONObject();
        }
        // Later reads such as openDimSelect and buildChartModel take the views from this
        // "dimension_view" entry rather than from the chart model.
        getPageCache().put("dimension_view", dimensionViews.toJSONString());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        // Clearing must come before the init calls. clear empties the range fields, the grid rows
        // and the cached selections that those calls are about to fill again.
        clear();
        initComboBox();
        initDimData(canvasId, chartModel, dataSetId, dimensionViews, modelCache);
        initSerMember(chartModel, modelCache, dimensionViews);
        setVisible();
    }

    protected void setVisible() {
        // By default the source and target member fields stay hidden; the method is protected so
        // other chart layouts can show them.
        getView().setVisible(Boolean.FALSE, "sourcedimmember", "targetdimmember");
    }

    /**
     * Restores the series value range from the saved members. Members that can no longer be found
     * in the dimension's view are dropped, and the field and cache are written only when at least
     * one member survives.
     */
    protected void initSerMember(ChartModel chartModel, IModelCacheHelper modelCache, JSONObject dimensionViews) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);

        // 系列取值范围
        List<MemberModel> serMems = chartConfig.getSerMems();
        StringBuilder serSb = new StringBuilder();
        List<TextEditSelectItem> serMemItemList = buildMemberList(serMems, modelCache, serSb, chartConfig.getSerDim(), dimensionViews);
        if (CollectionUtils.isNotEmpty(serMemItemList)) {
            getPageCache().put("serialdimrange_select", JSON.toJSONString(serMemItemList));
            // Strips the last character when the built text has a comma past its first position.
            // For example, "A,B," becomes "A,B", while text with no comma there, such as "A",
            // leaves the field empty.
            getModel().setValue("serialdimrange", serSb.indexOf(",") > 0 ? serSb.substring(0, serSb.length() - 1) : "");
        }
    }

    /**
     * Restores the horizontal value range in the same way as the series range. The field name and
     * the cache key must match the ones used by click, cacheSelectedDim and buildHorMember.
     */
    protected void initHorMember(ChartModel chartModel, IModelCacheHelper modelCache, JSONObject dimensionViews) {
        // 设置横轴取值范围
        List<MemberModel> horMems = chartModel.getHorMems();
        StringBuilder horSb = new StringBuilder();
        List<TextEditSelectItem> horMemItemList = buildMemberList(horMems, modelCache, horSb, chartModel.getHorDim(), dimensionViews);
        if (CollectionUtils.isNotEmpty(horMemItemList)) {
            getPageCache().put("herizontaldimrange_select", JSON.toJSONString(horMemItemList));
            getModel().setValue("herizontaldimrange", horSb.indexOf(",") > 0 ? horSb.substring(0, horSb.length() - 1) : "");
        }
    }

    /**
     * Rebuilds the axis and series settings and the dimension grid from the saved configuration,
     * using the dimensions of the given dataset. The horizontal and series dimensions take effect
     * only if the dataset really contains them.
     */
    protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, JSONObject dimensionViews, IModelCacheHelper modelCache) {
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
        // 设置维度
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        String horDim = chartModel.getHorDim();
        // 排除横轴、系列
        int count = 0;
        if (dimensionList.stream().anyMatch(dimension1 -> dimension1.getNumber().equals(horDim))) {
            getModel().setValue("horizontaldim", horDim);
            initHorMember(chartModel, modelCache, dimensionViews);
            count++;
        }
        String serDim = chartConfig.getSerDim();
        if (dimensionList.stream().anyMatch(dimension1 -> dimension1.getNumber().equals(serDim))) {
            getModel().setValue("serialdim", chartConfig.getSerDim());
            // 系列取值范围
            List<MemberModel> serMems = chartConfig.getSerMems();
            StringBuilder serSb = new StringBuilder();
            List<TextEditSelectItem> serMemItemList = buildMemberList(serMems, modelCache, serSb, chartConfig.getSerDim(), dimensionViews);
            if (CollectionUtils.isNotEmpty(serMemItemList)) {
                getPageCache().put("serialdimrange_select", JSON.toJSONString(serMemItemList));
                getModel().setValue("serialdimrange", serSb.indexOf(",") > 0 ? serSb.substring(0, serSb.length() - 1) : "");
            }
            count++;
        }

        // For example, six dataset dimensions with both the horizontal and the series dimension
        // present give six minus two, so four rows at indexes 0 to 3.
        getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - count);
        List<DimensionModel> dims = chartConfig.getDims();
        // When several saved entries share a dimension number, the last one wins.
        Map<String, DimensionModel> dimMap = dims.stream()
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // Skips the same dimensions that were counted above. A saved axis dimension missing
            // from the dataset was never counted and never matches here, so the row count and the
            // indexes stay aligned.
            if (dimNumber.equals(serDim) || dimNumber.equals(horDim)) {
                continue;
            }
            // The row index moves forward only for dimensions that actually get a row.
            int rowIndex = dimRow.getAndIncrement();
            DimensionModel dimensionModel = dimMap.get(dimNumber);
            if (dimensionModel != null) {
                Long viewId = IDUtils.toLong(dimensionViews.getString(dimNumber));
                // A saved row is restored with its saved view. Its model and view are then
                // remembered again, so that rebuildDimEntry can restore this row after the axis
                // choice changes.
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, viewId, modelCache, rowIndex, getView());
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId, String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));
            } else {
                // 空模型
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                AnalysisCanvasPluginHelper.setTableDim(noneDimModel, 0L, modelCache, rowIndex, getView());
            }
        }
    }

    protected void clear() {
        // Resets the horizontal and series range text and selections, then the single and double
        // dimension grids. The chosen horizontal and series dimensions themselves are left as they
        // are.
        clearHorizontalDim();
        clearSerialRange();
        clearAllDimRange();
        clearAllDoubleDimRange();
    }

    protected void initComboBox() {
        // Horizontal options are filled first, so that the current horizontal dimension can be
        // left out of the series options.
        initHorizontalDim();
        String horDim = getHorizontalDim();
        initSerialDim(horDim);
    }

    /**
     * Turns saved members into selector items for one dimension, looked up in the view stored for
     * that dimension. The display names of found members are appended to sb. Members not found are
     * skipped, so the result may be shorter than the input or empty, and the input list must not
     * be null.
     */
    protected List<TextEditSelectItem> buildMemberList(List<MemberModel> Members, IModelCacheHelper modelCache,
                                                       StringBuilder sb, String dimNumber, JSONObject dimensionViews) {
        List<TextEditSelectItem> memItemList = new ArrayList<>(Members.size());
        Long viewId = IDUtils.toLong(dimensionViews.getString(dimNumber));
        for (MemberModel memberModel : Members) {
            String memberNumber = memberModel.getNum();
            Integer scope = memberModel.getScope();
            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberNumber);
            if (member != null) {
                TextEditSelectItem item = new TextEditSelectItem();
                // The scope is kept as text here; buildHorMember and buildSerMember parse it back
                // to an int.
                item.setScope(String.valueOf(scope));
                item.setNumber(memberNumber);
                item.setId(member.getId().toString());
                AnalysisCanvasPluginHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                memItemList.add(item);
            }
        }
        return memItemList;
    }

    /**
     * Handles each field change by its property name. Every branch reads only the first entry of
     * the change set.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Changing the dataset drops the cached dimension views for the single grid and for
            // both double-axis grids, because the views belonged to the old dataset.
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", getView());
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view_left", getView());
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view_right", getView());
            if (newVal != null) {
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);
            } else {
                // Clearing the dataset puts the last cached id back, so the field never stays
                // empty while a dataset is cached.
                getModel().setValue("dataset", getPageCache().get("dataset"));
            }
        } else if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String modelId = newVal.getString("id");
                getPageCache().put("model", modelId);
                // Selects the dataset last remembered for this canvas and model.
                String datasetId = AnalysisCanvasRememberHelper.getDataset(getPageCache().get("canvasId"), modelId);
                getModel().setValue("dataset", datasetId);
            } else {
                // Clearing the model restores the current model id instead of leaving the field
                // empty.
                getModel().setValue("model", String.valueOf(getModelId()));
            }
        } else if ("charttype".equals(key)) { // 图表类型
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // A chart type can only be chosen once a dataset is cached; choosing blank skips this
            // check.
            if (StringUtils.isNotBlank(newVal) && StringUtils.isBlank(getPageCache().get("dataset"))) {
                throw new KDBizException(ResManager.loadKDString("请选择数据集。",
                        "AnalysisCanvasChartConfigPlugin_7", "epm-eb-formplugin"));
            }
            switchChartType(newVal);
            // Resets the layout to the single-axis form: the dual-axis and source/target parts are
            // hidden, and the horizontal and series parts are shown with the horizontal tab
            // active.
            getView().setVisible(Boolean.FALSE, "sourcedimmember", "targetdimmember", "leftaxis", "rightaxis");
            getView().setVisible(Boolean.TRUE, "horizontaldim", "herizontaldimrange", "serialdim", "serialdimrange", "horizontalaxis");
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab("horizontalaxis");
        } else if ("horizontaldim".equals(key)) { // 横轴维度
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // A new horizontal dimension makes every range and grid selection invalid, so all of
            // them are cleared before the grid is rebuilt.
            clearHorizontalDim();
            clearAllDimRange();
            clearAllDoubleDimRange();
            String serialDim = getSerialDim();
            // If the new horizontal dimension equals the current series dimension, the series is
            // cleared and the grid leaves out only the horizontal dimension. Otherwise both
            // dimensions are left out.
            if (StringUtils.isNotBlank(newVal) && newVal.equals(serialDim)) {
                clearSerialDim();
                rebuildDimEntry(newVal, null);
            } else {
                rebuildDimEntry(newVal, serialDim);
            }
            // The series options are rebuilt without the new horizontal dimension.
            initSerialDim(newVal);
        } else if ("serialdim".equals(key)) { // 系列维度
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String horDim = getHorizontalDim();
            clearSerialRange();
            String chartType = String.valueOf(getModel().getValue("charttype"));
            // 恢复维度卡片
            if ("pie".equals(chartType) || "annular".equals(chartType)) {
                rebuildDimEntry(null, newVal);
            } else {
                rebuildDimEntry(horDim, newVal);
            }
        } else if ("dimmember".equals(key)) { // 维度成员
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Emptying a row's member text also drops that dimension's cached selection, so
            // buildDimensionModels will ask for members again.
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("herizontaldimrange".equals(key)) { // 横轴取值范围
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("herizontaldimrange_select");
            }
        } else if ("serialdimrange".equals(key)) { // 系列取值范围
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("serialdimrange_select");
            }
        } else if ("dimselect".equals(key)) { // 下拉配置
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // A row with a dropdown configuration takes its members from that configuration, so
            // direct member picking is disabled. Clearing the configuration removes the cached
            // relation and enables member picking again.
            if (StringUtils.isBlank(newVal)) {
                getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView()));
                getView().setEnable(Boolean.TRUE, rowIndex, "dimmember");
            } else {
                getView().setEnable(Boolean.FALSE, rowIndex, "dimmember");
            }
        } else if ("dimmemberismulti".equals(key)) { // 多选
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Nothing happens when the flag did not really change.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Switching a row to single select disables the dropdown configuration and clears both
            // its fields and both cached entries for that dimension.
            if (newVal == false) {
                getView().setEnable(Boolean.FALSE, rowIndex, "dimselect");
                getModel().setValue("dimselect", null, rowIndex);
                getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, getView());
                getPageCache().remove(currEntryDim + "_select");
                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                getView().setEnable(Boolean.TRUE, rowIndex, "dimselect");
            }
        }
    }

    public Long getModelId() {
        return AnalysisCanvasPluginHelper.getModelId(getView());
    }

    /**
     * Clears only the horizontal range text and its cached selection; the horizontal dimension
     * itself stays selected.
     */
    protected void clearHorizontalDim() {
        getModel().setValue("herizontaldimrange", null);
        getPageCache().remove("herizontaldimrange_select");
    }

    protected void clearAllDimRange() {
        // Grid rows are removed even when no model is chosen. The cache cleanup below needs the
        // model and the cached dataset to list the dimension numbers.
        getModel().deleteEntryData("entryentity");
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        dimensionList.forEach(dimension -> {
            getPageCache().remove(dimension.getNumber() + "_select");
            // Removes both the cached member selection and the cached view entry of each dataset
            // dimension.
            getPageCache().remove(dimension.getNumber() + "viewId");
        });
    }

    protected void clearAllDoubleDimRange() {
        // The two grids of the double-axis layout use the suffixes "_select_1" and "_select_2",
        // the same keys that openDimSelect reads for the left and right sides.
        getModel().deleteEntryData("entryentity1");
        getModel().deleteEntryData("entryentity2");
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        dimensionList.forEach(dimension -> {
            getPageCache().remove(dimension.getNumber() + "_select_1");
            getPageCache().remove(dimension.getNumber() + "_select_1");
            getPageCache().remove(dimension.getNumber() + "_select_2");
            getPageCache().remove(dimension.getNumber() + "_select_2");
        });
    }

    protected void clearSerialDim() {
        getModel().setValue("serialdim", null);
        ComboEdit comboEdit = (ComboEdit) plugin.getControl("serialdim");
        // Removing the combo options as well means initSerialDim must run afterwards to fill them
        // again, as the horizontal change handler does.
        comboEdit.setComboItems(null);
        clearSerialRange();
    }

    protected void clearSerialRange() {
        getModel().setValue("serialdimrange", null);
        getPageCache().remove("serialdimrange_select");
    }

    /**
     * Offers every dimension of the cached dataset except the metric dimension as a horizontal
     * option. When no model is set, the combo is not touched.
     */
    public void initHorizontalDim() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        ComboEdit comboEdit = (ComboEdit) plugin.getControl("horizontaldim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);
    }

    protected void initSerialDim(String horDim) {
        Long modelId = getModelId();
        Object serialValue = getModel().getValue("serial");
        // Series options are built only when the "serial" field holds the DIM type; otherwise the
        // combo and the visibility are left unchanged.
        if (serialValue == null || !AnalysisCanvasConstants.SerialType.DIM.name().equals(serialValue.toString())) {
            return;
        }
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        ComboEdit comboEdit = (ComboEdit) plugin.getControl("serialdim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // The horizontal dimension and the metric dimension cannot serve as the series.
            if (dimNumber.equals(horDim) || SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                return;
            }
            data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        });
        comboEdit.setComboItems(data);
        getView().setVisible(Boolean.TRUE, "serialdim", "serialdimrange");
    }

    /**
     * Only "sortbar" relabels the axis fields as vertical; every other type, including null, gets
     * the horizontal captions.
     */
    private void switchChartType(String chartType) {
        ComboEdit comboEdit = ((ComboEdit) getView().getControl("horizontaldim"));
        TextEdit textEdit = ((TextEdit) getView().getControl("herizontaldimrange"));
        if ("sortbar".equals(chartType)) {
            comboEdit.setCaption(new LocaleString(ResManager.loadKDString("纵轴维度",
                    "AnalysisCanvasChartConfigPlugin_14", "epm-eb-formplugin")));
            textEdit.setCaption(new LocaleString(ResManager.loadKDString("纵轴取值范围",
                    "AnalysisCanvasChartConfigPlugin_15", "epm-eb-formplugin")));
        } else {
            comboEdit.setCaption(new LocaleString(ResManager.loadKDString("横轴维度",
                    "AnalysisCanvasChartConfigPlugin_12", "epm-eb-formplugin")));
            textEdit.setCaption(new LocaleString(ResManager.loadKDString("横轴取值范围",
                    "AnalysisCanvasChartConfigPlugin_13", "epm-eb-formplugin")));
        }
    }

    /**
     * Never returns normally: it always throws, with the vertical message for "sortbar" and the
     * horizontal message for other types.
     */
    private void getHorizontalTip() {
        String chartType = String.valueOf(getModel().getValue("charttype"));
        if ("sortbar".equals(chartType)) {
            throw new KDBizException(ResManager.loadKDString("请选择纵轴维度。",
                    "AnalysisCanvasChartConfigPlugin_16", "epm-eb-formplugin"));
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择横轴维度。",
                    "AnalysisCanvasChartConfigPlugin_1", "epm-eb-formplugin"));
        }
    }

    protected String getHorizontalDim() {
        // Returns "" rather than null, so callers can compare the result with equals or isNotBlank
        // without a null check.
        return getModel().getValue("horizontaldim") != null ? getModel().getValue("horizontaldim").toString() : "";
    }

    protected String getSerialDim() {
        return getModel().getValue("serialdim") != null ? getModel().getValue("serialdim").toString() : "";
    }

    protected String getLeftAxisDim() {
        return getModel().getValue("leftaxisdim") != null ? getModel().getValue("leftaxisdim").toString() : "";
    }

    protected String getRightAxisDim() {
        return getModel().getValue("rightaxisdim") != null ? getModel().getValue("rightaxisdim").toString() : "";
    }

    /**
     * Recreates the dimension grid for the cached dataset, leaving out the given horizontal and
     * series dimensions. Each remaining row is restored from the settings remembered for this
     * canvas and dataset, or left blank.
     */
    protected void rebuildDimEntry(String horDim, String serialDim) {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }

        Long datasetId = IDUtils.toLong(getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Collection<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // A blank argument or a dimension missing from the dataset does not reduce the count. For
        // example, seven dimensions with both arguments present give five rows.
        int rowCount = StringUtils.isNotBlank(horDim) && dimensionMap.containsKey(horDim)
                ? dimensionList.size() - 1
                : dimensionList.size();
        rowCount = StringUtils.isNotBlank(serialDim) && dimensionMap.containsKey(serialDim)
                ? rowCount - 1
                : rowCount;
        // All old rows are deleted first, so the new rows start at index 0 and line up with the
        // counter below.
        getModel().deleteEntryData("entryentity");
        getModel().batchCreateNewEntryRow("entryentity", rowCount);
        String canvasId = getPageCache().get("canvasId");
        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (dimNumber.equals(horDim) || dimNumber.equals(serialDim)) {
                return;
            }
            int i = row.getAndIncrement();
            DimensionModel dimensionModel =
                    AnalysisCanvasRememberHelper.getDimensionModel(canvasId, String.valueOf(datasetId), dimNumber);
            if (dimensionModel != null) {
                // The helper also writes the remembered view id into the "dimension_view" page
                // cache, and the row is then restored with that view.
                String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId,
                        String.valueOf(datasetId), dimNumber, "dimension_view", getView());
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, IDUtils.toLong(viewId), modelCache, i, getView());
            } else {
                // A row with nothing remembered starts blank: the dropdown configuration is
                // disabled and any cached relation for the dimension is removed.
                getView().setEnable(Boolean.FALSE, i, "dimselect");
                getModel().setValue("dimmember", "", i);
                getModel().setValue("dimname", dimension.getName(), i);
                getModel().setValue("dimnumber", dimNumber, i);
                getView().getPageCache().remove("dimselect" + dimNumber);
            }
        });
    }

    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        // On OK the chart model is built first; any validation error thrown there stops the return
        // to the parent and the close.
        if ("btn_ok".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", buildChartModel());
            getView().returnDataToParent(returnMap);
            getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            getView().returnDataToParent(returnMap);
            getView().close();
        } else if ("herizontaldimrange".equals(ctrlKey)) { // 横轴取值范围
            // 校验
            Object dim = getModel().getValue("horizontaldim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                // Throws when no horizontal dimension is chosen, so the selector below only opens
                // with a dimension.
                getHorizontalTip();
            }
            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartHorRangeCloseCallback", false, "dimension_view");
        } else if ("serialdimrange".equals(ctrlKey)) { // 系列取值范围
            // 校验
            Object dim = getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                throw new KDBizException(ResManager.loadKDString("请选择系列维度。",
                        "AnalysisCanvasChartConfigPlugin_3", "epm-eb-formplugin"));
            }
            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartSerRangeCloseCallback", false, "dimension_view");
        } else if ("sourcedimmember".equals(ctrlKey)) { // 源维度成员
            // 校验
            Object dim = getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                // The source and target member buttons quietly do nothing until a series dimension
                // is chosen.
                return;
            }
            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartSourceDimMemberCloseCallback", true, "dimension_view");
        } else if ("targetdimmember".equals(ctrlKey)) { // 目标维度成员
            // 校验
            Object dim = getModel().getValue("serialdim");
            if (dim == null || StringUtils.isBlank(dim.toString())) {
                return;
            }
            String dimNumber = dim.toString();
            openDimSelect(dimNumber, "chartTargetDimMemberCloseCallback", true, "dimension_view");
        } else if ("dimmember".equals(ctrlKey)) { // 维度成员
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            if (StringUtils.isBlank(dimNumber)) {
                return;
            }
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // Rows that are not multi-select open the single-select member picker.
            openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view");
        } else if ("dimselect".equals(ctrlKey)) { // 下拉配置
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(getView());
            // A dropdown configuration can only be opened for multi-select rows; the relation
            // already cached for the dimension is passed along so it can be edited.
            if (isMulti == false) {
                return;
            }
            String relateId = getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(dimNumber, relateId, "dropdownConfigCloseCallback");
        }
    }

    /**
     * Opens the dropdown configuration form as a modal dialog. Its result comes back to the plugin
     * under the given action id, and closedCallBack matches it as "dropdownConfigCloseCallback".
     */
    protected void openDropdownConfig(String dimNumber, String relateId, String closeBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 返回时的回调函数
        fsp.setCloseCallBack(new CloseCallBack(plugin, closeBack));
        // The page cache must hold a "customItem" JSON entry, whose name is passed on to the
        // dialog.
        fsp.setCustomParam("name", JSON.parseObject(getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", getPageCache().get("dataset"));
        fsp.setCustomParam("model", getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        getView().showForm(fsp);
    }

    /**
     * Checks the form in order (chart type, dimension views, horizontal axis, series, grid rows)
     * and throws KDBizException at the first missing choice. It then assembles the chart model and
     * remembers the model and dataset for the canvas.
     */
    protected ChartModel buildChartModel() {
        if (getModel().getValue("charttype") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择图表类型。",
                    "AnalysisCanvasChartConfigPlugin_6", "epm-eb-formplugin"));
        }
        String chartType = getModel().getValue("charttype").toString();
        String type;
        // Maps the form type to a rendering type: "line" stays "line", "pie", "annular" and
        // "progress" become "pie", and anything else, such as "sortbar", becomes "bar".
        if (chartType.equals("line")) {
            type = "line";
        } else if (chartType.equals("pie") || chartType.equals("annular") || chartType.equals("progress")) {
            type = "pie";
        } else {
            type = "bar";
        }

        String datasetId = getPageCache().get("dataset");
        String canvasId = getPageCache().get("canvasId");
        String boxId = getPageCache().get("usedBoxId");
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", getView());
        ModelHelper.checkViewIdExisted(dimensionViews);

        // 横轴维度成员
        String horDim = getHorizontalDim();
        // Runs for every chart type, so its checks apply even though the horizontal values are
        // stored only for line, bar and sortbar below.
        List<MemberModel> horMembers = buildHorMember(horDim, datasetId, dimensionViews);

        // 系列维度成员
        Pair<String, List<MemberModel>> serialPair = buildSerMember(datasetId, dimensionViews);
        String serialDim = serialPair.getLeft();
        List<MemberModel> serMembers = serialPair.getRight();

        // 维度模型
        List<DimensionModel> dimModels = buildDimensionModels(datasetId, canvasId, dimensionViews);

        // 构建
        ChartModel chartModel = new ChartModel();
        chartModel.setModel(String.valueOf(getModelId()));
        chartModel.setDataset(datasetId);
        chartModel.setType(chartType);
        if ("line".equals(chartType) || "bar".equals(chartType) || "sortbar".equals(chartType)) { // 横轴
            chartModel.setHorDim(horDim);
            chartModel.setHorMems(horMembers);
        }
        ChartConfigModel chartConfig = new ChartConfigModel();
        chartConfig.setType(type);
        chartConfig.setSerDim(serialDim);
        chartConfig.setSerMems(serMembers);
        chartConfig.setDims(dimModels);
        chartConfig.setDimensionViews(dimensionViews);
        chartModel.setChartConfig(Collections.singletonList(chartConfig));
        // Reads back the relation ids that loadData cached as JSON.
        List<String> relationId = JSONObject.parseArray(getPageCache().get("relationId"), String.class);
        chartModel.setRelationId(relationId);
        chartModel.setAdd(false);
        chartModel.setEdit(false);
        chartModel.setDimensionViews(dimensionViews);

        // 本地记忆
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(getModelId()));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(getModelId()), datasetId);

        // 分析数据集同步
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId),
                IDUtils.toLong(boxId), IDUtils.toLong(datasetId));

        return chartModel;
    }

    /**
     * Turns the cached horizontal selection into member models. Each member is checked against the
     * dataset, the dimension and its view, and scope text such as "1" becomes the int 1.
     */
    protected List<MemberModel> buildHorMember(String horDim, String datasetId, JSONObject dimensionViews) {
        if (StringUtils.isBlank(horDim)) {
            getHorizontalTip();
        }
        // With no selection cached, the error message follows the chart type: a vertical range for
        // "sortbar" and a horizontal range otherwise.
        String horDimRange = getPageCache().get("herizontaldimrange_select");
        if (StringUtils.isBlank(horDimRange)) {
            String chartType = String.valueOf(getModel().getValue("charttype"));
            if ("sortbar".equals(chartType)) {
                throw new KDBizException(ResManager.loadKDString("请配置纵轴取值范围。",
                        "AnalysisCanvasChartConfigPlugin_5", "epm-eb-formplugin"));
            } else {
                throw new KDBizException(ResManager.loadKDString("请配置横轴取值范围。",
                        "AnalysisCanvasChartConfigPlugin_2", "epm-eb-formplugin"));
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<TextEditSelectItem> horDimRangeList = JSON.parseArray(horDimRange, TextEditSelectItem.class);
        Long viewId = IDUtils.toLong(dimensionViews.getString(horDim));
        return horDimRangeList.stream().map(s -> {
            AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), horDim, viewId, s.getNumber());
            MemberModel memberModel = new MemberModel();
            memberModel.setNum(s.getNumber());
            memberModel.setScope(Integer.parseInt(s.getScope()));
            return memberModel;
        }).collect(Collectors.toList());
    }

    /**
     * Same conversion as buildHorMember for the series. It returns the series dimension number
     * together with its members, so the caller gets both from one validated read.
     */
    protected Pair<String, List<MemberModel>> buildSerMember(String datasetId, JSONObject dimensionViews) {
        if (getModel().getValue("serialdim") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系列维度。",
                    "AnalysisCanvasChartConfigPlugin_3", "epm-eb-formplugin"));
        }
        String serialDim = getModel().getValue("serialdim").toString();
        String serDimRange = getPageCache().get("serialdimrange_select");
        if (StringUtils.isBlank(serDimRange)) {
            throw new KDBizException(ResManager.loadKDString("请配置系列取值范围。",
                    "AnalysisCanvasChartConfigPlugin_4", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<TextEditSelectItem> serDimRangeList = JSON.parseArray(serDimRange, TextEditSelectItem.class);
        Long viewId = IDUtils.toLong(dimensionViews.getString(serialDim));
        List<MemberModel> serMembers = serDimRangeList.stream().map(s -> {
            AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), serialDim, viewId, s.getNumber());
            MemberModel memberModel = new MemberModel();
            memberModel.setNum(s.getNumber());
            memberModel.setScope(Integer.parseInt(s.getScope()));
            return memberModel;
        }).collect(Collectors.toList());
        return Pair.of(serialDim, serMembers);
    }

    /**
     * Builds one dimension model for each grid row. Rows bound to a dropdown configuration get no
     * members and use the selector's view; all other rows must have a cached member selection.
     * Each result is also remembered for the canvas and dataset.
     */
    protected List<DimensionModel> buildDimensionModels(String datasetId, String canvasId, JSONObject dimensionViews) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DynamicObjectCollection dimEntry = getModel().getEntryEntity("entryentity");
        return dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname");
            String dimNumber = entry.getString("dimnumber");
            boolean isMulti = entry.getBoolean("dimmemberismulti");
            // Only multi-select rows can use a dropdown relation; single-select rows always need
            // members of their own.
            String relSelectId = isMulti ? getPageCache().get("dimselect" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = getPageCache().get(dimNumber + "_select");
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("请配置[%1]的维度成员。",
                            "AnalysisCanvasVarConfigPlugin_5", "epm-eb-formplugin", dimName));
                }
            } else {
                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, getView());
                // This changes the caller's view object, so the selector's view is the one saved
                // for this dimension.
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
            // The flag stored on the model is the opposite of the multi-select box: true means
            // single select.
            dimModel.setS(!isMulti);
            dimModel.setMems(memberModels);
            dimModel.setRelSelectId(relSelectId);
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);
            return dimModel;
        }).collect(Collectors.toList());
    }

    /**
     * Opens a member selector for one dimension, filtered to the current model, and preloads the
     * selection cached for the field the callback belongs to. The single-select picker is scoped
     * by dataset, and the range picker by the business model of that dataset.
     */
    protected void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        // 过滤条件
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        // The account dimension is also limited to the dataset. The metric dimension is limited to
        // currency, non-monetary and rate data types.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
                    MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        long viewId = AnalysisCanvasPluginHelper.getViewId(dimNumber, viewKey, getView());
        String selectKey;
        // Maps the callback to the field whose cached selection is preloaded. For example,
        // "chartSerRangeCloseCallback" reads "serialdimrange_select", and an unlisted callback
        // such as "chartMemberCloseCallback" reads "<dimension number>_select".
        if ("chartHorRangeCloseCallback".equals(callback)) {
            selectKey = "herizontaldimrange";
        } else if ("chartSerRangeCloseCallback".equals(callback)) {
            selectKey = "serialdimrange";
        } else if ("chartLeftRangeCloseCallback".equals(callback)) {
            selectKey = "leftaxisdimrange";
        } else if ("chartRightRangeCloseCallback".equals(callback)) {
            selectKey = "rightaxisdimrange";
        } else if ("chartSourceDimMemberCloseCallback".equals(callback)) {
            selectKey = "sourcedimmember";
        } else if ("chartTargetDimMemberCloseCallback".equals(callback)) {
            selectKey = "targetdimmember";
        } else {
            selectKey = dimNumber;
        }
        String selectItemStr = getPageCache().get(selectKey + "_select");
        // Callbacks for the first and second grids, and for the left and right axes, read the
        // "_select_1" or "_select_2" variant instead.
        if ("chartMemberCloseCallback1".equals(callback) || "chartLeftRangeCloseCallback".equals(callback)) {
            selectItemStr = getPageCache().get(selectKey + "_select_1");
        }
        if ("chartMemberCloseCallback2".equals(callback) || "chartRightRangeCloseCallback".equals(callback)) {
            selectItemStr = getPageCache().get(selectKey + "_select_2");
        }
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback,
                    qFilters, selectItemStr, getView(), plugin);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dimNumber, viewId, callback,
                    qFilters, selectItemStr, getView(), plugin);
        }
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // The horizontal id must match exactly, while the others match by prefix. Suffixed ids
        // such as "chartMemberCloseCallback1" therefore reach cacheSelectedDim, which acts only on
        // the exact ids it lists.
        if ("chartHorRangeCloseCallback".equals(actionId)
                || actionId.startsWith("chartSerRangeCloseCallback")
                || actionId.startsWith("chartSourceDimMemberCloseCallback")
                || actionId.startsWith("chartTargetDimMemberCloseCallback")
                || actionId.startsWith("chartMemberCloseCallback")) {
            cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            AnalysisCanvasPluginHelper.setSelectedDim(evt, getView());
        }
    }

    /**
     * Stores a selector's result in the field and page cache entry that belong to its action id. A
     * closed dialog with no return data leaves everything unchanged.
     */
    protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper fills sb with the display text and list with the selected items, using the
        // "dimension_view" views.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", getView());
        if ("chartHorRangeCloseCallback".equals(actionId)) {
            getModel().setValue("herizontaldimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("herizontaldimrange_select", JSON.toJSONString(list));
        } else if ("chartSerRangeCloseCallback".equals(actionId)) {
            getModel().setValue("serialdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("serialdimrange_select", JSON.toJSONString(list));
        } else if ("chartSourceDimMemberCloseCallback".equals(actionId)) {
            getModel().setValue("sourcedimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("sourcedimmember_select", JSON.toJSONString(list));
        } else if ("chartTargetDimMemberCloseCallback".equals(actionId)) {
            getModel().setValue("targetdimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
            getPageCache().put("targetdimmember_select", JSON.toJSONString(list));
        } else if ("chartMemberCloseCallback".equals(actionId)) {
            // Grid member selections are written to the current entry row and cached under that
            // row's dimension number.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, getView());
            getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",
                    AnalysisCanvasPluginHelper.getCurrEntryRow(getView()));
            getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }

    /**
     * The right axis remembers its rows under its own key so they stay apart from the left axis.
     */
    protected static String getRightRememberKey(String datasetId) {
        // For example, dataset id "123" gives the key "123_right".
        return datasetId + "_right";
    }
}
