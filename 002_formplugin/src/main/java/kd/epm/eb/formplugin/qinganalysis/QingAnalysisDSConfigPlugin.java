/*
 * Drives a dialog whose entry grid "configentry" gives each row a name and one member per
 * dimension. The grid mirrors a JSON list of ValueFieldConfigDto kept in the page cache under
 * "config_data". initialize copies the caller's parameters into the page cache, then getEntityType
 * and afterCreateNewData build the entry's properties and columns from the "valuePoolField"
 * dimension list, and initEntryValue fills the rows from the cached list. Every edit, added,
 * deleted or moved row reads the cached list, changes it and writes it back, so grid row i must
 * always match list element i. OK validates the rows and returns them to the parent, export writes
 * them to Excel, and import merges or replaces the list before the grid is rebuilt.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 数值字段维度成员
 */
public class QingAnalysisDSConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Copies the caller's parameters into the page cache only while "valuePoolField" is still
     * absent, so later requests on the same page keep the cached values. If the dimension list is
     * blank, the user is told to reopen, and "valuePoolField" stays unset so the copy is tried
     * again next time.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registers the entry as a custom control so that onGetControl is asked for it and can
        // rebuild its columns.
        this.getView().addCustomControls(new String[]{"configentry"});
        IPageCache pageCache = this.getPageCache();
        if (pageCache.get("valuePoolField") == null) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // A missing parameter is stored as null rather than as the text that String.valueOf
            // would give for null.
            pageCache.put("model", params.get("model") == null ? null : String.valueOf(params.get("model")));
            pageCache.put("bizmodel", params.get("bizmodel") == null ? null : String.valueOf(params.get("bizmodel")));
            pageCache.put("dataset", params.get("dataset") == null ? null : String.valueOf(params.get("dataset")));
            pageCache.put("config_data", params.get("config_data") == null ? null : String.valueOf(params.get("config_data")));
            String valueFields = params.get("valuePoolField") == null ? null : String.valueOf(params.get("valuePoolField"));
            if (StringUtils.isBlank(valueFields)) {
                this.getView().showTipNotification(ResManager.loadKDString("请关闭重新进入配置页面。",
                        "QingAnalysisDsConfigPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            pageCache.put("valuePoolField", valueFields);
        }
    }

    /**
     * The generated layout is pushed to the view before initEntryValue writes rows into it. When
     * there are no dimensions, neither step runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        EntryAp entryAp = createDynamicEntryAp();
        if (entryAp != null) {
            QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "configentry", entryAp.createControl());
            initEntryValue();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_import", "btn_export", "btn_ok");
    }

    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }

    /**
     * Starts from a filter on the current model and narrows it by the kind of dimension behind the
     * edited field: user-defined dimensions by dimension id, Account by the cached dataset, and
     * Metric by three numeric data types. Fields that are not dimension items keep an empty
     * dimension number.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 公共属性
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String propName = e.getProperty().getName();
        // 如果是自定义的项目, 则在内部维度
        String dimNumber = "";
        if (QingAnalysisDSPluginConstants.isCustomItem(propName)) {
            DimensionItem dimItem = findItemByKey(propName);
            if (dimItem != null) {
                dimNumber = dimItem.getNumber();
                //   用户自定义维度
                if (QingAnalysisDSPluginConstants.isUserDefineDimension(dimNumber)) {
                    qFilter.and(new QFilter("dimension", "=", dimItem.getId()));

                } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    qFilter.and(new QFilter("dataset", "=", IDUtils.toLong(this.getPageCache().get("dataset"))));

                } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    qFilter.and(new QFilter("datatype", "in",
                            Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
                }
            }
        }

        long bizModelId = IDUtils.toLong(this.getPageCache().get("bizmodel"));
        long datasetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        Long modelId = this.getModelId();
        // Opens a single-select member picker that also carries the cached business model and
        // dataset ids.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(datasetId);
        f7Param.addCustomFilter(qFilter);
        NewF7Utils.openF7(e, f7Param);

    }

    /**
     * Maps a control key to its dimension number through the cached dimension list, or returns an
     * empty string when no item has that field key.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        DimensionItem dimItem = findItemByKey(controlKey);
        if (dimItem != null) {
            return dimItem.getNumber();
        }
        return "";
    }

    /**
     * Keeps the cached DTO list in step with grid edits. Only the first entry of the change set is
     * read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (QingAnalysisDSPluginConstants.isCustomItem(key)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal == null) {
                return;
            }
            // The selected member's own dimension number is used to find the matching DimensionDto
            // in the row's DTO. If the DTO has no dimension with that number, no member is
            // recorded for it here.
            String dimNumber = newVal.getDynamicObject("dimension").getString("number");
            String memName = newVal.getString("name");
            String memNumber = newVal.getString("number");
            boolean updateFlag = false;
            List<ValueFieldConfigDto> configDataList = getConfigData();
            // Relies on row index and list index matching. For example, an edit on grid row 2
            // updates the third cached DTO.
            ValueFieldConfigDto configDto = configDataList.get(rowIndex);
            if (CollectionUtils.isNotEmpty(configDto.getDims())) {
                Optional<DimensionDto> optional = configDto.getDims()
                        .stream()
                        .filter(d -> d.getDimNumber().equals(dimNumber))
                        .findFirst();
                if (optional.isPresent()) {
                    DimensionDto dimDto = optional.get();
                    DimMemberDto memDto = new DimMemberDto();
                    memDto.setName(memName);
                    memDto.setNumber(memNumber);
                    memDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                    // Each dimension holds exactly one member, with scope ONLY, which replaces any
                    // earlier choice.
                    dimDto.setMembers(Collections.singletonList(memDto));
                    updateFlag = true;
                }
            }
            // 如果名字为空, 则默认使用改成员作为配置的名字
            if (StringUtils.isBlank(configDto.getName())) {
                this.getModel().setValue("config_name", memName, rowIndex);
                configDto.setName(memName);
                updateFlag = true;
            }
            // The cache is rewritten only when the member or the default name actually changed.
            if (updateFlag) {
                updateConfigData(configDataList);
            }
        } else if ("config_name".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            List<ValueFieldConfigDto> configDataList = getConfigData();
            ValueFieldConfigDto configDto = configDataList.get(rowIndex);
            // Clearing the name stores null in the DTO.
            configDto.setName(changeData.getNewValue() == null ? null : changeData.getNewValue().toString());
            updateConfigData(configDataList);
        }
    }

    /**
     * Parses the cached JSON on every call, so each caller gets a new list.
     */
    private List<DimensionItem> getAllDimension() {
        String valueFields = this.getPageCache().get("valuePoolField");
        return JSON.parseArray(valueFields, DimensionItem.class);
    }


    /**
     * Scans the dimension list in order and returns the first item whose field key equals the key,
     * or null.
     */
    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = getAllDimension();
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    /**
     * Adds the entry's runtime properties: a text property each for key and name, and one base
     * data property per dimension that points at that item's member entity. Does nothing when no
     * dimensions are cached.
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
        List<DimensionItem> dimItems = getAllDimension();
        if (CollectionUtils.isEmpty(dimItems)) {
            return;
        }
        if (mainEntityType == null) {
            mainEntityType = this.getModel().getDataEntityType();
        }

        EntryType entryType = (EntryType) mainEntityType.getAllEntities().get("configentry");
        entryType.createPropIndexs();
        // Marks the entry as ignored for the database, so its rows exist only in the form model.
        entryType.setDbIgnore(true);

        QingAnalysisDSControlHelper.registerSimpleProp(entryType, "config_key");
        QingAnalysisDSControlHelper.registerSimpleProp(entryType, "config_name");
        for (DimensionItem item : dimItems) {
            String fieldKey = item.getFieldKey();
            String baseDataEntity = item.getMemberModel();
            QingAnalysisDSControlHelper.registerComplexProp(entryType, fieldKey, baseDataEntity);
        }


    }

    /**
     * Builds the grid layout: a name text column, then one base data column per dimension in list
     * order. config_key has a property and a control but no layout column here. Returns null when
     * there are no dimensions.
     */
    private EntryAp createDynamicEntryAp() {
        List<DimensionItem> dimItems = getAllDimension();
        if (CollectionUtils.isEmpty(dimItems)) {
            return null;
        }
        EntryAp entryAp = QingAnalysisDSControlHelper.createEntry("configentry");
        // 配置名称
        String nameStr = ResManager.loadKDString("名称", "QingAnalysisDsConfigPlugin_10",
                "epm-eb-formplugin", new Object[0]);
        QingAnalysisDSControlHelper.createEntryTextFieldAp(entryAp, "config_name", nameStr);
        dimItems.forEach((DimensionItem item) -> {
            QingAnalysisDSControlHelper.createEntryBaseDataFieldAp(entryAp, item.getFieldKey(), item.getName());
        });
        return entryAp;
    }

    /**
     * Adds the dynamic properties to a clone of the original entity type so the shared original is
     * left unchanged. A failed clone is rethrown as a KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    /**
     * Supplies runtime controls for the text fields, each dimension field and the entry grid
     * itself.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {

        String ctrlKey = e.getKey();
        if ("config_name".equals(ctrlKey) || "config_key".equals(ctrlKey)) {
            TextEdit edit = QingAnalysisDSControlHelper.createEntryTextCtl(ctrlKey, "configentry", this.getModel(), this.getView());
            e.setControl(edit);
        } else if (QingAnalysisDSPluginConstants.isCustomItem(ctrlKey)) {
            DimensionItem dimItem = findItemByKey(ctrlKey);
            if (dimItem != null) {
                BasedataEdit edit = QingAnalysisDSControlHelper.createEntryBaseDataCtl(dimItem.getFieldKey(), "configentry", this.getModel(), this.getView());
                // The picker listener and single selection are attached only when a single
                // dimension field's control is requested.
                edit.addBeforeF7SelectListener(this);
                edit.setF7MultipleSelect(false);
                e.setControl(edit);
            }
        } else if ("configentry".equals(ctrlKey)) {
            EntryGrid entryGrid = (EntryGrid) e.getControl();
            if (entryGrid == null) {
                return;
            }
            // Clears the grid's column controls and rebuilds them in a fixed order: key, name,
            // then each dimension in cached order.
            entryGrid.getItems().clear();
            TextEdit keyEdit = QingAnalysisDSControlHelper.createEntryTextCtl("config_key", "configentry", this.getModel(), this.getView());
            entryGrid.getItems().add(keyEdit);
            TextEdit nameEdit = QingAnalysisDSControlHelper.createEntryTextCtl("config_name", "configentry", this.getModel(), this.getView());
            entryGrid.getItems().add(nameEdit);
            List<DimensionItem> allDimension = getAllDimension();
            if (CollectionUtils.isNotEmpty(allDimension)) {
                allDimension.forEach((DimensionItem dimItem) -> {
                    BasedataEdit basedataEdit = QingAnalysisDSControlHelper.createEntryBaseDataCtl(dimItem.getFieldKey(), "configentry", this.getModel(), this.getView());
                    entryGrid.getItems().add(basedataEdit);
                });
            }

        }
    }

    /**
     * Rebuilds all rows from the cached list. With an empty cache it creates one row, stores an
     * empty list, and lets addDtoRow append one DTO with a new key, so one row matches one DTO.
     * With three cached DTOs it creates three rows.
     */
    private void initEntryValue() {
        IDataModel dataModel = this.getControl("configentry").getModel();
        dataModel.deleteEntryData("configentry");
        List<ValueFieldConfigDto> dtoList = getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            dataModel.batchCreateNewEntryRow("configentry", 1);
            updateConfigData(dtoList);
            addDtoRow();
        } else {
            dataModel.batchCreateNewEntryRow("configentry", dtoList.size());
            updateConfigData(dtoList);
        }
        this.getControl("configentry").getModel();
        // Writes the DTO values into the rows that were just created.
        setDtoValueToModel();
    }

    /**
     * Writes each DTO into its row: the key always, and the name and members only when the DTO has
     * dimensions. A member is found in the model cache by dimension number and first member
     * number, and its id is set on the field mapped to that dimension. Dimensions with no members,
     * or numbers the cache cannot resolve, leave the field unchanged.
     */
    private void setDtoValueToModel() {
        List<ValueFieldConfigDto> dtoList = getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }
        IDataModel dataModel = this.getControl("configentry").getModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<DimensionItem> allDimension = getAllDimension();
        // Collectors.toMap throws IllegalStateException if two dimension items share a number.
        Map<String, DimensionItem> dimFieldMap = allDimension.stream().collect(Collectors.toMap(DimensionItem::getNumber, v -> v));
        for (int i = 0; i < dtoList.size(); i++) {
            ValueFieldConfigDto configDto = dtoList.get(i);
            dataModel.setValue("config_key", configDto.getKey(), i);
            if (configDto.getDims() != null) {
                String name = configDto.getName();
                dataModel.setValue("config_name", name, i);
                for (DimensionDto dim : configDto.getDims()) {
                    String dimNumber = dim.getDimNumber();
                    List<DimMemberDto> members = dim.getMembers();
                    if (CollectionUtils.isEmpty(members)) {
                        continue;
                    }
                    DimensionItem dimItem = dimFieldMap.get(dimNumber);
                    if (dimItem != null) {
                        Member member = modelCache.getMember(dimNumber, members.get(0).getNumber());
                        if (member != null) {
                            dataModel.setValue(dimItem.getFieldKey(), member.getId(), i);
                        }
                    }
                }
            }

        }

        updateConfigData(dtoList);
    }

    /**
     * Returns a mutable list on every call, empty when the cache is blank or holds no items.
     * Changes persist only after updateConfigData writes the list back.
     */
    private List<ValueFieldConfigDto> getConfigData() {
        String configData = this.getPageCache().get("config_data");
        if (StringUtils.isBlank(configData)) {
            return new ArrayList<>(16);
        }
        List<ValueFieldConfigDto> dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        if (CollectionUtils.isEmpty(dtoList)) {
            return new ArrayList<>(16);
        }
        return dtoList;
    }

    private void updateConfigData(List<ValueFieldConfigDto> dtoList) {
        this.getPageCache().put("config_data", JSON.toJSONString(dtoList));
    }

    /**
     * Sends each button to its action. Keys it does not know, and a null key, are ignored.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case "btn_ok": {
                saveConfig();
                break;
            }
            case "btn_import": {
                openImportPage();
                break;
            }
            case "btn_export": {
                exportConfig();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Appends a DTO with a newly created key to match a newly added grid row.
     */
    private void addDtoRow() {
        // 如果是导入时, 直接返回
        String importType = this.getPageCache().get("importtype");
        if (StringUtils.isNotBlank(importType)) {
            return;
        }
        List<ValueFieldConfigDto> dtoList = getConfigData();
        ValueFieldConfigDto dto = new ValueFieldConfigDto();
        dto.setKey(QingAnalysisDSPluginConstants.createDtoKey());
        dtoList.add(dto);
        updateConfigData(dtoList);
    }

    /**
     * Collects all DTOs to delete by their indexes before removing any. Removing one by one would
     * shift later indexes; for example, deleting rows 1 and 3 of five would remove the wrong
     * second element.
     */
    private void delDtoRow(int[] delRows) {
        List<ValueFieldConfigDto> dtoList = getConfigData();
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }
        List<ValueFieldConfigDto> removeList = new ArrayList<>(16);
        for (int i : delRows) {
            removeList.add(dtoList.get(i));
        }
        if (CollectionUtils.isNotEmpty(removeList)) {
            dtoList.removeAll(removeList);
            updateConfigData(dtoList);
        }
    }

    /**
     * Moves each DTO one place up, in the order the indexes are given. For example, indexes [1,2]
     * move element 1 to 0 and then element 2 to 1, which keeps the list aligned with the grid.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        int[] rowIndexs = e.getRowIndexs();
        for (int rowIndex : rowIndexs) {
            List<ValueFieldConfigDto> dtoList = getConfigData();
            ValueFieldConfigDto configDto = dtoList.remove(rowIndex);
            dtoList.add(rowIndex - 1, configDto);
            updateConfigData(dtoList);
        }
    }

    /**
     * Walks the indexes from last to first so that a lower moved row does not take the place of a
     * row not yet moved. For example, [1,2] in four rows moves 2 to 3 and then 1 to 2.
     */
    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        int[] rowIndexs = e.getRowIndexs();
        for (int i = rowIndexs.length - 1; i >= 0; i--) {
            int rowIndex = rowIndexs[i];
            List<ValueFieldConfigDto> dtoList = getConfigData();
            ValueFieldConfigDto configDto = dtoList.remove(rowIndex);
            dtoList.add(rowIndex + 1, configDto);
            updateConfigData(dtoList);
        }
    }

    /**
     * Returns the validated list to the parent as JSON under "config_data" and closes. A null list
     * means a message was already shown and the dialog stays open.
     */
    private void saveConfig() {
        List<ValueFieldConfigDto> dtoList = getValueFieldConfigDtoList();
        if (dtoList == null) return;
        Map<String, String> returnData = new HashMap<>(16);
        returnData.put("config_data", JSON.toJSONString(dtoList));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * First pushes the cached DTOs into the grid, then builds a new list from the grid rows
     * themselves. It returns null after showing the first problem: no rows, an empty dimension
     * field, a blank name, or a duplicate member combination.
     */
    private List<ValueFieldConfigDto> getValueFieldConfigDtoList() {
        setDtoValueToModel();
        List<ValueFieldConfigDto> dtoList = new ArrayList<>(16);
        Map<String, Integer> configMemberMap = new HashMap<>(16);
        // 验证完整性
        DynamicObjectCollection rows = this.getModel().getEntryEntity("configentry");
        if (CollectionUtils.isEmpty(rows)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据为空，请先进行配置。",
                    "QingAnalysisDsConfigImportPlugin_16", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            DynamicObject dyObject = rows.get(rowIndex);
            ValueFieldConfigDto configDto = new ValueFieldConfigDto();
            DataEntityPropertyCollection properties = dyObject.getDataEntityType().getProperties();
            // Goes over every entry property, so each dimension field must hold a member.
            for (IDataEntityProperty prop : properties) {
                String propName = prop.getName();
                if (QingAnalysisDSPluginConstants.isCustomItem(propName)) {
                    DimensionDto dimensionDto = buildDimDto(propName, dyObject);
                    if (dimensionDto == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择维度成员或删除空行。",
                                        "QingAnalysisDsConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
                        return null;
                    }
                    configDto.addDim(dimensionDto);
                } else if ("config_name".equals(propName)) {
                    String name = dyObject.getString(propName);
                    if (StringUtils.isBlank(name)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请填写名称或删除空行。",
                                        "QingAnalysisDsConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
                        return null;
                    }
                    configDto.setName(name);
                } else if ("config_key".equals(propName)) {
                    configDto.setKey(dyObject.getString(propName));
                }
            }
            // 验证维度成员组合是否重复
            String configMember = configDto.getDims()
                    .stream().map(dim -> dim.getMembers().get(0).getNumber())
                    .collect(Collectors.joining(","));

            if (configMemberMap.containsKey(configMember)) {
                Integer repeatRowIndex = configMemberMap.get(configMember);
                this.getView().showTipNotification(
                        ResManager.loadResFormat("第%1行与第%2行维度成员组合重复。",
                                "QingAnalysisDsConfigPlugin_5", "epm-eb-formplugin", repeatRowIndex + 1, rowIndex + 1));
                return null;
            }
            configMemberMap.put(configMember, rowIndex);
            dtoList.add(configDto);
        }
        return dtoList;
    }

    /**
     * Turns the member in a dimension field into a DimensionDto with one member of scope ONLY.
     * Returns null when the field is empty.
     */
    private DimensionDto buildDimDto(String propName, DynamicObject dyObject) {
        DimensionDto dimensionDto = null;
        DynamicObject dimObject = dyObject.getDynamicObject(propName);
        if (dimObject != null) {
            dimensionDto = new DimensionDto();
            // 维度
            dimensionDto.setDimNumber(dimObject.getDynamicObject("dimension").getString("number"));
            // 成员
            DimMemberDto memberDto = new DimMemberDto();
            memberDto.setName(dimObject.getString("name"));
            memberDto.setNumber(dimObject.getString("number"));
            memberDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
            dimensionDto.setMembers(Collections.singletonList(memberDto));
        }
        return dimensionDto;
    }

    /**
     * 导出配置
     */
    private void exportConfig() {
        // Uses the same validation as OK, so invalid or empty rows stop the export without writing
        // a file.
        List<ValueFieldConfigDto> dtoList = getValueFieldConfigDtoList();
        if(dtoList ==  null || dtoList.isEmpty()) {
            return;
        }
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("qinganalysis/valueFieldConfig.xlsx");
        excelWriter.setStarPosition(0, 0);
        List<DimensionItem> allDimension = getAllDimension();
        // One name column plus a code column and a name column per dimension. For example, three
        // dimensions give seven columns.
        int colSize = allDimension.size() * 2 + 1;
        // 写入表头
        List<String> newHeadLine = new ArrayList<>(colSize);
        newHeadLine.add(ResManager.loadKDString("名称",
                "QingAnalysisDsConfigPlugin_7", "epm-eb-formplugin", new Object[0]));
        allDimension.forEach(dimItem -> {
            newHeadLine.add(ResManager.loadResFormat("%1维度成员编码",
                    "QingAnalysisDsConfigPlugin_8", "epm-eb-formplugin", dimItem.getName()));
            newHeadLine.add(ResManager.loadResFormat("%1维度成员名称",
                    "QingAnalysisDsConfigPlugin_9", "epm-eb-formplugin", dimItem.getName()));
        });
        excelWriter.createRow(newHeadLine);

        // 导出数据
        dtoList.forEach(dto -> {
            List<String> dataLine = new ArrayList<>(colSize);
            dataLine.add(dto.getName());
            // Data columns follow each DTO's dimension order, which comes from the entry's
            // property order.
            dto.getDims().forEach(dimDto -> {
                dataLine.add(dimDto.getMembers().get(0).getNumber());
                dataLine.add(dimDto.getMembers().get(0).getName());
            });
            excelWriter.createRow(dataLine);
        });

        String fileName = ResManager.loadResFormat("数值字段维度成员_%1.xlsx",
                "QingAnalysisDsConfigPlugin_6", "epm-eb-formplugin",
                DateFormatUtils.format(new Date(), "yyyyMMdd"));
        // The generated file is registered for temporary-file checking before the client is told
        // to download it.
        String url = excelWriter.getDownloadUrl(fileName);
        ImportAndExportUtil.addTempFileCheck(url, "epm_model", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * 打开导入页面
     */
    private void openImportPage() {
        // Opens the import form as a modal dialog. It receives the same context and the current
        // cached list, and its result comes back through closedCallBack under
        // "importCloseCallback".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qinganalysisds_confim");
        CloseCallBack closeCallBack = new CloseCallBack(this, "importCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("bizmodel", this.getPageCache().get("bizmodel"));
        showParameter.setCustomParam("dataset", this.getPageCache().get("dataset"));
        showParameter.setCustomParam("valuePoolField", this.getPageCache().get("valuePoolField"));
        showParameter.setCustomParam("config_data", this.getPageCache().get("config_data"));
        this.getView().showForm(showParameter);
    }

    /**
     * Keeps the list aligned with the grid by adding a DTO for the new row.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        addDtoRow();
    }

    /**
     * Removes the DTOs of the deleted grid rows by their indexes.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        delDtoRow(e.getRowIndexs());
    }

    /**
     * Applies the import result: import type "2" replaces the cached list, and any other type
     * appends the imported DTOs. Empty or missing data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("importCloseCallback".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            JSONObject jsonObject = JSON.parseObject(returnData.toString());
            String importType = jsonObject.getString("importtype");
            String importData = jsonObject.getString("config_data");
            if (StringUtils.isBlank(importData)) {
                return;
            }
            List<ValueFieldConfigDto> dtoList = JSON.parseArray(importData, ValueFieldConfigDto.class);
            if (CollectionUtils.isEmpty(dtoList)) {
                return;
            }
            // The flag stays set while initEntryValue rebuilds the rows, so addDtoRow appends
            // nothing. It is removed afterwards.
            this.getPageCache().put("importtype", importType);
            if ("2".equals(importType)) {
                updateConfigData(dtoList);

            } else {
                List<ValueFieldConfigDto> configData = getConfigData();
                configData.addAll(dtoList);
                updateConfigData(configData);
            }
            // 刷新模型数据
            initEntryValue();
            this.getPageCache().remove("importtype");
        }
    }
}
