/*
 * Backs a dialog in which each entry row picks members of the entity and account dimensions, and
 * returns every chosen combination to the parent form. Each multi-select change is folded into a
 * per-row list of dimension-to-member maps kept in the page cache under row#<index>, so the cache
 * rather than the grid holds the combinations. Member pickers are limited by the entry template
 * configuration passed in as a custom parameter, allowing only leaf members inside the configured
 * ranges. On btn_ok every row is checked for both dimensions, then all rows' cached lists are
 * joined and sent back as JSON before the dialog closes, while btn_delrow keeps the cache keys
 * aligned with row indexes.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 数据初始化界面
 * 
 */
public class BgApplyBillDataInitListPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    private final static Log log = LogFactory.getLog(BgApplyBillDataInitListPlugin.class);

    /**
     * Maps entry field keys to dimension numbers; validation, picker filtering and
     * getCurrentDimNumber all read it, so a new dimension field needs an entry here as well as a
     * listener in registerListener.
     */
    private Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("entity", SysDimensionEnum.Entity.getNumber());
        map.put("account", SysDimensionEnum.Account.getNumber());
        return map;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置默认的焦点行
        setEntryEntityFocusRow(0);
    }

    /**
     * 设置单据体的焦点行
     *
     * @param row 行号
     */
    private void setEntryEntityFocusRow(int row) {
        if (row < 0) {
            return;
        }
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.getEntryState().setFocusRow(row);
    }

    @Override
    public void registerListener(EventObject e) {
        // Both multi-select fields route their picker opening to beforeF7Select of this plugin.
        addF7SelectListener(this, new String[]{"entity", "account"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        if (StringUtils.equals(opKey, "btn_ok")) {
            //校验单据体数据完整性
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < rowCount; i++) {
                for (Map.Entry<String, String> mapEntry : getMap().entrySet()) {
                    String key = mapEntry.getKey();
                    String dimNumber = mapEntry.getValue();
                    // The enum constant is looked up from the mapped dimension number only to name
                    // the dimension in the error text.
                    SysDimensionEnum sysDimensionEnum = SysDimensionEnum.valueOf(dimNumber);
                    Object value = this.getModel().getValue(key, i);
                    if(value instanceof  DynamicObjectCollection) { //维度成员为多选
                        DynamicObjectCollection valueCollection = (DynamicObjectCollection) value;
                        if(valueCollection.size() == 0) {
                            throw new KDBizException(ResManager.loadResFormat("请选择预算%1", "BgApplyBillDataInitListPlugin_1", "epm-eb-formplugin", sysDimensionEnum.getChineseName()));
                        }
                    }else if(value == null) {
                        throw new KDBizException(ResManager.loadResFormat("请选择预算%1", "BgApplyBillDataInitListPlugin_1", "epm-eb-formplugin", sysDimensionEnum.getChineseName()));
                    }
                }
            }

            // 每行选择的维度成员形成列表
            long startTime = System.currentTimeMillis();
            List<Map<String, String>> selectDimMemberListAll = new ArrayList<>(16);
            // Rows with no cached entry are skipped and an empty cached list adds nothing; the
            // result joins each row's combinations in row order, so rows holding 4 and 2 maps
            // return 6.
            for (int i = 0; i < rowCount; i++) {
                String rowJson = this.getPageCache().get("row#" + i);
                if (StringUtils.isEmpty(rowJson)) {
                    continue;
                }
                List<Map<String, String>> selectDimMemberList = SerializationUtils.fromJsonString(rowJson, List.class);
                selectDimMemberListAll.addAll(selectDimMemberList);
            }
            log.info("ApplyDataInit:selectListTotalTime:" + (System.currentTimeMillis() - startTime));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(selectDimMemberListAll));
            this.getView().close();
        } else if (StringUtils.equals(opKey, "btn_addrow")) {
            this.getModel().createNewEntryRow("entryentity");
        } else if (StringUtils.equals(opKey, "btn_delrow")) {
            EntryGrid entrygrid = this.getView().getControl("entryentity");
            int[] selectRows = entrygrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择要删除的行。", "BgApplyBillDataInitListPlugin_0", "epm-eb-formplugin"));
            }
            // The cached combinations of the remaining rows are re-keyed to their new indexes
            // after deletion.
            int oldRowCount = this.getModel().getEntryRowCount("entryentity");
            Set<Integer> deletedRows = new HashSet<>();
            for (int selectRow : selectRows) {
                deletedRows.add(selectRow);
            }
            List<String> keptRowJsons = new ArrayList<>();
            // Every old row's cache entry is removed and the survivors are collected in order; a
            // missing entry is kept as null so later rows still map to the right new index. With 4
            // rows and row 1 deleted, the entries of rows 0, 2 and 3 move to row#0, row#1 and
            // row#2.
            for (int i = 0; i < oldRowCount; i++) {
                if (!deletedRows.contains(i)) {
                    keptRowJsons.add(this.getPageCache().get("row#" + i));
                }
                this.getPageCache().remove("row#" + i);
            }
            this.getModel().deleteEntryRows("entryentity", selectRows);
            for (int i = 0; i < keptRowJsons.size(); i++) {
                if (keptRowJsons.get(i) != null) {
                    this.getPageCache().put("row#" + i, keptRowJsons.get(i));
                }
            }
        }
    }

    /**
     * 过滤前事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The template comes from the dialog's custom parameter; without one, no filter is applied
        // here.
        EntryTemplateConfig entityEntryTemplateConfig = getEntityEntryTemplateConfig();
        log.info("ApplyDataInitF7:map.get(name):" + SerializationUtils.toJsonString(entityEntryTemplateConfig));
        if (entityEntryTemplateConfig != null) {
            List<BaseColumn> entryColumns = entityEntryTemplateConfig.getEntryColumns();
            for (BaseColumn column : entryColumns) {
                if (column.getType() == ColumnEnum.Dimension) {
                    DimensionColumn dimensionColumn = (DimensionColumn) column;
                    String dimNumber = dimensionColumn.getDimNumber();
                    String name = beforeF7SelectEvent.getProperty().getName();
                    log.info("ApplyDataInitF7:name:" + name);
                    log.info("ApplyDataInitF7:map.get(name):" + getMap().get(name));
                    log.info("ApplyDataInitF7:dimNumber:" + dimNumber);
                    // A dimension column is applied only when its dimension number matches the
                    // field being opened, so each field is filtered by its own column's dataset
                    // and member ranges.
                    if (StringUtils.equals(getMap().get(name), dimNumber)) {
                        beforeFilterDimensionF7(dimNumber, dimensionColumn.getBussinessModelId(),
                                dimensionColumn.getDimensionMemberRanges(), beforeF7SelectEvent);
                    }
                }
            }
        }
    }

    /**
     * 值改变事件，主要用来记录选择的维度成员信息：多选的维度成员
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        // Only the first change is read, and its row index selects the cache entry to update.
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        List<Map<String, String>> selectDimMemberListRowOld = new ArrayList<>(16);
        String selectDimMapStr = this.getPageCache().get("row#" + rowIndex);
        if (selectDimMapStr != null) {
            selectDimMemberListRowOld = SerializationUtils.fromJsonString(selectDimMapStr, List.class);
        }
        // A new value that is not a collection leaves this list empty, so the row's cache is
        // overwritten with an empty list.
        List<Map<String, String>> selectDimMemberListRowNew = new ArrayList<>(128);
        if (newValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection newValueObjCollection = (DynamicObjectCollection) newValue;
            for (DynamicObject dynamicObject : newValueObjCollection) {
                // The property at index 1 of each multi-select entry holds the member; its
                // dimension number and member number become the map key and value.
                DynamicObject member = dynamicObject.getDynamicObject(1);
                DynamicObject dimension = member.getDynamicObject("dimension");
                String dimNum = dimension.getString("number");
                String dimMemberNum = member.getString("number");
                // The first dimension chosen for a row starts one single-entry map per member, so
                // two picked members give two maps.
                if (CollectionUtils.isEmpty(selectDimMemberListRowOld)) {
                    Map<String, String> newMap = new HashMap<>(8);
                    newMap.put(dimNum, dimMemberNum);
                    selectDimMemberListRowNew.add(newMap);
                } else {
                    // Each old combination is copied once per selected member, giving a cross
                    // product. For 2 old maps and 3 new members, 6 maps result. The newly selected
                    // member replaces a value already set for the same dimension.
                    for (Map<String, String> dimMap : selectDimMemberListRowOld) {
                        Map<String, String> newMap = new HashMap<>(8);
                        for (Map.Entry<String, String> mapEntry : dimMap.entrySet()) {
                            String value = mapEntry.getValue();
                            String key = mapEntry.getKey();
                            newMap.put(key, value);
                        }
                        newMap.put(dimNum, dimMemberNum);
                        selectDimMemberListRowNew.add(newMap);
                    }
                }
            }
        }
        // distinct drops equal maps, which appear when a dimension is picked again: old maps
        // {D1:a,D2:x} and {D1:b,D2:x} with new D1 member c both become {D1:c,D2:x}, leaving one.
        this.getPageCache().put("row#" + rowIndex, SerializationUtils.toJsonString(
                selectDimMemberListRowNew.stream().distinct().collect(Collectors.toList())));
    }

    /**
     * 按编辑域配置的成员范围过滤维度F7，只允许选择范围内的叶子成员
     *
     * @param dimensionNumber
     * @param busModelId
     * @param dimensionMemberRanges
     * @param beforeF7SelectEvent
     */
    private void beforeFilterDimensionF7(String dimensionNumber, Long busModelId,
                                         List<DimensionMemberRange> dimensionMemberRanges, BeforeF7SelectEvent beforeF7SelectEvent) {
        // 成员编码列表
        Set<String> allMemberNumbers = new HashSet<>();

        // 业务模型ID
        Long bussModelId = 0L;
        // A null dimension number skips the filtering entirely.
        if (dimensionNumber == null) {
            return;
        }

        // 获取缓存
        Long viewId = null;
        // The member cache is keyed by the model id from the custom parameter; getModelId throws
        // when that id is missing or zero.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // 获取业务模型
        DynamicObject busModel = BusinessDataServiceHelper.loadSingle(busModelId, "eb_dataset");

        if (busModel != null) {
            // 根据业务模型获取视图ID
            DynamicObject bussRangeModel = busModel.getDynamicObject("businessmodel");
            bussModelId = bussRangeModel.getLong("id");
            Map<String, Long> viewIds = BusinessModelServiceHelper
                    .getViewIds(bussRangeModel.getLong("id"));

            // 维度对应的视图ID
            viewId = viewIds.get(dimensionNumber);
            // 编辑域中配置了成员范围
            if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
                for (DimensionMemberRange dimensionMemberRange : dimensionMemberRanges) {
                    // 成员编码
                    String memberNumber = dimensionMemberRange.getNumber();
                    // 范围类型
                    int range = Integer.parseInt(dimensionMemberRange.getScope());
                    List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);
                    if (members != null && !members.isEmpty()) {
                        for (Member member : members) {
                            allMemberNumbers.add(member.getNumber());
                        }
                    }
                }
            }
        }

        // 叶子节点
        List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream().filter(Member::isLeaf)
                .map(BaseCache::getNumber).collect(Collectors.toList());

        // Without a dataset record or configured ranges, allMemberNumbers stays empty, so the
        // optional list passed to the picker is empty.
        allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains).collect(Collectors.toSet());
        LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
        leftTreeF7Parameter.setMultiple(true);
        // Account pickers are further limited to the dataset given by busModelId.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) { //控制于业务模型相关的科目
            leftTreeF7Parameter.setDataSetIds(Collections.singletonList(busModelId));
        }
        leftTreeF7Parameter.setKeepTree(true);
        leftTreeF7Parameter.setOptionalNumber(new ArrayList<>(allMemberNumbers));
        switchF7(beforeF7SelectEvent, bussModelId, leftTreeF7Parameter);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        log.info("ApplyDataInitF7:getCurrentDimNumber:controlKey:" + controlKey);
        log.info("ApplyDataInitF7:getCurrentDimNumber:map.get(controlKey):" + getMap().get(controlKey));
        return getMap().get(controlKey);
    }

    /**
     * Returns null when the dialog was opened without the entityEntryTemplateConfig parameter.
     */
    private EntryTemplateConfig getEntityEntryTemplateConfig() {
        //读取单据体模板配置
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String paramStr = (String) formShowParameter.getCustomParam("entityEntryTemplateConfig");
        if (paramStr != null) {
            return SerializationUtils.fromJsonString(paramStr, EntryTemplateConfig.class);
        }
        return null;
    }

    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
        // A missing or zero model id stops the caller with an error rather than looking up a cache
        // for no model.
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("获取体系信息失败", "BgApplyBillPlugin_2", "epm-eb-formplugin"));
        }
        return modelId;
    }
}
