/*
 * Edits one stored analysis data source. On load it reads the record into the page cache. Choosing
 * a dataset lays that dataset's dimensions out as dynamic fields in three drop panels: hidden
 * dimensions, which take one member each through a member F7; text dimensions, which take member
 * ranges through a range F7; and value dimensions, which are detailed on a modal config page.
 * Page-cache keys such as "all_dim", "data_model", "config_data", "dimension_view" and per-field
 * "<key>_select" carry the layout and selections between requests. Save turns them into a
 * DsDataModel JSON and persists it, publish saves and then marks the record released, and preview
 * runs a query into a spread. Because the fields are dynamic, getEntityType registers their
 * properties and onGetControl supplies their controllers.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSConstants;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSQuery;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.PreviewProcessor;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.SpreadContainer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 轻分析数据源编辑
 */
public class QingAnalysisDSEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener, SpreadActionListener {
    /**
     * Registers a spread action service bound to the "previewspread" control, so spread events
     * from the preview grid reach this plugin as a SpreadActionListener.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, new SpreadJsAction(this,"previewspread"));
    }

    /**
     * A new record only gets its model and optional id here; the dimension pools stay empty until
     * a dataset is picked, which propertyChanged handles.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setInitData();
    }

    /**
     * The order matters: setInitData puts id, status, data_model and dataset into the page cache,
     * initDimPool reads them to lay out the pools, and the release check reads the status cached
     * by setInitData.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setFieldDisabled();
        setInitData();
        initDimPool();
        // 已发布状态控件禁用
        String dsStatus = getPageCache().get("status");
        if(QingAnalysisDSConstants.Status.RELEASE.getValue().equals(dsStatus)){
            setPublishFieldDisable();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The preview area stays hidden until preview() makes it visible.
        this.getView().setVisible(Boolean.FALSE, new String[]{"spreadpanel"});

        if(isNewEbForm()){
            Label label = (Label) getControl("labelap");
            label.hideTips();
        }
    }

    /**
     * Toolbar buttons go to itemClick, the config button goes to click, and the dataset F7 gets
     * the model filter added in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        addClickListeners(new String[]{"btn_valueconfig"});
        BasedataEdit dataSet = (BasedataEdit) getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    //控制字段禁用
    private void setFieldDisabled() {
        // Runs after load and after every save, so a stored record keeps its dataset and the
        // business model derived from it.
        this.getView().setEnable(Boolean.FALSE, new String[]{"bizmodel", "dataset"});
    }

    //发布列字段禁用
    private void setPublishFieldDisable() {
        // Used once a record is released, either on load or right after publish; setDragDisable
        // reads "all_dim", so the pools must already be built.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btn_save", "btn_publish", "btn_valueconfig"});
        this.getView().setEnable(Boolean.FALSE,
                new String[]{"name", "hidepool", "textpool", "valuepool", "filterempty"});
        setDragDisable();
    }

    /**
     * 设置数据源默认数据
     */
    private void setInitData() {
        // The "model" custom parameter is required; when it is missing, an error is shown and
        // nothing is cached, so getModelId later falls back to the model field. An "id" parameter
        // marks an existing record, and its fields are copied into the cache that loadAllDim and
        // setDefaultValue read.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String modelId = formShowParameter.getCustomParam("model");
        if(StringUtils.isEmpty(modelId)){
            this.getView().showErrorNotification(ResManager.loadKDString("体系为空。", "QingAnalysisDsEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put("model", modelId);
        getModel().setValue("model", modelId);

        String pkId = formShowParameter.getCustomParam("id");
        if(StringUtils.isNotEmpty(pkId)) {
            QingAnalysisDS model = QingAnalysisDSService.getInstance().load(IDUtils.toLong(pkId));
            // The stored data JSON is parsed and written back to "data_model" in the cache;
            // loadAllDim uses it to place each dimension in its saved panel.
            DsDataModel dsDataModel = JSON.parseObject(model.getData(), DsDataModel.class);

            getPageCache().put("id", pkId);
            getPageCache().put("status", model.getStatus());
            getPageCache().put("data_model", JSON.toJSONString(dsDataModel));
            getPageCache().put("bizmodel", String.valueOf(model.getBizModelId()));
            getPageCache().put("dataset", String.valueOf(model.getDataset()));

            getModel().setValue("bizmodel", model.getBizModelId());
            getModel().setValue("dataset", model.getDataset());
        }
    }

    @Override
    public Long getModelId(){
        // The cache is checked first, then the model field's id, which is cached for later calls;
        // 0 comes back when neither is set.
        String modelId = getPageCache().get("model");
        if(StringUtils.isEmpty(modelId)){
            DynamicObject value = (DynamicObject)this.getModel().getValue("model");
            if (value == null) {
                return 0L;
            } else {
                modelId = value.getString("id");
                getPageCache().put("model", modelId);
            }
        }
        return IDUtils.toLong(modelId);
    }

    protected Long getBizModelId() {
        // Reads the id of the bizmodel field and gives 0 when the field is empty; the range F7 in
        // click passes it on.
        Long bizModelId = (Long)this.getValue("bizmodel", "id");
        if (bizModelId == null) {
            bizModelId = 0L;
        }

        return bizModelId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Every F7 on this form gets the model filter, including the static dataset field. Dynamic
        // hidden-dimension fields also get a single-select member F7 whose close callback uses the
        // field key as action id.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String propName = e.getProperty().getName();

        if(QingAnalysisDSPluginConstants.isCustomItem(propName)){
            String dimNumber = "";
            DimensionItem dimItem = this.findItemByKey(propName);
            if(dimItem != null){
                dimNumber = dimItem.getNumber();
                String bizModelId = getPageCache().get("bizmodel");
                Long modelId = getModelId();
                Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));

                // A view chosen earlier for this dimension, kept in "dimension_view", wins over
                // the dataset's default view.
                long viewId = getViewId(modelId, dataSetId, dimNumber);

                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                f7Param.setBusModelId(IDUtils.toLong(bizModelId));
                f7Param.setDatasetId(dataSetId);
                // Only for the metric dimension, the member list is limited to three data types.
                if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){ // 度量维度只允许选货币型、非货币型、比率型
                    f7Param.addCustomFilter(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
                }
                f7Param.setEnableView(true);
                f7Param.setViewId(viewId);
                // closedCallBack reads "longnumber" and "viewid" from the selected row's data map
                // to record the dimension's view.
                f7Param.setReturnAllData(true);
                f7Param.setCutTree(false);

                NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, propName));
            }
        }
        // 添加过滤条件
        e.addCustomQFilter(qFilter);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Maps a dynamic field key to the number of the dimension item that owns it.
        DimensionItem dimItem = this.findItemByKey(controlKey);
        return dimItem.getNumber();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the layout cache and clears the changed flag, so drag moves, which set that flag,
        // are not treated as pending edits when the form closes.
        this.getPageCache().remove("all_dim");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A dataset change rebuilds everything from the new dataset. A change to a dynamic field
        // updates only that field's cached selection.
        String key = e.getProperty().getName();
        if("dataset".equals(key)) {
            // Only the first entry of the change set is read, since the dataset field holds one
            // value.
            DynamicObject newVal = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(newVal != null){
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);

                // The business model is looked up from the dataset instead of being chosen by the
                // user, and it is written to both the field and the cache.
                Long bizModelId = getIModelCacheHelper().getBusModelByDataSet(IDUtils.toLong(dataSetId));
                this.getModel().setValue("bizmodel", bizModelId);
                getPageCache().put("bizmodel", String.valueOf(bizModelId));
                // clearDimPool removes "all_dim" and "config_data", so initDimPool reloads the
                // dimensions of the new dataset and starts with no value config.
                clearDimPool();
                initDimPool();
            }else{
                // With no dataset, loadAllDim returns an empty list, so the pools stay empty.
                getPageCache().put("dataset", null);
                getPageCache().put("bizmodel", null);
                clearDimPool();
            }
        }else if(QingAnalysisDSPluginConstants.isCustomItem(key)){
            DimensionItem dimItem = this.findItemByKey(key);
            if(dimItem == null){
                return;
            }
            // A hidden field keeps one member, cached as JSON under the field key with scope ONLY;
            // buildDataModelFromPage turns it into that dimension's single member.
            if(QingAnalysisDSPluginConstants.isCustomItemHideField(dimItem.getPanel())){ //隐藏字段
                DynamicObject newVal = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if(newVal != null){
                    DimMemberDto memDto = new DimMemberDto();
                    memDto.setName(newVal.getString("name"));
                    memDto.setNumber(newVal.getString("number"));
                    memDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));

                    getPageCache().put(dimItem.getFieldKey(), JSON.toJSONString(memDto));
                }else{
                    getPageCache().remove(dimItem.getFieldKey());
                }
            }else if(QingAnalysisDSPluginConstants.isCustomItemTextField(dimItem.getPanel())){ //文本字段
                // Any direct change to a text field drops its cached range selection, so an edited
                // text no longer matches a stale list. closedCallBack writes the new list after
                // setting the value, so its own selection survives.
                getPageCache().remove(dimItem.getFieldKey() + "_select");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar dispatch: save shows a success message, publish saves without one, and preview
        // does not save.
        switch(key){
            case "btn_save":
                save(true);
                break;
            case "btn_publish":
                publish();
                break;
            case "btn_preview":
                preview();
                break;
            default:
                break;
        }
    }

    // 保存数据源
    private boolean save(boolean showSuccessMsg) {
        // 数据校验
        if(!check()){
            return false;
        }
        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();

        // A record with no cached id is new and gets a generated number of "QingAnalysisDS-" plus
        // the current milliseconds; an existing record keeps its number.
        Long id = IDUtils.toLong(getPageCache().get("id"));
        String number = (String) getModel().getValue("number");
        if (IDUtils.isNull(id)){
            number = "QingAnalysisDS-" + System.currentTimeMillis();
            getModel().setValue("number", number);
        }

        // The names of the text and value dimensions are joined with commas in current pool order;
        // for example, text dimensions named A then B give "A,B".
        List<DimensionItem> allDims = this.getAllDimension();
        String textFieldStr = allDims.stream().filter(d -> "textpool".equals(d.getPanel()))
                .map(DimensionItem::getName).collect(Collectors.joining(","));
        String valueFieldStr = allDims.stream().filter(d -> "valuepool".equals(d.getPanel()))
                .map(DimensionItem::getName).collect(Collectors.joining(","));

        // 构建 dataModel
        DsDataModel dataModel = buildDataModelFromPage(allDims);

        QingAnalysisDS model = new QingAnalysisDS();
        model.setId(id);
        model.setName((String)getModel().getValue("name"));
        model.setNumber(number);
        model.setModelId(getModelId());
        model.setBizModelId(IDUtils.toLong(getPageCache().get("bizmodel")));
        model.setDataset(IDUtils.toLong(getPageCache().get("dataset")));
        // Every save writes status SAVE; publish later switches it to RELEASE through
        // updateStatus.
        model.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        model.setTextField(textFieldStr);
        model.setValueField(valueFieldStr);
        model.setData(JSON.toJSONString(dataModel));
        model.setFilterEmpty((Boolean)getModel().getValue("filterempty"));
        model.setCreatorId(requestContext.getCurrUserId());
        model.setCreateTime(now);
        model.setModifierId(requestContext.getCurrUserId());
        model.setModifyTime(now);

        // The service returns the stored id, which is cached so that later saves update the same
        // record and publish can look it up.
        id = QingAnalysisDSService.getInstance().save(model);
        getPageCache().put("id", String.valueOf(id));

        // 控制字段禁用
        setFieldDisabled();
        //保存成功
        if(showSuccessMsg) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QingAnalysisDsEditPlugin_7", "epm-eb-formplugin"));
        }
        return true;
    }

    // 从页面值构件数据源对象
    private DsDataModel buildDataModelFromPage(List<DimensionItem> allDims) {
        //维度视图数据
        String dimViewStr = getPageCache().get("dimension_view");
        // Builds the model only from page-cache state. The dimension-view map, keyed by dimension
        // number and holding view ids, becomes an empty object when nothing is cached.
        JSONObject dimensionViews;
        if(StringUtils.isNotEmpty(dimViewStr)){
            dimensionViews = JSON.parseObject(dimViewStr);
        }else{
            dimensionViews = new JSONObject();
        }

        //配置字段数据
        String configData = getPageCache().get("config_data");
        // The value-field config list comes from the config page's result and becomes an empty
        // list when none has been returned yet.
        List<ValueFieldConfigDto> dtoList;
        if(StringUtils.isNotEmpty(configData)){
            dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        }else{
            dtoList = Collections.emptyList();
        }

        // Each hidden dimension carries at most one member, read from the JSON cached under its
        // field key; when nothing is cached, setMembers is not called for it.
        List<DimensionDto> hideDims = allDims.stream().filter(d -> "hidepool".equals(d.getPanel()))
                .map(d -> {
                    DimensionDto dto =new DimensionDto();
                    dto.setDimNumber(d.getNumber());

                    //隐藏维度成员
                    String memDtoJson = getPageCache().get(d.getFieldKey());
                    if(StringUtils.isNotEmpty(memDtoJson)){
                        DimMemberDto memDto = JSON.parseObject(memDtoJson, DimMemberDto.class);
                        dto.setMembers(Collections.singletonList(memDto));
                    }
                    return dto;
                }).collect(Collectors.toList());

        // Text dimensions take their members from the "_select" list with name, number and scope,
        // and get an empty list when nothing is selected.
        List<DimensionDto> textDims = allDims.stream().filter(d -> "textpool".equals(d.getPanel()))
                .map(d -> {
                    DimensionDto dto =new DimensionDto();
                    dto.setDimNumber(d.getNumber());

                    String fieldKey = d.getFieldKey();
                    List<DimMemberDto> memDtoList = Collections.emptyList();
                    String selectStr = getPageCache().get(fieldKey + "_select");
                    if(StringUtils.isNotEmpty(selectStr)){
                        List<TextEditSelectItem> selectItems = JSON.parseArray(selectStr, TextEditSelectItem.class);
                        memDtoList = selectItems.stream().map(item -> {
                            DimMemberDto memDto = new DimMemberDto();
                            memDto.setName(item.getName());
                            memDto.setNumber(item.getNumber());
                            memDto.setScope(item.getScope());
                            return memDto;
                        }).collect(Collectors.toList());
                    }
                    dto.setMembers(memDtoList);
                    return dto;
                }).collect(Collectors.toList());

        // Value dimensions are stored only as numbers; their member detail lives in the
        // value-field config list.
        List<String> valueDimNumberList = allDims.stream().filter(d -> "valuepool".equals(d.getPanel()))
                .map(DimensionItem::getNumber).collect(Collectors.toList());

        DsDataModel dataModel = new DsDataModel();
        dataModel.setHideFields(hideDims);
        dataModel.setTextFields(textDims);
        dataModel.setValueFields(valueDimNumberList);
        dataModel.setValueFieldConf(dtoList);
        dataModel.setDimensionViews(dimensionViews);
        return dataModel;
    }

    // 数据预览
    private void preview() {
        // 数据校验
        if(!check()){
            return;
        }

        // 构建 dataModel
        DsDataModel dataModel = buildDataModelFromPage(getAllDimension());
        // 校验配置字段是否完善
        dataModel = QingAnalysisDSService.getInstance().checkFieldIsComplete(getModelId(), dataModel, getView());
        // A null result from the completeness check stops the preview before the spread is shown.
        if(dataModel == null){
            return;
        }

        this.getView().setVisible(Boolean.TRUE, new String[]{"spreadpanel"});
        // The model cache, the dataset and the built DsDataModel are handed to the query, which
        // writes rows into the spread through PreviewProcessor.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);

        //数据展示
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), "previewspread");
        PreviewProcessor previewProcessor = new PreviewProcessor(spreadContainer, modelCache, dataModel);
        QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, dataSet, previewProcessor, 1, 1000);
        qingAnalysisDSQuery.query();
    }

    // 发布校验
    private void publish() {
        // Publish always saves first, without a success message, and stops when validation fails,
        // so the check below runs against the stored record.
        if (!save(false)) {
            return;
        }
        Long id = IDUtils.toLong(getPageCache().get("id"));
        // The publish check works on the record id just saved; a null model stops publishing and
        // leaves the status at SAVE.
        DsDataModel dataModel = QingAnalysisDSService.getInstance().publishCheck(id, getView());
        if (dataModel == null) {
            return;
        }

        // 更新数据源状态为已发布
        QingAnalysisDSService.getInstance().updateStatus(QingAnalysisDSConstants.Status.RELEASE, Collections.singletonList(id));
        // After the status change, the editing controls are locked the same way they are when a
        // released record is loaded.
        setPublishFieldDisable();
        this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "QingAnalysisDsEditPlugin_9", "epm-eb-formplugin"));
    }

    // 数据校验
    private boolean check(){
        // Shared by save and preview: a name and a dataset are required, and only the first
        // failing check is reported.
        String name = (String) getModel().getValue("name");
        if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称为空。", "QingAnalysisDsEditPlugin_4", "epm-eb-formplugin"));
            return false;
        }

        DynamicObject dataObj = (DynamicObject) getModel().getValue("dataset");
        if (dataObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "QingAnalysisDsEditPlugin_5", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    // 数值字段配置
    private void openValueFieldConfigPage() {
        // The config page is only offered when at least one dimension sits in the value pool.
        List<DimensionItem> allDimension = this.getAllDimension();
        List<DimensionItem> valueFields = allDimension.stream().filter(d -> "valuepool".equals(d.getPanel()))
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(valueFields)){
            this.getView().showTipNotification(ResManager.loadKDString("组成数值字段维度至少有一个维度。", "QingAnalysisDsEditPlugin_6", "epm-eb-formplugin"));
            return;
        }

        // Opens a modal config form and passes it the model, business model, dataset, the value
        // dimensions as JSON and any existing config. Its result arrives in closedCallBack under
        // "configCloseCallback".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qinganalysisds_config");
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("数值字段配置", "QingAnalysisDsEditPlugin_11", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("bizmodel", getPageCache().get("bizmodel"));
        showParameter.setCustomParam("dataset", getPageCache().get("dataset"));
        showParameter.setCustomParam("valuePoolField", JSON.toJSONString(valueFields));
        showParameter.setCustomParam("config_data", getPageCache().get("config_data"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "configCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 清空所有维度池内控件信息 包括缓存信息
     */
    private void clearDimPool(){
        // Each of the four panels is replaced by an empty panel's metadata, which removes every
        // dynamic field control from the view.
        FlexPanelAp hidePanel = QingAnalysisDSControlHelper.createFlexPanel("hidepool");
        hidePanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "hidepool",
                hidePanel.createControl());

        FlexPanelAp textPanel = QingAnalysisDSControlHelper.createFlexPanel("textpool");
        textPanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "textpool",
                textPanel.createControl());

        FlexPanelAp valuePanel = QingAnalysisDSControlHelper.createFlexPanel("valuepool");
        valuePanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "valuepool",
                valuePanel.createControl());

        FlexPanelAp valueConfPanel = QingAnalysisDSControlHelper.createFlexPanel("valueconfigpool");
        valueConfPanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "valueconfigpool",
                valueConfPanel.createControl());

        // Without these two cache entries, the next getAllDimension call reloads the dimensions
        // and no old value config is saved.
        getPageCache().remove("config_data");
        getPageCache().remove("all_dim");
    }

    /**
     * 初始化维度池
     */
    private void initDimPool(){
        // Removing "all_dim" forces loadAllDim, which also refreshes the "_select", config and
        // view caches. Properties are registered before setDefaultValue writes field values, and
        // refreshConfigPool relies on the config data that loadAllDim cached.
        this.getPageCache().remove("all_dim");
        //隐藏、文本、 数值字段
        this.refreshDimPool();
        //动态属性
        this.registerDynamicProps(null);
        //拖拽
        this.setDraggable();
        //设置默认值
        this.setDefaultValue();
        // 配置字段数据
        this.refreshConfigPool();
    }

    /**
     * 刷新维度池
     */
    private void refreshDimPool(){
        // Rebuilds the three pools from the current list; drag and drop calls this after changing
        // an item's panel.
        initDimPanel("hidepool");
        initDimPanel("textpool");
        initDimPanel("valuepool");
    }

    /**
     * 初始化维度池
     * @param panel panel
     */
    private void initDimPanel(String panel){
        // Panel fields follow the order of the cached dimension list, which interChange reorders.
        FlexPanelAp flexPanelAp = QingAnalysisDSControlHelper.createFlexPanel(panel);

        List<DimensionItem> allDims = this.getAllDimension();
        List<DimensionItem> panelDims = allDims.stream().filter(d -> panel.equals(d.getPanel()))
                .collect(Collectors.toList());
        this.addDimItems(flexPanelAp, panelDims);
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), panel, flexPanelAp.createControl());
    }

    private List<DimensionItem> loadAllDim(){
        // Without a dataset, an empty list is returned and nothing is cached, so the next call
        // tries again.
        String dataSetId = getPageCache().get("dataset");
        if(StringUtils.isEmpty(dataSetId)){
            return Collections.emptyList();
        }

        String dsStatus = getPageCache().get("status");
        DsDataModel dsDataModel = null;
        String dataModelJson = getPageCache().get("data_model");
        if(StringUtils.isNotEmpty(dataModelJson)){
            dsDataModel = JSON.parseObject(dataModelJson, DsDataModel.class);
        }

        // Placement rules: with a saved model, the value list wins, then text fields, then hidden
        // fields. A dimension missing from the model goes to the hidden pool only when the status
        // is SAVE; in any other status it gets no item and is not shown. Without a saved model,
        // the default text and value sets decide, and everything else is hidden.
        List<Dimension> dimensionList = getIModelCacheHelper().getDimensionList(IDUtils.toLong(dataSetId));

        List<DimensionItem> itemList = new ArrayList<>(dimensionList.size());
        for (Dimension d : dimensionList) {
            String dimNumber = d.getNumber();
            String panel = null;
            if(dsDataModel != null){
                if(dsDataModel.getValueFields().contains(dimNumber)){
                    panel = "valuepool";
                }else{
                    //文本字段
                    List<DimensionDto> textFields = dsDataModel.getTextFields();
                    Optional<DimensionDto> optional = textFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                    if(optional.isPresent()){
                        panel = "textpool";
                    }else{
                        //隐藏字段
                        List<DimensionDto> hideFields = dsDataModel.getHideFields();
                        Optional<DimensionDto> hideOptional = hideFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                        if(hideOptional.isPresent()){
                            panel = "hidepool";
                        }else{
                            //保存状态下，数据模型中未配置的维度放入隐藏维度池
                            if(QingAnalysisDSConstants.Status.SAVE.getValue().equals(dsStatus)){
                                panel = "hidepool";
                            }
                        }
                    }
                }
            }else{
                if(QingAnalysisDSPluginConstants.DEFAULT_TEXT_FIELDS.contains(dimNumber)){
                    panel = "textpool";
                }else if(QingAnalysisDSPluginConstants.DEFAULT_VALUE_FIELDS.contains(dimNumber)){
                    panel = "valuepool";
                }else{
                    panel = "hidepool";
                }
            }

            if(panel != null){
                DimensionItem dimensionItem = new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(),
                        d.getSeq(), panel);
                itemList.add(dimensionItem);
            }
        }

        // The layout is cached before the per-field caches are filled, because field keys come
        // from the built items.
        this.getPageCache().put("all_dim", JSON.toJSONString(itemList));
        // 初始化多选文本控件数据、配置字段数据、视图数据
        if(dsDataModel != null){
            // 多选文本控件数据
            dsDataModel.getTextFields().forEach(dim ->{
                if(CollectionUtils.isNotEmpty(dim.getMembers())){
                    List<TextEditSelectItem> selectItemList = dim.getMembers().stream().map(mem ->{
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setName(mem.getName());
                        item.setNumber(mem.getNumber());
                        item.setScope(mem.getScope());
                        return item;
                    }).collect(Collectors.toList());
                    Optional<DimensionItem> optional = itemList.stream()
                            .filter(d -> d.getNumber().equals(dim.getDimNumber())).findFirst();
                    optional.ifPresent(dimensionItem ->
                            getPageCache().put(dimensionItem.getFieldKey() + "_select",
                                    JSON.toJSONString(selectItemList)));
                }
            });

            // The saved model, value config and dimension views are cached so
            // buildDataModelFromPage, refreshConfigPool and getViewId read them.
            this.getPageCache().put("data_model", JSON.toJSONString(dsDataModel));
            // 配置字段数据
            this.getPageCache().put("config_data", JSON.toJSONString(dsDataModel.getValueFieldConf()));
            // 维度视图
            this.getPageCache().put("dimension_view", dsDataModel.getDimensionViews().toJSONString());
        }
        return itemList;
    }

    /**
     * 更新所有维度缓存
     * @param list 维度列表
     */
    private void updateAllDimCache(List<DimensionItem> list){
        // Replaces the cached layout, which is the only record of each item's panel and order.
        getPageCache().put("all_dim", JSON.toJSONString(list));
    }

    /**
     * 获取当前所有维度列表
     * @return List<DimensionItem>
     */
    private List<DimensionItem> getAllDimension(){
        // Uses the cached layout when present, otherwise builds it from the dataset; each call
        // returns new objects parsed from JSON.
        String allDim = getPageCache().get("all_dim");
        if(StringUtils.isEmpty(allDim)){
            return loadAllDim();
        }
        return JSON.parseArray(getPageCache().get("all_dim"), DimensionItem.class);
    }

    /**
     * 通过key查找 DimensionItem
     * @param key key
     * @return DimensionItem
     */
    private DimensionItem findItemByKey(String key){
        List<DimensionItem> allDimension = this.getAllDimension();
        // Returns null when no dimension uses the key, which callers treat as "not a dynamic
        // dimension field".
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    /**
     * 维度添加到  flexPanelAp
     * @param flexPanelAp flexPanelAp
     * @param list 维度列表
     */
    private void addDimItems(FlexPanelAp flexPanelAp, List<DimensionItem> list) {
        // The control type depends on the panel: hidden dimensions get a base-data field on the
        // dimension's member entity, while text and value dimensions get text fields with
        // different flags.
        String panelKey = flexPanelAp.getKey();

        list.forEach(item -> {
            String fieldKey = item.getFieldKey();
            if("hidepool".equals(panelKey)){
                QingAnalysisDSControlHelper.createBaseDataFieldAp(flexPanelAp, fieldKey,
                        item.getName(), item.getMemberModel());
            }else if("textpool".equals(panelKey)){
                QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey,
                        item.getName(), false, true);
            }else{
                QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey,
                        item.getName(), true, false);
            }
        });
    }

    /**
     * 设置各控件默认值
     */
    private void setDefaultValue() {
        //无已保存的数据模型时，隐藏维度取默认成员；已保存时取数据模型中隐藏维度的成员
        //未取到成员的用户自定义维度，取维度下首个成员
        DsDataModel dsDataModel = null;
        // Each dynamic field is first cleared and then filled. A hidden dimension takes the first
        // saved member when a saved model exists, otherwise the default member for its dimension.
        // A user-defined dimension still without a member takes the first member returned by the
        // model cache.
        String fData = this.getPageCache().get("data_model");
        if(StringUtils.isNotEmpty(fData)){
            dsDataModel = JSON.parseObject(fData, DsDataModel.class);
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<DimensionItem> allDimension = this.getAllDimension();

        for(DimensionItem d : allDimension ){
            String fieldKey = d.getFieldKey();
            String dimNumber = d.getNumber();
            if(QingAnalysisDSPluginConstants.isCustomItem(fieldKey)){
                // The selection is read before the field is cleared, because clearing a text field
                // fires propertyChanged, which drops its "_select" entry; the entry is put back
                // further down.
                String selectStr = this.getPageCache().get(fieldKey + "_select");
                this.getModel().setValue(fieldKey, null);

                if(QingAnalysisDSPluginConstants.isCustomItemHideField(d.getPanel())) { //隐藏字段
                    String memberNumber = null;
                    if(dsDataModel != null){
                        List<DimensionDto> hideFields = dsDataModel.getHideFields();
                        Optional<DimensionDto> optional = hideFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                        if(optional.isPresent()){
                            DimensionDto dimDto = optional.get();
                            if(CollectionUtils.isNotEmpty(dimDto.getMembers())){
                                memberNumber = dimDto.getMembers().get(0).getNumber();
                            }
                        }
                    }else if(QingAnalysisDSPluginConstants.DEFAULT_MEMBER.containsKey(dimNumber)){
                        memberNumber = QingAnalysisDSPluginConstants.DEFAULT_MEMBER.get(dimNumber);
                    }

                    if(StringUtils.isNotEmpty(memberNumber)){
                        // A member number that no longer resolves in the model cache leaves the
                        // field empty and caches nothing.
                        Member member = modelCache.getMember(dimNumber, memberNumber);
                        if(member != null){
                            this.getModel().setValue(fieldKey, member.getId());
                            this.getView().updateView(fieldKey);

                            DimMemberDto memDto = new DimMemberDto();
                            memDto.setName(member.getName());
                            memDto.setNumber(member.getNumber());
                            memDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                            this.getPageCache().put(fieldKey, JSON.toJSONString(memDto));
                        }
                    }else if(QingAnalysisDSPluginConstants.isUserDefineDimension(dimNumber)){
                        List<Member> members = modelCache.getMembers(dimNumber, 1);
                        if(CollectionUtils.isNotEmpty(members)){
                            Member member = members.get(0);
                            this.getModel().setValue(fieldKey, member.getId());
                            this.getView().updateView(fieldKey);

                            DimMemberDto memDto = new DimMemberDto();
                            memDto.setName(member.getName());
                            memDto.setNumber(member.getNumber());
                            memDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                            this.getPageCache().put(fieldKey, JSON.toJSONString(memDto));
                        }
                    }
                }else if(QingAnalysisDSPluginConstants.isCustomItemTextField(d.getPanel()) && dsDataModel != null){ //文本字段
                    List<DimensionDto> textFields = dsDataModel.getTextFields();
                    Optional<DimensionDto> optional = textFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                    if(optional.isPresent()){
                        DimensionDto dimDto = optional.get();
                        StringBuilder sb = new StringBuilder();
                        if(CollectionUtils.isNotEmpty(dimDto.getMembers())){
                            dimDto.getMembers().forEach(mem -> buildMultiSelectF7ReturnValue(sb, mem.getName(), Integer.parseInt(mem.getScope())));
                        }
                        // The display text always ends in a comma and is trimmed when a comma
                        // exists past index 0; for example, members A and B, both scope ONLY,
                        // build "A,B," which becomes "A,B", and no members give "".
                        this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length()-1) :"");
                        this.getView().updateView(fieldKey);
                        // Restores the selection list removed when the field was cleared, but only
                        // when the saved model has members for this dimension.
                        if(CollectionUtils.isNotEmpty(dimDto.getMembers()) && StringUtils.isNotEmpty(selectStr)){
                            this.getPageCache().put(fieldKey + "_select", selectStr);
                        }
                    }
                }
            }
        }
    }

    // 拖拽
    private void setDraggable(){
        // The pools and every field accept drops: dropping on a pool moves the field to that pool,
        // and dropping on another field moves it to that field's position, as handled in
        // interChange.
        this.getControl("hidepool").setDroppable(true);
        this.getControl("textpool").setDroppable(true);
        this.getControl("valuepool").setDroppable(true);

        List<DimensionItem> allDimension = this.getAllDimension();
        allDimension.forEach(d -> {
            this.getControl(d.getFieldKey()).setDraggable(true);
            this.getControl(d.getFieldKey()).setDroppable(true);
        });
    }

    // 禁止维度池控件拖拽
    private void setDragDisable(){
        // Mirror of setDraggable, used once the record is released.
        this.getControl("hidepool").setDroppable(false);
        this.getControl("textpool").setDroppable(false);
        this.getControl("valuepool").setDroppable(false);

        List<DimensionItem> allDimension = this.getAllDimension();
        allDimension.forEach(d -> {
            this.getControl(d.getFieldKey()).setDraggable(false);
            this.getControl(d.getFieldKey()).setDroppable(false);
        });
    }

    // 动态注册数据实体
    private void registerDynamicProps(MainEntityType mainEntityType){
        // Nothing is registered while no layout is cached. Hidden fields get a reference property
        // to the dimension's member entity, and the others get simple properties.
        String allDim = getPageCache().get("all_dim");
        if(StringUtils.isEmpty(allDim)){
            return;
        }
        List<DimensionItem> dimItems = JSON.parseArray(getPageCache().get("all_dim"), DimensionItem.class);
        // initDimPool passes null and uses the live entity type; getEntityType passes its clone.
        if(mainEntityType == null){
            mainEntityType = this.getModel().getDataEntityType();
        }

        for (DimensionItem item : dimItems) {
            String fieldKey = item.getFieldKey();
            if (QingAnalysisDSPluginConstants.isCustomItemHideField(item.getPanel())) {
                String baseDataEntity = item.getMemberModel();
                QingAnalysisDSControlHelper.registerComplexProp(mainEntityType, fieldKey, baseDataEntity);
            } else {
                QingAnalysisDSControlHelper.registerSimplePropWithId(mainEntityType, fieldKey);
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned and extended with the dynamic properties, so the
        // form's data model knows the dynamic fields; a failed clone is rethrown as KDException.
        try {
            MainEntityType newEntityType = (MainEntityType)e.getOriginalEntityType().clone();
            this.registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()), new Object[0]);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies controllers for dynamic keys: value-config fields and value dimensions get
        // plain text controls, hidden dimensions get base-data controls whose F7 goes through
        // beforeF7Select, and text dimensions get click-driven text controls for the range F7.
        // Unknown keys get nothing.
        String ctrlKey = e.getKey();
        if (QingAnalysisDSPluginConstants.isCustomItemConfigField(ctrlKey)) {
            // 数值字段配置列表中的字段控制器
            TextEdit edit = QingAnalysisDSControlHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
            e.setControl(edit);
        } else if(QingAnalysisDSPluginConstants.isCustomItem(ctrlKey)){
            DimensionItem dimItem = this.findItemByKey(ctrlKey);
            if(dimItem == null){
                return;
            }
            if(QingAnalysisDSPluginConstants.isCustomItemValueField(dimItem.getPanel())) {
                // 数值维度字段控制器
                TextEdit edit = QingAnalysisDSControlHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
                e.setControl(edit);
            } else if(QingAnalysisDSPluginConstants.isCustomItemHideField(dimItem.getPanel())) {
                //隐藏维度字段控制器
                BasedataEdit edit = QingAnalysisDSControlHelper.createBaseDataCtl(ctrlKey, this.getModel(), this.getView());
                edit.addBeforeF7SelectListener(this);
                e.setControl(edit);
            } else {
                // 文本维度字段控制器
                TextEdit edit = QingAnalysisDSControlHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        if ("drop".equals(name)) {
            //拖拽事件
            String eventArgs = e.getEventArgs();
            // The drop event's first entry is the drop target, either a pool or a field key, and
            // the second is the dragged field's key.
            String[] msg = this.translateMessage(eventArgs);

            String target = msg[0];//anyid
            String source = msg[1];//dragId

            //判断拖拽的是哪个字段
            if(QingAnalysisDSPluginConstants.isCustomItem(source)){
                // A successful move rebuilds the pools, makes the new controls draggable again and
                // marks the page as changed.
                boolean changeFlag = this.interChange(target, source);
                if(changeFlag){
                    //改变控件panel
                    this.refreshDimPool();
                    //重置控件拖拽属性
                    this.setDraggable();
                    //页面状态被修改
                    this.getModel().setDataChanged(true);
                }
            }
        }
    }

    private String[] translateMessage(String text) {
        // Strips the outer brackets, splits on commas, then strips one quote from each side of
        // every part; for example, ["p","k"] becomes the two strings p and k.
        text = text.substring(1, text.length()-1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length()-1);
        }

        return msg;
    }

    /**
     * 互换控件
     * @param target 目标anyid
     * @param source 源dragId
     */
    private boolean interChange(String target, String source) {
        // indexOf and remove match items by equality, since findItemByKey returns items from a
        // fresh parse of the cache and not from this list.
        List<DimensionItem> dimItems = this.getAllDimension();

        DimensionItem dimItem = findItemByKey(source);
        if (dimItem == null) {
            return false;
        }

        String sourcePanel = dimItem.getPanel();
        // Dropping a field back onto its own pool changes nothing.
        if (StringUtils.isEmpty(sourcePanel) || StringUtils.isEmpty(target) || sourcePanel.equals(target)) {
            return false;
        }

        if("hidepool".equals(target)
                || "textpool".equals(target)
                || "valuepool".equals(target)){
            // 拖拽到维度池区域
            if(this.hasChangeError(target, dimItem.getNumber(), dimItems)) {
                return false;
            }
            // Dropping on a pool removes the item and appends it, so it appears last in its new
            // pool; the source field is cleared because its value type depends on the pool.
            dimItems.remove(dimItem);
            dimItems.add(dimItem);

            // 源控件数据需要被移除
            this.getModel().setValue(source, null);
            this.getView().updateView(source);
            // 更新源控件panel
            dimItem.setPanel(target);
        }else{
            DimensionItem targetItem = this.findItemByKey(target);
            if(targetItem == null){
                return false;
            }
            // The target index is taken before the removal. For example, with [A,B,C], dragging C
            // onto A gives index 0 and [C,A,B]; dragging A onto C gives index 2, A is removed to
            // leave [B,C], then it is inserted at 2 for [B,C,A].
            int targetIndex = dimItems.indexOf(targetItem);
            // 判断是否允许拖拽
            if(this.hasChangeError(targetItem.getPanel(), dimItem.getNumber(), dimItems)){
                return false;
            }
            //控件位置互换
            if(!dimItem.getPanel().equals(targetItem.getPanel())){
                // 源控件数据需要被移除
                this.getModel().setValue(source, null);
                this.getView().updateView(source);
            }

            dimItem.setPanel(targetItem.getPanel());

            dimItems.remove(dimItem);
            dimItems.add(targetIndex, dimItem);
        }
        this.updateAllDimCache(dimItems);
        return true;
    }

    /**
     * 是否不允许拖入目标区域
     * @param targetPanel panel
     * @param dimNumber 维度编号
     * @param dimItems 当前维度维度列表
     * @return true 是， false 否
     */
    private boolean hasChangeError(String targetPanel, String dimNumber, List<DimensionItem> dimItems){
        // 拖入文本区域时：不可拖入文本区域的维度提示拖拽失败；文本区域已有5个维度时提示超出上限
        if("textpool".equals(targetPanel)){
            // Only the text pool has limits: some dimensions may never enter it, and a drop is
            // refused when the current list already holds five text dimensions.
            if(!QingAnalysisDSPluginConstants.canMove2TextPanel(dimNumber)){
                this.getView().showTipNotification(ResManager.loadKDString("币别、线索、版本、变动类型、数据类型、度量维度不可拖拽至此区域。", "QingAnalysisDsEditPlugin_2", "epm-eb-formplugin"));
                return true;
            }

            long textPoolItemSize = dimItems.stream().filter(d -> d.getPanel().equals("textpool")).count();
            if(textPoolItemSize == 5){
                this.getView().showTipNotification(ResManager.loadKDString("文本字段支持5个维度，已超出维度数量上限。", "QingAnalysisDsEditPlugin_3", "epm-eb-formplugin"));
                return true;
            }
        }

        return false;
    }

    @Override
    public void click(EventObject evt) {
        // Handles clicks from text-dimension fields and from the config button.
        String source = ((Control)evt.getSource()).getKey();
        if (null == source) {
            return;
        }

        if(QingAnalysisDSPluginConstants.isCustomItem(source)){
            DimensionItem dimItem = findItemByKey(source);
            if(dimItem == null){
                return;
            }

            String dimNumber = dimItem.getNumber();
            Long modelId = getModelId();
            Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));

            // The model filter always applies; the account dimension is also filtered by the
            // dataset.
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("dataset", "=", dataSetId));
            }

            // The view is chosen the same way as for the hidden-field F7: a cached choice first,
            // then the dataset default.
            long viewId = getViewId(modelId, dataSetId, dimNumber);

            RangeF7Param param = new RangeF7Param();
            param.setCloseCallBack(new CloseCallBack(this, source));
            param.setqFilters(qFilters);
            param.setSign(source);

            param.setEnableView(true);
            param.setNeedPermCheck(true);
            param.setBizModelId(getBizModelId());
            param.setDatasetId(dataSetId);

            // Members chosen earlier are passed back with their scope, so the range F7 opens with
            // them preselected.
            String selectItemStr = getPageCache().get(source + "_select");
            if(StringUtils.isNotEmpty(selectItemStr)){
                List<TextEditSelectItem> selectItemList = JSON.parseArray(selectItemStr, TextEditSelectItem.class);
                List<MemberCondition> conList = selectItemList.stream().map(s -> {
                    MemberCondition memberCondition = new MemberCondition();
                    memberCondition.setNumber(s.getNumber());
                    memberCondition.setRange(s.getScope());
                    return memberCondition;
                }).collect(Collectors.toList());
                param.setCon_list(conList);
            }

            getPageCache().remove(source);
            // The close callback's action id is the field key, and the rows come back as a
            // DynamicObjectCollection in closedCallBack.
            CustomF7utils.openCustomF7Range(modelId, dimNumber, Long.valueOf(viewId), this.getView(), param);

        }else if("btn_valueconfig".equals(source)){
            // 配置字段设置界面
            openValueFieldConfigPage();
        }
    }

    private Long getDimDefaultView(long modelId, long datasetId, String dimNumber){
        // The default view comes from the dataset's view map in the model cache, and 0 is returned
        // when the dimension has no entry.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
        return viewsByDataSet.get(dimNumber) == null ? 0L : viewsByDataSet.get(dimNumber);
    }

    /**
     * 获取 维度视图id
     * @param modelId modelId
     * @param dataSetId dataSetId
     * @param dimNumber dimNumber
     * @return视图id
     */
    private Long getViewId(Long modelId, Long dataSetId, String dimNumber){
        Long viewId;
        // A view id cached for the dimension in "dimension_view" is used first; otherwise the
        // dataset default applies, which may be 0.
        String dimViewStr = getPageCache().get("dimension_view");
        if(StringUtils.isNotEmpty(dimViewStr)){
            JSONObject dimView = JSON.parseObject(dimViewStr);
            if(dimView.getLong(dimNumber) == null){
                viewId = getDimDefaultView(modelId, dataSetId, dimNumber);
            }else{
                viewId = dimView.getLong(dimNumber);
            }
        }else{
            viewId = getDimDefaultView(modelId, dataSetId, dimNumber);
        }
        return viewId;
    }

    private void updateDimensionView(String dimNumber, Long viewId){
        String dimViewStr = getPageCache().get("dimension_view");
        JSONObject dimensionViews;
        if(StringUtils.isNotEmpty(dimViewStr)){
            dimensionViews = JSON.parseObject(dimViewStr);
        }else{
            dimensionViews = new JSONObject();
        }
        // An empty view id leaves any earlier entry in place and only re-serializes the map.
        if(IDUtils.isNotEmptyLong(viewId)){
            dimensionViews.put(dimNumber, viewId);
        }
        getPageCache().put("dimension_view", JSON.toJSONString(dimensionViews));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // Three kinds of result: range rows for text fields, one selected member for hidden
        // fields, and a map from the value config page.
        if(QingAnalysisDSPluginConstants.isCustomItem(actionId)){
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            if(closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection){
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                if(rows != null){
                    StringBuilder sb = new StringBuilder();
                    List<TextEditSelectItem> list = new ArrayList<>();
                    String dimNumber = "";

                    // Each row adds one "_select" entry and one display piece. The dimension
                    // number is the part of "longnumber" before the first "!", taken from the last
                    // row.
                    for (DynamicObject row : rows) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setId(row.getString("memberid"));
                        item.setScope(row.getString("scope"));
                        item.setNumber(row.getString("number"));
                        item.setName(row.getString("name"));
                        item.setPid(row.getString("pid"));

                        buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));

                        dimNumber = row.getString("longnumber").split("!")[0];
                        list.add(item);
                    }

                    // The view id is read from the cache under the action id plus "viewId" and
                    // stored only when it is not empty.
                    Long viewId = IDUtils.toLong(this.getPageCache().get(actionId + "viewId"));
                    this.updateDimensionView(dimNumber, viewId);

                    // The value is set before the selection is cached, because a text-field change
                    // removes "_select" in propertyChanged; the reverse order would discard the
                    // new list.
                    this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length()-1) :"");
                    this.getPageCache().put(actionId+"_select", JSON.toJSONString(list));
                }
            }else if(closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection){
                ListSelectedRowCollection members = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                // Only a single-member result is used; the primary key becomes the field value,
                // and propertyChanged then caches the member's JSON.
                if(members.size() == 1){
                    for(ListSelectedRow member : members){
                        String dimNumber = member.getDataMap().get("longnumber").toString().split("!")[0];
                        Long viewId = IDUtils.toLong(member.getDataMap().get("viewid"));
                        this.updateDimensionView(dimNumber, viewId);

                        this.getModel().setValue(actionId, member.getPrimaryKeyValue());
                    }
                }
            }
        }else if("configCloseCallback".equals(actionId)
                && closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
            // The config page's JSON replaces the cached config, and the config pool is rebuilt
            // from it.
            this.getPageCache().put("config_data", returnData.get("config_data"));
            this.refreshConfigPool();
        }
    }

    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        // Adds "name," for scope ONLY, otherwise the name, a localized connector, the range name
        // and a comma; the caller trims the last comma.
        if(RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name)
                    .append(ResManager.loadKDString("的", "BgTemplatePartitionSettingPlugin_9", "epm-eb-formplugin"))
                    .append(RangeEnum.getRangeByVal(val).getName())
                    .append(',');
        }
    }

    //刷新配置字段界面
    private void refreshConfigPool() {
        // Nothing is drawn while no config is cached. A new panel is built from the config list
        // and then replaces the old one.
        String configData = this.getPageCache().get("config_data");
        if(StringUtils.isEmpty(configData)){
            return;
        }

        MainEntityType mainEntityType = this.getModel().getDataEntityType();

        FlexPanelAp flexPanelAp = QingAnalysisDSControlHelper.createFlexPanel("valueconfigpool");
        List<ValueFieldConfigDto> dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);

        dtoList.forEach(dto -> {
            // Each config's text joins its dimensions with commas and the member names within one
            // dimension with no separator; for example, dimensions holding [M1,M2] and [N1] give
            // "M1M2,N1".
            String configStr = dto.getDims().stream()
                    .map(dimDto -> dimDto.getMembers().stream().map(DimMemberDto::getName).collect(Collectors.joining("")))
                    .collect(Collectors.joining(","));

            String fieldKey = dto.getKey();
            FieldAp fieldAp = QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey, dto.getName(), true, false);
            fieldAp.setWidth(new LocaleString("250px"));
            fieldAp.setFieldTextAlign("left");

            // The property is registered on the live entity type before the value is set, so the
            // new key exists in the model.
            QingAnalysisDSControlHelper.registerSimpleProp(mainEntityType, fieldKey);
            this.getModel().setValue(fieldKey, configStr);
            this.getView().updateView(fieldKey);
        });

        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "valueconfigpool", flexPanelAp.createControl());
    }

    public boolean triggerPropChange() {
        return true;
    }

    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    public String getBizModelKey() {
        return "dataset";
    }
}
