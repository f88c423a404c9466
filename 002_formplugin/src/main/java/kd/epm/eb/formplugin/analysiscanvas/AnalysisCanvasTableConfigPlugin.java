/*
 * Drives a modal form that configures a table on an analysis canvas. The user picks a model, a
 * dataset and the tab (paging) dimensions, chooses members for each dimension, and the form
 * returns the result to its parent as a TabModel. The opening parameters customItem, canvasId and
 * usedBoxId sit in the page cache. The cache also holds the chosen model and dataset, each
 * dimension's member selection under "<dim>_select", selector links under "dimselect<dim>" and
 * view ids under "dimension_view". Tab dimensions get rows in tabentryentity and every other
 * dataset dimension gets a row in entryentity; clearTabDim empties these and initTableData or
 * initDimEntry refills them. Member pickers write back through closedCallBack, OK validates the
 * caches in buildTabModel, and AnalysisCanvasRememberHelper keeps choices per canvas and dataset
 * so they can be restored later.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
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
 * <strong>文件名称：AnalysisCanvasTableConfigPlugin.java</strong>
 * </p>
 * <p>
 * <strong>文件描述：</strong>表格配置界面
 * </p>
 */
public class AnalysisCanvasTableConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {
    /**
     * Keys of the tab-dimension combo, the tab entry and that entry's name, number and member-text
     * fields; the other entry, "entryentity", and its fields are used as literals throughout.
     */
    private static final String TAB_DIM = "tabdim";
    private static final String TAB_ENTRY = "tabentryentity";
    private static final String FIELD_TAB_DIM_NAME = "tabdimname";
    private static final String FIELD_TAB_DIM_NUMBER = "tabdimnumber";
    private static final String FIELD_TAB_DIM_MEMBER = "tabdimmember";

    /**
     * Copies customItem, canvasId and usedBoxId from the opening parameters into the page cache
     * before setInitData runs, because later handlers such as openDropdownConfig, the member
     * pickers and buildTabModel read them only from the cache.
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
     * Takes one of two paths. A stored tabModel inside the item's c object is replayed into the
     * form, but only when the item is not in add mode. Otherwise the model and dataset last
     * remembered for this canvas are preselected. In the replay path the ids go into both the
     * fields and the page cache, and clearTabDim and initTabDim run before initTableData, so the
     * entries start empty and the tab combo has items that can hold the stored value.
     */
    private void setInitData(String canvasId, Map<String, Object> params) {
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        JSONObject tabModelJson = customItem.getC().getJSONObject("tabModel");
        if (tabModelJson != null && !AnalysisCanvasControlHelper.isAdd(customItem)) {
            TabModel tabModel = tabModelJson.toJavaObject(TabModel.class);
            Long modelId = IDUtils.toLong(tabModel.getModel());
            Long dataSetId = IDUtils.toLong(tabModel.getDataset());
            this.getPageCache().put("model", String.valueOf(modelId));
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("dataset", String.valueOf(dataSetId));
            this.getModel().setValue("dataset", dataSetId);
            AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(modelId));
            AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(modelId), String.valueOf(dataSetId));
            JSONObject dimensionViews = tabModel.getDimensionViews();
            // A stored table without view ids gets an empty object, so the getString lookups in
            // initTableData and the cached "dimension_view" entry always have an object to work
            // with.
            if (dimensionViews == null) {
                dimensionViews = new JSONObject();
            }
            this.getPageCache().put("dimension_view", dimensionViews.toJSONString());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            clearTabDim(Collections.emptyList());
            initTabDim();
            initTableData(canvasId, tabModel, dataSetId, modelCache, dimensionViews);
        } else {
            // Falls back to the choices remembered for this canvas; the combo is filled only when
            // a dataset is known, because initTabDim reads the dataset id from the cache.
            String modelId = AnalysisCanvasRememberHelper.getModel(this.getView(), this.getPageCache().get("canvasId"));
            String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);
            if (modelId != null) {
                this.getModel().setValue("model", modelId);
                this.getPageCache().put("model", modelId);
            }
            if (datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                this.getPageCache().put("dataset", datasetId);
                initTabDim();
            }
        }
    }

    /**
     * Replays a stored TabModel into both entries. Stored tab dimensions that the dataset no
     * longer has are dropped first. Each remaining dataset dimension then gets an entryentity row,
     * filled from the stored dims list when it has an entry and from an empty model otherwise.
     * View ids are remembered per canvas and dataset along the way.
     */
    private void initTableData(String canvasId, TabModel tabModel, Long dataSetId, IModelCacheHelper modelCache, JSONObject dimensionViews) {
        // 初始化表格维度
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        List<DimensionModel> tabs = tabModel.getTabs()
                .stream().filter(tabModelDim -> dimensionList.stream()
                        .anyMatch(tabDimension -> tabDimension.getNumber().equals(tabModelDim.getDim())))
                .collect(Collectors.toList());

        if (!tabs.isEmpty()) {
            // The combo keeps the raw stored tabDims string, while rows are filled in the order
            // names appear in it; tabRow advances only when a matching tab is found, so filled
            // rows stay contiguous from 0.
            this.getModel().setValue(TAB_DIM, tabModel.getTabDims());
            this.getModel().batchCreateNewEntryRow(TAB_ENTRY, tabs.size());
            List<String> tabDims = Arrays.stream(tabModel.getTabDims().split(","))
                    .filter(StringUtils::isNotBlank).collect(Collectors.toList());
            AtomicInteger tabRow = new AtomicInteger(0);
            for (String dimNumber : tabDims) {
                // A name in the tabDims string whose dimension was dropped by the filter above has
                // no surviving tab and is skipped.
                DimensionModel dim = tabs.stream()
                        .filter(dimensionModel1 -> dimNumber.equals(dimensionModel1.getDim()))
                        .findFirst()
                        .orElse(null);
                if (dim == null) {
                    continue;
                }
                Long viewId = IDUtils.toLong(dimensionViews.getString(dim.getDim()));

                setTable1Dim(dim, viewId, modelCache, tabRow.getAndIncrement());
                // 缓存维度的选择的数据
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId,
                        String.valueOf(dataSetId), dim.getDim(), String.valueOf(viewId));
            }
        }

        List<DimensionModel> dims = tabModel.getDims();
        // Keyed by dimension number; if the stored dims list names the same dimension twice, the
        // later entry wins.
        Map<String, DimensionModel> dimMap = dims.stream()
                .collect(Collectors.toMap(DimensionModel::getDim, entry -> entry, (first, second) -> second));
        // One row per dataset dimension that is not a surviving tab. Example: 6 dataset dimensions
        // with 2 surviving tabs give 4 rows, indexed 0 to 3 in dataset order by dimRow.
        this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - tabs.size());
        AtomicInteger dimRow = new AtomicInteger(0);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (tabs.stream().anyMatch(dimensionModel1 -> dimensionModel1.getDim().equals(dimNumber))) {
                continue;
            }
            DimensionModel dimensionModel = dimMap.get(dimNumber);
            int rowIndex = dimRow.getAndIncrement();
            // With a stored configuration, its members are shown under its saved view, and both
            // the model and the view are remembered again so initDimEntry can restore them after a
            // tab change.
            if (dimensionModel != null) {
                Long viewId = IDUtils.toLong(dimensionViews.getString(dimNumber));
                // 回显json选中的数据
                AnalysisCanvasPluginHelper.setTableDim(dimensionModel, viewId, modelCache, rowIndex, this.getView());
                // 缓存维度的选择的数据
                AnalysisCanvasRememberHelper.saveDimensionModel(canvasId,
                        String.valueOf(dataSetId), dimNumber, dimensionModel);
                AnalysisCanvasRememberHelper.saveDimensionView(canvasId,
                        String.valueOf(dataSetId), dimNumber, String.valueOf(viewId));
            } else {
                // 未配置的维度使用空维度模型
                DimensionModel noneDimModel = AnalysisCanvasPluginHelper.buildNoneDimModel(modelCache, dimNumber);
                // With no stored configuration, the placeholder model is shown with view id 0 and
                // nothing is remembered for this dimension.
                AnalysisCanvasPluginHelper.setTableDim(noneDimModel, 0L, modelCache, rowIndex, this.getView());
            }
        }
    }

    /**
     * Fills one tab-entry row from a DimensionModel. Each stored member is resolved through the
     * model cache under the given view, and members that no longer resolve are dropped from both
     * the display text and the cached list. The surviving items, with scope kept as text, are
     * cached under "<dim>_select", which the pickers, initDimEntry and buildTabModel read back.
     */
    private void setTable1Dim(DimensionModel dim, Long viewId, IModelCacheHelper modelCache, int rowIndex) {
        String dimNumber = dim.getDim();
        Dimension dimension = modelCache.getDimension(dimNumber);
        List<MemberModel> members = dim.getMems();
        List<TextEditSelectItem> itemList = new ArrayList<>(members.size());
        StringBuilder sb = new StringBuilder();
        for (MemberModel memberModel : members) {
            String memberNumber = memberModel.getNum();
            Integer scope = memberModel.getScope();
            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberNumber);
            if (member != null) {
                TextEditSelectItem item = new TextEditSelectItem();
                item.setScope(String.valueOf(scope));
                item.setNumber(memberNumber);
                AnalysisCanvasPluginHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), scope);
                itemList.add(item);
            }
        }
        this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(itemList));
        this.getModel().setValue(FIELD_TAB_DIM_NAME, dimension.getName(), rowIndex);
        this.getModel().setValue(FIELD_TAB_DIM_NUMBER, dim.getDim(), rowIndex);
        // The builder text is shown with its last character cut off, but only when it holds a
        // comma after the first position; otherwise the field is cleared. Example: "A,B," becomes
        // "A,B", and "A," becomes "A".
        this.getModel().setValue(FIELD_TAB_DIM_MEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", rowIndex);
    }

    /**
     * Both entries' member fields and the selector field are routed to click, and the model and
     * dataset pickers to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel", FIELD_TAB_DIM_MEMBER, "dimmember", "dimselect");
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    /**
     * Both the model and the dataset pickers are handed with the view to the shared helper.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    /**
     * Dispatches on the changed field's name. Every branch reads only the first entry of the
     * change set, so each change is treated as affecting a single field or row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 多维数据集模型改变
        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();

            // 数据集改变时，维度的视图需要清空
            AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());

            // A switch from one dataset to another, or a first choice with no cached dataset,
            // rebuilds the entries; otherwise the cached dataset is restored instead.
            if (newVal != null && (oldVal != null || this.getPageCache().get("dataset") == null)) {
                // The new id is cached before clearTabDim, so the cleanup lists the new dataset's
                // dimensions; with an empty keep-list every cached selection for them goes. Only
                // the combo items are rebuilt here, and the entries stay empty until tab
                // dimensions are chosen.
                String dataSetId = newVal.getString("id");
                this.getPageCache().put("dataset", dataSetId);
                this.getModel().setValue(TAB_DIM, null);
                clearTabDim(Collections.emptyList());
                initTabDim();
            } else {
                // Reached when the dataset is cleared, or when one is set with no old value while
                // another is already cached; the cached id is put back.
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
            }
        } else if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                // Choosing a model also switches the dataset to the one remembered for this canvas
                // and model, which is null when none was remembered.
                String modelId = newVal.getString("id");
                this.getPageCache().put("model", modelId);
                String datasetId = AnalysisCanvasRememberHelper.getDataset(this.getPageCache().get("canvasId"), modelId);
                this.getModel().setValue("dataset", datasetId);
            } else {
                // A cleared model is set back to whatever getModelId returns.
                this.getModel().setValue("model", String.valueOf(getModelId()));
            }
        } else if (TAB_DIM.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if (StringUtils.isBlank(newVal) || newVal.equals(oldValue)) {
                return;
            }
            this.getModel().getValue(TAB_DIM);
            // Turns the multi-select combo value into a list by dropping its last character and
            // its first comma: ",A,B," becomes "A,B" and then [A, B]. clearTabDim keeps the cached
            // selections of these dimensions so initDimEntry can show them again in tab rows.
            String dim = newVal.substring(0, newVal.length() - 1).replaceFirst(",", "");
            List<String> dimList = Arrays.asList(dim.split(","));
            clearTabDim(dimList);
            initDimEntry(dimList);
        } else if ("dimmember".equals(key) || FIELD_TAB_DIM_MEMBER.equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Emptying a member field drops that row's cached selection, so buildTabModel will
            // then demand members for it unless a selector is linked.
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = getCurrEntryDim(key, rowIndex);
                this.getPageCache().remove(dimNumber + "_select");
            }
        // 下拉选择框配置ID改变
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Removing the selector link drops its cached id and re-enables manual member choice;
            // while a selector is linked the member field stays locked, because buildTabModel then
            // takes no members from the row.
            if (StringUtils.isBlank(newVal)) {
                this.getPageCache().remove("dimselect" + getCurrEntryDim("dimmember", rowIndex));
                this.getView().setEnable(true, rowIndex, "dimmember");
            } else {
                this.getView().setEnable(false, rowIndex,"dimmember");
            }
        // 是否多选框改变
        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            // Unchanged values return early, so re-setting the same flag does not clear anything.
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Turning multi-select off disables and clears the selector link and the chosen
            // members, and drops both caches. A selector can be opened only for multi-select rows,
            // and the member picker switches to single select.
            if (!newVal) {
                this.getView().setEnable(false, rowIndex, "dimselect");
                this.getModel().setValue("dimselect", null, rowIndex);
                this.getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = getCurrEntryDim("dimmember", rowIndex);
                this.getPageCache().remove(currEntryDim + "_select");
                this.getPageCache().remove("dimselect" + currEntryDim);
            } else {
                this.getView().setEnable(true, rowIndex, "dimselect");
            }
        }
    }

    /**
     * The model id is taken from the view through the shared helper, not from the "model"
     * page-cache entry.
     */
    @Override
    public Long getModelId() {
        return AnalysisCanvasPluginHelper.getModelId(this.getView());
    }

    /**
     * OK returns the built TabModel under "data" with event "ok". A KDBizException from
     * buildTabModel stops before anything is returned, so the form stays open. Cancel returns only
     * the event.
     */
    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data", this.buildTabModel());
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("dimmember".equals(ctrlKey)) {
            String dimNumber = this.getCurrEntryDim(ctrlKey, null);
            if (StringUtils.isBlank(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("请选择表格维度。", "AnalysisCanvasTableConfigPlugin_1", "epm-eb-formplugin"));
            }
            // Dimension rows open a single-select picker unless marked multi, while tab rows below
            // always open the range picker.
            boolean isMulti = this.getCurrEntryIsMulti();
            openDimSelect(dimNumber, "memberCloseCallback", !isMulti);
        } else if (FIELD_TAB_DIM_MEMBER.equals(ctrlKey)) {
            String dimNumber = this.getCurrEntryDim(ctrlKey, null);
            if (StringUtils.isBlank(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("请选择表格维度。", "AnalysisCanvasTableConfigPlugin_1", "epm-eb-formplugin"));
            }
            openDimSelect(dimNumber, "tabMemberCloseCallback", false);
        // 配置选择框维度
        } else if ("dimselect".equals(ctrlKey)) {
            // The selector dialog opens only for multi-select rows, and the currently linked
            // selector id is passed to it as relateId.
            String dimNumber = this.getCurrEntryDim("dimmember", null);
            boolean isMulti = this.getCurrEntryIsMulti();
            if (!isMulti) {
                return;
            }
            String relateId = this.getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(dimNumber, relateId);
        }
    }

    /**
     * Opens the selector dialog modally with the item name, canvas, dataset, model and dimension;
     * its result comes back through closedCallBack under dropdownConfigCloseCallback and is
     * applied by AnalysisCanvasPluginHelper.setSelectedDim.
     */
    private void openDropdownConfig(String dimNumber, String relateId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        // 打开形式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dropdownConfigCloseCallback"));
        fsp.setCustomParam("name", JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", this.getPageCache().get("dataset"));
        fsp.setCustomParam("model", this.getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Member pickers pass tabMemberCloseCallback or an id starting with memberCloseCallback;
        // inside cacheSelectedDim, rows are written only for the two exact ids.
        if ("tabMemberCloseCallback".equals(actionId) || actionId.startsWith("memberCloseCallback")) {
            cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView());
        }
    }

    /**
     * A null return leaves the row and the cache untouched. Otherwise the helper fills the display
     * text and item list from the returned data using the cached views. The text goes to the
     * current row of the entry that opened the picker, and the list is cached under "<dim>_select"
     * for later pickers and buildTabModel.
     */
    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

        // 分页维度成员选择回调
        if ("tabMemberCloseCallback".equals(actionId)) {
            String dimNumber = this.getCurrEntryDim(FIELD_TAB_DIM_MEMBER, null);
            // Same trimming as in setTable1Dim: "A,B," is shown as "A,B", and text with no comma
            // after the first position clears the field.
            this.getModel().setValue(FIELD_TAB_DIM_MEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", this.getCurrEntryRow(FIELD_TAB_DIM_MEMBER));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }

        // 表格维度成员选择回调
        if ("memberCloseCallback".equals(actionId)) {
            String dimNumber = this.getCurrEntryDim("dimmember", null);
            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", this.getCurrEntryRow("dimmember"));
            this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }

    /**
     * Builds the member-picker filters: always the current model, plus the dataset for the account
     * dimension, and for the metric dimension only the currency, non-monetary and rate data types.
     * The cached view id and the "<dim>_select" list are passed along. Single select uses
     * openNewF7 with the dataset id; range select uses openCustomF7Range with the business model
     * found for the dataset.
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {
        Long modelId = this.getModelId();
        Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The business model is looked up every time but is passed on only in the range branch.
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        // 科目维度需要过滤多维数据集
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
            // 度量维度仅支持货币、非货币和比率类型
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
                    MetricDataTypeEnum.NONMONETARY.getIndex(),
                    MetricDataTypeEnum.RATE.getIndex())));
        }

        long viewId = AnalysisCanvasPluginHelper.getViewId(dimNumber, "dimension_view", this.getView());
        String selectItemStr = this.getPageCache().get(dimNumber + "_select");
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * 初始化表格维度下拉列表
     */
    private void initTabDim() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        ComboEdit comboEdit = this.getControl(TAB_DIM);
        List<ComboItem> data = new ArrayList<>();
        // Metric is left out of the combo items, so it cannot be picked as a tab dimension here
        // and gets a row in entryentity instead.
        dimensionList.stream()
                .filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);
    }

    /**
     * 清空分页、切片表格
     */
    private void clearTabDim(List<String> dimList) {
        // Both entries are emptied even when no model is set; the cache cleanup needs a model to
        // list the dataset's dimensions. Selections of dimensions in dimList survive, and every
        // "<dim>viewId" entry is removed. Example: an empty list removes all cached selections for
        // the dataset.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData(TAB_ENTRY);
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        dimensionList.forEach(dimension -> {
            if (!dimList.contains(dimension.getNumber())) {
                this.getPageCache().remove(dimension.getNumber() + "_select");
            }
            this.getPageCache().remove(dimension.getNumber() + "viewId");
        });

    }

    /**
     * 初始化维度分录
     * @param dimList   分页切片维度
     */
    private void initDimEntry(List<String> dimList) {
        // Rebuilds both entries after the tab dimensions change, with row counts taken from list
        // sizes: 6 dataset dimensions and tabs [A, B] give 2 tab rows and 4 dimension rows.
        // Dimension rows are filled in dataset order from the remembered DimensionModel when there
        // is one, and tab rows from the "<dim>_select" list that clearTabDim kept.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        this.getModel().batchCreateNewEntryRow(TAB_ENTRY, dimList.size());
        this.getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - dimList.size());
        String canvasId = this.getPageCache().get("canvasId");
        String datasetId = this.getPageCache().get("dataset");
        AtomicInteger tabRow = new AtomicInteger(0);
        AtomicInteger dimRow = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            if (!dimList.contains(dimNumber)) {
                int i = dimRow.getAndIncrement();

                // 从缓存中拿去上次选择的数据
                DimensionModel dimensionModel =
                        AnalysisCanvasRememberHelper.getDimensionModel(canvasId, datasetId, dimNumber);
                if (dimensionModel != null) {
                    // The remembered view id is copied into the page-cache view map before the row
                    // is filled, so later pickers and buildTabModel use the same view.
                    String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, datasetId, dimNumber, "dimension_view", this.getView());
                    AnalysisCanvasPluginHelper.setTableDim(dimensionModel, IDUtils.toLong(viewId), modelCache, i, this.getView());
                } else {
                    // With no remembered model, the row gets only the dimension name and number,
                    // an empty member text, a disabled selector field and no cached selector link.
                    this.getView().setEnable(false, i, "dimselect");
                    this.getModel().setValue("dimmember", "", i);
                    this.getModel().setValue("dimname", dimension.getName(), i);
                    this.getModel().setValue("dimnumber", dimNumber, i);
                    this.getView().getPageCache().remove("dimselect" + dimNumber);
                }
            }
        });

        dimList.forEach(dimNumber -> {
            // Tab names that the dataset does not have are skipped and do not advance tabRow.
            boolean checkDimNumberExisted = dimensionList.stream().anyMatch(dimension -> dimNumber.equals(dimension.getNumber()));
            if (checkDimNumberExisted) {
                Dimension dimension = dimensionList.stream()
                        .filter(item -> dimNumber.equals(item.getNumber()))
                        .findFirst()
                        .get();
                int i = tabRow.getAndIncrement();
                String selectItemStr = this.getPageCache().get(dimNumber + "_select");
                List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isNotEmpty(selectItemList)) {
                    String viewId = AnalysisCanvasPluginHelper.setRememberViewIdToPageCache(canvasId, datasetId, dimNumber, "dimension_view", this.getView());

                    // buildDimensionModel runs AnalysisCanvasPluginHelper.checkDimension on each
                    // cached member before setTable1Dim resolves the members again and rewrites
                    // the cache.
                    DimensionModel dimensionModel = this.buildDimensionModel(modelCache, IDUtils.toLong(datasetId), dimNumber, viewId, selectItemList, false, null);
                    setTable1Dim(dimensionModel, IDUtils.toLong(viewId), modelCache, i);
                } else {
                    this.getModel().setValue(FIELD_TAB_DIM_MEMBER, "", i);
                    this.getModel().setValue(FIELD_TAB_DIM_NAME, dimension.getName(), i);
                    this.getModel().setValue(FIELD_TAB_DIM_NUMBER, dimension.getNumber(), i);
                }
            }
        });
    }

    /**
     * 获取分录分页/切片维度编码
     *
     * @param key 标识哪个分录
     * @param rowIndex 标识第几行
     * @return String 分页/切片维度编码
     */
    private String getCurrEntryDim(String key, Integer rowIndex) {
        // A null rowIndex means the current row of the chosen entry; only "dimmember" selects
        // entryentity, and every other key reads tabentryentity.
        if (rowIndex == null) {
            rowIndex = getCurrEntryRow(key);
        }
        if ("dimmember".equals(key)) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            return row.getString("dimnumber");
        }
        DynamicObject row = this.getModel().getEntryRowEntity(TAB_ENTRY, rowIndex);
        return row.getString(FIELD_TAB_DIM_NUMBER);
    }

    /**
     * 获取分录当前行
     *
     * @param key 标识哪个分录
     * @return 当前行
     */
    private int getCurrEntryRow(String key) {
        // Same key rule as getCurrEntryDim: any key other than "dimmember" means the tab entry.
        if ("dimmember".equals(key)) {
            return this.getModel().getEntryCurrentRowIndex("entryentity");
        }
        return this.getModel().getEntryCurrentRowIndex(TAB_ENTRY);
    }

    /**
     * 判断当前维度成员是否为多选
     *
     * @return true - 多选
     */
    private Boolean getCurrEntryIsMulti() {
        // Always reads the current row of entryentity, so the flag applies only to dimension rows.
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity", getCurrEntryRow("dimmember"));
        return row.getBoolean("dimmemberismulti");
    }

    /**
     * 点击确定按钮时执行的操作
     * @return TabModel
     */
    private TabModel buildTabModel() {
        // 校验分页切片维度必录
        Object tabDim = this.getModel().getValue(TAB_DIM);
        // Only a null tab-dimension value is rejected here; the per-row checks follow.
        if (tabDim == null) {
            throw new KDBizException(ResManager.loadKDString("请选择表格维度。", "AnalysisCanvasTableConfigPlugin_1", "epm-eb-formplugin"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        // 校验选择分页维度成员必录
        DynamicObjectCollection tabEntry = this.getModel().getEntryEntity(TAB_ENTRY);
        String datasetId = this.getPageCache().get("dataset");
        String canvasId = this.getPageCache().get("canvasId");
        String boxId = this.getPageCache().get("usedBoxId");
        // 视图id
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        ModelHelper.checkViewIdExisted(dimensionViews);
        // Every tab row needs a cached member list, and tab models are always built as range
        // selections with no selector link. Rows are processed in entry order, so the first empty
        // row throws, while view ids already remembered for earlier rows stay saved.
        List<DimensionModel> tabRanges = tabEntry.stream().map(entry -> {
            String dimName = entry.getString(FIELD_TAB_DIM_NAME);
            String dimNumber = entry.getString(FIELD_TAB_DIM_NUMBER);
            String selectItemStr = this.getPageCache().get(dimNumber + "_select");
            List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
            if (CollectionUtils.isEmpty(selectItemList)) {
                throw new KDBizException(ResManager.loadResFormat("请配置[%1]的维度成员。", "AnalysisCanvasVarConfigPlugin_5", "epm-eb-formplugin", dimName));
            }
            String dimViewId = dimensionViews.getString(dimNumber);
            DimensionModel dimModel = this.buildDimensionModel(modelCache, IDUtils.toLong(datasetId), dimNumber, dimViewId, selectItemList, false, null);
            // 存入缓存
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);
            return dimModel;
        }).collect(Collectors.toList());

        // 校验表格维度（切片维度）成员是否存在
        DynamicObjectCollection dimEntry = this.getModel().getEntryEntity("entryentity");
        List<DimensionModel> dimModels = dimEntry.stream().map(entry -> {
            String dimName = entry.getString("dimname");
            String dimNumber = entry.getString("dimnumber");
            boolean isMulti = entry.getBoolean("dimmemberismulti");
            // A selector link counts only on multi-select rows. With a link no members are
            // required, and the selector's view id replaces this dimension's entry in
            // dimensionViews, the same map stored in the TabModel. Without a link the row needs a
            // cached member list. The single-select flag is the inverse of the multi flag.
            String relSelectId = isMulti ? this.getPageCache().get("dimselect" + dimNumber) : null;
            List<TextEditSelectItem> selectItemList = Collections.emptyList();
            if (StringUtils.isBlank(relSelectId)) {
                String selectItemStr = this.getPageCache().get(dimNumber + "_select");
                selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                if (CollectionUtils.isEmpty(selectItemList)) {
                    throw new KDBizException(ResManager.loadResFormat("请配置[%1]的维度成员。", "AnalysisCanvasVarConfigPlugin_5", "epm-eb-formplugin", dimName));
                }
            } else {
                // 关联了下拉选择框时使用选择框的视图id
                Long selectorViewId = AnalysisCanvasPluginHelper.getSelectorViewId(relSelectId, dimNumber, this.getView());
                dimensionViews.put(dimNumber, String.valueOf(selectorViewId));
            }

            String dimViewId = dimensionViews.getString(dimNumber);
            DimensionModel dimModel = this.buildDimensionModel(modelCache, IDUtils.toLong(datasetId), dimNumber, dimViewId, selectItemList, !isMulti, relSelectId);
            // 保存模型
            AnalysisCanvasRememberHelper.saveDimensionModel(canvasId, datasetId, dimNumber, dimModel);
            // 存入缓存
            AnalysisCanvasRememberHelper.saveDimensionView(canvasId, datasetId, dimNumber, dimViewId);

            return dimModel;
        }).collect(Collectors.toList());

        // The returned model is marked shown and not in add or edit mode, and it carries the view
        // map as updated by selector links. Model and dataset are remembered for the canvas, and
        // the cube service is called for the canvas, box and dataset before returning.
        TabModel tabModel = new TabModel();
        tabModel.setModel(String.valueOf(this.getModelId()));
        tabModel.setDataset(datasetId);
        tabModel.setTabDims(tabDim.toString());
        tabModel.setTabs(tabRanges);
        tabModel.setDims(dimModels);
        tabModel.setShow(true);
        tabModel.setAdd(false);
        tabModel.setEdit(false);
        tabModel.setDimensionViews(dimensionViews);
        AnalysisCanvasRememberHelper.saveModel(canvasId, String.valueOf(this.getModelId()));
        AnalysisCanvasRememberHelper.saveDataset(canvasId, String.valueOf(this.getModelId()), datasetId);
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId),
                IDUtils.toLong(boxId), IDUtils.toLong(datasetId));
        return tabModel;
    }

    /**
     * Each selected item is checked with checkDimension against the dataset and the given view
     * before it becomes a MemberModel. The scope travels as text in TextEditSelectItem and is
     * parsed back to an int, so "2" becomes 2. An empty list yields a model with no members, as
     * used for rows linked to a selector.
     */
    private DimensionModel buildDimensionModel(IModelCacheHelper modelCache, long datasetId, String dimNumber, String dimViewId,
                                               List<TextEditSelectItem> selectItemList, Boolean singleSelect, String relSelectId) {
        List<MemberModel> memberModels = selectItemList.stream().map(selectItem -> {
            AnalysisCanvasPluginHelper.checkDimension(modelCache, datasetId, dimNumber, IDUtils.toLong(dimViewId), selectItem.getNumber());

            MemberModel memberModel = new MemberModel();
            memberModel.setNum(selectItem.getNumber());
            memberModel.setScope(Integer.parseInt(selectItem.getScope()));
            return memberModel;
        }).collect(Collectors.toList());
        DimensionModel dimModel = new DimensionModel();
        dimModel.setDim(dimNumber);
        dimModel.setS(singleSelect);
        dimModel.setMems(memberModels);
        dimModel.setRelSelectId(relSelectId);
        return dimModel;
    }
}
