/*
 * Builds the dynamic parts of the filter-settings form of an apply template. It turns the
 * template's category "h" columns into checkbox columns of the apply entry. It turns the rowDims
 * show parameter into checkbox fields of the statistics and business-plan panels, and builds a
 * business-plan entry from the dimension ids held in the page cache under cache_dim_cfg_key. The
 * same layout is rebuilt for each stage: loadCustomControlMetas sends its metadata to the client,
 * getEntityType registers matching properties, and beforeBindData and onGetControl create runtime
 * controls with the same keys. These rebuilds read the column list that renderEntryEntityApplyCol
 * stores in the show parameter, so that step must run first.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * (业务规划和统计维度的)筛选设置基类
 *
 */
public class ApplyTemplateCfgBasePlugin extends AbstractFormPlugin {

    /**
     * Marks the business-plan entry as a custom control; its columns are not fixed and are
     * generated later by createBusinessPlanEntryAp and dynamicCreateEntryField.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 添加业务规划自定义控件
        this.getView().addCustomControls(new String[]{"entryentity_businessplan"});
    }

    /**
     * The F7 filters are attached during listener registration, so they reach only the
     * business-plan name columns that getControl can find at that moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 选择成员增加过滤
        addBaseDataListener();
    }

    /**
     * Attaches a before-F7 filter to the name column of each business-plan dimension found among
     * the stored template columns. It returns without action when no column list is stored or the
     * list is empty. Each lambda captures the column's business model id, dimension id and member
     * ranges at registration time, so the filter uses those values even if the stored list changes
     * later.
     */
    private void addBaseDataListener() {
        ColumnList columnList = getColumnListFromParam();
        if (columnList == null) {
            return;
        }
        Collection<BaseColumn> columns = columnList.getColumns();
        if (CollectionUtils.isEmpty(columns)) {
            return;
        }
        // 获得配置
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        // 仅业务规划维度生效
        List<String> dimBusinessNumList = dimCfgList.stream().filter(t -> DimUseTypeEnum.BUSINESS_PLAN.getValue().equals(t.getUsetype()))
                .map(ApplyTemplateDimCfgEntity::getDimnum).collect(Collectors.toList());
        // Only Dimension and RelationDimension columns whose dimension number is configured with
        // the BUSINESS_PLAN use type get a listener; for example, with two cached business-plan
        // ids numbered Entity and Product, only those two columns qualify, and other dimension
        // columns are skipped.
        for (BaseColumn column : columns) {
            if (column.getType() != ColumnEnum.Dimension && column.getType() != ColumnEnum.RelationDimension) {
                continue;
            }
            if (column instanceof DimensionColumn) {
                DimensionColumn dimensionColumn = (DimensionColumn) column;
                String dimNumber = dimensionColumn.getDimNumber();
                long businessModelId = dimensionColumn.getBussinessModelId();
                long dimensionId = dimensionColumn.getDimensionId();
                List<DimensionMemberRange> dimensionMemberRanges = dimensionColumn.getDimensionMemberRanges();
                // 不是业务规划维度
                if (!dimBusinessNumList.contains(dimNumber)) {
                    continue;
                }
                // The control key is the business-plan prefix plus the lowercased number and
                // "_name", so number "Entity" gives "entryentity_businessplan_entity_name"; when
                // getControl returns null, no listener is attached and the loop goes on.
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getBusinessPlanEntryColKey(dimNumber.toLowerCase() + "_name"));
                if (basedataEdit != null) {
                    basedataEdit.addBeforeF7SelectListener(
                            beforeF7SelectEvent -> beforeFilterDimensionF7(businessModelId,
                                    dimensionId, dimensionMemberRanges,
                                    beforeF7SelectEvent));
                }
            } else if (column instanceof RelationDimensionColumn) {
                RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
                long businessModelId = relationDimensionColumn.getBussinessModelId();
                long dimensionId = relationDimensionColumn.getDimensionId();
                List<DimensionMemberRange> dimensionMemberRanges = relationDimensionColumn.getDimensionMemberRanges();
                // A relation-dimension column is matched by the number on its cached epm_dimension
                // record, because the code reads no dimension number from the column itself.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(relationDimensionColumn.getDimensionId(),
                        "epm_dimension");
                String number = dynamicObject.getString("number");
                // 不是业务规划维度
                if (!dimBusinessNumList.contains(number)) {
                    continue;
                }
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getBusinessPlanEntryColKey(number.toLowerCase() + "_name"));
                if (basedataEdit != null) {
                    basedataEdit.addBeforeF7SelectListener(
                            beforeF7SelectEvent -> beforeFilterDimensionF7(businessModelId,
                                    dimensionId, dimensionMemberRanges,
                                    beforeF7SelectEvent));
                }
            }

        }
    }

    /**
     * 获得维度配置
     *
     * @return 维度配置列表
     */
    protected List<ApplyTemplateDimCfgEntity> getDimCfgList() {
        // Flattens the cached map of use type to dimension ids into one config entity per id,
        // keeping the map's order. All ids of all use types are loaded in a single cached batch
        // first and then looked up one by one. An empty cache gives an empty result.
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        Map<String, List<Long>> cacheSelectedPanelDimIds = getCacheSelectedPanelDimIds();
        Collection<List<Long>> values = cacheSelectedPanelDimIds.values();
        List<Long> allDimIds = new ArrayList<>(16);
        for (List<Long> value : values) {
            allDimIds.addAll(value);
        }
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(allDimIds.toArray(),
                "epm_dimension");

        for (Map.Entry<String, List<Long>> entry : cacheSelectedPanelDimIds.entrySet()) {
            String userType = entry.getKey();
            List<Long> dimIds = entry.getValue();
            for (Long dimId : dimIds) {
                ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity = new ApplyTemplateDimCfgEntity();
                applyTemplateDimCfgEntity.setDimid(dimId);
                applyTemplateDimCfgEntity.setUsetype(userType);
                // The template id and number are read again for every entity; getTemplateNumber
                // loads the template record from cache on each call and requires it to exist.
                applyTemplateDimCfgEntity.setApplytemplateid(getTemplateId());
                applyTemplateDimCfgEntity.setApplytemplatenumber(getTemplateNumber());
                DynamicObject dynamicObject = dimMap.get(dimId);
                // When the dimension record is not found, dimnum stays unset, so that entity
                // cannot match any number in the business-plan filter of addBaseDataListener.
                if (dynamicObject != null) {
                    String number = dynamicObject.getString("number");
                    applyTemplateDimCfgEntity.setDimnum(number);
                }
                result.add(applyTemplateDimCfgEntity);
            }
        }
        return result;
    }

    /**
     * Limits the member F7 of a business-plan name cell to a computed set of member numbers, shown
     * as a multi-select left tree that keeps the tree structure. Without ranges, every member of
     * the dimension in its business-model view is allowed. Otherwise each range adds the members
     * that getMember returns for its member number and scope. The members of all ranges are
     * appended in order, so a member covered by two ranges appears twice in the list.
     */
    private void beforeFilterDimensionF7(Long busModelId,
                                         Long dimensionId,
                                         List<DimensionMemberRange> dimensionMemberRanges,
                                         BeforeF7SelectEvent arg) {

        // 左树可见节点
        List<String> allMemberNumbers = new ArrayList<>(16);

        // The dimension is loaded without the cache; if it no longer exists the event is left
        // untouched and the F7 opens without this filter.
        DynamicObject dimensionModel = BusinessDataServiceHelper.loadSingle(dimensionId, "epm_dimension");
        if (dimensionModel == null) {
            return;
        }
        String dimensionNumber = dimensionModel.getString("number");
        // The number is kept in the page cache so that getCurrentDimNumber can give it back while
        // the F7 is running.
        getPageCache().put("currentDimNum", dimensionNumber);
        Long dataSetId = getDataSetId();
        long bussModelId = getBusModelId();
        Map<String, Long> viewIds = getViewIds();
        // The view id is looked up by dimension number within the business model derived from the
        // datasetId parameter; a dimension with no view there gives a null view id.
        Long viewId = viewIds.get(dimensionNumber);
        if (dimensionMemberRanges == null || dimensionMemberRanges.isEmpty()) {
            List<Member> members = ModelCacheContext
                    .getOrCreate(getModelId())
                    .getMembers(viewId, dimensionNumber);
            if (members != null && !members.isEmpty()) {
                for (Member member : members) {
                    allMemberNumbers.add(member.getNumber());
                }
            }
        } else {
            for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                String memberNumber = dimensionMemberRange.getNumber();
                // The scope text must be a decimal integer; for any other text parseInt throws
                // NumberFormatException and the F7 event fails. The parsed number is passed as the
                // range argument together with the member number.
                int range = Integer.parseInt(dimensionMemberRange.getScope());
                List<Member> members = this.getIModelCacheHelper().getMember(dimensionNumber,
                        viewId, memberNumber, range);
                if (members != null && !members.isEmpty()) {
                    for (Member member : members) {
                        allMemberNumbers.add(member.getNumber());
                    }
                }
            }
        }

        LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
        leftTreeF7Parameter.setMultiple(true);
        // Only the Account dimension is additionally tied to the form's data set id.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            leftTreeF7Parameter.setDataSetIds(Collections.singletonList(dataSetId));
        }
        leftTreeF7Parameter.setKeepTree(true);
        // A new list is passed, so later changes to allMemberNumbers do not reach the parameter.
        leftTreeF7Parameter.setOptionalNumber(new ArrayList<>(allMemberNumbers));
        // The close callback uses the clicked field's property name as its action id, so the
        // returned selection can be matched to that column.
        arg.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, arg.getProperty().getName()));
        // Hands the prepared parameter and the business model id resolved from datasetId over to
        // switchF7, which opens the member F7.
        switchF7(arg, bussModelId, leftTreeF7Parameter);
    }

    /**
     * Returns a map from dimension number to view id for the business model of the current data
     * set.
     */
    protected Map<String, Long> getViewIds() {
        return this.getIModelCacheHelper().getViewsByBusModel(getBusModelId());

    }

    /**
     * Resolves the business model through the data set, so a missing datasetId parameter means the
     * lookup runs with data set id 0.
     */
    protected Long getBusModelId() {
        Long dataSetId = getDataSetId();
        return this.getIModelCacheHelper().getBusModelByDataSet(dataSetId);
    }

    /**
     * Returns 0 when the show parameter has no datasetId; otherwise IDUtils converts the stored
     * value to a long.
     */
    protected Long getDataSetId() {
        Object datasetId = getView().getFormShowParameter().getCustomParam("datasetId");
        if (datasetId == null) {
            return 0L;
        }
        return IDUtils.toLong(datasetId);
    }

    /**
     * The controlKey argument is not used: every control gets the dimension number that
     * beforeFilterDimensionF7 last put in the page cache.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        return getPageCache().get("currentDimNum");
    }

    /**
     * The apply entry is rendered first because that step also stores the column list in the show
     * parameter. getEntityType, beforeBindData, onGetControl and the F7 listeners later read the
     * list back from there.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 渲染申报模板分录
        renderEntryEntityApplyCol(e);
        // 渲染维度面板
        renderDimPanel(e);
    }


    /**
     * 渲染维度面板
     *
     * @param e 加载自定义控件元数据参数
     */
    private void renderDimPanel(LoadCustomControlMetasArgs e) {
        // 从参数中获取行维度列表，包含维度配置信息
        List<Map<String, String>> rowDims = getRowDimsFromParam((FormShowParameter) e.getSource());
        // 创建统计信息面板的 FlexPanelAp 对象
        FlexPanelAp statisticsPanelAp = createStatisticsPanelAp(rowDims);

        // 创建业务规划面板的 FlexPanelAp 对象
        FlexPanelAp businessPlanPanelAp = createBusinessPlanPanelAp(rowDims);
        // Both panels are built from the same row dimensions but get different key prefixes; only
        // each panel's id and its generated items are sent.
        setPanelApProperties(e, statisticsPanelAp, "flexpanel_statistics");

        setPanelApProperties(e, businessPlanPanelAp, "flexpanel_businessplan");

    }

    /**
     * 创建统计信息面板的 FlexPanelAp 对象
     *
     * @param rowDims 行维度列表，包含维度配置信息
     * @return 创建好的 FlexPanelAp 对象
     */
    private FlexPanelAp createStatisticsPanelAp(List<Map<String, String>> rowDims) {
        // 构建面板中的字段控制列表
        List<ControlAp<?>> controlAps = buildPanelFieldAps(rowDims, "flexpanel_statistics");
        // 创建一个动态的 FlexPanelAp 对象，用于包含统计信息字段
        FlexPanelAp dynamicFlexPanelAp = CustomControlHelper.createDynamicFlexPanelAp("flexpanel_statistics");
        // 将控制字段列表添加到面板的项中
        dynamicFlexPanelAp.getItems().addAll(controlAps);
        return dynamicFlexPanelAp;
    }

    /**
     * 创建业务规划面板的 FlexPanelAp 对象
     *
     * @param rowDims 行维度列表，包含维度配置信息
     * @return 创建好的 FlexPanelAp 对象
     */
    private FlexPanelAp createBusinessPlanPanelAp(List<Map<String, String>> rowDims) {
        // 构建面板中的字段控制列表
        List<ControlAp<?>> controlAps = buildPanelFieldAps(rowDims, "flexpanel_businessplan");
        // 创建一个动态的 FlexPanelAp 对象，用于包含业务规划字段
        FlexPanelAp dynamicFlexPanelAp = CustomControlHelper.createDynamicFlexPanelAp("flexpanel_businessplan");
        // 将控制字段列表添加到面板的项中
        dynamicFlexPanelAp.getItems().addAll(controlAps);
        return dynamicFlexPanelAp;
    }

    /**
     * 构建面板字段控制列表
     * 该方法根据行维度列表和面板键值生成相应的字段控制，并返回字段控制列表。
     *
     * @param rowDims  行维度列表，包含维度配置信息
     * @param panelKey 面板键值，用于标识不同的面板（如统计信息面板或业务规划面板）
     * @return 字段控制列表
     */
    private List<ControlAp<?>> buildPanelFieldAps(List<Map<String, String>> rowDims, String panelKey) {
        // Each row dimension map must provide "dimensionId" and "flag"; a null or empty list gives
        // an empty panel.
        List<ControlAp<?>> fieldAps = new ArrayList<>(16);
        // 如果行维度列表为空，则直接返回空的字段控制列表
        if (CollectionUtils.isEmpty(rowDims)) {
            return fieldAps;
        }
        // 遍历行维度列表，生成每个维度对应的字段控制
        for (Map<String, String> rowDim : rowDims) {
            String dimensionId = rowDim.get("dimensionId");
            String flag = rowDim.get("flag");
            // 创建动态字段控制，并设置字段的键值和标签
            FieldAp dynamicFieldAp = CustomControlHelper.createDynamicFieldAp(getPanelDimIdPrefix(panelKey) + dimensionId, flag, null);
            // 创建动态复选框字段，并设置字段的展示样式
            CheckBoxField dynamicCheckBoxField = CustomControlHelper.createDynamicCheckBoxField(dimensionId, flag);
            // The panel checkboxes use show style 1, while the preset checkboxes of the
            // business-plan entry use show style 0.
            dynamicCheckBoxField.setShowStyle(1);
            dynamicFieldAp.setField(dynamicCheckBoxField);
            fieldAps.add(dynamicFieldAp);
        }
        return fieldAps;
    }

    /**
     * 获取面板字段的前缀
     *
     * @param panelKey 面板键值，用于标识不同的面板（如统计信息面板或业务规划面板）
     * @return 面板字段的前缀字符串
     */
    protected String getPanelDimIdPrefix(String panelKey) {
        // Any other panel key gives an empty prefix, so its field keys would be the bare dimension
        // ids.
        if (StringUtils.equals(panelKey, "flexpanel_statistics")) {
            return "flexpanel_statistics_";
        } else if (StringUtils.equals(panelKey, "flexpanel_businessplan")) {
            return "flexpanel_businessplan_";
        }
        return "";
    }

    /**
     * 渲染申报模板分录
     * 该方法用于处理申报模板中的分录信息，并在控件加载时应用相应的配置。
     *
     * @param e 加载自定义控件元数据参数，包含事件的源数据
     */
    private void renderEntryEntityApplyCol(LoadCustomControlMetasArgs e) {
        // Even when the template has no columns, the entry still receives the preset text columns
        // from buildEntryFields.
        List<BaseColumn> renderColumns = getRenderColumns(e);
        // 创建动态 EntryAp 对象，用于显示申报分录字段
        EntryAp entryAp = createEntryAp(renderColumns);
        setEntryApProperties(e, entryAp);
    }

    /**
     * 设置申报模板分录属性
     * 该方法用于将动态 EntryAp 对象的相关属性设置到控件中。
     *
     * @param e       加载自定义控件元数据参数，包含事件的源数据
     * @param entryAp 动态 EntryAp 对象，用于显示申报分录字段
     */
    private void setEntryApProperties(LoadCustomControlMetasArgs e, EntryAp entryAp) {
        // 创建映射，用于存储需要更新的属性
        Map<String, Object> mapEntry = new HashMap<>(16);
        // Only the "columns" part of the generated control metadata is sent, addressed to the
        // existing entryentity_apply grid.
        mapEntry.put("id", "entryentity_apply");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // 将更新后的属性添加到事件源的 Items 中
        e.getItems().add(mapEntry);
    }

    /**
     * 设置面板属性
     * 该方法用于将动态 FlexPanelAp 对象的相关属性设置到控件中。
     *
     * @param e           加载自定义控件元数据参数，包含事件的源数据
     * @param flexPanelAp 动态 FlexPanelAp 对象，用于显示不同类型的面板内容
     * @param panelKey    面板标识键值，区分不同的面板，例如 "flexpanel_statistics" 或 "flexpanel_businessplan"
     */
    private void setPanelApProperties(LoadCustomControlMetasArgs e, FlexPanelAp flexPanelAp, String panelKey) {
        // 创建映射，用于存储需要更新的属性
        Map<String, Object> mapHead = new HashMap<>();
        // 设置 FlexPanelAp 的唯一标识符
        mapHead.put("id", panelKey);

        // 将 FlexPanelAp 的控件项添加到属性映射中
        mapHead.put("items", flexPanelAp.createControl().get("items"));
        // The map joins the event's items, which carry the generated panel metadata back to the
        // form.
        e.getItems().add(mapHead);
    }

    /**
     * 获取渲染列
     * 该方法根据事件参数获取应用模板的列信息，并返回用于展示的列。
     *
     * @param e 加载自定义控件元数据参数，包含事件的源数据
     * @return 渲染列的列表
     */
    private List<BaseColumn> getRenderColumns(LoadCustomControlMetasArgs e) {
        // 获取应用模板相关的列信息
        ColumnList columnList = getApplyTemplateColumnList(e);
        // A template without an entry configuration leaves the show parameter unchanged, so later
        // calls to getColumnListFromParam return null and only the preset columns are built.
        if (columnList == null) {
            return new ArrayList<>(0);
        }
        // 设置列信息到表单参数中，以便后续使用
        setColumnListToParam((FormShowParameter) e.getSource(), columnList);
        // 返回分类为 h 的列
        return getBaseColumns(columnList);
    }

    /**
     * 获取应用模板中的基本列信息
     * 该方法从应用模板的列表中筛选出分类为 h 的列项，并返回这些列。
     *
     * @param columnList 应用模板的列表，包含模板中所有的列信息
     * @return 筛选后的列列表
     */
    protected List<BaseColumn> getBaseColumns(ColumnList columnList) {
        // Keeps only columns whose category is "h", in the order of the list; a null list gives an
        // empty result.
        if (columnList == null) {
            return new ArrayList<>(16);
        }
        Collection<BaseColumn> columns = columnList.getColumns();
        // 过滤列表，仅返回分类为 h 的列项
        return columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
    }

    /**
     * 获取应用模板的列信息
     * 该方法从事件源数据中获取应用模板的关联列表。
     *
     * @param e 加载自定义控件元数据参数，包含事件的源数据
     * @return 应用模板的列列表，若不存在则返回null
     */
    private ColumnList getApplyTemplateColumnList(LoadCustomControlMetasArgs e) {
        // The event source is the form's show parameter, the same object that renderDimPanel reads
        // rowDims from.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Object templateId = formShowParameter.getCustomParam("templateId");
        return ApplyTemplateUtils.getEntrycfgByApplyTemplateID(IDUtils.toLong(templateId));
    }

    /**
     * 创建动态 EntryAp 对象
     * 该方法用于创建并配置申报分录的动态 EntryAp 对象。
     *
     * @param columns 渲染列列表，包含要展示的申报分录字段
     * @return 创建好的 EntryAp 对象
     */
    private EntryAp createEntryAp(List<BaseColumn> columns) {
        // 构建实体字段控制列表
        List<ControlAp<?>> entryFieldAps = buildEntryFields(columns);
        // 创建一个动态的 EntryAp 对象，用于包含实体字段
        EntryAp entryAp = CustomControlHelper.createDynamicEntryAp("entryentity_apply");
        // 将控制字段列表添加到 EntryAp 对象的项中
        entryAp.getItems().addAll(entryFieldAps);
        return entryAp;
    }

    /**
     * 构建实体字段控制列表
     * 该方法根据提供的渲染列和预定义的实体字段枚举，生成对应的字段控制，并返回字段控制列表。
     *
     * @param columns 渲染列列表，包含要展示的申报分录字段
     * @return 实体字段控制列表
     */
    private List<ControlAp<?>> buildEntryFields(List<BaseColumn> columns) {
        // Preset text columns come first, in enum order, and are followed by one boolean column
        // for each template column.
        List<ControlAp<?>> entryFieldAps = new ArrayList<>(16);
        // 遍历预定义的实体字段枚举并创建对应的字段控制
        for (ColCfgPresetFieldsEnum value : ColCfgPresetFieldsEnum.values()) {
            EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(value.getKey(), value.getName(),
                    FieldTypeEnum.TextField);
            entryFieldAps.add(entryFieldAp);
        }
        // 遍历渲染列并创建对应的字段控制
        // 创建一个映射表，用于存储字段组（用于分组显示字段）
        Map<String, EntryFieldGroupAp> entryGroups = new HashMap<>(16);
        // Columns that share a group title are collected into one group, which is placed at the
        // position of the first column with that title. For example, titles A, none, A give [group
        // A with columns 1 and 3, column 2]. Columns without a group title are added directly.
        for (BaseColumn column : columns) {
            String key = column.getKey();
            EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(key, column.getTitle(), FieldTypeEnum.Boolean);
            if (StringUtils.isNotEmpty(column.getGrouptitle())) {
                EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
                entryFieldGroupAp.setName(new LocaleString(column.getGrouptitle()));
                entryFieldGroupAp.setKey(key + "groupap");
                // When a group with this title already exists, the group built just above is
                // dropped, so only the first column of a title sets the group's name and key (its
                // key plus "groupap").
                if (entryGroups.containsKey(column.getGrouptitle())) {
                    entryFieldGroupAp = entryGroups.get(column.getGrouptitle());
                    entryFieldGroupAp.getItems().add(entryFieldAp);
                } else {
                    entryFieldGroupAp.getItems().add(entryFieldAp);
                    entryGroups.put(column.getGrouptitle(), entryFieldGroupAp);
                    // 将新的字段组添加到字段控制列表中
                    entryFieldAps.add(entryFieldGroupAp);
                }
            } else {
                // 否则，将字段直接添加到字段控制列表中
                entryFieldAps.add(entryFieldAp);
            }
        }
        return entryFieldAps;
    }

    /**
     * Registers properties for all generated fields on a clone of the original entity type and
     * hands the clone back through the event, so the model can hold values under the same keys
     * that were sent to the client. The original type itself is not modified.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // CloneNotSupportedException is wrapped in a KDException that carries the original
            // message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registration order: apply entry, statistics panel, business-plan panel, business-plan entry.
     * The panel checkboxes go on the main type and the entry fields go on their entry types.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        registerEntryEntityApplyDynamicProps(newMainType);
        registerStatisticsPanelDynamicProps(newMainType);
        registerBussPlanPanelDynamicProps(newMainType);
        registerBussPlanEntryProps(newMainType);
    }

    /**
     * Mirrors createBusinessPlanEntryAp on the entryentity_businessplan entry type: checkboxes
     * become BooleanProps, base-data fields become a BasedataProp plus its reference-id LongProp,
     * and text fields become text properties. dynamicCreateEntryField also calls this on the live
     * data entity type.
     */
    private void registerBussPlanEntryProps(MainEntityType newMainType) {
        EntryAp entryAp = createBusinessPlanEntryAp();
        List<ControlAp<?>> items = entryAp.getItems();
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity_businessplan");
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) item;
                Field<?> field = fieldAp.getField();
                if (field instanceof CheckBoxField) {
                    BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper.createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(),
                            FieldTypeEnum.Boolean);
                    entryType.addProperty(dynamicBooleanProp);
                } else if (field instanceof BasedataField) {
                    BasedataField basedataField = (BasedataField) fieldAp.getField();
                    BasedataProp basedataProp = CustomControlHelper.createDynamicBaseDataProp(fieldAp.getKey(), basedataField.getBaseEntityId());
                    entryType.addProperty(basedataProp);
                    // The base-data property's reference-id property is added as well, so the row
                    // can hold the id of the selected record.
                    entryType.addProperty((LongProp) basedataProp.getRefIdProp());
                } else if (field instanceof TextField) {
                    FieldProp dynamicFieldProp = CustomControlHelper.createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(),
                            FieldTypeEnum.TextField);
                    entryType.addProperty(dynamicFieldProp);
                }
            }
        }
    }

    /**
     * 为EntryAp注册dynamicProp
     *
     * @param newMainType 新的主实体类型
     */
    private void registerEntryEntityApplyDynamicProps(MainEntityType newMainType) {
        // 获取申请项实体Ap的items列表
        List<ControlAp<?>> entryApItems = getEntryApItems();
        // 获取主实体类型中名为"entryentity_apply"的实体类型
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity_apply");

        // 创建属性索引
        entryType.createPropIndexs();
        // 遍历申请项的每个控制项
        for (ControlAp<?> controlAp : entryApItems) {
            // 如果是EntryFieldAp类型，则注册其属性；如果是EntryFieldGroupAp类型，则注册其下的每个EntryFieldAp属性
            if (controlAp instanceof EntryFieldAp) {
                // Registers top-level fields and the fields inside groups; buildEntryFields never
                // nests groups deeper than one level.
                EntryFieldAp entryFieldAp = (EntryFieldAp) controlAp;
                registerEntryFieldAp(entryType, entryFieldAp);
            } else if (controlAp instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) controlAp;
                List<ControlAp<?>> items = entryFieldGroupAp.getItems();
                for (ControlAp<?> item : items) {
                    if (item instanceof EntryFieldAp) {
                        EntryFieldAp entryFieldAp = (EntryFieldAp) item;
                        registerEntryFieldAp(entryType, entryFieldAp);
                    }
                }
            }
        }
    }

    /**
     * The statistics checkboxes are header fields, so they are added to the main type itself under
     * their prefixed keys, for example "flexpanel_statistics_123".
     */
    private void registerStatisticsPanelDynamicProps(MainEntityType newMainType) {
        // 获取统计面板的 FlexPanelAp 对象
        FlexPanelAp statisticsPanelAp = getStatisticsFlexPanelAp();
        // 获取面板中的控制项列表
        List<ControlAp<?>> items = statisticsPanelAp.getItems();
        // 遍历控制项，动态创建对应的属性
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) item;
                Field<?> field = fieldAp.getField();
                if (field instanceof CheckBoxField) {
                    BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper
                            .createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(), FieldTypeEnum.Boolean);
                    newMainType.addProperty(dynamicBooleanProp);
                }
            }
        }
    }

    /**
     * Same as the statistics panel, but the keys come from the business-plan panel and carry the
     * "flexpanel_businessplan_" prefix.
     */
    private void registerBussPlanPanelDynamicProps(MainEntityType newMainType) {
        // 获取业务规划面板的 FlexPanelAp 对象
        FlexPanelAp businessPlanPanelAp = getBusPlanFlexPanelAp();
        // 获取面板中的控制项列表
        List<ControlAp<?>> items = businessPlanPanelAp.getItems();
        // 遍历控制项，动态创建对应的属性
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) item;
                Field<?> field = fieldAp.getField();
                if (field instanceof CheckBoxField) {
                    BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper
                            .createDynamicFieldProp(fieldAp.getKey(), fieldAp.getName().toString(), FieldTypeEnum.Boolean);
                    newMainType.addProperty(dynamicBooleanProp);
                }
            }
        }
    }

    /**
     * 注册实体字段
     *
     * @param entryType   实体类型
     * @param entryFieldAp 字段AP对象，包含字段的信息
     *                     <p>
     *                     此方法根据字段AP对象的类型和信息，向实体类型中添加相应的字段属性
     */
    private void registerEntryFieldAp(EntryType entryType, EntryFieldAp entryFieldAp) {
        // In the apply entry, preset columns are text fields and template columns are checkboxes;
        // fields of any other type get no property.
        Field<?> field = entryFieldAp.getField();
        if (field instanceof TextField) {
            TextProp dynamicTextProp = (TextProp) CustomControlHelper.createDynamicFieldProp(entryFieldAp.getKey(), entryFieldAp.getName().toString(),
                    FieldTypeEnum.TextField);
            entryType.addProperty(dynamicTextProp);
        } else if (field instanceof CheckBoxField) {
            BooleanProp dynamicBooleanProp = (BooleanProp) CustomControlHelper.createDynamicFieldProp(entryFieldAp.getKey(), entryFieldAp.getName().toString(),
                    FieldTypeEnum.Boolean);
            entryType.addProperty(dynamicBooleanProp);
        }
    }

    /**
     * 获取EntryAp的Items定义，作为给MainType动态注册属性的索引
     *
     * @return 返回一个包含ControlAp对象的列表，用于注册EntryAp的属性
     */
    private List<ControlAp<?>> getEntryApItems() {
        // 从参数中获取列信息
        ColumnList columnListFromParam = getColumnListFromParam();
        // 从列信息中获取基础列
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        // 创建EntryAp对象，用于定义EntryAp中的组件
        EntryAp entryAp = createEntryAp(baseColumns);
        // 返回EntryAp对象的Items定义
        return entryAp.getItems();
    }

    /**
     * Rebuilds the apply-entry layout from the stored column list on every call; nothing is kept
     * between calls.
     */
    private EntryAp getEntryAp() {
        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        return createEntryAp(baseColumns);
    }

    /**
     * Passes null so that rowDims is read from this view's own show parameter.
     */
    private FlexPanelAp getBusPlanFlexPanelAp() {
        List<Map<String, String>> rowDimsFromParam = getRowDimsFromParam(null);
        return createBusinessPlanPanelAp(rowDimsFromParam);
    }


    /**
     * Same lookup as the business-plan panel, but the result is built with the statistics prefix.
     */
    private FlexPanelAp getStatisticsFlexPanelAp() {
        List<Map<String, String>> rowDimsFromParam = getRowDimsFromParam(null);
        return createStatisticsPanelAp(rowDimsFromParam);
    }

    /**
     * Before data binding, the runtime controls of the apply entry and of both panels are
     * attached, so the grid and the panels contain edits for the keys that the model registered.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setEntryApplyView();
        setFlexPanelView("flexpanel_businessplan");
        setFlexPanelView("flexpanel_statistics");
    }

    private void setEntryApplyView() {
        EntryAp entryAp = getEntryAp();
        List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
        setViewToCustomControl(fieldEdits, "entryentity_apply");
    }

    /**
     * The statistics panel is built by default and replaced only for the business-plan key, so any
     * other key also receives statistics items. The new controls are bound to this view, appended
     * to the named container and indexed, which lets getControl find them by key.
     */
    private void setFlexPanelView(String panelKey) {
        FlexPanelAp flexPanelAp = getStatisticsFlexPanelAp();
        if (StringUtils.equals(panelKey, "flexpanel_businessplan")) {
            flexPanelAp = getBusPlanFlexPanelAp();
        }
        List<Control> items = flexPanelAp.buildRuntimeControl().getItems();
        for (Control item : items) {
            item.setView(getView());
        }
        Container panel = getView().getControl(panelKey);
        panel.getItems().addAll(items);
        getView().createControlIndex(items);
    }

    /**
     * Walks containers recursively so that edits inside column groups are reached. Each leaf edit
     * is bound to the view and appended to the grid with the given key; the containers themselves
     * are not added.
     */
    private void setViewToCustomControl(List<Control> items, String entityName) {
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                Container container = (Container) fieldEdit;
                List<Control> controls = container.getItems();
                setViewToCustomControl(controls, entityName);
            } else {
                EntryGrid entryGrid = (EntryGrid) getView().getControl(entityName);
                fieldEdit.setView(getView());
                entryGrid.getItems().add(fieldEdit);
            }
        }
    }

    /**
     * Builds runtime controls for generated keys. Apply-entry columns are recognised by the "h_"
     * prefix or a preset key, panel checkboxes and business-plan columns by their key prefixes. A
     * key that matches a prefix but no generated field leaves the event unchanged.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 申请模板分录
        String controlKey = e.getKey();
        if (controlKey.startsWith("h_") || ColCfgPresetFieldsEnum.isPresetField(controlKey)) {
            EntryAp entryAp = getEntryAp();
            List<ControlAp<?>> items = entryAp.getItems();
            setEntryApplyControls(items, controlKey, e);
        } else if (controlKey.startsWith("flexpanel_businessplan_")) {
            // 业务规划 DynamicFieldAp and DynamicField
            FlexPanelAp busPlanFlexPanelAp = getBusPlanFlexPanelAp();
            List<ControlAp<?>> itemsBusPlan = busPlanFlexPanelAp.getItems();
            setPanelControls(itemsBusPlan, controlKey, e);
        } else if (controlKey.startsWith("flexpanel_statistics_")) {
            FlexPanelAp statisticsFlexPanelAp = getStatisticsFlexPanelAp();
            List<ControlAp<?>> itemsStatistics = statisticsFlexPanelAp.getItems();
            setPanelControls(itemsStatistics, controlKey, e);
        } else if (controlKey.startsWith("entryentity_businessplan_")) {
            // 业务规划分录字段
            EntryAp entryAp = createBusinessPlanEntryAp();
            List<ControlAp<?>> items = entryAp.getItems();
            setBusinessEntryApControls(items, controlKey, e);
        } else if (controlKey.equals("entryentity_businessplan")) {
            // The bare grid key does not match the "entryentity_businessplan_" prefix checked
            // above, so it arrives here. Columns are added only while the grid is empty, so
            // repeated lookups do not add them twice.
            Control entryControl = e.getControl();
            if (null != entryControl) {
                EntryGrid entryGrid = (EntryGrid) entryControl;
                if (entryGrid.getItems().isEmpty()) {
                    EntryAp entryAp = createBusinessPlanEntryAp();
                    List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
                    addThisViewToEntryGrid(entryGrid, fieldEdits);
                }
            }
        }

    }

    /**
     * For the generated field whose key equals controlKey, it creates an edit of the matching kind
     * bound to the business-plan entry: BasedataEdit for base data, TextEdit for text and
     * FieldEdit for checkboxes. The field key equals the prefixed control key.
     */
    private void setBusinessEntryApControls(List<ControlAp<?>> items, String controlKey, OnGetControlArgs e) {
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) item;
                String key = fieldAp.getKey();
                Field<?> field = fieldAp.getField();
                if (StringUtils.equals(controlKey, key)) {
                    if (field instanceof BasedataField) {
                        BasedataEdit bsEdit = new BasedataEdit();
                        bsEdit.setKey(controlKey);
                        bsEdit.setModel(this.getModel());
                        bsEdit.setView(this.getView());
                        bsEdit.setFieldKey(controlKey);
                        bsEdit.setEntryKey("entryentity_businessplan");
                        e.setControl(bsEdit);
                    } else if (field instanceof TextField) {
                        TextEdit textEdit = new TextEdit();
                        textEdit.setKey(controlKey);
                        textEdit.setView(this.getView());
                        textEdit.setModel(this.getModel());
                        textEdit.setFieldKey(controlKey);
                        textEdit.setEntryKey("entryentity_businessplan");
                        e.setControl(textEdit);
                    } else if (field instanceof CheckBoxField) {
                        FieldEdit fieldEdit = new FieldEdit();
                        fieldEdit.setKey(controlKey);
                        fieldEdit.setModel(this.getModel());
                        fieldEdit.setView(this.getView());
                        fieldEdit.setFieldKey(controlKey);
                        fieldEdit.setEntryKey("entryentity_businessplan");
                        e.setControl(fieldEdit);
                    }
                }
            }
        }
    }

    /**
     * Only checkbox columns get an edit; preset text columns can match the key but leave the
     * event's control unset. Groups are searched recursively with the same key.
     */
    private void setEntryApplyControls(List<ControlAp<?>> items, String controlKey, OnGetControlArgs e) {
        for (ControlAp<?> item : items) {
            if (item instanceof EntryFieldAp) {
                EntryFieldAp entryFieldAp = (EntryFieldAp) item;
                String key = entryFieldAp.getKey();
                if (StringUtils.equals(controlKey, key)) {
                    Field<?> field = entryFieldAp.getField();
                    if (field instanceof CheckBoxField) {
                        FieldEdit fieldEdit = new FieldEdit();
                        fieldEdit.setKey(controlKey);
                        fieldEdit.setModel(this.getModel());
                        fieldEdit.setView(this.getView());
                        fieldEdit.setFieldKey(controlKey);
                        fieldEdit.setEntryKey("entryentity_apply");
                        e.setControl(fieldEdit);
                    }
                }
            } else if (item instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) item;
                List<ControlAp<?>> entryFieldGroupApItems = entryFieldGroupAp.getItems();
                setEntryApplyControls(entryFieldGroupApItems, controlKey, e);
            }
        }
    }

    /**
     * The panel checkboxes are header fields, so unlike the entry edits no entry key is set on the
     * FieldEdit.
     */
    private void setPanelControls(List<ControlAp<?>> items, String controlKey, OnGetControlArgs e) {
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) item;
                String key = fieldAp.getKey();
                Field<?> field = fieldAp.getField();
                if (StringUtils.equals(controlKey, key)) {

                    if (field instanceof CheckBoxField) {
                        FieldEdit fieldEdit = new FieldEdit();
                        fieldEdit.setKey(controlKey);
                        fieldEdit.setModel(this.getModel());
                        fieldEdit.setView(this.getView());
                        fieldEdit.setFieldKey(controlKey);
                        e.setControl(fieldEdit);
                    }
                }
            }
        }
    }

    /**
     * A new record starts with exactly one apply-entry row for each ColCfgPropEnum value, and any
     * rows created before are cleared.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 清空分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_apply");
        entryEntity.clear();
        // 添加预置记录
        setColEntryPresetRecords();

    }

    private void setColEntryPresetRecords() {
        ColCfgPropEnum[] values = ColCfgPropEnum.values();
        // The rows are created in one batch; row i receives the description of enum value i in the
        // field named by that value's key, for example the first value's description goes into row
        // 0.
        int[] rows = this.getModel().batchCreateNewEntryRow("entryentity_apply", values.length);
        for (int i = 0; i < rows.length; i++) {
            this.getModel().setValue(values[i].getKey(), values[i].getDesc(), i);
        }
    }


    /**
     * Rebuilds the business-plan entry for the dimension ids currently cached. The steps run in
     * this order: the existing rows are deleted, properties are added to the live entity type, the
     * client is sent the new column metadata, the server-side grid's controls are replaced, and
     * the grid is refreshed.
     */
    protected void dynamicCreateEntryField() {
        // 清空数据
        this.getModel().deleteEntryData("entryentity_businessplan");
        // 动态设置类型
        registerBussPlanEntryProps(this.getModel().getDataEntityType());
        EntryAp entryAp = createBusinessPlanEntryAp();
        sendCreateGridColumns(entryAp);
        EntryGrid entryGrid = this.getView().getControl("entryentity_businessplan");
        entryGrid.getItems().clear();
        List<Control> fieldEdits = entryAp.buildRuntimeControl().getItems();
        addThisViewToEntryGrid(entryGrid, fieldEdits);
        this.getView().updateView("entryentity_businessplan");
    }

    /**
     * Binds each control tree to this view and appends each top-level control to the grid.
     * Operation columns are bound without visiting their children, and other containers have their
     * children bound first.
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        // 递归设置视图
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {
                    fieldEdit.setView(this.getView());
                } else {
                    List<Control> items = ((Container) fieldEdit).getItems();
                    addThisViewToEntryEditField(items);
                    fieldEdit.setView(this.getView());
                }

            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(this.getView());
                }
            }
            entryGrid.getItems().add(fieldEdit);
        }

    }

    /**
     * Recurses through nested containers except operation columns, binding every non-null control
     * to this view; nothing is added to the grid here.
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    List<Control> childItems = ((Container) fieldEdit).getItems();
                    addThisViewToEntryEditField(childItems);
                }
                fieldEdit.setView(this.getView());
            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(this.getView());
                }
            }


        }
    }


    /**
     * Builds the business-plan entry layout from the cached BUSINESS_PLAN dimension ids. For each
     * id that also has a matching template column it adds three columns: a base-data name column,
     * a code text column and a range text column. For number "Entity" these are the keys
     * "entryentity_businessplan_Entity_name", "_Entity_code" and "_Entity_range". The preset
     * fields follow once at the end. With no business-plan ids the entry has no columns.
     */
    protected EntryAp createBusinessPlanEntryAp() {
        EntryAp entryAp = CustomControlHelper.createDynamicEntryAp("entryentity_businessplan");
        Map<String, List<Long>> dimIdsMap = getCacheSelectedPanelDimIds();
        List<Long> dimIds = dimIdsMap.get(DimUseTypeEnum.BUSINESS_PLAN.getValue());
        if (CollectionUtils.isEmpty(dimIds)) {
            entryAp.getItems().clear();
            return entryAp;
        }
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "epm_dimension");
        for (Long dimId : dimIds) {
            DynamicObject dimObj = dynamicObjectMap.get(dimId);
            String name = dimObj.getString("name");
            String number = dimObj.getString("number");
            // A dimension that is selected in the panel but missing from the template's "h"
            // columns is skipped and gets no columns.
            BaseColumn dimensionColumn = getHasDimensionColumn(dimId);
            if (dimensionColumn == null) {
                continue;
            }
            String nameFieldName = ResManager.loadResFormat("%1名称", "", "epm-eb-formplugin", name);
            String numberFieldName = ResManager.loadResFormat("%1编码", "", "epm-eb-formplugin", name);
            String rangeFieldName = ResManager.loadResFormat("%1范围", "", "epm-eb-formplugin", name);

            EntryFieldAp entryFieldApCode = CustomControlHelper
                    .createEntryFieldAp(getBusinessPlanEntryColKey(number + "_name"), nameFieldName, FieldTypeEnum.BaseDataField);

            BasedataField baseDataField = (BasedataField) entryFieldApCode.getField();
            // The name column takes the base entity of the matching template column, so its values
            // come from the same base entity as that column.
            baseDataField.setBaseEntityId(dimensionColumn.getBaseEntityId());

            EntryFieldAp entryFieldApName = CustomControlHelper
                    .createEntryFieldAp(getBusinessPlanEntryColKey(number + "_code"), numberFieldName, FieldTypeEnum.TextField);

            EntryFieldAp entryFieldApRange = CustomControlHelper
                    .createEntryFieldAp(getBusinessPlanEntryColKey(number + "_range"), rangeFieldName, FieldTypeEnum.TextField);

            entryAp.getItems().add(entryFieldApCode);
            entryAp.getItems().add(entryFieldApName);
            entryAp.getItems().add(entryFieldApRange);
        }
        // Preset fields follow all dimension columns. Preset checkboxes use show style 0 and
        // default to the ENABLE value; preset base-data fields refer to bos_user and are locked in
        // the new and view states.
        if (CollectionUtils.isNotEmpty(dimIds)) {
            BussPlanEntryPresetFieldsEnum[] values = BussPlanEntryPresetFieldsEnum.values();
            for (BussPlanEntryPresetFieldsEnum value : values) {
                EntryFieldAp entryFieldAp = CustomControlHelper.createEntryFieldAp(getBusinessPlanEntryColKey(value.getKey()), value.getName(),
                        value.getFieldTypeEnum());
                Field<?> field = entryFieldAp.getField();
                if (field instanceof CheckBoxField) {
                    CheckBoxField checkBoxField = (CheckBoxField) field;
                    checkBoxField.setShowStyle(0);
                    checkBoxField.setDefValue(StatusEnum.ENABLE.getValue());
                } else if (field instanceof BasedataField) {
                    entryFieldAp.setLock("new,view");
                    BasedataField baseDataField = (BasedataField) entryFieldAp.getField();
                    baseDataField.setBaseEntityId("bos_user");
                }
                entryAp.getItems().add(entryFieldAp);
            }
        }
        return entryAp;
    }


    // 向前端发送 createGridColumns 指令，按新的 EntryAp 重建业务规划分录的列
    private void sendCreateGridColumns(EntryAp entryAp) {
        // The full control metadata of the new EntryAp is passed as the argument of the
        // client-side createGridColumns call on the business-plan grid.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod("entryentity_businessplan",
                "createGridColumns", entryAp.createControl());
    }


    /**
     * Scans the "h" columns in sort order and returns the first Dimension or RelationDimension
     * column whose dimension id equals dimId, or null when there is none.
     */
    private BaseColumn getHasDimensionColumn(Long dimId) {
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof DimensionColumn) {
                DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
                if (dimensionColumn.getDimensionId() == dimId) {
                    return dimensionColumn;
                }
            } else if (baseColumn instanceof RelationDimensionColumn) {
                RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) baseColumn;
                if (relationDimensionColumn.getDimensionId() == dimId) {
                    return baseColumn;
                }
            }
        }
        return null;
    }


    private void columnListSort(ColumnList columnList) {
        List<BaseColumn> columns = columnList.getColumns();
        // Sorts the list in place by ascending sort value; Integer.compare avoids the overflow
        // that a subtraction of two large values could cause.
        columns.sort((o1, o2) -> Integer.compare(o1.getSort(), o2.getSort()));
    }


    /**
     * 获取参数
     *
     * @return 自定义参数集合
     */
    protected Map<String, Object> getParams() {
        // Returns an empty map while the plugin has no view; otherwise it returns the show
        // parameter's custom parameter map.
        IFormView view = this.getView();
        if (view == null) {
            return new HashMap<>(16);
        }
        return this.getView().getFormShowParameter().getCustomParams();
    }

    /**
     * 申报模板ID
     *
     * @return Long 申报模板ID
     */
    protected Long getTemplateId() {

        Map<String, Object> params = getParams();
        // The raw templateId parameter is converted by IDUtils.toLong; the result is the id used
        // to load the template.
        Object templateId = params.get("templateId");
        return IDUtils.toLong(templateId);
    }

    /**
     * 获取列信息相关的参数
     *
     * @return ColumnList实体信息
     */
    protected ColumnList getColumnListFromParam() {
        // Deserializes a new ColumnList from the stored JSON on every call and sorts it, so a
        // caller may reorder its copy without affecting others. Returns null when there is no view
        // or nothing is stored.
        IFormView view = getView();
        if (view == null) {
            return null;
        }
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String columnListStr = (String) formShowParameter.getCustomParam("cache_column_list_key");
        if (StringUtils.isNotEmpty(columnListStr)) {
            ColumnList columnList = SerializationUtils.fromJsonString(columnListStr, ColumnList.class);
            // 列集合排序一下
            columnListSort(columnList);
            return columnList;
        }
        return null;
    }

    private void setColumnListToParam(FormShowParameter formShowParameter, ColumnList columnList) {
        if (columnList == null) {
            return;
        }
        formShowParameter.setCustomParam("cache_column_list_key", SerializationUtils.toJsonString(columnList));

    }

    /**
     * 从参数里获取行维度信息
     *
     * @param formShowParameter 参数信息
     * @return 行维度列表
     */
    protected List<Map<String, String>> getRowDimsFromParam(FormShowParameter formShowParameter) {
        // An explicit parameter is used first when it carries rowDims; otherwise this view's show
        // parameter is read, and an empty list is returned when neither has it. The value is cast
        // without a check, so it must be a list of string maps.
        if (formShowParameter != null) {
            Object rowDimsObj = formShowParameter.getCustomParam("rowDims");
            if (rowDimsObj != null) {
                return (List<Map<String, String>>) rowDimsObj;
            }
        }
        IFormView view = getView();
        if (view == null) {
            return new ArrayList<>(0);
        }
        FormShowParameter viewFormShowParameter = view.getFormShowParameter();
        Object rowDimsStr = viewFormShowParameter.getCustomParam("rowDims");
        if (rowDimsStr != null) {
            return (List<Map<String, String>>) rowDimsStr;
        }
        return new ArrayList<>(0);
    }


    /**
     * 获取申报模板信息
     *
     * @return 模板实体
     */
    protected DynamicObject getTemplateObj() {
        Long templateId = getTemplateId();
        // Looks the template up in the eb_applytemplate cache by the id from the show parameter.
        return BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_applytemplate");
    }


    /**
     * 获取编码
     *
     * @return 编码信息
     */
    protected String getTemplateNumber() {
        DynamicObject templateObj = getTemplateObj();
        // Requires the template record to exist, because its number is read directly.
        return templateObj.getString("number");
    }


    /**
     * 从缓存中取业务规划面板和统计维度筛选面板选中的维度信息
     *
     * @return Map<String, List < Long>>业务规划面板和统计维度筛选面板选中的维度信息
     */
    protected Map<String, List<Long>> getCacheSelectedPanelDimIds() {
        // The cache holds a JSON map from a use type, such as the BUSINESS_PLAN value, to a list
        // of dimension ids; it is parsed again on every call, and an empty or missing entry gives
        // an empty map.
        String cacheSelectedPanelDimIdsStr = getPageCache().get("cache_dim_cfg_key");
        if (StringUtils.isEmpty(cacheSelectedPanelDimIdsStr)) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(cacheSelectedPanelDimIdsStr, Map.class);
    }

    /**
     * 获取业务规划entryentity属性key
     *
     * @param key 字段键
     * @return 带业务规划分录前缀的属性key
     */
    protected String getBusinessPlanEntryColKey(String key) {
        // Adds the business-plan entry prefix, for example "Entity_name" gives
        // "entryentity_businessplan_Entity_name"; onGetControl uses this prefix to route requests
        // for business-plan columns.
        return "entryentity_businessplan_" + key;
    }


}
