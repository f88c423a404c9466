/*
 * Shows each main entry grid of an apply bill as a collapsible tree of dimension members, and
 * keeps that tree, the detail rows behind it and the saved table in step. Every dimension column
 * gets a paired "_text" display column carrying "+" or "-" signs, and a hidden level column
 * records each grid row's depth. Two page-cached structures hold the state: per-entry detail rows
 * (DetailMembBillData), from which parent rows are aggregated, and per-entry node data
 * (ApplyBillEntityNodeData), a stack of drilled views plus the breadcrumb path shown above the
 * grid. Cell clicks expand, collapse or drill into members, and path labels go back to an earlier
 * view; edits update both caches and recompute ancestor totals, and saving writes new and changed
 * rows to the entry table with audit records. The getOrCache* methods read the page cache when
 * given null and write to it when given a map, so each change must be written back through them
 * before the request ends.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.CustomSelectUtil;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.AggTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ApplyBillPathNodeHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.DimMemberInfo;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowIndexInfo;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.ViewDataWayEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomSelectItemSetting;
import kd.epm.eb.common.centralapproval.CustomShowParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgStatisticsDataExportPlugin;

public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {

    /**
     * In-memory copy of the per-entry view stack, keyed by main entry key. It is filled from page
     * cache key "allApplyBillEntityNodeData" on first use or built by fillEntryData, and
     * getOrCacheBillEntityNodeData keeps the field and the cache in step.
     */
    protected Map<String, ApplyBillEntityNodeData> allNodeEntryData = null;

    /**
     * In-memory copy of the per-entry detail rows, keyed by main entry key and stored in page
     * cache key "allDetailData". Each DetailMembBillData holds raw row arrays plus a row-status
     * index keyed by comma-joined member ids.
     */
    protected Map<String, DetailMembBillData> allDetailData = null;
    /**
     * Prefix of the hidden level column; entry sequence 2 gives key "h_level_2_text". Because that
     * key ends in "_text", loops that skip "_text" columns also skip the level column.
     */
    private static final String LEVELCOLUMNPREKEY = "h_level_";

    /**
     * Runs only for collect, collect-audit and split bills, and only for basedata columns whose
     * key starts with "h_" and is one of the entry's dimension keys. It copies the chosen member's
     * name into the "_text" companion on the same row, or clears a non-empty text when the member
     * is cleared.
     */
    protected void dealDimColumnChange4CollectBill(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        if (!(isCollectBill() || isCollectAuditBill() || isSplitBill()) || !(e.getProperty() instanceof BasedataProp) || !itemKey.startsWith("h_")) {
            return;
        }
        String entityKey = e.getProperty().getParent().getName();
        EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        if (!entryTemplateConfig.getDimKeysList().contains(itemKey)) {
            return;
        }
        // Only the first entry of the change set is read, so a single-cell change is expected
        // here.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        String refKey = itemKey + "_text";
        Object refNameText = this.getModel().getValue(refKey, rowIndex);
        // A null member clears the text only when some text is present; a chosen member always
        // overwrites the text with its name.
        if (newValue == null && !StringUtils.isEmpty((String) refNameText)) {
            this.getModel().setValue(refKey, null, rowIndex);
        } else if (newValue != null) {
            this.getModel().setValue(refKey, newValue.getString("name"), rowIndex);
        }
    }


    /**
     * The reverse of dealDimColumnChange4CollectBill on the same bill types: emptying a "_text"
     * column clears its backing member, so "h_1_text" being emptied sets "h_1" to null.
     * Reject-status text columns also end in "_text" but have no backing member, so they are left
     * alone.
     */
    protected void dealDimTextColumnChange(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        if (!(isCollectBill() || isCollectAuditBill() || isSplitBill()) || !itemKey.endsWith("_text")) {
            return;
        }
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String newValue = (String) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isEmpty(newValue)) {
            if (itemKey.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)) {
                return;
            }
            // replace strips every occurrence of "_text" in the key; for a key ending in "_text"
            // this gives the dimension column key.
            String refDimKey = itemKey.replace("_text", "");
            Object dimMemb = this.getModel().getValue(refDimKey, rowIndex);
            if (dimMemb != null) {
                this.getModel().setValue(refDimKey, null, rowIndex);
            }
        }
    }

    /**
     * With null it returns the organization stored under "LastCollectOrg", or null when none was
     * stored; with a value it stores that value and returns it. saveBillData compares the stored
     * value with the current collect org to decide whether earlier saved rows of this bill must be
     * deleted.
     */
    protected Long getOrCacheLastCollectOrg(Long orgId) {
        if (orgId == null) {
            String lastCollectOrg = this.getPageCache().get("LastCollectOrg");
            if (lastCollectOrg != null) {
                orgId = Long.valueOf(lastCollectOrg);
            }
        } else {
            this.getPageCache().put("LastCollectOrg", orgId.toString());
        }
        return orgId;
    }

    /**
     * Same read-or-store pattern as getOrCacheDetailData, for the split bill's changed detail row
     * ids under "ChangedDetailRow4Split". When given null and the changeDetailRowId field is
     * already set, the field is returned without reading the page cache; with nothing cached, an
     * empty map is created and kept.
     */
    protected Map<String, Set<Long>> getOrCacheChangedDetailRow4Split(Map<String, Set<Long>> changeDetailRowId) {
        if (changeDetailRowId == null) {
            if (this.changeDetailRowId == null) {
                String cacheStr = this.getPageCache().get("ChangedDetailRow4Split");
                if (cacheStr == null) {
                    changeDetailRowId = new HashMap<>(16);
                } else {
                    changeDetailRowId = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                this.changeDetailRowId = changeDetailRowId;
            }
        } else {
            this.getPageCache().put("ChangedDetailRow4Split", SerializationUtils.serializeToBase64(changeDetailRowId));
            this.changeDetailRowId = changeDetailRowId;
        }
        return this.changeDetailRowId;
    }

    /**
     * Applies one user edit to both caches. The new value is written into the current view's cell,
     * a key of comma-joined member ids is built from the row, and the row counts as detail only
     * when every member is a leaf. A missing detail row is created; an existing one is updated,
     * where detail rows take the new value and parent rows accumulate the difference. The previous
     * stored value is then recorded, ancestor totals are recomputed for aggregated columns, the
     * subclass hook runs, and both caches are written back.
     */
    @Override
    protected void dealModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId,
            String columnKey, int rowIndex) {
        // oldValue is reassigned below before recordColumnInitData, so the untouched original is
        // kept here for the subclass hook.
        Object oldValueCopy = oldValue;
        Map<String, ApplyBillEntityNodeData> billEntityDatas = getOrCacheBillEntityNodeData(null);
        ApplyBillEntityData billEntityData = billEntityDatas.get(entityKey).getCurrentNodeData();
        int currentRowIndexOfCacheEntry = billEntityData.getRowIndexByRowId(currentRowId);
        Map<String, DetailMembBillData> detailData = getOrCacheDetailData(null);
        DetailMembBillData detailMembBillData = detailData.get(entityKey);

        EntryTemplateConfig tempConfig = getTempConfig(entityKey);

        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Long> viewIds = getViewIds();
        Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
        //重新将列改变了的值缓存一下
        this.cacheEntityCellChange(billEntityData, currentRowId, newValue, columnKey);
        boolean isDetail = true;
        // The key follows the template's dimension order; members with ids 101 and 205 give
        // "101,205". isDetail stays true only when every member is a leaf.
        for (String key : tempConfig.getDimKeysList()) {
            EntityCellBaseData cellBaseData = billEntityData.getCellBaseData(currentRowIndexOfCacheEntry, key);
            Map<String, DimMemberInfo> stringDimMemberInfoMap = detailMembBillData.getLongNumOfDimMemb().get(key);
            DimMemberInfo memberInfo = stringDimMemberInfoMap.get(cellBaseData.getId().toString());
            // A member not yet known for this column is loaded from the model cache and
            // remembered, with its long number wrapped in "!" so it splits the same way as the
            // stored entries in getAllParentNums and getSameParentNum.
            if (memberInfo == null) {
                String dimNum = columnMapDimNum.get(key);
                Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), cellBaseData.getId());
                memberInfo = new DimMemberInfo(member.isLeaf(), "!" + member.getLongNumber() + "!");
                stringDimMemberInfoMap.put(member.getId().toString(), memberInfo);
            }
            if (!memberInfo.isLeaf()) {
                isDetail = false;
            }
            sb.append(cellBaseData.getId()).append(',');
        }
        // Drops the trailing comma. With no dimension keys the builder is empty and deleteCharAt
        // throws, so the template needs at least one dimension column.
        sb.deleteCharAt(sb.length() - 1);
        RowDataStatus rowDataStatus = detailMembBillData.getDetailRowStatus().get(sb.toString());
        Map<String, Integer> columnIndexMap = tempConfig.getColumnIndex();
        Set<String> aggKeys = tempConfig.getAggKeys();
        Integer index = columnIndexMap.get(columnKey);
        if (rowDataStatus == null) {
            // The new array takes its width from the first stored detail row, so at least one
            // detail row must already exist.
            Object[] rows = new Object[detailMembBillData.getAllRowData().get(0).length];
            for (String key : billEntityData.getBaseDataKeys()) {
                Integer columnIndex = columnIndexMap.get(key);
                rows[columnIndex] = billEntityData.getCellBaseData(currentRowIndexOfCacheEntry, key).getId();
            }
            for (String key : billEntityData.getOtherDataKeys()) {
                Integer columnIndex = columnIndexMap.get(key);
                rows[columnIndex] = billEntityData.getCellOtherData(currentRowIndexOfCacheEntry, key);
                // Aggregated columns are copied as null because the new row only carries the
                // change being made, not the parent total shown on screen.
                if (aggKeys.contains(key)) {
                    rows[columnIndex] = null;
                }
            }

            // Only the difference is stored. Old 100 and new 150 store 50 in the new row; oldValue
            // then becomes zero, so zero is recorded as the value before this edit.
            if (aggKeys.contains(columnKey)) {
                if (oldValue == null) {
                    oldValue = this.getZero();
                }
                BigDecimal subData = ((BigDecimal) newValue).subtract((BigDecimal) oldValue);
                rows[index] = subData;
                oldValue = this.getZero();
            }
            this.addNewRow(rows, billEntityData.getRowIbByIndex(currentRowIndexOfCacheEntry), isDetail, detailMembBillData, sb.toString());
        } else {
            Object[] rows = detailMembBillData.getAllRowData().get(rowDataStatus.getRowIndex());
            if (aggKeys.contains(columnKey)) {
                Object oldSubData = rows[index];
                // A detail row holds its own value, so it is overwritten. A parent row holds only
                // the sum of edits made directly on it: stored 30, old 100, new 150 gives 30 + 50
                // = 80.
                if (rowDataStatus.isDetail()) {
                    rows[index] = newValue;
                } else {
                    BigDecimal subData = ((BigDecimal) newValue).subtract((BigDecimal) oldValue);
                    if (oldSubData == null) {
                        rows[index] = subData;
                    } else {
                        rows[index] = subData.add((BigDecimal) oldSubData);
                    }
                }
                // The value recorded next is the detail row's previous stored value (30 in the
                // example), not the displayed total.
                oldValue = oldSubData;
            } else {
                rows[index] = newValue;
            }
        }
        recordColumnInitData(entityKey, currentRowId, oldValue, columnKey);

        if (aggKeys.contains(columnKey)) {
            // false selects AggTypeEnum.ROWPARENTS, so only rows above that lie on the edited
            // row's ancestor paths are recomputed, and only for the edited column.
            this.updateAggDataToForm(entityKey, Collections.singleton(columnKey), null, rowIndex, false);
        }
        this.dealOthModifColumnCellChange(entityKey, newValue, oldValueCopy, currentRowId, columnKey, rowIndex);
        // Write-backs come last so the page cache holds the rows changed above; without them the
        // next request would read the state from before this edit.
        this.getOrCacheDetailData(detailData);
        this.getOrCacheBillEntityNodeData(billEntityDatas);
    }

    /**
     * Appends a row to the detail data and indexes it by its member-id key. Slot 0 takes the row
     * id (generated when null) and slot 3 the new-detail or new-parent type marker. The status
     * stores the row's list position and is flagged as newly edited, which saveBillData uses to
     * insert rather than update.
     */
    public void addNewRow(Object[] newRow, Long rowId, boolean isDetail, DetailMembBillData sourceData,
            String membIdStrs) {
        if (rowId == null) {
            rowId = GlobalIdUtil.genGlobalLongId();
        }
        newRow[0] = rowId;
        newRow[3] = isDetail ? EntityRowDataType.NEW_DETAIL.getNumber() : EntityRowDataType.NEW_NOTDETAIL.getNumber();
        // The size is read before the add, so it equals the position the row gets.
        RowDataStatus rowDataStatus = new RowDataStatus(isDetail, sourceData.getAllRowData().size(), true);
        sourceData.getDetailRowStatus().put(membIdStrs, rowDataStatus);
        sourceData.getAllRowData().add(newRow);
    }


    /**
     * Empty hook, called after the caches are updated but before they are written back, with the
     * original old value.
     */
    protected void dealOthModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId,
            String columnKey, int rowIndex) {

    }

    @Override
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {
        // The complete detail data of every entry goes into the event before the audit data is
        // written.
        eventArgs.setAllEntitySourceData(getOrCacheDetailData(null));
        this.saveAuditDataToOlap(eventArgs);
    }

    @Override
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        // After the base save, the change caches are cleared. A reload (requested by saveBillData
        // when new rows were inserted) rebuilds the grid and the member texts; otherwise the blank
        // new rows dropped during save are removed from the grid and every change flag is reset.
        super.afterSaveData(eventArgs);
        cleanChangeCache();
        if (eventArgs.isReloadPage()) {
            //直接重新加载一下页面
            reloadEntityData();
            //重新计算成员文本信息
            showMemberInfo();
        } else {
            delErrorRow(eventArgs.getToDelRowIndexs());
            //直接直接重新将所有单据状态设置为无变化
            setAllEntityNoChange();
        }
    }

    /**
     * Index lists come from selectNewRowInfo, one per entry, and hold grid rows that were new but
     * completely empty. Null or empty lists are skipped.
     */
    private void delErrorRow(Map<String, List<Integer>> toDelRowIndexs) {
        if (toDelRowIndexs != null) {
            toDelRowIndexs.forEach((entityKey, rowIndex) -> {
                if (rowIndex != null && rowIndex.size() > 0) {
                    int[] indexs = new int[rowIndex.size()];
                    for (int i = 0; i < rowIndex.size(); i++) {
                        indexs[i] = rowIndex.get(i);
                    }
                    this.getModel().deleteEntryRows(entityKey, indexs);
                }
            });
        }
    }

    /**
     * For each entry, rows changed in the current view are copied into every other stacked view,
     * and a view that received rows gets its totals recomputed from the detail data. Then every
     * change flag in every view is cleared and the newly-edited mark is removed from all detail
     * row statuses, so the next save treats these rows as existing. Both caches are written back
     * at the end.
     */
    private void setAllEntityNoChange() {
        Map<String, ApplyBillEntityNodeData> billEntityNodeData = getOrCacheBillEntityNodeData(null);
        billEntityNodeData.forEach((entryKey, entityNodeData) -> {
            ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
            if (currentNodeData != null) {
                for (ApplyBillEntityData nodeData : entityNodeData.getNodeEntityData()) {
                    if (currentNodeData != nodeData) {
                        // null is passed for the id set because changed ids are no longer needed
                        // once the save is done.
                        boolean hasChangeRow = syncChangeOnNodeData(currentNodeData, nodeData, null);
                        if (hasChangeRow) {
                            this.updateNowEntryAggData(entryKey, nodeData);
                        }
                        for (int i = 0; i < nodeData.getRowChanged().size(); i++) {
                            nodeData.setRowChanged(i, false);
                        }
                    }
                }
                for (int i = 0; i < currentNodeData.getRowChanged().size(); i++) {
                    currentNodeData.setRowChanged(i, false);
                }
            }
        });
        Map<String, DetailMembBillData> entrySourceData = getOrCacheDetailData(null);
        entrySourceData.values().forEach(sourceData -> sourceData.getDetailRowStatus().forEach((k, status) -> {
            status.setNewEdit(false);
        }));
        getOrCacheBillEntityNodeData(billEntityNodeData);
        getOrCacheDetailData(entrySourceData);
    }

    /**
     * Handles clicks on dimension text columns only. A row without an id opens the member picker,
     * if the hook allows it. For other rows, a click on a column other than the current view's
     * dimension drills into a new view for that member; a click on the current dimension expands
     * or collapses by the text's leading sign, then updates the breadcrumb.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        super.cellClick(cellClickEvent);
        String columnKey = cellClickEvent.getFieldKey();
        if (this.isDimTextCol(columnKey)) {
            int rowIndex = cellClickEvent.getRow();

            EntryGrid source = (EntryGrid) cellClickEvent.getSource();
            String entityKey = source.getEntryKey();
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);
            if (rowObj == null) {
                return;
            }
            // New rows have no cached tree data, so their dimension is picked from the member
            // picker instead of expanded.
            if (this.isNewRow(rowObj)) {
                if (this.beforeOpenF7Form(rowObj, columnKey, entityKey, rowIndex)) {
                    this.openF7Form(columnKey, entityKey, rowIndex);
                }
                return;
            }
            Object value = this.getModel().getValue(columnKey, rowIndex);
            if (value == null || !(value instanceof String)) {
                return;
            }
            String showName = (String) value;
            showName = showName.trim();
            // The dimension key is rebuilt from the text column key to match the node data's
            // column names.
            columnKey = columnKey.replaceAll("_text", "");
            ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(null).get(entityKey);
            String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
            if (!columnKey.equals(currentDimColumnKey)) {
                // The hook can stop drilling into another dimension; by default it allows it.
                if (this.dealDeffDimCellClick()) {
                    this.createNewNode(rowIndex, columnKey, entityKey, false);
                }
            } else {
                // Property-change handling is switched off while rows are inserted or deleted and
                // their texts rewritten, then switched back on.
                setNeedDealPropchange(false);
                // A leading "+" marks a closed non-leaf member and "-" an open one; text without
                // either sign is a leaf and changes nothing.
                if (showName.startsWith("+")) {
                    openChildRow(rowIndex, columnKey, entityKey, false);
                } else if (showName.startsWith("-")) {
                    closeChildRow(rowIndex, columnKey, entityKey);
                }
                setNeedDealPropchange(true);

                this.upNodePathShow4CellClick(rowIndex, rowIndex, columnKey, entityKey, false);
                // Passing the field writes to the page cache the node data changed through the map
                // returned earlier.
                getOrCacheBillEntityNodeData(allNodeEntryData);
            }
        }
    }

    /**
     * Hook that decides whether clicking a different dimension column drills into a new view; true
     * by default.
     */
    protected boolean dealDeffDimCellClick() {
        return true;
    }

    /**
     * A "_text" column counts as a dimension text column unless it is a reject-status column.
     */
    protected boolean isDimTextCol(String columnKey) {
        return columnKey.endsWith("_text") && !columnKey.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS);
    }

    /**
     * Keeps the breadcrumb in step with the grid. With isUp false (an expand in the same view) it
     * appends a node when the last node is an init node, otherwise it renames the last node to the
     * clicked member. With isUp true (a drill from createNewNode) it adjusts the last node first
     * and then appends a node for the clicked member. Expanding the top row when the last node is
     * a non-root init node leaves the path unchanged.
     */
    protected void upNodePathShow4CellClick(int currentIndex, int preIndex, String columnKey, String entityKey,
            boolean isUp) {
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(null).get(entityKey);

        // The member is read from the current view's cache at the row given by currentIndex, which
        // is 0 when called from createNewNode, since the new view has one row.
        long rowId = this.getModel().getEntryRowEntity(entityKey, currentIndex).getLong("id");
        ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
        int rowIndexOnCache = currentNodeData.getRowIndexByRowId(rowId);
        EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, columnKey);
        List<EntityPathNode> nodes = entityNodeData.getNodes();
        EntityPathNode lastNode = nodes.get(nodes.size() - 1);
        boolean firstNode = nodes.size() == 1;
        if (currentIndex == 0 && lastNode.isInitNode() && nodes.size() > 1 && !isUp) {
            return;
        }
        if (isUp) {
            // Before appending the drill node, an init last node gets a sibling for the member in
            // that row's column; this happens only when the click came from below the top row and
            // the path is longer than the root.
            if (lastNode.isInitNode()) {
                if (preIndex != 0 && !firstNode) {
                    EntityCellBaseData preBaseData = currentNodeData.getCellBaseData(currentIndex,
                            lastNode.getRefDimColumnKey());
                    ApplyBillPathNodeHelper.addNewPathNode(false, lastNode.getPreNodeFocusRowId(),
                            preBaseData.getName(), lastNode.getRefDimColumnKey(), nodes);
                }
            } else {
                // A non-init last node is relabelled with that member and remembers the clicked
                // row id, or is removed when the click came from the top row or it is the only
                // node.
                if (preIndex != 0 && !firstNode) {
                    EntityCellBaseData preBaseData = currentNodeData.getCellBaseData(currentIndex,
                            lastNode.getRefDimColumnKey());
                    lastNode.setNodeText(preBaseData.getName());
                    lastNode.setPreNodeFocusRowId(rowId);
                } else {
                    nodes.remove(nodes.size() - 1);
                }
            }
            ApplyBillPathNodeHelper.addNewPathNode(isUp, rowId, cellBaseData.getName(), columnKey, nodes);
        } else {
            if (lastNode.isInitNode()) {
                ApplyBillPathNodeHelper.addNewPathNode(isUp, rowId, cellBaseData.getName(), columnKey, nodes);
            } else {
                lastNode.setNodeText(cellBaseData.getName());
            }
        }
        this.updatePathShow(entityKey, nodes);
    }

    /**
     * Drills into a non-leaf member. Rows edited in the current view are recorded first, the
     * user's unsaved new rows are set aside, and the grid is cleared. A new view holding only the
     * clicked row is built, with every dimension cell cloned at level 1 and every non-leaf one
     * closed with a "+" text. It is pushed onto the view stack, the breadcrumb is updated, and the
     * row is expanded one level, or completely when isOpenAll is set. The cache is written back
     * and the new rows are appended again.
     */
    private void createNewNode(int rowIndex, String columnKey, String entityKey, boolean isOpenAll) {
        ApplyBillEntityNodeData entityData = getOrCacheBillEntityNodeData(null).get(entityKey);
        ApplyBillEntityData currentNodeData = entityData.getCurrentNodeData();
        IDataModel dataModel = this.getModel();
        DynamicObject rowObj = dataModel.getEntryRowEntity(entityKey, rowIndex);
        if (rowObj == null) {
            return;
        }
        Long rowId = rowObj.getLong("id");
        int currentRowIndexOfCacheEntry = currentNodeData.getRowIndexByRowId(rowObj.getLong("id"));
        EntityCellBaseData clickCellData = currentNodeData.getCellBaseData(currentRowIndexOfCacheEntry, columnKey);
        // Leaf members and rows without cache data cannot be drilled into.
        if (clickCellData == null || clickCellData.isLeaf()) {
            return;
        }
        // A null target only records the changed row ids in the change cache; no values are
        // copied.
        this.updateAllEntryModifiedData(entityKey, currentNodeData, null);
        int rowIndexOnCacheData = currentNodeData.getRowIndexByRowId(rowId);
        List<DynamicObject> newRowObjs = this.cacheNewRowB4ChangeNode(entityKey);
        // rowObj was read before clearing and is put back as the first row of the rebuilt grid.
        dataModel.deleteEntryData(entityKey);
        ApplyBillEntityData newNodeData = new ApplyBillEntityData();
        for (String baseDataKey : currentNodeData.getBaseDataKeys()) {
            EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCacheData, baseDataKey);
            EntityCellBaseData cellBaseDataNew = cellBaseData.clone();
            cellBaseDataNew.setLevel(1);
            if (!cellBaseDataNew.isLeaf()) {
                cellBaseDataNew.setOpened(false);
                cellBaseDataNew.setGroupStatus(CellGroupStatusEnum.CLOSE);
                rowObj.set(baseDataKey + "_text", "+" + cellBaseDataNew.getName());
            } else {
                rowObj.set(baseDataKey + "_text", cellBaseDataNew.getName());
            }

            // Every cell goes to index 0, so the new view starts with exactly one row.
            newNodeData.addCellBaseData(0, baseDataKey, cellBaseDataNew);
        }
        for (String otherDataKey : currentNodeData.getOtherDataKeys()) {
            newNodeData.addCellOtherData(0, otherDataKey, currentNodeData.getCellOtherData(rowIndexOnCacheData, otherDataKey));
        }
        newNodeData.addRowId(0, rowId);
        newNodeData.getRowChanged().add(0, false);
        // Level 1 marks the top of the new tree, so getChildRowIndex treats every later deeper row
        // as its descendant.
        rowObj.set(getLevelColKey(this.getEntrySeqByMainEntryKey(entityKey)), 1);
        dataModel.createNewEntryRow(entityKey, rowObj);
        entityData.addNodeData(newNodeData);
        // currentIndex is 0 because the clicked row is now the only grid row; rowIndex is where it
        // was before the grid was cleared.
        this.upNodePathShow4CellClick(0, rowIndex, columnKey, entityKey, true);
        // The open-all flag is stored on the new path node so backToNode can show all of its rows
        // when the node is revisited.
        entityData.getCurrentNode().setOpenAll(isOpenAll);

        setNeedDealPropchange(false);
        this.openChildRow(0, columnKey, entityKey, isOpenAll);
        setNeedDealPropchange(true);
        this.getOrCacheBillEntityNodeData(allNodeEntryData);
        this.backNewRowAfterChangeNode(newRowObjs, entityKey);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // "viewData" is the view-data dialog's result. "openCusDimSelForm" is the export dimension
        // picker: its choices are merged into the single-choice dimensions cached by
        // beforeEntryEntityExport and then the export runs. An empty result still exports with the
        // cached choices, while a result that is not a map exports nothing.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("viewData".equals(actionId) && returnData != null) {
            updateEntityByViewData(returnData);
        } else if ("openCusDimSelForm".equals(actionId)) {
            Object retData = closedCallBackEvent.getReturnData();
            if (retData instanceof Map) {
                String customDimJson = this.getPageCache().get("userSelCusDimOfExport");
                Map<Long, String> customDim = null;
                if (StringUtils.isNotEmpty(customDimJson)) {
                    customDim = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(customDimJson);
                } else {
                    customDim = new HashMap<>(16);
                }
                Map<String, Object> retDataMap = (Map<String, Object>) retData;
                if (retDataMap.size() != 0) {
                    mergeCustomDimMap(customDim, retDataMap);
                    this.getPageCache().put("userSelCusDimOfExport", SerializationUtils.serializeToBase64(customDim));
                }
                mainEntryEntityExport();
            }
        }
    }

    /**
     * Keys are template ids as text, as set on the picker groups; only the first chosen item per
     * group is kept. {"123": ["D1"]} stores 123 -> "D1". Groups with no choice are skipped, and a
     * choice replaces an existing entry for the same template.
     */
    private void mergeCustomDimMap(Map<Long, String> customDim, Map<String, Object> retDataMap) {
        retDataMap.forEach((key, value) -> {
            List<String> retValue = (List<String>) value;
            if (retValue == null || retValue.size() <= 0) {
                return;
            } else {
                customDim.put(ConvertUtils.toLong(key), retValue.get(0));
            }
        });
    }

    /**
     * Applies the chosen dimension and view style. A different dimension, or a focused row other
     * than the top one, drills from the focused row into a new view. Otherwise the current view is
     * redisplayed: one level by going back to the current node, or fully expanded by rebuilding
     * the grid from its top row. When the current node is an init node, a path node is appended
     * before either of these.
     */
    private void updateEntityByViewData(Object returnData) {
        Map<String, String> viewDataWay = SerializationUtils.fromJsonString((String) returnData, Map.class);
        String currentEntityKey = this.getCurrentEntityKey();
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(null).get(currentEntityKey);
        String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(currentEntityKey);
        String selectDimColumn = viewDataWay.get("viewDimColumn");
        String viewWay = viewDataWay.get("viewWay");
        // Only ViewDataWayEnum.ALLDETAIL expands every level; any other value shows one level.
        boolean isOpenAll = ViewDataWayEnum.ALLDETAIL.getNumber().equals(viewWay);
        if (!StringUtils.equals(currentDimColumnKey, selectDimColumn) || currentRowIndex != 0) {
            this.createNewNode(currentRowIndex, selectDimColumn, currentEntityKey, isOpenAll);
        } else {
            EntityPathNode currentNode = entityNodeData.getCurrentNode();
            if (currentNode.isInitNode()) {
                ApplyBillPathNodeHelper.addNewPathNode(false, currentNode.getPreNodeFocusRowId(), currentNode.getNodeText(), currentDimColumnKey, entityNodeData.getNodes());
            }
            if (!isOpenAll) {
                backToNode(currentNode.getNodeKey(), true);
            } else {
                IDataModel dataModel = this.getModel();
                List<DynamicObject> newRowObjs = this.cacheNewRowB4ChangeNode(currentEntityKey);
                // The top row is kept, the grid is cleared, and that row is put back alone before
                // its whole subtree is inserted.
                DynamicObject rowObj = dataModel.getEntryRowEntity(currentEntityKey, 0);
                dataModel.deleteEntryData(currentEntityKey);
                dataModel.createNewEntryRow(currentEntityKey, rowObj);
                setNeedDealPropchange(false);
                this.openChildRow(0, currentDimColumnKey, currentEntityKey, true);
                // The entry cache is refreshed after the bulk row inserts and before
                // property-change handling is switched back on.
                dataModel.updateEntryCache(dataModel.getEntryEntity(currentEntityKey));
                setNeedDealPropchange(true);
                this.getOrCacheBillEntityNodeData(allNodeEntryData);
                this.backNewRowAfterChangeNode(newRowObjs, currentEntityKey);
                this.updatePathShow(currentEntityKey, entityNodeData.getNodes());
            }
        }
    }

    /**
     * Rebuilds the breadcrumb panel whose key is "path" plus the entry key without "entryentity",
     * so "entryentity2" gives "path2". Each node becomes a label keyed by its node key; every node
     * except the last is clickable, blue and followed by a ">>" label keyed with "_sign". The
     * panel's control metadata is replaced as a whole, and click and onGetControl react only to
     * keys beginning with "path_".
     */
    protected void updatePathShow(String entityKey, List<EntityPathNode> allNode) {
        String seq = entityKey.replace("entryentity", "");
        String pathContrlKey = "path" + seq;
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(pathContrlKey);
        flexPanelAp.setId(pathContrlKey);
        for (int i = 0; i < allNode.size(); i++) {
            EntityPathNode pathNode = allNode.get(i);
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(pathNode.getNodeKey());
            labelAp.setName(new LocaleString(pathNode.getNodeText()));
            flexPanelAp.getItems().add(labelAp);
            if (i == allNode.size() - 1) {
                labelAp.setClickable(false);
            } else {
                labelAp.setClickable(true);
                labelAp.setForeColor("blue");
                LabelAp labelSignAp = new LabelAp();
                labelSignAp.setKey(pathNode.getNodeKey() + "_sign");
                labelSignAp.setName(new LocaleString(">>"));
                flexPanelAp.getItems().add(labelSignAp);
            }
        }
        this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }

    /**
     * 初始化缓存中数据
     */
    protected void initRowDataToCache(int beginIndex, String baseEditKey, String entityKey, Long currentMembId, List<Member> members, Set<String> allAggColumnKeys) {
        // Puts the child rows of member currentMembId into the current view's cache, right after
        // its row, the first time it is opened. For each candidate child, the clicked column gets
        // the child member one level deeper and the other columns are cloned from the parent row.
        // The child's totals are aggregated from detail data, and children the hook rejects are
        // dropped. A member already opened keeps its cached children, and the candidates are only
        // narrowed to those children. Either way the parent cell is then marked open, and members
        // is left holding exactly the children shown.
        Map<String, ApplyBillEntityNodeData> billEntityData = getOrCacheBillEntityNodeData(null);
        ApplyBillEntityData entityData = billEntityData.get(entityKey).getCurrentNodeData();
        // The member's row is searched from beginIndex onward; -1 means it is not in this view and
        // nothing changes.
        int cacheRowIndex = getCacheRowIndex(beginIndex, baseEditKey, currentMembId, entityData);
        if (cacheRowIndex == -1) {
            return;
        }
        EntityCellBaseData currentCellData = entityData.getCellBaseData(cacheRowIndex, baseEditKey);
        if (currentCellData == null || currentCellData.isLeaf()) {
            return;
        }
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        DetailMembBillData billDetailData = getOrCacheDetailData(null).get(entityKey);
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        int newRowIndex = cacheRowIndex;
        // The opened flag means the cache already holds this member's children, even if they are
        // not shown now.
        boolean isFormCache = currentCellData.isOpened();
        if (!isFormCache) {
            // An empty candidate list returns before the cell is marked open, so the member stays
            // closed.
            if (members.isEmpty()) {
                return;
            }
            List<Member> toDelMembs = new ArrayList<>(16);
            //为每个子成员构造子行数据，无数据可显示的子成员从列表中移除
            for (Member child : members) {
                Map<String, String> dimMembParam = new HashMap<>(16);
                Map<String, String> dimMembIdParam = new HashMap<>(16);
                Set<String> baseDataKeys = entityData.getBaseDataKeys();
                Map<String, EntityCellBaseData> cellMap = new HashMap<>(16);
                for (String columnKey : baseDataKeys) {
                    EntityCellBaseData cellData;
                    if (columnKey.equals(baseEditKey)) {
                        cellData = new EntityCellBaseData();
                        cellData.setNumber(child.getNumber());
                        cellData.setName(child.getName());
                        if (!child.isLeaf()) {
                            cellData.setLeaf(false);
                            cellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
                        } else {
                            cellData.setLeaf(true);
                            cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                        }
                        cellData.setId(child.getId());
                        cellData.setOpened(false);
                        cellData.setLevel(currentCellData.getLevel() + 1);
                    } else {
                        EntityCellBaseData pCellData = entityData.getCellBaseData(cacheRowIndex, columnKey);
                        cellData = pCellData.clone();
                        // Cells copied from a parent column that is already open get no group
                        // status, so they show no sign.
                        if (pCellData.isOpened()) {
                            cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                        }
                    }
                    cellMap.put(columnKey, cellData);
                    // Every cell of the child row records the column that produced the row.
                    cellData.setFromKey(baseEditKey);
                    dimMembParam.put(columnKey, cellData.getNumber());
                    dimMembIdParam.put(columnKey, cellData.getId().toString());
                }
                Set<Long> matchChildRowIds = new HashSet<>(16);
                // matchChildRowIds collects the ids of the detail rows that fed the totals and is
                // passed on to the hook.
                Map<String, BigDecimal> bizData = ApplyBillAggHelper.getInstance().getData(dimMembParam, billDetailData,
                        allAggColumnKeys, tempConfig, false, matchChildRowIds);
                if (!this.childRowCanShow(bizData, tempConfig, entityKey, matchChildRowIds)) {
                    toDelMembs.add(child);
                    continue;
                }
                newRowIndex++;
                // The change flag, the cells and the row id are inserted at the same index so
                // every per-row list of the view stays aligned.
                entityData.getRowChanged().add(newRowIndex, false);
                for (String columnKey : baseDataKeys) {
                    EntityCellBaseData cellData = cellMap.get(columnKey);
                    entityData.addCellBaseData(newRowIndex, columnKey, cellData);
                }
                Object[] rowData = ApplyBillAggHelper.getInstance().getRowData(dimMembIdParam, billDetailData,
                        tempConfig.getDimKeysList());
                Long rowId;
                // An exact detail row for this member combination gives its id, so an edit on the
                // child reaches that detail row; otherwise a new id is generated.
                if (rowData != null) {
                    rowId = (Long) rowData[0];
                } else {
                    rowId = GlobalIdUtil.genGlobalLongId();
                }
                entityData.addRowId(newRowIndex, rowId);
                for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
                    String key = column.getKey();
                    // Text and dimension columns are skipped. For the rest, the aggregated total
                    // comes first, then the stored detail value, otherwise null.
                    if (key.endsWith("_text") || baseDataKeys.contains(key)) {
                        continue;
                    }
                    if (bizData.containsKey(key)) {
                        BigDecimal data = bizData.get(key);
                        entityData.addCellOtherData(newRowIndex, key, data);
                    } else {
                        if (rowData != null) {
                            entityData.addCellOtherData(newRowIndex, key, rowData[column.getValue()]);
                        } else {
                            entityData.addCellOtherData(newRowIndex, key, null);
                        }
                    }
                }
            }
            // The caller iterates members afterwards, so rejected children are removed to keep
            // counts equal to the rows inserted.
            members.removeAll(toDelMembs);
        } else {
            Set<Long> directChildMembIds = this.getDirectChildMembIds(beginIndex, baseEditKey, currentCellData, entityData);
            // Only members that are direct children in the cache survive, which keeps the list in
            // line with the rows already cached.
            members.removeIf(memb -> !directChildMembIds.contains(memb.getId()));
        }
        currentCellData.setOpened(true);
        currentCellData.setGroupStatus(CellGroupStatusEnum.OPEN);
    }


    /**
     * Default rule: a child row is shown only when aggregation found a value for it.
     */
    protected boolean childRowCanShow(Map<String, BigDecimal> bizData, EntryTemplateConfig templateConfig, String entryKey, Set<Long> matchRowIds) {
        return !bizData.isEmpty();
    }

    /**
     * Scans rows after beginIndex and collects ids exactly one level deeper than currentCell,
     * stopping at the first row at or above its level. A parent at level 2 followed by levels 3,
     * 4, 3, 2 yields the first and third of those rows.
     */
    private Set<Long> getDirectChildMembIds(int beginIndex, String baseEditKey, EntityCellBaseData currentCell,
            ApplyBillEntityData entityData) {
        Set<Long> childMembId = new HashSet<>(16);
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(baseEditKey);
        int targetLevel = currentCell.getLevel() + 1;
        for (int i = beginIndex + 1; i < listDataOfColumn.size(); i++) {
            EntityCellBaseData baseData = listDataOfColumn.get(i);
            if (targetLevel == baseData.getLevel()) {
                childMembId.add(baseData.getId());
            }
            if (baseData.getLevel() <= currentCell.getLevel()) {
                break;
            }
        }
        return childMembId;
    }

    /**
     * Returns the first row at or after beginIndex whose member id equals membId, or -1; membId
     * must not be null.
     */
    private int getCacheRowIndex(int beginIndex, String baseEditKey, Long membId, ApplyBillEntityData entityData) {
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(baseEditKey);
        int rowIndex = -1;
        for (int i = beginIndex; i < listDataOfColumn.size(); i++) {
            EntityCellBaseData baseData = listDataOfColumn.get(i);
            if (membId.equals(baseData.getId())) {
                rowIndex = i;
                break;
            }
        }
        return rowIndex;
    }

    /**
     * Expands grid row rowIndex in the current view. Leaf members, missing cells and templates
     * without aggregated columns are skipped. Candidate children are limited to members on the
     * long-number paths of the leaf detail members, the cache is filled (every level when
     * isOpenAll), the row's text gets "-", and the cache rows to show are inserted under the row.
     */
    private void openChildRow(int rowIndex, String baseEditKey, String entityKey, boolean isOpenAll) {
        Map<String, ApplyBillEntityNodeData> billEntityData = getOrCacheBillEntityNodeData(null);
        ApplyBillEntityData entityData = billEntityData.get(entityKey).getCurrentNodeData();
        int currentRowIndexOfCacheEntry = entityData.getRowIndexByRowId(this.getModel().getEntryRowEntity(entityKey, rowIndex).getLong("id"));
        EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, baseEditKey);
        Set<String> allAggColumnKeys = this.getTempConfig(entityKey).getAggKeys();
        if (currentCellData == null || currentCellData.isLeaf() || allAggColumnKeys.isEmpty()) {
            return;
        }
        DetailMembBillData billDetailData = getOrCacheDetailData(null).get(entityKey);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Long> viewIds = getViewIds();
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        String dimNum = tempConfig.selectColumnMapDimNum().get(baseEditKey);
        Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), currentCellData.getId());
        // The allowed numbers are every piece of every leaf detail member's long number, so only
        // children that lead to stored data can appear.
        Set<String> allParentNums = this.getAllParentNums(baseEditKey, billDetailData);
        initRowDataToCache(currentRowIndexOfCacheEntry, baseEditKey, entityKey, member, allParentNums, allAggColumnKeys, isOpenAll);

        //打开当前行
        int[] childRowIndex = getChildRowIndexs(isOpenAll, entityData, currentRowIndexOfCacheEntry, baseEditKey);
        Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
        IDataModel dataModel = this.getModel();
        dataModel.setValue(baseEditKey + "_text", this.formatSign("-", currentCellData), rowIndex);
        //如果成员显示方式不是名称，则需要更新所有的字段
        updateSameLevelMemberShowType(dataModel, entityData, baseEditKey, currentRowIndexOfCacheEntry, rowIndex);

        this.openChildRowFromCache(dataModel, entityData, rowIndex, currentRowIndexOfCacheEntry, childRowIndex, entityKey, columnIndex, baseEditKey);
    }

    /**
     * When members are shown by number or by number and name, the other dimension texts of the
     * expanded row are rewritten in that style with their signs. With name style they are left as
     * they are.
     */
    private void updateSameLevelMemberShowType(IDataModel dataModel, ApplyBillEntityData entityData, String baseEditKey, int currentRowIndexOfCacheEntry, int rowIndex) {
        MemberShowType memberShowType = this.getMemberShowType();
        if (MemberShowType.NAME == memberShowType) {
            return;
        }
        List<String> curEntryDimKeys = this.getCurEntryDimKeys();
        for (String curEntryDimKey : curEntryDimKeys) {
            if (curEntryDimKey.equals(baseEditKey)) {
                //focusDimCol 已经设定好了
                continue;
            }
            EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, curEntryDimKey);
            dataModel.setValue(curEntryDimKey + "_text", this.formatSign(
                    this.getMemberStatusSign(currentCellData),
                    currentCellData), rowIndex);

        }
    }

    /**
     * In open-all mode every cache row after the first is shown, e.g. five cache rows give [1, 2,
     * 3, 4], which assumes the expanded row is cache row 0 as in the drill and view-data paths.
     * Otherwise only the visible descendants are returned.
     */
    private int[] getChildRowIndexs(boolean isOpenAll, ApplyBillEntityData entityData, int currentRowIndexOfCacheEntry, String dimColumnKey) {
        int[] childRowIndex;
        if (isOpenAll) {
            childRowIndex = new int[entityData.getRowIds().size() - 1];
            for (int i = 1; i < entityData.getRowIds().size(); i++) {
                childRowIndex[i - 1] = i;
            }
        } else {
            childRowIndex = this.getChildCacheRowIndexs(currentRowIndexOfCacheEntry, entityData, dimColumnKey);
        }
        return childRowIndex;
    }

    /**
     * Fills the cache for member and, in open-all mode, for every kept descendant, depth first. It
     * returns the cache index of the last row in the subtree. For a parent at 0 with children A
     * (two leaf children) and B, A's children go to 2 and 3, B moves to 4, and the calls return 2,
     * 3, then 3 for A and 4 for B, so each next sibling sits one row after the returned index.
     */
    protected int initRowDataToCache(int rowIndex, String baseEditKey, String entityKey, Member member, Set<String> allRangeMembNums, Set<String> allAggColumnKeys, boolean isOpenAll) {
        List<Member> dimMemberChilds = this.getDimMemberChilds(allRangeMembNums, member);
        this.initRowDataToCache(rowIndex, baseEditKey, entityKey, member.getId(), dimMemberChilds, allAggColumnKeys);
        if (isOpenAll) {
            for (Member childMemb : dimMemberChilds) {
                rowIndex++;
                rowIndex = this.initRowDataToCache(rowIndex, baseEditKey, entityKey, childMemb, allRangeMembNums, allAggColumnKeys, isOpenAll);
            }
        } else {
            // Outside open-all mode the children are not expanded further, and the caller ignores
            // the returned index.
            rowIndex += dimMemberChilds.size();
        }
        return rowIndex;
    }

    /**
     * 锁定维度成员有子成员的汇总行
     */
    protected void lockRowByDetailAt() {
        // Runs the locking for every row of every non-business entry.
        this.getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey, tempConfig) -> {
            if (!this.isBizEntry(entityKey)) {
                int rowCount = getModel().getEntryRowCount(entityKey);
                List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
                lockRowByDetailAt(entityKey, rowsIndex);
            }
        });
    }

    /**
     * Disables the template's detail-at columns on each listed grid row that has a non-leaf member
     * in any dimension; rows whose members are all leaves are left as they are. Rows missing from
     * the current view's cache are skipped. An entry with no detail-at columns returns at once,
     * and a log line is written only when the form enables the "lockRowByDetailAt" log sign.
     */
    protected void lockRowByDetailAt(String entityKey, List<Integer> rowNums) {
        EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
        Set<String> detailAtColumn = tempConfig.getDetailAtColumn();
        if (detailAtColumn.isEmpty()) {
            return;
        }
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(null).get(entityKey);
        ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
        DynamicObjectCollection entityData = this.getModel().getEntryEntity(entityKey);
        String[] toLockColumns = detailAtColumn.toArray(new String[detailAtColumn.size()]);
        List<Integer> lockIndex = new ArrayList<>(16);

        for (int rowIndex : rowNums) {
            DynamicObject rowObj = entityData.get(rowIndex);
            Long rowId = rowObj.getLong("id");
            int rowIndexOnCache = currentNodeData.getRowIndexByRowId(rowId);
            if (rowIndexOnCache == -1) {
                continue;
            }
            for (String dimColumnKey : currentNodeData.getBaseDataKeys()) {
                EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, dimColumnKey);
                if (cellBaseData != null && !cellBaseData.isLeaf()) {
                    this.getView().setEnable(false, rowIndex, toLockColumns);
                    lockIndex.add(rowIndex);
                    break;
                }
            }
        }
        if (lockIndex.size() > 0 && this.getLogSignsFromForm().contains("lockRowByDetailAt")) {
            log.info("lockRowByDetailAt:" + Arrays.toString(toLockColumns) + ":" + detailAtColumn.toString());
        }

    }

    /**
     * Finishes an expand: cells of the given rows are locked, relation column values are
     * refreshed, and the reject status is set again for the first listed row. The list must hold
     * at least one row.
     */
    protected void afterOpenChildRow(List<Integer> rowNums, String entityKey) {
        int[] newRowIndex = CommonServiceHelper.changeIntArrays(rowNums);
        lockCellsByRows(entityKey, newRowIndex, true, true);
        EntryTemplateConfig entryTemplateConfig = this.getTempConfig(entityKey);
        this.updateRowsRelationValues(rowNums, entryTemplateConfig);
        List<Integer> rows = new ArrayList<>(4);
        rows.add(rowNums.get(0));
        setRowRejectTxt(entityKey, rows);
    }


    protected String getDimColTextKey(String dimColKey) {
        return dimColKey + "_text";
    }


    /**
     * Converts the inserted rows' page positions to plain indexes for the overload above.
     */
    protected void afterOpenChildRow(String entityKey, List<RowInfo> insertRowsInfo) {
        List<Integer> rowNums = new ArrayList<>(insertRowsInfo.size());
        for (RowInfo row : insertRowsInfo) {
            rowNums.add(row.getIndexOnPage());
        }
        afterOpenChildRow(rowNums, entityKey);
    }


    /**
     * 重新设置一下驳回状态
     *
     * @param rowNums 行索引集合
     */
    protected void setRowRejectTxt(String entityKey, List<Integer> rowNums) {
        // Gets the template's reject logs for this bill once, then computes a reject text per
        // distinct member-id key. The text is written only when the template has a reject-status
        // column; an empty result keeps the row's current reject-status text. Rows sharing a
        // member combination collapse to one map entry, so only the last of them is set.
        EntryTemplateConfig templateConfig = this.getTempConfig(entityKey);

        List<BaseColumn> mainColumn = templateConfig.getEntryColumns();

        Map<String, Integer> dimKeyMap = getDimKeyMap(entityKey, rowNums.toArray(new Integer[rowNums.size()]));
        List<RejectLog> logs = 
                

                        RejectBillService.getInstance().listRejectLogBySpnumber(this.getBillNumber(), templateConfig.getTemplateID());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityKey);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        dimKeyMap.forEach((rowDimKey, rowNum) -> {
            String txt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(rowDimKey, templateConfig, logs);

            // This only checks whether any column key has the reject-status prefix.
            Optional<String> opt = mainColumn.stream().map(BaseColumn::getKey).filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
            if (opt.isPresent()) {
                if (StringUtils.isEmpty(txt)) {
                    txt = getModel().getEntryRowEntity(entityKey, rowNum).getString(ApplyTemplateUtils.FIELD_REJECT_STATUS + entityKey.replace("entryentity", "") + "_text");
                }
                this.setRowRejectStatus(txt, entityKey, rowNum, entryEntity, mainColumn, modelCacheHelper);
            }
        });
    }

    /**
     * 将模板列中选择的值缓存处理
     *
     */
    private void cacheEntityCellChange(ApplyBillEntityData billEntityData, Long currentRowId, Object newValue, String name) {
        // Writes newValue into the column's cache list and flags the row changed, unless the write
        // comes from an aggregate or split update; updateAggDataToForm raises that flag so
        // computed totals are not counted as user changes. An unknown row id is ignored, and a
        // column without an other-data list only has its row flagged.
        if (billEntityData != null) {
            int currentRowIndexOfCacheEntry = billEntityData.getRowIndexByRowId(currentRowId);
            if (currentRowIndexOfCacheEntry != -1) {
                if (!this.isAggDataUpdate() && !this.isSplitDataUpdate()) {
                    //如果是合计行更新，不处理这里的数据
                    billEntityData.setRowChanged(currentRowIndexOfCacheEntry, true);
                }
                List<Object> otherDataOfColumn = billEntityData.getOtherDataOfColumn(name);
                if (otherDataOfColumn != null) {
                    otherDataOfColumn.set(currentRowIndexOfCacheEntry, newValue);
                }
            }
        }
    }

    /**
     * 选择行数据各维度成员并赋值
     *
     * @param entityName  页签标识
     * @param selectRows  分录索引
     */
    public Map<String, Integer> getDimKeyMap(String entityName, Integer[] selectRows) {
        // Maps each row's member-id key to its grid index. Ids are joined in entry-column order,
        // so members 101 and 205 give "101,205". Cells missing from the cache are left out, which
        // shortens the key, and later rows with the same key replace earlier ones.
        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
        ApplyBillEntityData entityData = getOrCacheBillEntityNodeData(null).get(entityName).getCurrentNodeData();
        Map<String, Integer> dimKeyMap = new HashMap<>(16); // key 维度成员id逗号拼接，value rowIndex
        for (int rowIndex : selectRows) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entityName, rowIndex);
            Long rowId = rowObj.getLong("id");
            int rowIndexForCacheData = entityData.getRowIndexByRowId(rowId);
            List<Long> dimMemberIdList = new ArrayList<>(10);
            for (BaseColumn column : entryTemplateConfig.getEntryColumns()) {
                if (entryTemplateConfig.getDimKeysList().contains(column.getKey())) {
                    EntityCellBaseData memb = entityData.getCellBaseData(rowIndexForCacheData, column.getKey());
                    if (memb == null) {
                        continue;
                    }
                    dimMemberIdList.add(memb.getId());
                }
            }
            // dimMemberIds逗号拼接
            dimKeyMap.put(org.apache.commons.lang3.StringUtils.join(dimMemberIdList, ","), rowIndex);
        }
        return dimKeyMap;
    }


    /**
     * 打开调整日志调整填报单，调整细节信息
     *
     */
    @Override
    protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {
        return getAdjustRecordFormBase(entryTemplateConfig, currentRowObj, entityNumber);
    }

    /**
     * Builds the adjustment-log page for one row from the current view's cache. Each dimension
     * number is paired with the row's member number, and the collect org id (0 when none is
     * chosen) and the template, bill type and dataset ids are passed on. It returns null when the
     * entry has no current view.
     */
    protected FormShowParameter getAdjustRecordFormBase(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj, String entityNumber) {
        ApplyBillEntityData billEntityData = getOrCacheBillEntityNodeData(null).get(entityNumber).getCurrentNodeData();
        Map<String, String> dims = new HashMap<>(16);
        Map<String, String> columnMapDimNum = entryTemplateConfig.selectColumnMapDimNum();
        List<String> dimKeysList = entryTemplateConfig.getDimKeysList();

        if (billEntityData != null) {
            Long rowId = currentRowObj.getLong("id");
            int rowIndexByRowId = billEntityData.getRowIndexByRowId(rowId);
            for (String dimKey : dimKeysList) {
                String dimNum = columnMapDimNum.get(dimKey);
                EntityCellBaseData membId = billEntityData.getCellBaseData(rowIndexByRowId, dimKey);
                dims.put(dimNum, membId.getNumber());
            }
            log.info("showAdjInfo:" + this.getBillNumber() + " dimInfo:" + dims.toString());
            DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
            FormShowParameter adjustShowPage = CentralAppBillService.getInstance().getAdjustShowPage(this.getBillNumber(),
                    org == null ? 0L : org.getLong("id"), dims,
                    entryTemplateConfig.getTemplateID(), AdjustShowTypeEnum.Adjust, ApplyBillType.getBillTypeByNumber(this.getBillType()), entryTemplateConfig.getDatasetId(),
                    this.getModelId());
            return adjustShowPage;
        }
        return null;
    }

    /**
     * Returns the direct children that pass checkChildMembCanShow; a null or leaf member gives an
     * empty list.
     */
    private List<Member> getDimMemberChilds(Set<String> allRangeMembNums, Member member) {
        List<Member> childs = new ArrayList<>(16);
        if (member == null || member.isLeaf()) {
            return childs;
        }
        for (Member m : member.getChildren()) {
            if (this.checkChildMembCanShow(m, allRangeMembNums)) {
                childs.add(m);
            }
        }
        return childs;
    }

    /**
     * Default rule: a child is shown only when its number is in the allowed set.
     */
    protected boolean checkChildMembCanShow(Member childMemb, Set<String> allRangeMembNums) {
        return allRangeMembNums.contains(childMemb.getNumber());
    }


    /**
     * Collects every piece of every leaf member's long number for the column; non-leaf entries are
     * skipped. A stored "!A!A1!A11!" adds A, A1 and A11, so every ancestor of a member with data,
     * and the member itself, is allowed.
     */
    protected Set<String> getAllParentNums(String columnKey, DetailMembBillData billData) {
        Map<String, DimMemberInfo> detailMembLongNums = billData.getLongNumOfDimMemb().get(columnKey);
        Set<String> parentNums = new HashSet<>(16);
        for (Map.Entry<String, DimMemberInfo> longNum : detailMembLongNums.entrySet()) {
            if (!longNum.getValue().isLeaf()) {
                continue;
            }
            for (String number : longNum.getValue().getLongNumber().split("!")) {
                parentNums.add(number);
            }
        }
        return parentNums;
    }


    /**
     * Wraps one parent row and its child cache rows as a single block.
     */
    protected void openChildRowFromCache(IDataModel dataModel, ApplyBillEntityData entityData, int insertIndex,
            int insertIndexOnCache, int[] childCacheRowIndexs, String entityKey, Map<String, Integer> columnIndex, String focusDimKey) {
        RowIndexInfo rowIndexInfo = new RowIndexInfo(insertIndex, insertIndexOnCache, childCacheRowIndexs);
        this.openChildRowFromCache1(dataModel, entityData, Collections.singletonList(rowIndexInfo), entityKey, columnIndex, focusDimKey);
    }

    /**
     * Inserts grid rows for each block after its start position. offset counts rows already
     * inserted, so later blocks shift down: blocks starting at 2 and 5, with three rows inserted
     * for the first, put the second block's rows after position 8. Each row gets its cache id,
     * member ids and texts, its level from the focus column, and its stored non-fixed values. A
     * block starting at position 0 also reports that top row; backToNode passes -1, so the first
     * row goes to position 0 and no top row is reported.
     */
    protected void openChildRowFromCache1(IDataModel dataModel, ApplyBillEntityData entityData, List<RowIndexInfo> indexInfoList,
            String entityKey, Map<String, Integer> columnIndex, String focusDimKey) {
        List<RowInfo> inserRowsInfo = new ArrayList<>(16);
        int entrySeq = this.getEntrySeqByMainEntryKey(entityKey);
        int offset = 0;
        for (RowIndexInfo rowIndexInfo : indexInfoList) {
            int insertIndex = rowIndexInfo.getBeginIndexOnPage() + offset;
            if (insertIndex == 0) {
                int insertIndexOnCache = rowIndexInfo.getBeginIndexOnCache();
                Long firstRowId = entityData.getRowIbByIndex(insertIndexOnCache);
                RowInfo rowInfo = new RowInfo(insertIndex, insertIndexOnCache, firstRowId);
                inserRowsInfo.add(rowInfo);
            }
            int[] childCacheRowIndexs = rowIndexInfo.getAllInsertIndexOnCache();
            for (int index : childCacheRowIndexs) {
                insertIndex++;
                offset++;
                dataModel.insertEntryRow(entityKey, insertIndex);
                DynamicObject rowObj = dataModel.getEntryRowEntity(entityKey, insertIndex);
                Long rowId = entityData.getRowIbByIndex(index);
                rowObj.set("id", rowId);
                inserRowsInfo.add(new RowInfo(insertIndex, index, rowId));
                // The level stays 1 when the focus column is not among the cached dimension
                // columns.
                int level = 1;

                boolean isFocusDimCol = false;
                for (String columnKey : entityData.getBaseDataKeys()) {
                    EntityCellBaseData cellData = entityData.getCellBaseData(index, columnKey);
                    String sign = this.getMemberStatusSign(cellData);

                    isFocusDimCol = columnKey.equals(focusDimKey);
                    if (isFocusDimCol) {
                        level = cellData.getLevel();
                    }

                    // With the default hook every column's text carries its sign; when the hook
                    // returns false, only the focus column does.
                    if (!this.signNotFocusDimCell() && !isFocusDimCol) {
                        dataModel.setValue(columnKey + "_text", this.getCellData(cellData), insertIndex);
                    } else {
                        dataModel.setValue(columnKey + "_text", this.formatSign(sign, cellData), insertIndex);
                    }
                    dataModel.setValue(columnKey, cellData.getId(), insertIndex);
                }
                dataModel.setValue(getLevelColKey(entrySeq), level, insertIndex);
                for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
                    String key = column.getKey();
                    // Fixed table columns, text columns and the level column are skipped; null
                    // cached values are not written.
                    if (ApplyBillConstant.fixEntityTableKeySet.contains(key) || key.endsWith("_text") || key.startsWith(LEVELCOLUMNPREKEY)) {
                        continue;
                    }
                    Object val = entityData.getCellOtherData(index, key);
                    if (val != null) {
                        dataModel.setValue(key, val, insertIndex);
                    }
                }
            }
        }
        this.afterOpenChildRow(entityKey, inserRowsInfo);
    }

    /**
     * Hook that decides whether signs are shown on dimension texts other than the focus column;
     * true by default.
     */
    protected boolean signNotFocusDimCell() {
        return true;
    }

    /**
     * Collapses grid row rowIndex: the rows below it with a greater level are deleted, the text
     * gets "+", and the cell is marked closed. The cell stays flagged opened and its cache rows
     * remain, so opening it again reuses them through the direct-child filter.
     */
    private void closeChildRow(int rowIndex, String itemKey, String entityKey) {
        ApplyBillEntityData entityData = getCurrentNodeData(entityKey);
        int pRowIndexOnCache = entityData.getRowIndexByRowId(this.getModel().getEntryRowEntity(entityKey, rowIndex).getLong("id"));

        int[] rowIndexs = getChildRowIndex(rowIndex, entityKey);

        EntityCellBaseData currentCellData = entityData.getCellBaseData(pRowIndexOnCache, itemKey);
        if (currentCellData == null || currentCellData.isLeaf()) {
            return;
        }
        this.getModel().setValue(itemKey + "_text", formatSign("+", currentCellData), rowIndex);
        if (rowIndexs != null) {
            this.getModel().deleteEntryRows(entityKey, rowIndexs);
        }
        currentCellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
    }

    /**
     * Returns the grid rows after the parent until one has a level at or above the parent's.
     * Levels [1, 2, 3, 2, 1] with the parent at 0 give [1, 2, 3].
     */
    private int[] getChildRowIndex(int parentRowIndex, String entryKey) {
        List<Integer> indexs = new ArrayList<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
        DynamicObject parentRow = rows.get(parentRowIndex);
        String levelColKey = getLevelColKey(entryKey);
        int pLevel = parentRow.getInt(levelColKey);
        for (int index = parentRowIndex + 1; index < rows.size(); index++) {
            int cLevel = rows.get(index).getInt(levelColKey);
            if (cLevel <= pLevel) {
                break;
            } else {
                indexs.add(index);
            }
        }
        return CommonServiceHelper.changeIntArrays(indexs);
    }

    /**
     * Returns the descendants of cache row rowIndex that should be visible: each deeper row is
     * kept, but the subtree of a closed row is skipped. Levels [1, 2, 3, 3, 2] with row 1 closed
     * give [1, 4] for parent 0. With -1 no row stops the scan, so the whole view is returned with
     * closed subtrees left out.
     */
    private int[] getChildCacheRowIndexs(int rowIndex, ApplyBillEntityData entityData, String currentColumn) {
        List<EntityCellBaseData> listData = entityData.getListDataOfColumn(currentColumn);
        EntityCellBaseData currentCellObj = null;
        List<Integer> indexs = new ArrayList<>(16);
        int pLevel = -1;
        if (rowIndex != -1) {
            currentCellObj = listData.get(rowIndex);
            pLevel = currentCellObj.getLevel();
        }
        int maxIndex = listData.size();
        for (int i = rowIndex + 1; i < maxIndex; i++) {
            EntityCellBaseData cellObj = listData.get(i);
            if (cellObj.getLevel() <= pLevel) {
                break;
            } else {
                indexs.add(i);
                //计算是否有折叠的子行，有，则将子子行数据都过滤掉
                if (cellObj.getGroupStatus() == CellGroupStatusEnum.CLOSE) {
                    //记录当前行的层级
                    int cpLevel = cellObj.getLevel();
                    // The inner loop moves past the closed row's subtree; the i-- hands the row
                    // that ended it back to the outer loop.
                    i++;
                    for (; i < maxIndex; i++) {
                        EntityCellBaseData cCellObj = listData.get(i);
                        if (cCellObj.getLevel() <= cpLevel) {
                            i--;
                            break;
                        }
                    }
                }
            }
        }
        return CommonServiceHelper.changeIntArrays(indexs);
    }

    /**
     * 打开F7(或自定义汇总成员选择框)之前处理事件
     */
    protected boolean beforeOpenF7Form(DynamicObject rowObj, String columnKey, String entityKey, int rowIndex) {
        return true;
    }

    /**
     * Opens a single-select member picker for a new row's dimension cell. Allowed members are the
     * leaves inside each configured range, narrowed by the type-based filter and the custom filter
     * when either is non-null. The result returns under action "dimMembSelect" plus column key,
     * "_" and row index, e.g. column h_1 at row 3 gives "dimMembSelecth_1_3". Columns that are not
     * DimensionColumn do nothing.
     */
    private void openF7Form(String columnKey, String entityKey, int rowIndex) {
        columnKey = columnKey.replaceAll("_text", "");
        EntryTemplateConfig entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig()
            .get(entityKey);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        BaseColumn column = null;
        for (BaseColumn col : entryColumns) {
            if (col.getKey().equals(columnKey) && col instanceof DimensionColumn) {
                column = col;
                break;
            }
        }
        if (column == null) {
            return;
        }
        String currentDimNumber = this.getCurrentDimNumber(columnKey);
        DimensionColumn dimensionColumn = (DimensionColumn) column;
        long dataSetId = dimensionColumn.getBussinessModelId();
        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeId, currentDimNumber);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Set<String> membNums = new HashSet<>(16);
        List<DimensionMemberRange> dimensionMemberRanges = dimensionColumn.getDimensionMemberRanges();
        for (DimensionMemberRange memberRange : dimensionMemberRanges) {
            String memberNumber = memberRange.getNumber();
            // The scope is parsed as an int, so a non-numeric scope throws NumberFormatException.
            int range = Integer.parseInt(memberRange.getScope());
            List<Member> members = modelCacheHelper.getMember(currentDimNumber, viewId, memberNumber, range);
            if (members == null || members.isEmpty()) {
                continue;
            }
            for (Member member : members) {
                if (member.isLeaf()) {
                    membNums.add(member.getNumber());
                }
            }
        }


        Set<String> qfMembNums = this.getQfDimMembNumberByType(modelCacheHelper, currentDimNumber, viewId);
        Set<String> customDimMembFilter = this.getCustomDimMembFilter(modelCacheHelper, currentDimNumber, columnKey, viewId,
                entityKey, rowIndex);
        if (qfMembNums != null) {
            membNums.retainAll(qfMembNums);
        }

        if (customDimMembFilter != null) {
            membNums.retainAll(customDimMembFilter);
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, "dimMembSelect" + columnKey + "_" + rowIndex);
        Long modelId = this.getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, currentDimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizCtrlRangeId);
        f7Param.setDatasetId(dataSetId);

        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }
        f7Param.setSelectRangeIds(NewF7Utils.transMemberNumber(currentDimNumber, membNums, modelCacheHelper));
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    @Override
    protected void addCustomColumn(ColumnsContext columnsContext) {
        // Text columns are inserted before the base columns are added and the level column is
        // appended after them.
        this.addTextFieldForBaseDataField(columnsContext.getMainColumns());
        super.addCustomColumn(columnsContext);
        this.addLevelColumn(columnsContext);
    }


    /**
     * Puts an editable, required, not-stored text column of category "h" in front of each
     * dimension column, with the same title and base visibility, and disables the dimension column
     * itself. [h_1, amount] becomes [h_1_text, h_1, amount]. The list is rebuilt in place so the
     * caller's reference sees the new order.
     */
    private void addTextFieldForBaseDataField(List<BaseColumn> collect) {
        List<String> dimColumnList = ApplyTemplateUtils.getDimKeyList(collect);
        List<BaseColumn> collectNew = new ArrayList<>(16);
        for (BaseColumn column : collect) {
            if (dimColumnList.contains(column.getKey())) {
                column.setEnable(false);
                TextColumn textColumn = new TextColumn();
                textColumn.setKey(column.getKey() + "_text");
                textColumn.setTitle(column.getTitle());
                textColumn.setType(ColumnEnum.Text);
                textColumn.setFieldtype(FieldTypeEnum.TextField);
                textColumn.setEditStyle(1);
                textColumn.setIsmustinput(true);
                textColumn.setCategory("h");
                textColumn.setIgnoreDB(true);
                textColumn.setBaseVisible(column.isBaseVisible());
                collectNew.add(textColumn);
            }
            collectNew.add(column);
        }
        collect.clear();
        collect.addAll(collectNew);
    }


    /**
     * Adds the hidden, disabled, not-stored level column that getChildRowIndex and
     * updateAggDataToForm read.
     */
    private void addLevelColumn(ColumnsContext columnsContext) {
        BaseColumn levelColumn = new BaseColumn();
        levelColumn.setKey(getLevelColKey(columnsContext.getEntitySeq()));
        levelColumn.setTitle("");
        levelColumn.setIgnoreDB(true);
        levelColumn.setEnable(false);
        levelColumn.setType(ColumnEnum.Others);
        levelColumn.setFieldtype(FieldTypeEnum.TextField);
        levelColumn.setBaseVisible(false);
        columnsContext.getMainColumns().add(levelColumn);
    }


    /**
     * Entry sequence 1 gives "h_level_1_text".
     */
    protected String getLevelColKey(String mainEntryKey) {
        int entrySeq = this.getEntrySeqByMainEntryKey(mainEntryKey);
        return LEVELCOLUMNPREKEY + entrySeq + "_text";
    }

    protected String getLevelColKey(int entrySeq) {
        return LEVELCOLUMNPREKEY + entrySeq + "_text";
    }

    /**
     * 选择新增行数据
     *
     * @param toSaveRowsData 新增行内容
     * @param templateConfig 页签配置信息
     * @param billType       单据类型
     * @param billNumber     单据编码
     * @param entityKey      页签编码
     * @param detailData     明细数据
     * @param unitData       单位
     */
    private void selectNewRowInfo(List<Object[]> toSaveRowsData, EntryTemplateConfig templateConfig, String billType, String billNumber,
            String entityKey, DetailMembBillData detailData, BigDecimal unitData, Map<Integer, Long> rowIndexMapId,
            List<Integer> todelRowIndexs) {
        // New rows are grid rows whose id is null or 0. Each gets a fresh id, the default fixed
        // values and its column values, then is checked: completely blank rows are queued for
        // deletion, rows with values but a missing dimension raise an error, and rows whose member
        // combination already exists in the detail data raise an error with the 1-based grid row.
        // The rest are collected for insert with their grid index mapped to the new id. rowIndex
        // counts every grid row, not only new ones.
        List<BaseColumn> columns = templateConfig.selectEntryColumnsNoDimText();
        // Row arrays hold the fixed table columns followed by the template columns without text
        // columns.
        int valLength = ApplyBillConstant.fixEntityTableKey.length + columns.size();
        DynamicObjectCollection allrow = this.getModel().getEntryEntity(entityKey);
        int rowIndex = 0;
        for (DynamicObject row : allrow) {
            Long rowId = row.getLong("id");
            if (rowId == null || rowId.equals(0L)) {
                Object[] rowVal = new Object[valLength];
                rowId = GlobalIdUtil.genGlobalLongId();
                this.setDefaultColumnVal(rowVal, rowId, billType, billNumber, EntityRowDataType.NEW_DETAIL.getNumber());
                selectRowVal(columns, row, rowVal, templateConfig.getCurrencyColumnKeys(), unitData);
                Pair<Boolean, Boolean> checkResult = checkRowValDimAndModifColVal(rowVal, templateConfig.getModifKeys(),
                        templateConfig.getDimKeysList(), templateConfig.getColumnIndex());
                if (checkResult.p2) {
                    //如果都填空了，直接舍弃行
                    todelRowIndexs.add(rowIndex);
                } else if (checkResult.p1) {
                    throw new KDBizException(ResManager.loadKDString("有新增行未选择维度成员", "BgApplyBillPlugin_19",
                        "epm-eb-formplugin", new Object[0]));
                } else {
                    String membIdStr = this.seletRowDimMembIds(rowVal, templateConfig.getDimKeysList(),
                        templateConfig.getColumnIndex());
                    if (detailData.getDetailRowStatus().containsKey(membIdStr)) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行维度组合数据已存在，不可新增", "BgApplyBillPlugin_22",
                            "epm-eb-formplugin", rowIndex + 1));
                    } else {
                        rowIndexMapId.put(rowIndex, rowId);
                        toSaveRowsData.add(rowVal);
                    }
                }
            }
            rowIndex++;
        }
    }

    /**
     * 更新合计值
     *
     * @param toUpAggKeys  需要更新父节点数据的列
     * @param ignoreRowIds 需要忽略的行
     * @param rowIndex     触发修改列的行数
     */
    protected List<RowInfo> updateAggDataToForm(String entityKey, Set<String> toUpAggKeys, Set<Long> ignoreRowIds, int rowIndex, AggTypeEnum aggType) {
        // Walks the grid upward from the row above rowIndex and recomputes the given aggregated
        // columns from detail data, writing to cache and grid. With ALL every existing row is
        // recomputed. With ROWPARENTS only rows whose every member lies on the edited row's
        // long-number paths are recomputed, and the walk stops after the first level-1 row,
        // matched or not. New rows, ignored ids and rows with an empty dimension are skipped. The
        // edited row itself is above none of the visited rows and is not recomputed.
        List<RowInfo> updatedRowInfo = new ArrayList<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityKey);
        // rowIndex may equal the row count; only larger values return early.
        if (rowIndex > rows.size()) {
            return updatedRowInfo;
        }
        // The flag stops cacheEntityCellChange from marking these computed writes as user changes;
        // it is cleared before returning.
        setIsAggDataUpdate(true);
        DetailMembBillData detailMembBillData = getOrCacheDetailData(null).get(entityKey);
        ApplyBillEntityData billEntityData = getOrCacheBillEntityNodeData(null).get(entityKey).getCurrentNodeData();
        EntryTemplateConfig tempConfig = this.getTempConfig(entityKey);
        String levelColKey = this.getLevelColKey(entityKey);
        Map<String, Set<String>> allParentNumsOnRow = null;
        if (aggType == AggTypeEnum.ALL) {
            rowIndex = rows.size();
        } else if (aggType == AggTypeEnum.ROWPARENTS) {
            DynamicObject currentRowObj = rows.get(rowIndex);
            allParentNumsOnRow = this.selectAllParentNumsOnRow(tempConfig, this.getModelCacheHelper(), currentRowObj);
        }
        Map<String, String> membParam = new HashMap<>(16);
        for (int i = rowIndex - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            Long rowId = row.getLong("id");
            int rowLevel = row.getInt(levelColKey);
            if (!isNewRow(row) && (ignoreRowIds == null || !ignoreRowIds.contains(rowId))) {
                this.selectRowDimMembs(tempConfig.getDimKeysList(), row, membParam);
                // An empty map means some dimension on the row is blank.
                if (membParam.isEmpty() || allParentNumsOnRow != null
                        && !this.matchParentRow(tempConfig.getDimKeysList(), allParentNumsOnRow, membParam)) {
                    continue;
                }
                int rowIndexOnCache = billEntityData.getRowIndexByRowId(rowId);
                Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance().getData(membParam, detailMembBillData, toUpAggKeys, tempConfig);
                for (String auditKey : toUpAggKeys) {
                    BigDecimal auditData = data.get(auditKey);
                    List<Object> otherDataOfColumn = billEntityData.getOtherDataOfColumn(auditKey);
                    if (otherDataOfColumn != null) {
                        otherDataOfColumn.set(rowIndexOnCache, auditData);
                    }
                    this.getModel().setValue(auditKey, auditData, i);
                }
                updatedRowInfo.add(new RowInfo(i, rowIndexOnCache, rowId));
            }
            if (rowLevel == 1) {
                // 分组行为1，说明已经是第一层级了，退出
                if (aggType != AggTypeEnum.ALL) {
                    break;
                }
            }
        }
        afterUpdateAggDataToForm(updatedRowInfo, entityKey, toUpAggKeys, ignoreRowIds, rowIndex, aggType, allParentNumsOnRow);
        // Writes the updated cells back to the page cache before the flag is cleared.
        getOrCacheBillEntityNodeData(allNodeEntryData);
        setIsAggDataUpdate(false);
        return updatedRowInfo;
    }



    /**
     * true recomputes every row; false recomputes only the ancestors of row rowIndex.
     */
    protected List<RowInfo> updateAggDataToForm(String entityKey, Set<String> toUpAggKeys, Set<Long> ignoreRowIds, int rowIndex, boolean updateAll) {
        return this.updateAggDataToForm(entityKey, toUpAggKeys, ignoreRowIds, rowIndex, updateAll ? AggTypeEnum.ALL : AggTypeEnum.ROWPARENTS);
    }

    /**
     * A row matches only when each dimension's member number is in that dimension's path set. With
     * the edited row's path {A, A1, A11}, a row at A1 matches and a row at A2 does not; a missing
     * number or set fails the match.
     */
    protected boolean matchParentRow(List<String> dimKeysList, Map<String, Set<String>> allParentNums,
            Map<String, String> rowDimMembNums) {
        for (String dimColKey : dimKeysList) {
            Set<String> parentNums = allParentNums.get(dimColKey);
            String membNum = rowDimMembNums.get(dimColKey);
            if (membNum != null && parentNums != null && parentNums.contains(membNum)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * The map is cleared first and cleared again as soon as a dimension is blank, so callers see
     * either every number or none.
     */
    private void selectRowDimMembs(List<String> dimKeysList, DynamicObject pRowObj, Map<String, String> rowDimMembNums) {
        rowDimMembNums.clear();
        for (String dimColKey : dimKeysList) {
            DynamicObject membObj = pRowObj.getDynamicObject(dimColKey);
            if (membObj == null) {
                rowDimMembNums.clear();
                break;
            }
            rowDimMembNums.put(dimColKey, membObj.getString("number"));
        }
    }

    /**
     * Builds each dimension's set of long-number parts from the row's member. getRowDimNums and
     * getDimKeysList are read by position, so they must have the same order, and every dimension
     * must be filled on the row.
     */
    protected Map<String, Set<String>> selectAllParentNumsOnRow(EntryTemplateConfig tempConfig, IModelCacheHelper modelCacheHelper,
            DynamicObject rowObj) {
        Map<String, Set<String>> allParentNums = new HashMap<>(tempConfig.getDimKeysList().size());
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
        for (int seq = 0; seq < tempConfig.getDimKeysList().size(); seq++) {
            String dimNum = tempConfig.getRowDimNums().get(seq);
            String dimColKey = tempConfig.getDimKeysList().get(seq);
            Long viewId = viewIds.get(dimNum);
            DynamicObject membObj = rowObj.getDynamicObject(dimColKey);
            Long membId = membObj.getLong("id");
            Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
            String longNumber = member.getLongNumber();
            Set<String> longNumSet = CommonServiceHelper.changeLongNumToSet(longNumber);
            allParentNums.put(dimColKey, longNumSet);
        }
        return allParentNums;
    }

    /**
     * Hook run after ancestor totals are recomputed, before the node cache is written back.
     */
    protected void afterUpdateAggDataToForm(List<RowInfo> updatedRowInfo, String entityKey, Set<String> toUpAggKeys, Set<Long> ignoreRowIds,
            int rowIndex, AggTypeEnum aggType, Map<String, Set<String>> allParentNumsOnRow) {

    }

    /**
     * 替换第一行成员
     */
    private void replateFirstRowMemb(Map<String, String> sameParentNum, EntryTemplateConfig templateConfig, Map<String, Set<String>> dimsMembId) {
        // Chooses the top member for each tree dimension of a first row. A system dimension not
        // using the user-defined tree, with exactly one detail member, takes that member's parent
        // number; with several members it keeps the shared ancestor already found. Other
        // dimensions take the dimension number itself as the member number. Non-tree columns keep
        // their value, and an empty map stays empty so the group is dropped.
        if (sameParentNum.isEmpty()) {
            return;
        }
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for (String dimColumnKey : templateConfig.getDimKeysList()) {
            if (notTreeDimKeys.contains(dimColumnKey)) {
                continue;
            }
            String dimNum = columnMapDimNum.get(dimColumnKey);
            if (dimNum == null) {
                continue;
            }
            SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNum);
            if (enumByNumber != null && !enumByNumber.getMemberTreemodel().equals("epm_userdefinedmembertree")) {
                Set<String> detailMembIds = dimsMembId.get(dimColumnKey);
                if (detailMembIds != null && detailMembIds.size() == 1) {
                    Long membId = Long.parseLong(detailMembIds.iterator().next());
                    Long viewId = viewsByDataSet.get(dimNum);
                    Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
                    if (member == null) {
                        continue;
                    }
                    Member parent = modelCacheHelper.getMember(dimNum, viewId, member.getParentId());
                    if (parent != null) {
                        sameParentNum.put(dimColumnKey, parent.getNumber());
                    }
                }
            } else {
                sameParentNum.put(dimColumnKey, dimNum);
            }
        }
    }

    /**
     * For each dimension column, finds the common prefix of its leaf members' long-number paths
     * and keeps its last part as the deepest shared ancestor. "!A!A1!A11!" and "!A!A1!A12!" share
     * [A, A1], giving A1. Non-leaf and unknown members are ignored. If any dimension ends with no
     * shared part, the whole result is cleared so the group gets no first row.
     */
    private Map<String, String> getSameParentNum(Map<String, Map<String, DimMemberInfo>> longNumOfDetailMemb,
            Map<String, Set<String>> detailRowMembIds) {
        Map<String, String> sameParentNums = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> rowMembIds : detailRowMembIds.entrySet()) {
            Map<String, DimMemberInfo> membLongInfo = longNumOfDetailMemb.get(rowMembIds.getKey());
            List<String> parentNums = new ArrayList<>(16);
            boolean isInit = true;
            for (String membId : rowMembIds.getValue()) {
                DimMemberInfo memberInfo = membLongInfo.get(membId);
                if (memberInfo == null) {
                    continue;
                }
                if (!memberInfo.isLeaf()) {
                    continue;
                }
                String[] membNums = memberInfo.getLongNumber().split("!");
                int index = 0;
                for (String number : membNums) {
                    if (number.equals("")) {
                        continue;
                    }
                    if (isInit) {
                        parentNums.add(number);
                    } else {
                        if (index >= parentNums.size()) {
                            break;
                        }
                        String num = parentNums.get(index);
                        if (!num.equals(number)) {
                            // Cutting at the first mismatch keeps the shared leading parts only.
                            parentNums = parentNums.subList(0, index);
                            break;
                        }
                        index++;
                    }
                }
                if (isInit) {
                    isInit = false;
                }
            }
            if (parentNums.isEmpty()) {
                sameParentNums.clear();
                break;
            }
            sameParentNums.put(rowMembIds.getKey(), parentNums.get(parentNums.size() - 1));
        }
        return sameParentNums;
    }

    /**
     * Creates a first row in cache and grid, then gives the grid row the cache row's id and level
     * 1. The id is read after initFirstRow because that call assigns it.
     */
    protected void setEntityInitData(int newEntryRowIndex, Map<String, String> sameParentNum, DetailMembBillData detailMembBillData,
            IModelCacheHelper modelCacheHelper, ApplyBillEntityData billEntityData, String entityKey,
            EntryTemplateConfig templateConfig) {
        IDataModel dataModel = this.getModel();
        this.initFirstRow(dataModel, newEntryRowIndex, sameParentNum, detailMembBillData, modelCacheHelper, billEntityData, entityKey,
                templateConfig);
        Long newRowId = billEntityData.getRowIbByIndex(newEntryRowIndex);
        DynamicObject rowObj = dataModel.getEntryRowEntity(entityKey, newEntryRowIndex);
        rowObj.set("id", newRowId);
        rowObj.set(this.getLevelColKey(this.getEntrySeqByMainEntryKey(entityKey)), 1);
    }


    /**
     * Resolves each dimension's member by the number in sameParentNum and writes its cell, then
     * aggregates totals and fills the other columns. An exact detail row for the combination
     * supplies the row id; otherwise a new id is generated. The grid index doubles as the cache
     * index because fillEntryData creates both from an empty grid in the same order.
     */
    protected void initFirstRow(IDataModel dataModel, int newEntryRowIndex, Map<String, String> sameParentNum,
            DetailMembBillData detailMembBillData, IModelCacheHelper modelCacheHelper, ApplyBillEntityData billEntityData, String entityKey,
            EntryTemplateConfig templateConfig) {
        List<String> baseDataKeySeq = templateConfig.getDimKeysList();
        Map<String, String> membParam = new HashMap<>(16);
        Map<String, String> membIdParam = new HashMap<>(16);
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        for (String baseDataKey : baseDataKeySeq) {
            String membNum = sameParentNum.get(baseDataKey);
            String dimNum = columnMapDimNum.get(baseDataKey);
            Member member = modelCacheHelper.getMember(dimNum, viewIds.get(dimNum), membNum);
            this.setData(billEntityData, newEntryRowIndex, dataModel, baseDataKey, member);
            membParam.put(baseDataKey, member.getNumber());
            membIdParam.put(baseDataKey, member.getId().toString());
        }
        Set<String> allAggColumnKeys = this.getTempConfig(entityKey).getAggKeys();
        Map<String, BigDecimal> bizData = ApplyBillAggHelper.getInstance().getData(membParam, detailMembBillData, allAggColumnKeys,
                templateConfig);

        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        Object[] rowData = ApplyBillAggHelper.getInstance().getRowData(membIdParam, detailMembBillData, templateConfig.getDimKeysList());
        Long rowId;
        if (rowData != null) {
            rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
        } else {
            rowId = GlobalIdUtil.genGlobalLongId();
        }
        billEntityData.addRowId(newEntryRowIndex, rowId);
        setOtherData(dataModel, bizData, columnIndex, rowData, templateConfig.selectColumnMapDimNum().keySet(), newEntryRowIndex,
                newEntryRowIndex, billEntityData);
        billEntityData.getRowChanged().add(newEntryRowIndex, false);
    }

    /**
     * Writes a level-1, not-yet-opened cell; a non-leaf member is closed and shows "+name". The
     * grid is written only when a data model is given. A null member gives a leaf placeholder with
     * id 0.
     */
    protected void setData(ApplyBillEntityData entityData, int rowIndex, IDataModel dataModel, String key, Member member) {
        EntityCellBaseData cellData = new EntityCellBaseData();
        cellData.setLevel(1);
        cellData.setOpened(false);
        if (member != null) {
            cellData.setId(member.getId());
            cellData.setName(member.getName());
            cellData.setNumber(member.getNumber());
            cellData.setFromKey(key);
            String showName;
            if (!member.isLeaf()) {
                showName = "+" + cellData.getName();
                cellData.setLeaf(false);
                cellData.setGroupStatus(CellGroupStatusEnum.CLOSE);
            } else {
                showName = cellData.getName();
                cellData.setGroupStatus(CellGroupStatusEnum.NONE);
                cellData.setLeaf(true);
            }
            if (dataModel != null) {
                dataModel.setValue(key + "_text", showName, rowIndex);
                dataModel.setValue(key, member.getId(), rowIndex);
            }
        } else {
            cellData.setId(0L);
            cellData.setName("");
            cellData.setNumber("");
            cellData.setLeaf(true);
        }
        entityData.addCellBaseData(rowIndex, key, cellData);
    }

    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);
        // Also shows the breadcrumb panel.
        fieldStatus.addShowKeys(ApplyBillConstant.lab_pathpanel);
    }

    /**
     * For every non-text, non-dimension column: an aggregated total wins, then the stored detail
     * value at the column's index, otherwise null. Fixed table columns go to the cache only. When
     * the index lies past the stored row's end, the grid gets null and the cache gets no value for
     * that column.
     */
    protected void setOtherData(IDataModel dataModel, Map<String, BigDecimal> aggData,
            Map<String, Integer> columnIndex, Object[] rowData, Set<String> rowDimColumnKeys, int newEntryRow, int cacheRowIndex,
            ApplyBillEntityData billEntityData) {
        for (Map.Entry<String, Integer> column : columnIndex.entrySet()) {
            String key = column.getKey();
            if (key.endsWith("_text") || rowDimColumnKeys.contains(key)) {
                continue;
            }
            if (aggData.containsKey(key)) {
                BigDecimal data = aggData.get(key);
                if (dataModel != null) {
                    dataModel.setValue(key, data, newEntryRow);
                }
                billEntityData.addCellOtherData(cacheRowIndex, key, data);
            } else if (rowData != null) {
                if (!ApplyBillConstant.fixEntityTableKeySet.contains(key) && dataModel != null) {
                    if (column.getValue() < rowData.length) {
                        dataModel.setValue(key, rowData[column.getValue()], newEntryRow);
                    } else {
                        dataModel.setValue(key, null, newEntryRow);
                    }
                }
                if (column.getValue() < rowData.length) {
                    billEntityData.addCellOtherData(cacheRowIndex, key, rowData[column.getValue()]);
                }
            } else {
                billEntityData.addCellOtherData(cacheRowIndex, key, null);
            }
        }
    }


    /**
     * Same read-or-store pattern for column-to-member data under page cache key
     * "ColumnRefMembInfo".
     */
    private Map<String, Map<Long, Long>> getOrCacheColumnRefMembInfo(Map<String, Map<Long, Long>> columnRefMembInfo) {
        if (columnRefMembInfo == null) {
            if (this.columnRefMembInfo == null) {
                String cacheStr = this.getPageCache().get("ColumnRefMembInfo");
                if (cacheStr == null) {
                    columnRefMembInfo = new HashMap<>(16);
                } else {
                    columnRefMembInfo = (Map<String, Map<Long, Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                this.columnRefMembInfo = columnRefMembInfo;
            }
        } else {
            this.getPageCache().put("ColumnRefMembInfo", SerializationUtils.serializeToBase64(columnRefMembInfo));
            this.columnRefMembInfo = columnRefMembInfo;
        }
        return this.columnRefMembInfo;
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        // Also shows the view-data buttons.
        fieldStatus.addShowKeys(ApplyBillConstant.btns_viewdata);
    }

    @Override
    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        super.setColumnStatus(fieldStatus);
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        for (EntryTemplateConfig templateConfig : entryInfoFromFormParam.getEntryTemplateConfig().values()) {
            if (templateConfig.getDimKeysList() != null) {
                for (String key : templateConfig.getDimKeysList()) {
                    // Dimension basedata columns are hidden for every template, leaving their
                    // "_text" companions visible.
                    fieldStatus.addHideKeys(key);
                }
            }
        }

    }

    @Override
    protected void fillEntryData(Map<String, List<Object[]>> datas) {
        BgApplyENtryInfo entryInfo = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        allDetailData = new HashMap<>(16);
        allNodeEntryData = new HashMap<>(16);
        columnRefMembInfo = new HashMap<>(16);
        // 获取业务模型下各维度的视图ID
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityKey = entry.getKey();
            // Business entries have no tree and are skipped.
            if (entityKey.startsWith("bizentryentity")) {
                continue;
            }
            ApplyBillEntityData billEntityData = new ApplyBillEntityData();
            DetailMembBillData detailMembBillData = new DetailMembBillData();
            List<Object[]> data = datas.get(entityKey);
            if (data == null) {
                data = new ArrayList<>(16);
            }
            EntryTemplateConfig templateConfig = entry.getValue();
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            // Detail values are scaled by the inverse of the unit factor; a factor of 10000 gives
            // 0.0001. BigDecimal.divide without a scale needs an exact result, so a factor such as
            // 3 throws.
            unitData = BigDecimal.ONE.divide(unitData);
            Map<String, Map<String, Set<String>>> groupMembsByStats = ApplyBillAggHelper.getInstance().initDetailDataGroup(
                    detailMembBillData, data, modelCacheHelper, viewIds, unitData, templateConfig);

            allDetailData.put(entityKey, detailMembBillData);
            //数据初始化列表数据为空
            this.getModel().deleteEntryData(entityKey);
            // An entry without groups keeps an empty grid and an empty root view.
            if (groupMembsByStats.size() > 0) {
                setEntityInitData(templateConfig, groupMembsByStats, detailMembBillData, entityKey, bizCtrlRangeId, modelCacheHelper,
                        billEntityData);
            }
            //插入第一个根节点
            EntityPathNode pathNode = new EntityPathNode(0L, ResManager.loadKDString("全部", "BgApplyBillMultColTreePlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            pathNode.setNodeDataIndex(0);
            pathNode.setNodeIndex(1);
            ApplyBillEntityNodeData nodeData = new ApplyBillEntityNodeData();
            nodeData.addNodeData(billEntityData);
            nodeData.addNode(pathNode);
            allNodeEntryData.put(entityKey, nodeData);
        }
        getOrCacheDetailData(allDetailData);
        getOrCacheColumnRefMembInfo(columnRefMembInfo);
        getOrCacheBillEntityNodeData(allNodeEntryData);
    }

    /**
     * Creates every first row in one batch, then fills each from its member map in the same order.
     */
    protected void setEntityInitData(EntryTemplateConfig templateConfig, Map<String,
            Map<String, Set<String>>> groupMembsByStats, DetailMembBillData detailMembBillData,
            String entityKey, Long bizCtrlRangeId, IModelCacheHelper modelCacheHelper,
            ApplyBillEntityData billEntityData) {
        List<Map<String, String>> allFirstRow = this.getAllFirstRow(templateConfig, groupMembsByStats, detailMembBillData);
        if (allFirstRow.size() > 0) {
            int[] newRowIndexs = this.getModel().batchCreateNewEntryRow(entityKey, allFirstRow.size());
            int count = 0;
            for (Map<String, String> sameParentNum : allFirstRow) {
                int rowIndex = newRowIndexs[count++];
                this.setEntityInitData(rowIndex, sameParentNum, detailMembBillData, modelCacheHelper,
                        billEntityData, entityKey, templateConfig);
            }
        }
    }

    /**
     * Produces one first-row member map per group. A non-empty group key holds the non-tree
     * dimensions' member ids in getNotTreeDimKeys order, so "7,9" sets the first to {7} and the
     * second to {9}. The shared ancestor is then worked out per dimension and adjusted by
     * replateFirstRowMemb, and groups with no result are dropped.
     */
    protected List<Map<String, String>> getAllFirstRow(EntryTemplateConfig templateConfig, Map<String,
            Map<String, Set<String>>> groupMembsByStats, DetailMembBillData detailMembBillData) {
        List<Map<String, String>> allFirstRow = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, Set<String>>> entry : groupMembsByStats.entrySet()) {
            Map<String, Set<String>> dimsMembId = entry.getValue();
            if (entry.getKey().length() > 0) {
                String[] membIds = entry.getKey().split(",");
                for (int i = 0; i < membIds.length; i++) {
                    Set<String> ids = new HashSet<>(1);
                    ids.add(membIds[i]);
                    dimsMembId.put(templateConfig.getNotTreeDimKeys().get(i), ids);
                }
            }
            Map<String, String> sameParentNum = this.getSameParentNum(detailMembBillData.getLongNumOfDimMemb(), dimsMembId);
            this.replateFirstRowMemb(sameParentNum, templateConfig, dimsMembId);
            if (!sameParentNum.isEmpty()) {
                allFirstRow.add(sameParentNum);
            }
        }
        return allFirstRow;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Breadcrumb labels are created with keys starting "path_", so this routes their clicks
        // back to that node.
        if (key.startsWith("path_")) {
            backToNode(key, false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Operation keys are matched by prefix, so numbered variants of the same button are
        // handled too.
        if (opKey.startsWith("viewdata")) {
            this.doViewData(opKey);
        }else if(opKey.startsWith("queryplan")){
            this.doQueryPlan();
        }
    }

    @Override
    protected Boolean beforeEntryEntityExport() {

        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<CustomSelectGroup> groups = new ArrayList<>(16);
        // 记录只需要指定一个维度的模板，以模板ID为Key
        Map<Long, String> definedDimensions = new HashMap<>(16); // templateId -> 维度编码

        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entryKey = entry.getKey();

            // 主页签才做自定义维度字段生成
            if (!entryKey.startsWith("entryentity")) {
                continue;
            }
            CustomSelectGroup group = new CustomSelectGroup();
            List<CustomSelectItem> customSelectItems = new ArrayList<>(16);

            EntryTemplateConfig tempConfig = entry.getValue();
            long templateId = tempConfig.getTemplateID();
            Set<String> dims = ApplyTemplateDimCfgService.getInstance().getStatisticsDimCfg(templateId);
            List<BaseColumn> entryColumns = tempConfig.getEntryColumns();

            entryColumns.forEach(col -> {
                String colDimNumber = null;

                if (col instanceof DimensionColumn || col instanceof RelationDimensionColumn) {
                    colDimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(col, modelCacheHelper);
                }
                // 过滤出可见、非系统维度且在统计维度配置中的维度项
                if (StringUtils.isNotEmpty(colDimNumber)
                        && col.isFinalVisible()
                        && !SysDimensionEnum.include(colDimNumber, true)
                        && dims.contains(colDimNumber)) {
                    customSelectItems.add(new CustomSelectItem(colDimNumber, col.getTitle()));
                }
            });

            // 有多个可选维度时才弹出维度选择界面
            if (customSelectItems.size() > 1) {
                group.setKey(String.valueOf(templateId));
                group.setName(tempConfig.getName());
                CustomSelectItemSetting setting = new CustomSelectItemSetting();
                setting.setMultiply(false);// 单选
                group.setSetting(setting);
                group.setCustomSelectItems(customSelectItems);
                groups.add(group);
            } else if (customSelectItems.size() == 1) {
                // 当模板中只有一个维度时候，直接将该维度数据拼到导出字段
                definedDimensions.put(templateId, customSelectItems.get(0).getKey());
            }
        }

        this.getPageCache().put("userSelCusDimOfExport", SerializationUtils.serializeToBase64(definedDimensions));
        if (groups.size() != 0) {
            // 开启自定义维度选择界面
            this.openCustomDimSel(groups);
            return true;
        }
        //不需要额外的处理，直接导出
        return false;
    }

    private void openCustomDimSel(List<CustomSelectGroup> groups) {
        // 打开自定义维度选择界面
        CustomSelectUtil instance = CustomSelectUtil.getInstance();
        // The picker's result returns to closedCallBack under "openCusDimSelForm".
        CustomShowParam customShowParam = instance.createCustomShowParam(groups, ResManager.loadKDString("自定义维度选择", "", "", new Object[0]),
                null, 10);
        // 开启自定义维度选择界面
        FormShowParameter formShowParameter = instance.getCustomPageParameter(customShowParam);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openCusDimSelForm"));
        this.getView().showForm(formShowParameter);
    }
    /**
     * 查询计划事件
     *
     */
    private void doQueryPlan() {
        // Opens the query-plan dialog for the focused row of the current tab. Entry keys are cut
        // from the tab key: for a tab key such as "tabentryentity1", substring(3) gives
        // "entryentity1" and substring(14) gives "1". The row must be focused, both the main and
        // the "biz" entry configs must exist, and the row's business-plan flag must be true.
        Tab tabap = getView().getControl("tabap");
        //业务页签
        String currentTab = tabap.getCurrentTab();
        //业务子单据key
        String trueOperation = "biznewentry"+currentTab.substring(14);
        //主页签key
        String entryentityname = currentTab.substring(3);
        getView().getPageCache().get("combinedimension"+entryentityname);
        //得到这个页签的分录信息
        EntryGrid entrygrid = getView().getControl(entryentityname);
        //获取分录聚焦行
        int focusRow = entrygrid.getEntryState().getFocusRow();
        if(focusRow==-1){
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "BgApplyBillPlugin_53", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entryentityname);
        String bizentityName = "biz".concat(entryentityname);
        //填报页签key
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfig.get(bizentityName);
        if(entityEntryTemplateConfig==null||bizentityEntryTemplateConfig==null){
            return;
        }
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        Object value = this.getModel().getValue(busPlanDetailKey, focusRow);
        if(value==null||!Boolean.parseBoolean(value.toString())){
            throw new KDBizException(ResManager.loadKDString("当前行不存在业务计划。",
                    "BgApplyBillPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        //获取模板缓存树形拆分
        ApplyBillEntityData entityNodeData = getOrCacheBillEntityNodeData(null).get(entryentityname).getCurrentNodeData();
        //获取主页签的分录数据
        DynamicObject dataentity = this.getModel().getEntryRowEntity(entryentityname,focusRow);
        // The modal gets the entry info parameter, the serialized focused row, the current view's
        // cache, both entry keys, the row index and the business entry cache.
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("eb_queryplan");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String paramStr = (String)this.getView().getFormShowParameter().getCustomParam("bgApplyENtryInfo");
        formShowParameter.setCustomParam("bgApplyENtryInfo", paramStr);
        formShowParameter.setCustomParam("dny", SerializationUtils.serializeToBase64(dataentity));
        formShowParameter.setCustomParam("allApplyBillEntityData", SerializationUtils.serializeToBase64(entityNodeData));
        formShowParameter.setCustomParam("entryentityname", bizentityName);
        formShowParameter.setCustomParam("entryname", entryentityname);
        formShowParameter.setCustomParam("row",focusRow);
        formShowParameter.setCustomParam("bizEntryCache",getView().getPageCache().get("bizEntryCache"));
        this.getView().showForm(formShowParameter);
    }
    /**
     * Offers the tree dimensions (dimension columns that are not non-tree) in column order,
     * defaulting to the current view's dimension or else the first. The result returns under
     * "viewData"; with no tree dimension nothing opens.
     */
    private void doViewData(String opKey) {
        String currentEntityKey = this.getCurrentEntityKey();
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig()
            .get(currentEntityKey);
        List<String> notTreeDimKeys = templateConfig.getNotTreeDimKeys();
        List<String> dimKeysList = templateConfig.getDimKeysList();
        List<Pair<String, String>> dimInfo = new ArrayList<>(16);
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            String columnKey = column.getKey();
            if (!dimKeysList.contains(columnKey) || notTreeDimKeys.contains(columnKey)) {
                continue;
            }
            dimInfo.add(new Pair<>(columnKey, column.getTitle()));
        }
        if (dimInfo.isEmpty()) {
            return;
        }
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(null).get(currentEntityKey);
        String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
        if (currentDimColumnKey == null) {
            currentDimColumnKey = dimInfo.get(0).p1;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_viewdataway");
        formShowParameter.setCustomParam("ROWDIMINFO", SerializationUtils.toJsonString(dimInfo));
        formShowParameter.setCustomParam("DEFAULTDIMCOLUMN", currentDimColumnKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the grid to the view of a breadcrumb node. The rows to show depend on the node: the
     * root shows every row; another init node, or any node reached from view data, shows every row
     * when open-all, else levels 1 and 2 with level-1 parents open and deeper parents closed. Any
     * other node shows the rows visible under its stored open and closed states. Edits in the view
     * being left are copied into the target first. The user's new rows are set aside and appended
     * again after the rebuild.
     */
    private void backToNode(String nodeKey, boolean fromViewData) {
        Map<String, ApplyBillEntityNodeData> billEntityNodeData = getOrCacheBillEntityNodeData(null);
        String entityKey = this.getCurrentEntityKey();
        ApplyBillEntityNodeData entityNodeData = billEntityNodeData.get(entityKey);
        ApplyBillEntityData toNodeData = entityNodeData.getNodeDataByKey(nodeKey);

        EntityPathNode nodeByKey = entityNodeData.getNodeByKey(nodeKey);

        List<DynamicObject> newRowObjs = this.cacheNewRowB4ChangeNode(entityKey);

        this.getModel().deleteEntryData(entityKey);
        int[] cacheDataRowIndexs;

        String nodeDimColumn = nodeByKey.getRefDimColumnKey();
        if (nodeByKey.isInitNode() || fromViewData) {
            boolean isFirstNode = entityNodeData.getNodes().get(0) == nodeByKey;
            if (isFirstNode) {
                int rowSize = toNodeData.getRowIds().size();
                cacheDataRowIndexs = new int[rowSize];
                for (int i = 0; i < rowSize; i++) {
                    cacheDataRowIndexs[i] = i;
                }
            } else {
                List<Integer> cacheDataRowIndexList = new ArrayList<>(16);
                List<EntityCellBaseData> listDataOfColumn = toNodeData.getListDataOfColumn(nodeDimColumn);

                for (int index = 0; index < listDataOfColumn.size(); index++) {
                    EntityCellBaseData entityCellBaseData = listDataOfColumn.get(index);
                    if (nodeByKey.isOpenAll()) {
                        cacheDataRowIndexList.add(index);
                        if (!entityCellBaseData.isLeaf()) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.OPEN);
                        }
                    } else {
                        int level = entityCellBaseData.getLevel();
                        // Levels [1, 2, 3, 2] give rows 0, 1 and 3.
                        if (level == 1 || level == 2) {
                            cacheDataRowIndexList.add(index);
                        }
                        if (!entityCellBaseData.isLeaf() && level != 1) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.CLOSE);
                        } else if (!entityCellBaseData.isLeaf() && level == 1) {
                            entityCellBaseData.setGroupStatus(CellGroupStatusEnum.OPEN);
                        }
                    }
                }

                cacheDataRowIndexs = new int[cacheDataRowIndexList.size()];
                for (int i = 0; i < cacheDataRowIndexList.size(); i++) {
                    cacheDataRowIndexs[i] = cacheDataRowIndexList.get(i);
                }
            }
        } else {
            cacheDataRowIndexs = this.getChildCacheRowIndexs(-1, toNodeData, nodeDimColumn);
        }

        ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
        if (toNodeData != currentNodeData) {
            // Copies changed rows into the target and records their ids.
            boolean hasChangeRow = this.updateAllEntryModifiedData(entityKey, currentNodeData, toNodeData);
            if (hasChangeRow) {
                // Stacked views are recomputed in order, from the first up to and including the
                // target.
                for (ApplyBillEntityData nodeData : entityNodeData.getNodeEntityData()) {
                    this.updateNowEntryAggData(entityKey, nodeData);
                    if (nodeData == toNodeData) {
                        break;
                    }
                }
            }
        }

        entityNodeData.removeNodeDataByKey(nodeKey);

        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig()
            .get(entityKey);
        setNeedDealPropchange(false);
        // Start -1 puts the first row at grid position 0 and adds no parent row to the report.
        openChildRowFromCache(this.getModel(), toNodeData, -1, -1, cacheDataRowIndexs, entityKey, templateConfig.getColumnIndex(),
                nodeDimColumn);
        setNeedDealPropchange(true);

        this.updatePathShow(entityKey, entityNodeData.getNodes());
        this.getOrCacheBillEntityNodeData(billEntityNodeData);
        backNewRowAfterChangeNode(newRowObjs, entityKey);
    }

    /**
     * 重新加载前，缓存新增行数据
     */
    private List<DynamicObject> cacheNewRowB4ChangeNode(String entryKey) {
        // Rows with id null or 0 were added by the user and never saved; they have no cache entry,
        // so they are collected in grid order to be put back after the grid is rebuilt.
        DynamicObjectCollection entryRowObjs = this.getModel().getEntryEntity(entryKey);
        //重加载前，备份一下新增行内容
        List<DynamicObject> newRowObjs = new ArrayList<>(16);
        entryRowObjs.forEach(row -> {
            Long rowId = row.getLong("id");
            if (rowId == null || rowId.equals(0L)) {
                newRowObjs.add(row);
            }
        });
        return newRowObjs;
    }

    /**
     * 重新加载后，放回备份的新增行
     */
    private void backNewRowAfterChangeNode(List<DynamicObject> newRowObjs, String entryKey) {
        // Put-back rows are appended after all rebuilt rows.
        IDataModel dataModel = this.getModel();
        for (DynamicObject rowObj : newRowObjs) {
            dataModel.createNewEntryRow(entryKey, rowObj);
        }
    }

    /**
     * 重新计算节点数据中的汇总值
     */
    private void updateNowEntryAggData(String entityKey, ApplyBillEntityData entityData) {
        // Recomputes every aggregated column of each row in the given view from the detail data,
        // using the row's member numbers.
        DetailMembBillData detailMembBillData = getOrCacheDetailData(null).get(entityKey);
        EntryTemplateConfig templateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Set<String> allAggColumnKeys = templateConfig.getAggKeys();
        int rowSize = entityData.getRowIds().size();
        Map<String, String> dimMembNums = new HashMap<>(16);
        EntityCellBaseData cellBaseData;
        StringBuilder sb = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowSize; rowIndex++) {
            for (String dimColumnKey : dimKeysList) {
                cellBaseData = entityData.getCellBaseData(rowIndex, dimColumnKey);
                dimMembNums.put(dimColumnKey, cellBaseData.getNumber());
                sb.append(cellBaseData.getNumber()).append(',');
            }
            Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance().getData(dimMembNums, detailMembBillData, allAggColumnKeys,
                    templateConfig);
            for (Map.Entry<String, BigDecimal> dataEntry : data.entrySet()) {
                entityData.addCellOtherData(rowIndex, dataEntry.getKey(), dataEntry.getValue());
            }
            sb.setLength(0);
            dimMembNums.clear();
        }
    }

    /**
     * 将当前节点的变更行同步到目标节点，并记录变更行id
     */
    private boolean updateAllEntryModifiedData(String entityKey, ApplyBillEntityData nowNodeData, ApplyBillEntityData toNodeData) {
        // The entity's set of changed ids is created on first use and cached only when a changed
        // row is found.
        Map<String, Set<Long>> changedRowIds = this.getChangedRowIds();
        Set<Long> cRowIds = changedRowIds.computeIfAbsent(entityKey, key -> new HashSet<>(16));
        boolean hasChangedRow = this.syncChangeOnNodeData(nowNodeData, toNodeData, cRowIds);
        if (hasChangedRow) {
            this.cacheChangedRowIds(changedRowIds);
        }
        return hasChangedRow;
    }

    /**
     * For each row flagged changed in the source, its id is recorded and, when the target has the
     * same row id, every other-data column is copied and the target row is flagged. Rows missing
     * from the target are only recorded. The source flags stay set, and the result says whether
     * any row was flagged.
     */
    private boolean syncChangeOnNodeData(ApplyBillEntityData nowNodeData, ApplyBillEntityData toNodeData, Set<Long> cRowIds) {
        int rowIndexSource = 0;
        boolean hasChangedRow = false;
        for (boolean rowChanged : nowNodeData.getRowChanged()) {
            if (rowChanged) {
                Long rowId = nowNodeData.getRowIbByIndex(rowIndexSource);
                if (cRowIds != null) {
                    cRowIds.add(rowId);
                }
                hasChangedRow = true;
                if (toNodeData != null) {
                    int rowIndexTarget = toNodeData.getRowIndexByRowId(rowId);
                    if (rowIndexTarget == -1) {
                        rowIndexSource++;
                        continue;
                    }
                    for (String key : toNodeData.getOtherDataKeys()) {
                        toNodeData.addCellOtherData(rowIndexTarget, key, nowNodeData.getCellOtherData(rowIndexSource, key));
                    }
                    toNodeData.setRowChanged(rowIndexTarget, true);
                }
            }
            rowIndexSource++;
        }
        return hasChangedRow;
    }

    @Override
    protected void afterInitEntityData() {
        super.afterInitEntityData();
        // Path panels are drawn first, then relation values and reject texts are filled for every
        // row.
        this.updateAllEntryNodePathShow();
        this.afterInitRowData();
    }

    private void afterInitRowData() {
        this.getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
            if (!this.isBizEntry(entryKey)) {
                int rowCount = this.getModel().getEntryRowCount(entryKey);
                // Entries without rows are skipped.
                if (rowCount > 0) {
                    List<Integer> rowIndexs = CommonServiceHelper.buildIntArrays(rowCount);
                    updateRowsRelationValues(rowIndexs, tempConfig);
                    setRowRejectTxt(entryKey, rowIndexs);
                }
            }
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Breadcrumb labels are created at runtime by updatePathShow, so a Label is built here
        // with this plugin as click listener, letting click() receive them.
        if (key != null && key.startsWith("path_")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.setModel(getModel());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * Redraws the breadcrumb of every entry from its stored path nodes.
     */
    protected void updateAllEntryNodePathShow() {
        Map<String, ApplyBillEntityNodeData> billEntityNodeData = getOrCacheBillEntityNodeData(null);
        for (Map.Entry<String, ApplyBillEntityNodeData> entry : billEntityNodeData.entrySet()) {
            updatePathShow(entry.getKey(), entry.getValue().getNodes());
        }
    }

    protected DetailMembBillData getSourceData(String entryKey) {
        return getOrCacheDetailData(null).get(entryKey);
    }

    /**
     * Writes the detail data back only when it has been loaded in this request.
     */
    protected void cacheAllSourceData() {
        if (allDetailData != null) {
            getOrCacheDetailData(allDetailData);
        }
    }

    /**
     * With null, returns the field, loading it once from page cache key "allDetailData" (an empty
     * map when absent). With a map, serializes it to the page cache and adopts it. Objects changed
     * through the returned map persist only when the map is passed back, though later calls in the
     * same request see them through the field.
     */
    protected Map<String, DetailMembBillData> getOrCacheDetailData(Map<String, DetailMembBillData> allDetailData) {
        if (allDetailData == null) {
            if (this.allDetailData == null) {
                String cacheStr = getPageCache().get("allDetailData");
                if (cacheStr == null) {
                    allDetailData = new HashMap<>(16);
                } else {
                    allDetailData = (Map<String, DetailMembBillData>) SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                this.allDetailData = allDetailData;
            }
        } else {
            getPageCache().put("allDetailData", SerializationUtils.serializeToBase64(allDetailData));
            this.allDetailData = allDetailData;
        }
        return this.allDetailData;
    }

    /**
     * Returns null when the entry has no view data.
     */
    protected ApplyBillEntityData getCurrentNodeData(String mainEntryKey) {
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(null).get(mainEntryKey);
        if (entityNodeData == null) {
            return null;
        }
        return entityNodeData.getCurrentNodeData();
    }

    /**
     * Same pattern as getOrCacheDetailData, under page cache key "allApplyBillEntityNodeData".
     */
    protected Map<String, ApplyBillEntityNodeData> getOrCacheBillEntityNodeData(Map<String,
            ApplyBillEntityNodeData> allNodeEntryData) {
        if (allNodeEntryData == null) {
            if (this.allNodeEntryData == null) {
                String cacheStr = getPageCache().get("allApplyBillEntityNodeData");
                if (cacheStr == null) {
                    allNodeEntryData = new HashMap<>(16);
                } else {
                    allNodeEntryData = (Map<String, ApplyBillEntityNodeData>) SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                this.allNodeEntryData = allNodeEntryData;
            }
        } else {
            getPageCache().put("allApplyBillEntityNodeData", SerializationUtils.serializeToBase64(allNodeEntryData));
            this.allNodeEntryData = allNodeEntryData;
        }
        return this.allNodeEntryData;
    }

    @Override
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        Map<String, DetailMembBillData> detailDatas = this.getOrCacheDetailData(null);
        Map<String, Map<Long, Map<String, Object>>> changeAuditData = getOrCacheColumnInitData(null);
        BgApplyENtryInfo eNtryInfo = this.getEntryInfoFromFormParam();
        String billNumber = this.getBillNumber();
        Long userId = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        Long currentOrgId = (Long) this.getValue("collectorg", "id");
        Long lastCollectOrg = getOrCacheLastCollectOrg(null);
        // Deletion happens only when an earlier org was stored and differs from the current one.
        boolean needDelOldRecord = lastCollectOrg != null && !lastCollectOrg.equals(currentOrgId);
        //所有的日志

        Map<String, List<AuditRecordObj>> allAuditRecordObjs = new HashMap<>(16);
        final Map<String, List<Integer>> allToDelRowIndex = new HashMap<>(16);
        final Map<String, Map<Integer, Long>> allNewRowIndexMapId = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        for (Map.Entry<String, EntryTemplateConfig> entry : eNtryInfo.getEntryTemplateConfig().entrySet()) {
            String entityKey = entry.getKey();
            if (this.isBizEntry(entityKey)) {
                continue;
            }
            List<AuditRecordObj> auditRecordList = new ArrayList<>(16);
            allAuditRecordObjs.put(entityKey, auditRecordList);
            EntryTemplateConfig templateConfig = entry.getValue();
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            List<BaseColumn> main_columns = templateConfig.selectEntryColumnsNoDimText();
            String tableName = templateConfig.getEntryTable();
            Map<Long, Map<String, Object>> entityAllChangeVals = changeAuditData.get(entityKey);
            DetailMembBillData detailData = detailDatas.get(entityKey);
            // Builds the row-id index that getSourceDataRowStatus reads below.
            detailData.initRowStatusByRowId();
            Map<String, Integer> columnMapIndex = templateConfig.getColumnIndex();
            Map<String, BaseColumn> columnMap = main_columns.stream()
                .collect(Collectors.toMap(p -> p.getKey(), p -> p));
            List<String> dimColumnKeys = templateConfig.getDimKeysList();
            List<Object[]> toSaveRowsData = new ArrayList<>(16);
            List<Object[]> toUpdateRowsData = new ArrayList<>(16);
            Map<Integer, Long> rowIndexMapId = new HashMap<>(16);
            List<Integer> todelRowIndexs = new ArrayList<>(16);
            selectNewRowInfo(toSaveRowsData, templateConfig, this.getBillType(), billNumber, entityKey, detailData, unitData,
                    rowIndexMapId, todelRowIndexs);
            allToDelRowIndex.put(entityKey, todelRowIndexs);
            updateAuditRecord(templateConfig.getCurrencyColumnKeys(), entityAllChangeVals, unitData);
            Map<String, List<Object[]>> toUpdateVals = new HashMap<>(16);
            if (!toSaveRowsData.isEmpty()) {
                for (Object[] rowVal : toSaveRowsData) {
                    AuditRecordObj recordObj = selectNewRowAuditRecord(rowVal, templateConfig);
                    this.addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordList);
                }
                // Inserting new rows makes afterSaveData reload the whole page.
                eventArgs.setReloadPage(true);
                eventArgs.setHasNewRow(true);
            }
            if (entityAllChangeVals != null) {
                Map<String, Object> moddifVals = new HashMap<>(16);
                for (Map.Entry<Long, Map<String, Object>> changedDataEntry : entityAllChangeVals.entrySet()) {
                    Long rowId = changedDataEntry.getKey();
                    RowDataStatus rowDataStatus = detailData.getSourceDataRowStatus().get(rowId);
                    // Changes to rows without a detail row are skipped.
                    if (rowDataStatus == null) {
                        continue;
                    }
                    Object[] rowData = detailData.getAllRowData().get(rowDataStatus.getRowIndex());
                    Map<String, BigDecimal> bizData = null;
                    if (!rowDataStatus.isDetail()) {
                        Map<String, String> dimMembParam = selectRowDimMembNum(dimColumnKeys, rowData, columnMapIndex,
                                templateConfig.selectColumnMapDimNum(), modelCacheHelper);
                        bizData = ApplyBillAggHelper.getInstance().getData(dimMembParam, detailData,
                            templateConfig.getAggKeys(), templateConfig);
                    }
                    // Unit conversion is done in place on the cached row and undone after the
                    // copies are taken, so the two calls must stay paired or the cache keeps
                    // converted values.
                    updateUnit(rowData, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), false);
                    updateUnit(bizData, unitData, templateConfig.getCurrencyColumnKeys());
                    AuditRecordObj recordObj = selectRowAuditRecord(rowData, templateConfig, false, rowDataStatus.isDetail(),
                            changedDataEntry.getValue(), bizData);
                    this.addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordList);
                    if (rowDataStatus.isNewEdit()) {
                        this.setDefaultColumnVal(rowData, rowId, this.getBillType(), billNumber,
                            EntityRowDataType.EDIT_NOTDETAIL.getNumber(), main_columns, columnMapIndex);
                        // The copy keeps the converted values while the cached row is converted
                        // back.
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        toSaveRowsData.add(rowDataCopy);
                    } else {
                        // An empty currency set is passed because the row is already converted.
                        selectChangeVal(moddifVals, rowData, Collections.emptySet(), unitData, changedDataEntry.getValue().keySet(),
                                columnMap, columnMapIndex);
                        ApplyBillPluginUitl.selectToUpdateVal(moddifVals, templateConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        toUpdateRowsData.add(rowDataCopy);
                    }
                    //最后再把值转回来,
                    updateUnit(rowData, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), true);
                }
            }
            allToDelRowIndex.put(entityKey, todelRowIndexs);
            allNewRowIndexMapId.put(entityKey, rowIndexMapId);
            // 执行数据库操作
            DBRoute route = new DBRoute("epm");
            // The delete uses the entry's table name and the bill number as parameter, and runs
            // before the inserts.
            if (needDelOldRecord) {
                String sql = "delete from %s where fbillnumber = ?";
                DB.execute(route, String.format(sql, tableName), new Object[]{billNumber});
            }
            if (!toSaveRowsData.isEmpty()) {
                String insertSql = ApplyTemplateUtils.buildInsertSql(tableName, main_columns);
                updateModifInfo(toSaveRowsData, userId, now);
                executeOrBatch(route, insertSql, toSaveRowsData, true);
                eventArgs.setToSaveRowsData(toSaveRowsData);
                log.info("saveDB:" + billNumber + "entry:" + entityKey + ":count:" + toSaveRowsData.size());
            }

            if (!toUpdateVals.isEmpty()) {
                for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
                    executeOrBatch(route, toUpVal.getKey(), toUpVal.getValue(), true);
                }
                eventArgs.setToUpdateRowsData(toUpdateRowsData);
                log.info("udpateDB:" + billNumber + "entry:" + entityKey + ":count:" + toUpdateVals.size());
            }
        }
        eventArgs.setAllChangeRecord(allAuditRecordObjs);
        eventArgs.setToDelRowIndexs(allToDelRowIndex);
        eventArgs.setNewRowIndexMapId(allNewRowIndexMapId);
    }

    /**
     * Batch mode binds each row array to the statement; single mode runs the statement once and
     * ignores the rows.
     */
    private void executeOrBatch(DBRoute route, String sql, List<Object[]> rowData, boolean isBatch) {
        if (isBatch) {
            DB.executeBatch(route, sql, rowData);
        } else {
            DB.execute(route, sql);
        }
    }

    /**
     * Converts only currency columns, skipping null values and a null map.
     */
    private void updateUnit(Map<String, BigDecimal> bizData, BigDecimal unitData, Set<String> currencyColumnKeys) {
        if (bizData != null) {
            for (Map.Entry<String, BigDecimal> entry : bizData.entrySet()) {
                String key = entry.getKey();
                if (currencyColumnKeys.contains(key)) {
                    Object val = entry.getValue();
                    if (val != null) {
                        val = changeValByUnit(val, unitData);
                        bizData.put(key, (BigDecimal) val);
                    }
                }
            }
        }
    }

    /**
     * Converts each currency column of a row array in place; isDiv true reverses a previous
     * conversion.
     */
    protected void updateUnit(Object[] rowData, BigDecimal unitData, Set<String> currencyColumnKeys, Map<String, Integer> columnIndex,
            boolean isDiv) {
        if (!currencyColumnKeys.isEmpty()) {
            for (String key : currencyColumnKeys) {
                int index = columnIndex.get(key);
                if (currencyColumnKeys.contains(key)) {
                    Object val = rowData[index];
                    if (val != null) {
                        if (isDiv) {
                            val = changeValByDivideUnit(val, unitData);
                        } else {
                            val = changeValByUnit(val, unitData);
                        }
                        rowData[index] = val;
                    }
                }
            }
        }
    }

    @Override
    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {
        saveQuteInfo4AuditBill(eventArgs);
    }

    /**
     * The map is cleared, then filled with each changed key's row value, formatted by
     * selectColumnVal; keys without a column (such as text columns) are skipped.
     */
    protected void selectChangeVal(Map<String, Object> changedVal, Object[] rowVals, Set<String> currencyColumnKeys, BigDecimal unitData, Set<String> changedKeySet,
            Map<String, BaseColumn> columnMap, Map<String, Integer> columnIndex) {
        changedVal.clear();
        for (String key : changedKeySet) {
            BaseColumn column = columnMap.get(key);
            if (column != null) {
                Integer index = columnIndex.get(column.getKey());

                Object columnVal = rowVals[index];
                columnVal = selectColumnVal(column, columnVal, currencyColumnKeys, unitData);
                changedVal.put(column.getKey(), columnVal);
            }
        }
    }

    /**
     * Resolves each dimension's member id in the row array to its number, without a view id.
     */
    private Map<String, String> selectRowDimMembNum(List<String> rowDimColumnKeys, Object[] rowData, Map<String, Integer> columnIndex,
            Map<String, String> columnMapDimNum, IModelCacheHelper modelCacheHelper) {
        Map<String, String> dimMembInfo = new HashMap<>(rowDimColumnKeys.size());
        for (String columnKey : rowDimColumnKeys) {
            Long membId = (Long) rowData[columnIndex.get(columnKey)];
            String dimNum = columnMapDimNum.get(columnKey);
            Member member = modelCacheHelper.getMember(dimNum, membId);
            dimMembInfo.put(columnKey, member.getNumber());
        }
        return dimMembInfo;
    }

    /**
     * Exports with the dimensions chosen or fixed earlier; the picker, when needed, has already
     * run before this call.
     */
    @Override
    protected void mainEntryEntityExport() {
        Map<String, Long> templateIds = getTemplateIds();
        Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);

        Map<String, String> entityUnitSet = this.getOrCacheEntityUnitSet(null);
        CentralAppShowInfo showInfo = this.getCentralAppShowInfo();

        Map<Long, String> defineDimensions = getUserSelCusDimOfExport();
        // 弹自定义维度选择框在回调里进行，所以当前方法可以直接调用导出方法
        BgStatisticsDataExportPlugin.getInstance().export(showInfo, templateIds, getModelId(), getView(), getBillNumber(),
                enableCols, entityUnitSet, defineDimensions, false, getReportSchemeId());
    }

    /**
     * The cached choices are removed as they are read, so the next export starts again from
     * beforeEntryEntityExport.
     */
    private Map<Long, String> getUserSelCusDimOfExport() {
        String parStr = this.getPageCache().get("userSelCusDimOfExport");
        if (StringUtils.isNotEmpty(parStr)) {
            Map<Long, String> defineDimensions = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(parStr);
            this.getPageCache().remove("userSelCusDimOfExport");
            return defineDimensions;
        }
        return new HashMap<>(16);
    }

    @Override
    protected void showMemberName() {
        // Each member display style is applied by rewriting the texts in showMemberInfo.
        this.showMemberInfo();
    }

    @Override
    protected void showMemberNumber() {
        this.showMemberInfo();
    }

    @Override
    protected void showMemberNameNumber() {
        this.showMemberInfo();
    }

    /**
     * Rewrites every dimension text of the current entry in the current display style with its
     * sign. Cells missing from the cache, such as new rows, are formatted from the grid's member
     * instead. Property-change handling is off during the rewrite.
     */
    protected void showMemberInfo() {
        String entityKey = this.getCurrentEntityKey();
        Map<String, ApplyBillEntityNodeData> billEntityData = this.getOrCacheBillEntityNodeData(null);
        ApplyBillEntityNodeData applyBillEntityNodeData = billEntityData.get(entityKey);
        if (applyBillEntityNodeData == null) {
            return;
        }
        ApplyBillEntityData entityData = applyBillEntityNodeData.getCurrentNodeData();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(entityKey);
        if (entity == null) {
            return;
        }
        List<String> curEntryDimKeys = getCurEntryDimKeys();
        setNeedDealPropchange(false);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject entry = entity.get(i);
            int finalI = i;
            int currentRowIndexOfCacheEntry = entityData.getRowIndexByRowId(entry.getLong("id"));
            curEntryDimKeys.forEach(e -> {
                EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, e);
                String sign = this.getMemberStatusSign(currentCellData);
                String value = null;
                if (currentCellData != null) {
                    value = formatSign(sign, currentCellData);
                } else {
                    DynamicObject dimDyn = entry.getDynamicObject(e);
                    value = formatSign(sign, dimDyn);
                }
                this.getModel().setValue(e + "_text", value, finalI);
            });
        }
        setNeedDealPropchange(true);
    }

    /**
     * Open gives "-", closed gives "+", and anything else, including a null cell, gives no sign.
     */
    private String getMemberStatusSign(EntityCellBaseData currentCellData) {
        String sign = "";
        if (currentCellData == null) {
            return sign;
        }
        CellGroupStatusEnum groupStatus = currentCellData.getGroupStatus();
        if (CellGroupStatusEnum.OPEN == groupStatus) {
            //展开时，可折叠
            sign = "-";
        } else if (CellGroupStatusEnum.CLOSE == groupStatus) {
            sign = "+";
        }
        return sign;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        dealStatisticsInit();
    }

    /**
     * An optional "memberShowType" launch parameter selects the display style; a recognised value
     * is stored under the same page cache key and applied, and anything else is ignored.
     */
    private void dealStatisticsInit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String obj = (String) formShowParameter.getCustomParam("memberShowType");
        if (obj == null) {
            return;
        }
        MemberShowType memberShowType = MemberShowType.getEnumByValue(obj);
        if (memberShowType == null) {
            return;
        }

        this.getPageCache().put("memberShowType", obj);
        this.showMemberInfo();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The launch display style is applied after existing data loads, as for new data.
        dealStatisticsInit();
    }

    @Override
    protected void afterMainEntityTabChange(String entityKey) {
        super.afterMainEntityTabChange(entityKey);
        // Switching tabs refreshes the newly shown entry's member texts.
        this.showMemberInfo();
    }
}
