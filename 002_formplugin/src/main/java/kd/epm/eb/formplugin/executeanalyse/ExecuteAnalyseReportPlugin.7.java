package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    private DynamicKeyMapping dynamicKeyMapping = null;

    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    /*构建表格列*/
    private void initEntityItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        EntryGrid grid = (EntryGrid) this.getControl("entryentity1");
        /* 文本字段 已经构建，则直接初始化 */
        if (controlKey.endsWith("_text")) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            return;
        }

        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        // 控件名 -> 维度/科目/组
        Map<String, String> colKeys = dynamicKeyMapping.getEntryKeyMapping();
        // The key must have been cached when the entry columns were registered. A key that is
        // missing from the mapping is treated as a failed initialisation.
        String dimNumber = colKeys.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("单据体列初始化失败", "ExecuteAnalyseReportPlugin_16", "epm-eb-formplugin", new Object[0]));
        }

        SchemeDimension schemeDimension = this.getSchemeDimensionFromParam(null);
        // Row dimension cells show member text, and rate columns show text. Every other column is
        // numeric.
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber)) {
            ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
        } else {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(dimNumber);
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    || (preColType == null && ExecuteAnalyseUtil.getInstance().isRateFormula(dimNumber, getSchemeColSettingMap()))) {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.TextField);
            } else {
                ApplyTemplateUtils.initControl(e, controlKey, "entryentity1", grid, FieldTypeEnum.NumberField);
            }
        }
    }

    private void initPanelControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            Container entryGrid = (Container) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            //创建面板
            if (entryGrid.getItems().isEmpty()) {
                FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dynamicKeyMapping, this.getSchemeDimension());
                List<Control> fieldEdits = ((Container)flexPanelAp.buildRuntimeControl()).getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToContainer(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    private void initPanelItemControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        Container container = (Container) this.getControl("querypanel");
        IFormView view = (IFormView) e.getSource();
        FormShowParameter formShowParameter = view.getFormShowParameter();

        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping(formShowParameter);
        // 控件名 -> 维度/科目/组
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        String dimNumber = queryParam.get(controlKey);
        if (StringUtils.isEmpty(dimNumber)) {
            throw new KDBizException(ResManager.loadKDString("查询面板初始化失败", "ExecuteAnalyseReportPlugin_17", "epm-eb-formplugin", new Object[0]));
        }

        SchemeDimension schemeDimension = this.getSchemeDimensionFromParam(formShowParameter);

        // Row and column dimensions become multi-select editors, and page dimensions become
        // single-select editors. A key that belongs to none of them is rejected.
        if (containDimension(schemeDimension.getRowDimensions(), dimNumber) ||
                containDimension(schemeDimension.getColDimensions(), dimNumber)) {
            this.initContainerPanel(e, controlKey, container, FieldTypeEnum.MulBaseDataField);

        } else if (containDimension(schemeDimension.getPageDimensions(), dimNumber)) {
            this.initContainerPanel(e, controlKey, container, FieldTypeEnum.BaseDataField);

        } else {
            throw new KDBizException(ResManager.loadKDString("未知的控件类型", "ExecuteAnalyseReportPlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * An exact, case-sensitive number match is used. An empty list returns false, and dimNumber
     * must not be null.
     */
    private boolean containDimension(List<Dimension> dimensions, String dimNumber) {
        boolean isContain = false;
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimNumber.equals(number)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    private void initContainerPanel(OnGetControlArgs e, String controlKey, Container container, FieldTypeEnum fieldType) {
        if (FieldTypeEnum.MulBaseDataField == fieldType) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        } else {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(controlKey);
            bsEdit.setModel(container.getModel());
            bsEdit.setView(container.getView());
            bsEdit.setFieldKey(controlKey);
            bsEdit.setDisplayProp("name");
            container.getItems().add(bsEdit);
            e.setControl(bsEdit);
        }
    }

    private void initEntityControl(OnGetControlArgs e) {
        Control entryControl = e.getControl();
        if (entryControl != null) {
            EntryGrid entryGrid = (EntryGrid) entryControl;
            DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
            // 设置分页大小
            entryGrid.setPageRow(10000);
            //创建表格列
            if (entryGrid.getItems().isEmpty()) {
                EntryAp entryAp = this.getEntryAp(dynamicKeyMapping, this.getSchemeDimension(), this.getSchemeColSettings(null));
                List<Control> fieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();
                ExecuteAnalyseUtil.getInstance().addThisViewToEntryGrid(entryGrid, fieldEdits, this.getView());
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType originalType = e.getOriginalEntityType();
        MainEntityType entityType;
        try {
            // The original type is shared metadata, so dynamic properties are added to a clone.
            // Mutating the original would leak columns into every other form that uses it.
            entityType = (MainEntityType) originalType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        registerDynamicProps(entityType);
        e.setNewEntityType(entityType);
    }

    private void registerDynamicProps(MainEntityType entityType) {
        this.registerContainerDynamicProps(entityType);
        this.registerEntryDynamicProps(entityType);
    }

    private void registerContainerDynamicProps(MainEntityType entityType) {
        SchemeDimension schemeDimension = this.getSchemeDimension();
        DynamicKeyMapping dynamicKeyMapping = new DynamicKeyMapping();
        // A fresh mapping is filled as a side effect of building the panel layout. Its panel keys
        // decide which dimensions get a property, because dimensions whose number maps to no key
        // are skipped.
        FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance()
                .getFlexPanelAp(dynamicKeyMapping, this.getSchemeDimension());
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

        this.registerDimDynamicProps(schemeDimension.getColDimensions(), entityType, queryParam, FieldTypeEnum.MulBaseDataField);
        this.registerDimDynamicProps(schemeDimension.getRowDimensions(), entityType, queryParam, FieldTypeEnum.MulBaseDataField);
        // Row and column dimensions allow multi-select filters, while page dimensions take a
        // single value. initPanelItemControl must pick the same edit type for the same key, or the
        // control will not match its property.
        this.registerDimDynamicProps(schemeDimension.getPageDimensions(), entityType, queryParam, FieldTypeEnum.BaseDataField);
        this.getView().updateControlMetadata("querypanel", flexPanelAp.createControl());
    }

    /**
     * 注册维度属性
     */
    private void registerDimDynamicProps(List<Dimension> dimensions, MainEntityType entityType,
                                         Map<String, String> queryParam, FieldTypeEnum type) {
        for (Dimension dimension : dimensions) {
            String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(dimension.getNumber(), queryParam);
            if (controlKey == null) {
                continue;
            }
            if (FieldTypeEnum.BaseDataField == type) {
                BasedataProp baseDataProp = ApplyTemplateUtils.createBaseDataProp(controlKey, dimension.getMemberModel());
                entityType.addProperty(baseDataProp);
                // 注册关联属性refId
                entityType.addProperty((LongProp) baseDataProp.getRefIdProp());
            } else {
                addMultiBaseDataF7ToMainEntity((Container) this.getControl("querypanel"), entityType, controlKey, dimension.getMemberModel());
            }
        }
    }

    public static void addMultiBaseDataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key, String baseDataEntity) {
        DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(baseDataEntity);
        DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());
        // When the base data type has a blank alias, the multi-select type is marked as ignored by
        // the database and given an empty route key.
        multiSelcType.setDbIgnore(kd.bos.dataentity.utils.StringUtils.isBlank(originalType.getAlias()));
        multiSelcType.setDBRouteKey(kd.bos.dataentity.utils.StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(baseDataEntity);
        DataEntityUtils.registerProperties(multiSelcType, baseDataEntity);
        MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(baseDataEntity);
        basedataProp.setDisplayProp("name");
        // The target entity, and its parent if it has one, are passed to makeUnmodifiable before
        // the property is added.
        DataEntityUtils.makeUnmodifiable(targetEntity);
        if (targetEntity.getParent() != null) {
            DataEntityUtils.makeUnmodifiable(targetEntity.getParent());
        }

        // The property is added before invalid items are removed. When the container is not an
        // entry grid, it is added to the main entity a second time below.
        targetEntity.addProperty(basedataProp);
        DataEntityUtils.removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
        // For an entry grid, the property goes into the entry's item type, found by the grid key.
        // That key must name an EntryProp on the target entity, or the cast or lookup fails.
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(basedataProp);
        } else {
            targetEntity.addProperty(basedataProp);
        }

    }

    /**
     * 注册单据列（维度列、科目列）
     */
    private void registerEntryDynamicProps(MainEntityType newMainType) {
        // Entry columns are built on this cloned entity type, so the property index must exist
        // before the dynamic column properties are registered into it.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity1");
        entryType.createPropIndexs();

        /*模板信息*/
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<SchemeColSetting> schemeColSettings = getSchemeColSettings(null);

        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        // 控件名 -> 维度/科目/组
        Map<String, String> colKeys = new HashMap<>(16);
        // 维度/科目/组 为了排序
        List<String> colKeyList = new ArrayList<>(16);

        /* 注册行维度列 */
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        List<BaseColumn> dimCols;
        // With no explicit column order, row dimensions keep the scheme's own order. Otherwise the
        // listed order wins, and names that match no row dimension are skipped silently.
        if (dimColOrders == null) {
            dimCols = this.convertDimToCols(schemeDimension.getRowDimensions(), colKeys, colKeyList);
        } else {
            dimCols = new ArrayList<>(16);
            for (String dimColOrder : dimColOrders) {
                Dimension dimension = instance.getDimension(schemeDimension.getRowDimensions(), dimColOrder);
                if (dimension != null) {
                    BaseColumn column = this.convertDimToCol(dimension, colKeys, colKeyList);
                    // A base data column is expanded here, apparently with an extra "_text"
                    // companion column. initEntityItemControl treats those companion keys as text
                    // before it looks up the mapping.
                    List<BaseColumn> columns = this.addTextFieldForBaseDataField(column);
                    dimCols.addAll(columns);
                }

            }
        }

        // The row dimension columns are registered first, so they precede the column dimension
        // settings in the grid. The early return below leaves the entry mapping uncached when
        // there are no column dimensions.
        ApplyTemplateUtils.registEntryDynamicProps(entryType, dimCols);

        /* 注册列维度属性 */
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        if (colDimensions.size() == 0) {
            return;
        }
        // 取列维度定义编码
        Dimension dimension = colDimensions.get(0);
        List<BaseColumn> settingCols = instance.convertSettingToCols(schemeColSettings, dimension, colKeys, colKeyList, this.getView());
        // 如果列维度是预算期间，补充累计数列
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) && (this.getView() == null || this.getView().getPageCache().get("isFirst") == null || this.getView().getPageCache().get("needTotal") != null)) {
            instance.addColumn(colKeys, colKeyList, schemeColSettings, settingCols, "amountrange", null, ResManager.loadKDString("累计数", "ExecuteAnalyseReportPlugin_2", "epm-eb-formplugin"));
            // This runs only when the condition held, and the condition can pass with a null view,
            // so this line needs a view to be present.
            this.getView().getPageCache().put("isFirst","false");
        }

        // 缓存key
        dynamicKeyMapping.setEntryKeyMapping(colKeys);
        dynamicKeyMapping.setColKeyList(colKeyList);
        // 注册列
        ApplyTemplateUtils.registEntryDynamicProps(entryType, settingCols);

        // 构建表头
        EntryAp entryAp = this.getEntryAp(dimCols, settingCols);
        this.cacheDimKeyToMap(dynamicKeyMapping);
        instance.updateGridColumns(entryAp, this.getView(), "entryentity1");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();

        Object returnData = event.getReturnData();
        // 成员返回
        if (actionId.startsWith("panel_") || actionId.startsWith("range_")) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                
                // An empty selection clears the field instead of leaving the previous value in
                // place.
                if (selectedRows.size() == 0) {
                    this.getModel().setValue(actionId, null);
                    return;
                }

                Object source = this.getControl(actionId);
                // A multi-select field takes an array of primary keys. A single-select field takes
                // only the first selected row.
                if (source instanceof MulBasedataEdit) {
                    List<Object> selectIds = new ArrayList<>(16);
                    selectedRows.forEach(e -> selectIds.add(e.getPrimaryKeyValue()));
                    this.getModel().setValue(actionId, selectIds.toArray());
                } else {
                    this.getModel().setValue(actionId, selectedRows.get(0).getPrimaryKeyValue());
                }
            }
        } else if("share".equals(actionId)) {    //数据共享返回
            shareRecord(event);
            
        } else if ("closeTip".equals(actionId)) { // 关闭提示窗口
            this.getView().close();
        } else if ("analyseExportData".equals(actionId)){
            //导出数据返回
            if(returnData == null){
                return;
            }
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            if(returnMap.size() > 0){
                // The task payload is nested JSON: "taskinfo" holds a "data" string, and that
                // string in turn holds success, fileUrl and tipMessage. The "tipMessage" entry
                // must be present, or the parse below fails.
                Map<String, Object> taskInfo = (Map<String, Object>)SerializationUtils.fromJsonString(returnMap.get("taskinfo").toString(), HashMap.class);
                if(taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null){
                    Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.get("data").toString(), HashMap.class);
                    List<String> tipMessages = (List<String>)SerializationUtils.fromJsonString(dataMap.get("tipMessage").toString(), ArrayList.class);
                    boolean success = Convert.toBool(dataMap.get("success"));
                    if(success){
                        String url = dataMap.get("fileUrl").toString();
                        if(StringUtils.isNotEmpty(url)){
                            IClientViewProxy client = this.getView().getService(IClientViewProxy.class);
                            client.addAction("download", url);
                        }
                        // On success, tip messages are shown only when there are some. On failure
                        // they are joined with ";" into the error text, for example two messages
                        // give "a;b".
                        if(tipMessages.size() != 0){
                            this.getView().showTipNotification(String.join(";", tipMessages));
                        }
                    }else{
                        this.getView().showErrorNotification(ResManager.loadResFormat("导出数据失败： %1", "", "", String.join(";", tipMessages)));
                    }
                }

            }
        }
    }

    private void setShowEmpty(boolean showEmpty) {
        this.getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    private boolean isShowEmpty() {
        String showEmptyJson = this.getPageCache().get("showEmpty");
        // An unset flag means empty rows are hidden.
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    private void setShowType(String type) {
        this.getPageCache().put("showType", type);
    }

    private MemberShowType getShowType() {
        return ExecuteAnalyseUtil.getInstance().getShowType(getView());
    }

    private void setUnit(String unit) {
        this.getPageCache().put("unit", unit);
    }

    private int getUnit() {
        String unit = this.getPageCache().get("unit");
        // An unset unit defaults to 0. A cached value that is not an integer throws
        // NumberFormatException.
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

}
