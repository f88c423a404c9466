/*
 * Runs a budget apply bill whose entries come from apply templates: main entries keyed
 * entryentity…, each paired with a business-plan entry keyed with a biz prefix whose rows live in
 * a biz cache. Rows are read from and written to per-template tables with direct SQL, and saving
 * compares the model against an initial snapshot kept in the page cache to batch inserts, updates
 * and deletes. Pre-save checks drop blank rows, require full dimension members, check required
 * business-plan fields and look for duplicate dimension combinations. The business-plan checkbox
 * is set by hand with a confirmation, or automatically from cached dimension ranges, and imports
 * come back through a close callback.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillDataExportPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Hooks into the base plugin's load, status, check and save steps; most work is keyed by entity
 * name, where names starting with entryentity are main entries and the matching biz-prefixed names
 * are their business-plan entries.
 */
public class BgApplyBillPluginNew extends BgApplyBillBasePlugin implements IApApplyCollectBill {


    /**
     * Runs the checks in a fixed order: the base checks, then dimension completeness (which first
     * deletes blank main rows, so they cannot fail it), business-plan required fields, bill
     * existence and bill number. The duplicate-combination check, which may open a form, runs only
     * when everything before it passed.
     */
    @Override
    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
        super.doCheckBeforeSave(verifyResult);
        this.checkRowDimComplete(verifyResult);
        this.checkBizMustInput(verifyResult);
        this.checkBillExist(verifyResult);
        this.checkBillNumberRepeat(verifyResult);
        if (verifyResult.isSuccess()) {
            // A true result means conflicts were found and the clear-data tip form is already
            // shown, so the save fails. Because of the && below, checkSchemeAssgin is evaluated
            // only when there is no conflict.
            boolean b = checkSameDimGroupEntry();
            verifyResult.setSuccess(!b && checkSchemeAssgin());
        }
    }

    @Override
    protected void afterInitEntityData() {
        super.afterInitEntityData();
        // Runs after the base has built the entry data, so the template ids used to load the
        // ranges are available.
        initBusinessPlanDimRangeCfg();
    }


    /**
     * Template id mapped to a list of range maps, each from dimension number to the root Member of
     * an allowed subtree. It is mirrored in the page cache under dimRangeCfg, and the getter
     * rebuilds the field from there when it is empty.
     */
    protected Map<Long, List<Map<String, Member>>> batchTemplateDimRange = new HashMap<>(16);

    /**
     * 初始化业务计划维度范围信息
     */
    private void initBusinessPlanDimRangeCfg() {
        // Only the template ids matter here, so entries that share a template lead to the same id
        // being requested more than once.
        Map<String, Long> templateIds = getTemplateIds();
        List<Long> templateIdList = new ArrayList<>(templateIds.values());

        batchTemplateDimRange = ApplyTemplateDimRangeService.getInstance().getBatchTemplateDimRange(templateIdList, getModelId());
        cacheBusinessPlanDimRange(batchTemplateDimRange);

    }

    private void cacheBusinessPlanDimRange(Map<Long, List<Map<String, Member>>> batchTemplateDimRange) {
        // Stores the ranges as Base64 text so that getBusinessPlanDimRangeCfg can restore them
        // when the field is empty.
        this.getPageCache().put("dimRangeCfg", SerializationUtils.serializeToBase64(batchTemplateDimRange));
    }

    /**
     * Prefers the in-memory field, then the page cache, and returns a new empty map when neither
     * holds data. An empty range result is never kept in the field, so in that case every call
     * reads the page cache again.
     */
    protected Map<Long, List<Map<String, Member>>> getBusinessPlanDimRangeCfg() {
        if (batchTemplateDimRange != null && batchTemplateDimRange.size() > 0) {
            return batchTemplateDimRange;
        }

        String dimRangeCfgStr = this.getPageCache().get("dimRangeCfg");
        if (StringUtils.isEmpty(dimRangeCfgStr)) {
            return new HashMap<>(0);
        }

        batchTemplateDimRange = SerializationUtils.deSerializeFromBase64(dimRangeCfgStr);
        return batchTemplateDimRange;
    }


    /**
     * 禁用明细列业务计划明细列的编辑
     *
     */
    private void setAllBusinessPlanColDisable(BillFieldStatus fieldStatus) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            EntryTemplateConfig entryValue = templateConfigEntry.getValue();
            long templateId = entryValue.getTemplateID();
            // Each call queries the template's dimension configuration through the service again;
            // nothing is memoised here.
            if (!isAutoOpenBusinessPlan(templateId)) {
                continue;
            }
            String busPlanDetailKey = entryValue.getBusPlanDetailKey();
            if (StringUtils.isNotEmpty(busPlanDetailKey)) {
                fieldStatus.addColumnDisableKeys(new String[] {busPlanDetailKey});
            }
        }

    }


    /**
     * Runs after a row is added and only for main entries. It expects a config to exist for every
     * entryentity name; a missing one fails with a NullPointerException.
     */
    private void setSingleBusinessPlanColDisable(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if (!entityName.startsWith("entryentity")) {
            return;
        }
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        long templateId = entryTemplateConfig.getTemplateID();
        if (!isAutoOpenBusinessPlan(templateId)) {
            return;
        }
        String busPlanDetailKey = entryTemplateConfig.getBusPlanDetailKey();
        if (StringUtils.isNotEmpty(busPlanDetailKey)) {
            // Uses the row index -1 with the column key rather than the index of the added row.
            this.getView().setEnable(false,-1,new String[]{busPlanDetailKey});
        }
    }

    /**
     * 判断是否自动打开业务计划明细项
     *
     * @param templateId
     * @return
     */
    private boolean isAutoOpenBusinessPlan(Long templateId) {
        // True only when at least one dimension configuration of the template has the
        // business-plan use type.
        return CollectionUtils.isNotEmpty(getBusinessPlanDimCfgList(templateId));
    }

    /**
     * 返回当前模板配置的业务计划维度配置
     *
     * @param templateId
     * @return
     */
    private List<ApplyTemplateDimCfgEntity> getBusinessPlanDimCfgList(Long templateId) {
        // Never returns null: a null or empty service result gives an empty list, and only entries
        // whose usetype equals the business-plan value are kept.
        List<ApplyTemplateDimCfgEntity> dimCfgEntities = new ArrayList<>(16);
        List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId =
            ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(templateId);
        if (CollectionUtils.isEmpty(dimCfgListByTemplateId)) {
            return dimCfgEntities;
        }
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgListByTemplateId) {
            String usetype = applyTemplateDimCfgEntity.getUsetype();
            if (StringUtils.equals(DimUseTypeEnum.BUSINESS_PLAN.getValue(), usetype)) {
                dimCfgEntities.add(applyTemplateDimCfgEntity);
            }
        }
        return dimCfgEntities;
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        // Reloads the business-plan rows shown for the clicked row of the grid that raised the
        // event.
        int row = evt.getRow();
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        String entryname = entryGrid.getEntryKey();
        this.entryentityRowClickToRefreshBizEntry(row, entryname);
    }

    //校验同一体中是否存在相同维度组合

    private boolean checkSameDimGroupEntry() {
        boolean flag = false;
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        // A new bill gets its id here, before the query below. The filter id != pkValue then
        // excludes this bill, and the id is already on the model when saveBillData runs.
        Object pkValue = this.getValue("id", null);
        if (pkValue == null || pkValue.equals(0L)) {
            pkValue = GlobalIdUtil.genGlobalLongId();
            this.getModel().setValue("id", pkValue);
        }
        List<Map<String, String>> showTipInfo = new ArrayList<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entryKey = entry.getKey();
            EntryTemplateConfig entryTempCfg = entry.getValue();

            // Loaded for every entry, including business-plan entries, but used only for the
            // template id in the tip rows.
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(entryTempCfg.getTemplateID(), "eb_applytemplate");
            if (entryKey.startsWith("entryentity")) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
                List<String> entrydimgrp = new ArrayList<>(16);
                List<String> dimKeysList = entryTempCfg.getDimKeysList();
                Map<String, String> entryinfo = new HashMap<>(16);
                Map<String, String> columnMapDimNum = entryTempCfg.selectColumnMapDimNum();
                for (DynamicObject entrydata : entryEntity) {
                    List<Pair<String, Long>> dimGroup = new ArrayList<>(16);
                    // Both key builders, this one and the SQL one below, must start with the same
                    // dim prefix and use the same column order, or retainAll further down would
                    // never match.
                    String entrydimgrpstr = "dim";
                    for (String fieldname : dimKeysList) {
                        DynamicObject dynamicObject = entrydata.getDynamicObject(fieldname);
                        entrydimgrpstr = entrydimgrpstr + (dynamicObject == null ? "_0" : ("_" + dynamicObject.getPkValue().toString()));
                        if (columnMapDimNum != null && dynamicObject != null) {
                            dimGroup.add(new Pair(columnMapDimNum.get(fieldname), dynamicObject.getLong("id")));
                        }
                    }
                    entrydimgrp.add(entrydimgrpstr);
                    //查询当前体中是否存在相同维度组合的账；
                    Set<String> entryInfoSet = entryinfo.keySet();
                    if (entryInfoSet.contains(entrydimgrpstr)) {
                        String[] entrydimgrpstrSplit = entrydimgrpstr.split("_");
                        int zeroColumnCount = 0;
                        for (String s : entrydimgrpstrSplit) {
                            if (StringUtils.equals(s, "0")) {
                                zeroColumnCount++;
                            }
                        }
                        // A key made only of zeros is ignored. For example, dim_0_0 splits into
                        // dim, 0, 0, which is length 3 with 2 zeros; 3 - 1 == 2, so rows with no
                        // dimension filled never conflict.
                        if (entrydimgrpstrSplit.length - 1 == zeroColumnCount) {
                            continue;
                        }
                        Map<String, String> showInfo = new HashMap<>(16);
                        showTipInfo.add(showInfo);
                        showInfo.put("dimGroup", SerializationUtils.serializeToBase64(dimGroup));
                        showInfo.put("template", template.getString("id"));
                        showInfo.put("rowindex", entrydata.getString("seq"));
                        // For a repeat inside the bill, the conflicting bill and organisation are
                        // this bill's own number and org.
                        showInfo.put("conflictbillno", getBillNumber());
                        showInfo.put("conflictentity", String.valueOf(getBgOrgId()));
                    }
                    // Overwrites on repeats, so each key maps to the last seq that carried it; the
                    // cross-bill report below takes its row index from this map.
                    entryinfo.put(entrydimgrpstr, entrydata.getString("seq"));
                }

                //查询当前体中是否存在相同维度组合的账单，并且账单的组织信息查询出来，返回
                Long schemeId = getSchemeId();
                // Other bills of the same model and scheme, loaded through the cache and keyed by
                // primary key.
                QFilter filter = new QFilter("model", "=", getModelId());
                filter.and("applyscheme", "=", schemeId).and("id", "!=", pkValue);
                Map<Object, DynamicObject> applyBillMap =
                    BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());
                if (applyBillMap != null && applyBillMap.size() > 0) {
                    String tablename = entryTempCfg.getEntryTable();
                    // Produces SELECT fid,f<dim1>,… FROM <table> t WHERE t.fid in ('11','12') for
                    // bills 11 and 12. The comma after the last id is replaced by the closing
                    // parenthesis.
                    StringBuilder selectStr = new StringBuilder("SELECT fid");
                    for (String str : dimKeysList) {
                        selectStr.append(",f").append(str);
                    }
                    selectStr.append(" FROM ").append(tablename).append(" t WHERE t.fid in ");
                    selectStr.append("(");
                    for (Object o : applyBillMap.keySet()) {
                        selectStr.append('\'').append(o.toString()).append('\'').append(',');
                    }
                    selectStr.setCharAt(selectStr.length() - 1, ')');
                    List<String> selectdimgrp = new ArrayList<>(16);
                    Map<String, String> dimgrpIdMap = new HashMap<>(16);
                    List<Pair<String, Long>> dimGroup = new ArrayList<>(16);
                    try (DataSet ds = queryDataSet("setEntryEntiryDefaultValue", selectStr.toString())) {
                        while (ds != null && ds.hasNext()) {
                            StringBuilder selectstr = new StringBuilder("dim");
                            Row row = ds.next();
                            for (String coll : dimKeysList) {
                                selectstr.append("_").append(row.get("f" + coll));
                                if (columnMapDimNum != null) {
                                    dimGroup.add(new Pair<>(columnMapDimNum.get(coll), ConvertUtils.toLong(row.get("f" + coll))));
                                }
                            }
                            // When several stored rows share a key, the map keeps the bill id of
                            // the last row read.
                            dimgrpIdMap.put(selectstr.toString(), row.getString("fid"));
                            selectdimgrp.add(selectstr.toString());
                        }
                    } catch (Exception e1) {
                        // The try-with-resources statement still closes the DataSet before the
                        // exception leaves.
                        throw e1;
                    }
                    // Keeps only stored keys that also occur in this bill. A key stored in several
                    // rows stays several times, and each copy adds a tip entry pointing at the
                    // bill kept in dimgrpIdMap.
                    selectdimgrp.retainAll(entrydimgrp);
                    if (selectdimgrp.size() > 0) {
                        for (String s : selectdimgrp) {
                            Map<String, String> showInfo = new HashMap<>(16);
                            String billId = dimgrpIdMap.get(s);
                            if (StringUtils.isNotEmpty(billId)) {
                                // The cache map is looked up with a Long parsed from the fid text;
                                // a conflict is reported only when that bill and its org are
                                // found.
                                DynamicObject dynamicObject = applyBillMap.get(Long.parseLong(billId));
                                if (dynamicObject != null && dynamicObject.getDynamicObject("org") != null) {
                                    showInfo.put("conflictentity", dynamicObject.getDynamicObject("org").getString("id"));
                                    showInfo.put("conflictbillno", dynamicObject.getString("billnumber"));
                                    showInfo.put("rowindex", entryinfo.get(s));
                                    showInfo.put("template", template.getString("id"));
                                    showTipInfo.add(showInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any conflict opens the clear-data tip form with callback id clearData, and returning
        // true makes doCheckBeforeSave fail the save.
        if (showTipInfo.size() != 0) {
            FormShowParameter formShowParameter = BgApplyBillHelper.getInstance().getClearDataTipFormShowParam(
                showTipInfo, new CloseCallBack(this, "clearData"));
            this.getView().showForm(formShowParameter);
            return true;
        }
        return flag;
    }

    private DataSet queryDataSet(String algoKey, String sql) {
        // All SQL in this class runs on the epm route; the caller must close the returned DataSet.
        return DB.queryDataSet(algoKey, BgBaseConstant.epm, sql);
    }


    /**
     * Returns, in ascending order, the 0-based indexes of rows where every column whose type value
     * is 2, 3, 5, 6, 7 or 10 holds null, "" or text equal to "0"; other column types are not
     * looked at. A BigDecimal 0 counts as empty, but 0.00 prints as "0.00" and keeps the row.
     */
    private List<Integer> getNeedDeleteRows(DynamicObjectCollection rows, EntryTemplateConfig templateconfig) {
        List<BaseColumn> columns = templateconfig.getEntryColumns();
        List<Integer> rowsindex = new ArrayList<>(16);
        if (rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                Boolean isremove = true;
                for (BaseColumn column : columns) {
                    Boolean isnext = false;
                    // 目前只统计这几种类型，之后有其他类型，需要自行添加
                    switch (column.getType().getValue()) {
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 10:
                            isnext = true;
                            break;
                        default:
                            break;
                    }
                    if (!isnext) {
                        continue;
                    }
                    String field = column.getKey();
                    Object value = row.get(field);
                    if (!"".equals(value) && value != null && !"0".equals(String.valueOf(value))) {
                        isremove = false;
                        break;
                    }
                }
                if (isremove) {
                    rowsindex.add(i);
                }
            }
        }
        return rowsindex;
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        // btn_datainit is shown here, and setCtrlStatusByBillStatus may hide it again for statuses
        // other than C and A.
        fieldStatus.addShowKeys(new String[] {"btn_datainit"});
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_queryplan);
        fieldStatus.addHideKeys(new String[] {"btn_viewappbill", "btn_selappbill"});
        // btn_viewappbill and btn_selappbill are already hidden above, so for a bill that is not
        // new this adds only btn_c_view.
        if (!isAddNewForm()) {
            fieldStatus.addHideKeys(new String[] {"btn_c_view", "btn_viewappbill", "btn_selappbill"});
        }
    }

    @Override
    protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {
        super.setCtrlStatusByBillStatus(fieldStatus);
        // Expects billstatus to be set; a null status would throw on the equals calls below.
        String billStatus = (String)getValue("billstatus", null);
        if (billStatus.equals("C")) {
            updateStatusForSubmit(fieldStatus);
        } else if (billStatus.equals("A")) {
            updateStatusForUnSubmit(fieldStatus);
        } else {
            fieldStatus.addHideKeys(new String[] {"submit", "unsubmit", "save", "btn_datainit"});
        }
    }

    /**
     * Does not call the base implementation; every property change goes through the two
     * business-plan handlers only.
     */
    @Override
    public void dealPropertyChanged(PropertyChangedArgs e) {
        handleBusinessPlanPropChange(e);
    }

    private void handleBusinessPlanPropChange(PropertyChangedArgs e) {
        // 业务计划明细项处理
        busPlanDetailChange(e);
        // 自动打开业务计划明细项处理
        handleBusinessPlanDimCfg(e);
    }

    private void handleBusinessPlanDimCfg(PropertyChangedArgs e) {
        // Only the first entry of the change set is handled, so a change that touches several rows
        // at once updates the business plan of the first row only.
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        String entityName = changeSet[0].getDataEntity().getDataEntityType().getName();
        if (!entityName.startsWith("entryentity")) {
            return;
        }
        autoOpenOrCloseBusinessPlan(newValue, entityName, rowIndex, name, dataEntity);

    }


    /**
     * 自动打开或关闭业务计划项
     *
     * @param currentDimColDynamicObj
     * @param entityName
     * @param rowIndex
     * @param colKey
     */
    private void autoOpenOrCloseBusinessPlan(Object currentDimColDynamicObj, String entityName, int rowIndex, String colKey, DynamicObject dataEntity) {
        Map<String, EntryTemplateConfig> entryTemplateConfigMap =
            this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        long templateID = entryTemplateConfig.getTemplateID();
        if (!isAutoOpenBusinessPlan(templateID)) {
            return;
        }
        String busPlanDetailKey = entryTemplateConfig.getBusPlanDetailKey();
        List<String> dimKeysList =
            entryTemplateConfig.getDimKeysList();

        // Read before any refresh, so the removal calls below get the row's combined-dimension
        // info as it was before this change.
        String busPlanDetailRowInfo = this.getView().getPageCache().get("combinedimension" + entityName);

        // Needed only on the paths that clear the checkbox; those paths read its combine-dimension
        // key.
        EntryTemplateConfig bizEntryTempCfg =
            entryTemplateConfigMap.get("biz" + entityName);


        // Changes to columns that are not dimension columns leave the checkbox alone.
        if (!dimKeysList.contains(colKey)) {
            return;
        }
        // A cleared dimension (new value not a DynamicObject) can never match a range, so the row
        // loses its business plan at once.
        if (!(currentDimColDynamicObj instanceof DynamicObject)) {
            //清空维度时判断是否清空本行业务计划
            this.getModel().setValue(busPlanDetailKey, false, rowIndex);
            this.refreshBizEntryDataAndPutCombineInfo(dataEntity, entityName, true);
            removeBizEntryRowsToCache("biz" + entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey());
            return;
        }
        DynamicObject dynamicObject = (DynamicObject)currentDimColDynamicObj;
        long currentDimMemberId = dynamicObject.getLong("id");
        // The range maps are keyed by dimension number, read from the member's dimension
        // reference.
        String currentDimNumber = dynamicObject.getDynamicObject("dimension").getString("number");


        long templateId = entryTemplateConfig.getTemplateID();
        Map<Long, List<Map<String, Member>>> businessPlanDimRangeCfg = getBusinessPlanDimRangeCfg();
        List<Map<String, Member>> dimRange = businessPlanDimRangeCfg.get(templateId);
        // With no range configured for the template, nothing changes; the checkbox keeps its
        // current value and the column is not disabled here.
        if (CollectionUtils.isEmpty(dimRange)) {
            return;
        }
        boolean flag = compareMemberId(dimRange, currentDimNumber, currentDimMemberId);
        if (!flag) {
            this.getModel().setValue(busPlanDetailKey, false, rowIndex);
            this.refreshBizEntryDataAndPutCombineInfo(dataEntity, entityName, true);
            removeBizEntryRowsToCache("biz" + entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey());
            return;
        }
        //判断其余维度成员id是否符合
        for (String dimKey : dimKeysList) {
            if (StringUtils.equals(dimKey, colKey)) {
                continue;
            }
            // The other dimensions are read from the model, so a row where any of them is still
            // empty fails the test.
            Object value = this.getModel().getValue(dimKey, rowIndex);
            if (!(value instanceof DynamicObject)) {
                flag = false;
                break;
            }
            DynamicObject valueObj = (DynamicObject)value;
            DynamicObject dimension = valueObj.getDynamicObject("dimension");
            String dimensionNum = dimension.getString("number");
            long id = valueObj.getLong("id");
            flag = compareMemberId(dimRange, dimensionNum, id);
            if (!flag) {
                break;
            }
        }

        if (flag) {
            // On a match, the business-plan rows are refreshed before the checkbox is set true; on
            // failure, the checkbox is cleared first, then the refresh and removal follow.
            this.refreshBizEntryDataAndPutCombineInfo(dataEntity, entityName, true);
            this.getModel().setValue(busPlanDetailKey, true, rowIndex);
        } else {
            this.getModel().setValue(busPlanDetailKey, false, rowIndex);
            this.refreshBizEntryDataAndPutCombineInfo(dataEntity, entityName, true);
            removeBizEntryRowsToCache("biz" + entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey());
        }

        // Disables the checkbox column without a row index, after every path that got this far.
        this.getView().setEnable(false, new String[] {busPlanDetailKey});

    }


    /**
     * 判断维度成员是否符合配置
     *
     * @param dimRange
     * @param dimNumber
     * @param dimMemberId
     * @return
     */
    private boolean compareMemberId(List<Map<String, Member>> dimRange, String dimNumber, Long dimMemberId) {
        boolean flag = false;
        for (Map<String, Member> map : dimRange) {
            Member member = map.get(dimNumber);
            if (member == null) {
                return true;
            }
            flag = compareMemberChildren(member, dimMemberId);
            if (flag) {
                break;
            }
        }
        return flag;
    }


    /**
     * 递归判断ID是否在此成员范围内
     *
     * @param member
     * @param memberId
     * @return
     */
    private boolean compareMemberChildren(Member member, Long memberId) {
        if (member == null || IDUtils.isEmptyLong(memberId)) {
            return false;
        }
        if (member.getId().equals(memberId)) {
            return true;
        }
        List<Member> children = member.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return false;
        }
        for (Member memberChild : children) {
            boolean b = compareMemberChildren(memberChild, memberId);
            if (b) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        Map<String, Long> templateIds = getTemplateIds();

        // The editable columns per template are computed for every operation, but only the import
        // branch uses them.
        Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);

        if (StringUtils.equals("import", opKey)) {
            // The import page's result is handled by closedCallBack under the action id
            // mainEntryImport.
            BgApplyBillUtils.getInstance().openMainEntryImportPage(this, this.getView(), enableCols,
                    getTemplateIds(), getBillNumber(), getModelId(), getReportSchemeId());
        }

    }


    @Override
    protected void mainEntryEntityExport() {
        Map<String, Long> templateIds = getTemplateIds();

        Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);
        // Passing null asks getOrCacheEntityUnitSet for the unit set of the whole bill rather than
        // a given entry.
        Map<String, String> entityUnitSet = getOrCacheEntityUnitSet(null);

        BgApplyBillDataExportPlugin.getInstance().export(null,
                templateIds, getModelId(), this.getView(), getBillNumber(), enableCols,entityUnitSet, null, false, getReportSchemeId());

    }

    /**
     * 业务计划,单行开关
     *
     * @param e
     */
    private void busPlanDetailChange(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        String entityname = changeData.getDataEntity().getDataEntityType().getName();
        if (StringUtils.isEmpty(entityname) || !entityname.startsWith("entryentity")) {
            return;
        }

        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();

        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entityname);

        long templateID = entityEntryTemplateConfig.getTemplateID();
        // Templates in automatic mode are handled by autoOpenOrCloseBusinessPlan, so manual
        // changes are ignored here.
        if (isAutoOpenBusinessPlan(templateID)) { //开启自动识别业务计划明细后，无需走手动设置逻辑
            return;
        }
        String bizentityName = "biz" + entityname;
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfig.get(bizentityName);
        // Without a business-plan entry config paired with this main entry there is nothing to
        // keep in step.
        if (entityEntryTemplateConfig == null || bizentityEntryTemplateConfig == null) {
            return;
        }

        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();

        DynamicObject dataEntity = changeData.getDataEntity();

        //当前变化属性为 业务计划明细
        if (StringUtils.equals(name, busPlanDetailKey)) {
            boolean isCheck = true;
            if (newValue != null) {
                isCheck = (boolean)newValue;
            } else {
                newValue = "false";
            }
            DynamicObjectCollection mainentryEntity = this.getModel().getEntryEntity(entityname);
            DynamicObject dynamicObjectRow = mainentryEntity.get(rowIndex);

            List<String> dimKeysList =
                entityEntryTemplateConfig.getDimKeysList();

            //取消勾选时提示删除bizentry数据
            if (!isCheck) {
                if (CollectionUtils.isEmpty(dimKeysList)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入当前分录的维度信息。", "BgApplyBillPlugin_33",
                            "epm-eb-formplugin", new Object[0]));
                    // Switching property handling off around setValue keeps the restored checkbox
                    // value from re-entering this handler; it must be switched back on afterwards.
                    this.setNeedDealPropchange(false);
                    this.getModel().setValue(busPlanDetailKey, true, rowIndex);
                    this.setNeedDealPropchange(true);
                    return;
                }
                for (String key : dimKeysList) {
                    if (dynamicObjectRow.get(key) == null) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请先录入当前分录的维度信息。", "BgApplyBillPlugin_33",
                                "epm-eb-formplugin", new Object[0]));
                        this.setNeedDealPropchange(false);
                        this.getModel().setValue(busPlanDetailKey, true, rowIndex);
                        this.setNeedDealPropchange(true);
                        return;
                    }
                }

                DynamicObjectCollection bizentryEntity = this.getModel().getEntryEntity(bizentityName);
                // The confirmation is asked only when the business-plan entry holds rows; if it is
                // empty, unticking goes ahead with no further work here.
                if (bizentryEntity != null && bizentryEntity.size() > 0) {
                    Map<String, String> bizSumColumns = bizentityEntryTemplateConfig.getBizSumColumns();
                    List<BaseColumn> entryColumns = entityEntryTemplateConfig.getEntryColumns();
// 保存行索引
                    this.getPageCache().put("busPlanDetailKey", entityEntryTemplateConfig.getBusPlanDetailKey());
                    this.getPageCache().put("rowIndex", rowIndex + "");
                    this.getPageCache().put("isCheck", newValue.toString());
                    this.getPageCache().put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
                    this.getPageCache().put("entityname", entityname);


                    // Each business-plan sum column is looked up among the main columns. The
                    // matching calculated column's formula is evaluated for this row and stored in
                    // calColumns, and each non-matching column passed first adds key -> "" to
                    // notCalColumns. For example, sum column amt with main columns dim1, qty and
                    // amt (calculated) gives two {amt: ""} entries, then {amt: "150"}.
                    List<Map<String, String>> notCalColumns = new ArrayList<>(16);
                    List<Map<String, String>> calColumns = new ArrayList<>(16);

                    Collection<String> values = bizSumColumns.values();
                    for (String key : values) {
                        for (BaseColumn entryColumn : entryColumns) {
                            HashMap<String, String> tempMap = new HashMap<>(16);
                            if (StringUtils.equals(entryColumn.getType().getName(),
                                ColumnEnum.Cal.getName()) && StringUtils.equals(key, entryColumn.getKey())) {
                                CalculateColumn calculateColumn = (CalculateColumn)entryColumn;
                                String formula = calculateColumn.getFormula();
                                // 算出预算主行中的值
                                Iexpression exp = null;
                                try {
                                    exp = ExpressionParseHelper.parse(formula);
                                    exp.setContext(new ExpressionContext(rowIndex, this.getView(), this.getModel()));
                                    BigDecimal calculate = exp.calculate();
                                    tempMap.put(key, calculate.toString());
                                    calColumns.add(tempMap);
                                } catch (Exception exception) {
                                    // A formula that fails to parse or calculate is logged, and
                                    // that key gets no entry in calColumns.
                                    log.error(exception);
                                }
                                break;
                            }
                            tempMap.put(key, "");
                            notCalColumns.add(tempMap);
                        }
                    }


                    this.getPageCache().put("notCalColumns", SerializationUtils.serializeToBase64(notCalColumns));
                    this.getPageCache().put("calColumns", SerializationUtils.serializeToBase64(calColumns));
                    this.getPageCache().put("combineDimensionKey", bizentityEntryTemplateConfig.getCombineDimensionKey());
                    // 显示提示框
                    this.getView().showConfirm(
                        ResManager.loadKDString("取消勾选业务计划明细将删除预算关联信息，是否确认取消勾选？", "BgApplyBillPlugin_35",
                            "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("cancelCheckBusinessPlan", this));
                }
            } else {
                for (String key : dimKeysList) {
                    if (dynamicObjectRow.get(key) == null) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请先录入当前分录的维度信息。", "BgApplyBillPlugin_33",
                                "epm-eb-formplugin", new Object[0]));
                        this.setNeedDealPropchange(false);
                        this.getModel().setValue(busPlanDetailKey, false, rowIndex);
                        this.setNeedDealPropchange(true);
                        return;
                    }
                }
                // The refresh receives the new checkbox value to decide how to load the row's
                // business-plan rows.
                this.refreshBizEntryDataAndPutCombineInfo(dataEntity, entityname, (Boolean)newValue);
            }
        }
    }


    /**
     * 子类如果变动，判断是否需要锁定行字段值为0的
     */
    @Override
    protected void setCellsStatus(BillFieldStatus fieldStatus) {
        // Runs after the base has set the cell states, so the business-plan sum columns end up
        // locked or unlocked by this plugin's rule.
        super.setCellsStatus(fieldStatus);
        lockBizSumColumn();
    }

    /**
     * 子分录中值为0的列解除锁定，其余列锁定
     *
     * @param billType
     * @param lockCellKeys
     * @param row
     * @param keys
     */
    @Override
    protected void addLockFixValue(String billType, Set<String> lockCellKeys, int row, String... keys) {
        for (String key : keys) {
            Object value = this.getModel().getValue(key, row);
            if (value != null && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0) {
                lockCellKeys.remove(key);
            } else {
                lockCellKeys.add(key);
            }
        }
    }


    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        // Template ids come from the apply scheme rather than from the form parameters.
        return queryTempIdsByScheme(formShowParameter);
    }

    @Override
    protected void initBillBaseInfo() {
        super.initBillBaseInfo();
        // 设置单据基础信息
        if (isAddNewForm()) {
            setNewBillBaseInfo();
        }
    }

    @Override
    protected void fillEntryData(Map<String, List<Object[]>> billDataFromDB) {
        // The base hands over the per-entity rows from getBillDataFromDB; dealEntryData puts them
        // into the model.
        dealEntryData(billDataFromDB);

    }

    /**
     * 查询数据库数据
     */
    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        // 返回结果集
        Map<String, List<Object[]>> billData = new HashMap<>(16);

        Long id = (Long)this.getValue("id", null);
        if (id == null || id.longValue() == 0) {
            return billData;
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entityKey = entry.getKey();
            // 表名
            String tableName = entry.getValue().getEntryTable();
            // 列配置
            EntryTemplateConfig entryConfig = entry.getValue();
            List<BaseColumn> entryColumns = entryConfig.getEntryColumns();

            // _text columns are left out, the same filter saveBillData uses, so the column layout
            // of these rows matches the snapshot that existSameRecord compares against.
            List<BaseColumn> main_collect = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text"))
                .collect(Collectors.toList());
            // 查询数据库中数据
            List<Object[]> entityData = ApplyTemplateUtils.getEntityData(tableName, id, main_collect);
            billData.put(entityKey, entityData);
        }
        return billData;
    }

    @Override
    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        super.setColumnStatus(fieldStatus);
        //设置业务计划明细列禁用编辑
        setAllBusinessPlanColDisable(fieldStatus);
    }

    /**
     * 保存单据数据
     */
    @Override
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        BgApplyENtryInfo entryconfiginfo = getEntryInfoFromFormParam();

        // 新单据生成主键
        Object pkValue = this.getValue("id", null);
        if (pkValue == null || pkValue.equals(0L)) {
            pkValue = GlobalIdUtil.genGlobalLongId();
            this.getModel().setValue("id", pkValue);
        }
        String billNumber = (String)this.getValue("billnumber", null);

        // The snapshot taken when the bill was loaded; rows equal to it are not updated.
        Map<String, List<Object[]>> initEntityDatas = getCachedInitEntityData();

        for (Map.Entry<String, EntryTemplateConfig> entry : entryconfiginfo.getEntryTemplateConfig().entrySet()) {

            String entityNumber = entry.getKey();
            List<Object[]> initEntityData = initEntityDatas.get(entityNumber);

            Map<String, Integer> columnIndex = entry.getValue().getColumnIndex();
            // 货币字段
            Set<String> currencyColumnKeys = entry.getValue().getCurrencyColumnKeys();

            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entityNumber);
            ArrayList<BaseColumn> columns = (ArrayList)entry.getValue().getEntryColumns();
            List<BaseColumn> main_collect = columns.stream().filter(ee -> !ee.getKey().endsWith("_text"))
                .collect(Collectors.toList());
            String fulltablename = entry.getValue().getEntryTable();
            // 单位数值
            BigDecimal unitData = getUnitData(entry.getValue().getUnit());

            if (entityNumber.startsWith("entryentity")) {
                saveEntryRowData(dynamicObjectCollection, initEntityData, columnIndex, pkValue, billNumber,
                    fulltablename, main_collect, currencyColumnKeys, unitData, entityNumber);

            } else {
                //根据业务计划缓存组装DynamicObjectCollection用于保存
                Map<String,SimpleDynamicObject> stringSimpleDynamicObjectMap = getBizEntryCacheData().getBizEntryDynamicObjCol(entityNumber);
                if(stringSimpleDynamicObjectMap!=null){
                    Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
                    DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(entityNumber).getDynamicObjectType();
                    // Only the template columns are copied onto these detached rows;
                    // saveEntryRowData decides insert or update from each row's id.
                    DynamicObjectCollection bizDynamicObjs = new DynamicObjectCollection(dynamicObjectType,null);
                    for (SimpleDynamicObject val : values) {
                        //跳过业务计划明细中的空行
                        if (checkBizPlanEmptyRow(main_collect, val)) continue;
                        DynamicObject dynamicObject = bizDynamicObjs.addNew();
                        for (BaseColumn baseColumn : main_collect) {
                            Object colValue = val.getValue(baseColumn.getKey());
                            // Dates are kept as text in the business-plan cache; a null cached
                            // date stays null.
                            if (FieldTypeEnum.Date == baseColumn.getFieldtype() && colValue != null){
                                 // Dates in the biz cache are kept as text and are parsed back
                                 // before saving. A null cached date is saved as null.
                                 colValue = DateTimeUtils.parseToDate(colValue.toString());
                            }
                              dynamicObject.set(baseColumn.getKey(), colValue);
                        }
                    }
                    saveEntryRowData(bizDynamicObjs, initEntityData, columnIndex, pkValue, billNumber,
                        fulltablename, main_collect, currencyColumnKeys, unitData, entityNumber);

                }
            }
        }
    }

    @Override
    protected void reCacheInitEntityData() {
        // Reloads the rows from the database and replaces the snapshot, so the next save compares
        // against what was just written.
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, List<Object[]>> billDataFromDB = getBillDataFromDB(entryInfoFromFormParam);
        cacheInitEntityData(billDataFromDB);
    }

    /**
     * For each entry, resolves its dimension columns from the model cache and checks that every
     * row has all of them. Blank main rows are deleted first, so an untouched new row is removed
     * rather than reported.
     */
    private void checkRowDimComplete(BillVerifyResult verifyResult) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityKey = templateConfigEntry.getKey();
            EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
            Map<String, String> dimColumnNumbers =
                BgApplyBillUtils.getInstance().getDimColumnNumbers(templateConfig, modelCacheHelper);
            DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
            if (entityKey.startsWith("entryentity")) {
                deleteNoDataRows(entityKey, entity, templateConfig);
            }
            checkRowDimComplete(entity, dimColumnNumbers, entityKey, verifyResult);
        }
    }


    /**
     * Collects the 0-based indexes of rows with any empty dimension column, each only once, and
     * reports them 1-based. For example, indexes 0 and 2 are shown as 1,3. The save fails even
     * when no template name is found, but then no message is added.
     */
    private void checkRowDimComplete(DynamicObjectCollection entity, Map<String, String> dimColumnNumbers, String entityKey, BillVerifyResult verifyResult) {
        List<Integer> rowIndexes = new ArrayList<>(16);

        for (int i = 0; i < entity.size(); i++) {
            DynamicObject entryRow = entity.get(i);
            for (Map.Entry<String, String> dimCol : dimColumnNumbers.entrySet()) {
                DynamicObject dimMember = entryRow.getDynamicObject(dimCol.getKey());
                if (dimMember == null && !rowIndexes.contains(i)) {
                    rowIndexes.add(i);
                }
            }
        }
        // 存在维度成员未填写完整的行
        if (rowIndexes.size() != 0) {
            verifyResult.setSuccess(false);
            verifyResult.setCancel(true);
            ApplyTemplateModel templateInfo = getTemplateInfo(entityKey);
            if(templateInfo != null){
                String name = templateInfo.getName();
                if(StringUtils.isNotEmpty(name)){
                    // 模板“%1”中第%2行的维度成员未填写完整。
                    String errMessage = ResManager.loadResFormat(
                            "模板“%1”中第%2行的维度成员未填写完整。"
                            , "BgApplyBillPluginNew_1", "epm-eb-formplugin",
                            new Object[] {name,
                                    rowIndexes.stream()
                                            .map(e -> e + 1 + "")
                                            .collect(Collectors.joining(","))});
                    verifyResult.addResutInfo(errMessage);
                }
            }
        }
    }

    @Override
    protected void cacheInitEntityData(Map<String, List<Object[]>> billDataFromDB) {
        // Byte-serialized under initEntityData; getCachedInitEntityData reads the same key.
        this.getPageCache().put("initEntityData", ObjectSerialUtil.toByteSerialized(billDataFromDB));
    }

    protected Map<String, List<Object[]>> getCachedInitEntityData() {
        String billData = this.getPageCache().get("initEntityData");
        // An empty map means an unsaved bill or no snapshot, so existSameRecord finds no rows to
        // compare against.
        if (StringUtils.isEmpty(billData)) {
            return new HashMap<>(16);
        }
        return ObjectSerialUtil.deSerializedBytes(billData);
    }


    @Override
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<String, List<Object[]>> initEntityData = getCachedInitEntityData();
        // Every entry, main and business-plan, is written to the cube with the same snapshot and
        // no extra filter.
        entryTemplateConfig.forEach((key, value) -> {
            saveTemplateDataToOlap(key, value, initEntityData, null);
        });
    }

    /**
     * 删除分录值为空的数据行
     *
     * @param entityKey
     * @param entity
     */
    @Override
    protected void deleteNoDataRows(String entityKey, DynamicObjectCollection entity, EntryTemplateConfig templateConfig) {
        List<Integer> needDeleteRows = getNeedDeleteRows(entity, templateConfig);
        List<DynamicObject> list = new ArrayList<>(16);
        int[] arr = new int[needDeleteRows.size()];
        for (int i = 0; i < needDeleteRows.size(); i++) {
            int needDeleteRow = needDeleteRows.get(i);
            list.add(entity.get(needDeleteRow));
            arr[i] = needDeleteRow;
        }
        this.getModel().deleteEntryRows(entityKey, arr);
        entity.removeAll(list);
    }

    /**
     * A business-plan row counts as empty when every visible column is null, zero in value or an
     * empty string. Values of other types do not count as content. For example, amount 0.00 with a
     * blank remark is empty and is not saved.
     */
    private boolean checkBizPlanEmptyRow(List<BaseColumn> main_collect, SimpleDynamicObject val) {
        boolean flag = true;
        for (BaseColumn baseColumn : main_collect) {
            if (baseColumn.isFinalVisible()) {
                Object value = val.getValue(baseColumn.getKey());
                if (value != null) {
                    if (value instanceof BigDecimal) {
                        if (((BigDecimal)value).compareTo(BigDecimal.ZERO) != 0) {
                            return false;
                        }
                    } else if (value instanceof String) {
                        if (StringUtils.isNotEmpty((String)value)) {
                            return false;
                        }
                    }
                }
            }
        }
        return flag;
    }
    /**
     *  保存分录行数据
     * @param fulltablename 表名
     */
    private void saveEntryRowData(DynamicObjectCollection dynamicObjectCollection, List<Object[]> initEntityData, Map<String, Integer> columnIndex, Object pkValue, String billnumber, String fulltablename, List<BaseColumn> collect, Set<String> currencyColumnKeys, BigDecimal unitData, String entityNumber) {
        Set<Long> entryIds = new HashSet<>(16);
        // 查询本次的数据，，，防止初始化数据和当前的数据不一致
        try (DataSet dataSet = DB.queryDataSet("queryEntityDataId", DBRoute.of("epm"),
            "select fentryid from " + fulltablename + " where fid = " + pkValue)) {
            Row row = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                entryIds.add(row.getLong("fentryid")); // fentryid
            }
        }

        String insertSql = null;
        String updateSql = null;
        List<Object[]> insertParameters = new ArrayList<>(16);
        List<Object[]> updateParameters = new ArrayList<>(16);
        Set<Long> curEntryIds = new HashSet<>(16);

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Timestamp nowTimestamp = formatDateToTimestamp(now);
        for (DynamicObject entryInfo : dynamicObjectCollection) {
            boolean isAdd = true;
            List<Object> valueParameters = new ArrayList<>(16);
            List<String> selectFields = new ArrayList<>(16);
            Long id = entryInfo.getLong("id");
            // 判断是否为新增行数据
            if (entryIds.contains(id)) {
                curEntryIds.add(id);
                isAdd = false;
            }
            for (BaseColumn bs : collect) {
                Object entryValue = entryInfo.get(bs.getKey());
                // These three prefixed keys map to fixed SQL column names rather than f plus the
                // key; the business-plan flag is stored as "1" or "0".
                if (bs.getKey().startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)) {
                    selectFields.add(ApplyTemplateUtils.FIELDSQL_COMBINEDIMENSION); //考虑到需要更新 到 子entryentity 组合维度字段
                    valueParameters.add(entryValue.toString());
                    continue;
                } else if (bs.getKey().startsWith(ApplyTemplateUtils.FIELD_DETAILID)) {
                    selectFields.add(ApplyTemplateUtils.FIELDSQL_DETAILID);
                    valueParameters.add(entryValue.toString());
                    continue;
                } else if (bs.getKey().startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)) {
                    selectFields.add(ApplyTemplateUtils.FIELDSQL_BUSPLANDETAIL);
                    valueParameters.add((boolean)entryValue ? "1" : "0");
                    continue;
                }

                // 填报字段统一保存到fxx中
                selectFields.add("f" + bs.getKey());
                valueParameters.add(selectColumnVal(bs, entryInfo, currencyColumnKeys, unitData));
            }
            // These four follow the template columns in both SQL texts and parameter lists; the
            // order of the values added below must match them.
            selectFields.addAll(Arrays.asList("fid", "fentryid", "fbillnumber", "fbilltype"));
            // 新增
            if (isAdd) {
                // Values for an insert, in column order: fid, new fentryid, bill number, bill
                // type, fdatatype, then modifier and modify time, then creator and create time.
                long pkId_new = DBServiceHelper.genGlobalLongId();
                valueParameters.addAll(Arrays.asList(pkValue, pkId_new, billnumber, ApplyBillType.APPLY.getNumber(),
                    EntityRowDataType.NEW_DETAIL.getNumber(), userId, nowTimestamp, userId, nowTimestamp));
                insertParameters.add(valueParameters.toArray());
                // Writes the new id back to the model row at position seq-1 (never below 0), so
                // the next save sees that row as existing.
                DynamicObject entryRowEntity =this.getModel().getEntryRowEntity(entityNumber, Math.max(entryInfo.getInt("seq")-1,0));
                if(entryRowEntity != null){
                    entryRowEntity.set("id",pkId_new);
                }
            } else {
                valueParameters.addAll(Arrays.asList(pkValue, id, billnumber, ApplyBillType.APPLY.getNumber()));
                // A row equal to the snapshot queues no update, but its id is still in curEntryIds
                // and so is not deleted. Update values end with the fentryid for the WHERE clause.
                if (!existSameRecord(initEntityData, columnIndex, id, selectFields, valueParameters)) {// 修改
                    // 修改明细
                    valueParameters.addAll(
                        Arrays.asList(EntityRowDataType.EDIT_DETAIL.getNumber(), userId, nowTimestamp, id));
                    updateParameters.add(valueParameters.toArray());
                } else {
                    valueParameters.add(
                        Arrays.asList(EntityRowDataType.EDIT_DETAIL.getNumber(), userId, nowTimestamp));
                }
            }
            selectFields.add("fdatatype");
            // 修改sql
            if (StringUtils.isEmpty(updateSql)) {
                selectFields.addAll(Arrays.asList("fmodifier", "fmodifydate"));
                // For columns [amt] this yields update T set famt = ?, fid = ?, fentryid = ?,
                // fbillnumber = ?, fbilltype = ?, fdatatype = ?, fmodifier = ?, fmodifydate = ?
                // where fentryid = ?.
                updateSql = "update " + fulltablename + " set"
                    + selectFields.stream().collect(Collectors.joining(" = ?, ", " ", " = ? "))
                    + "where fentryid = ?";
            }
            // 新增sql
            if (StringUtils.isEmpty(insertSql)) {
                // The insert adds fcreator and fcreatedate after fmodifier and fmodifydate, which
                // matches the order of the userId and time values added for new rows.
                selectFields.addAll(Arrays.asList("fcreator", "fcreatedate"));
                insertSql = "insert into " + fulltablename
                    + selectFields.stream().collect(Collectors.joining(",", "(", ")")) + " values"
                    + selectFields.stream().map(e2 -> "?").collect(Collectors.joining(",", "(", ")"));
            }
        }
        // 新增
        if (insertParameters.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), insertSql, insertParameters);
        }
        // 修改
        if (updateParameters.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, updateParameters);
        }
        // 删除
        entryIds.removeAll(curEntryIds);
        if (entryIds.size() != 0) {
            String deleteSql = "delete from " + fulltablename + " where fentryid in "
                + entryIds.stream().map(e2 -> e2 + "").collect(Collectors.joining(",", "(", ")"));
            DB.execute(DBRoute.of("epm"), deleteSql);
        }
    }

    /**
     * Compares the values about to be written with the snapshot row of the same fentryid, field by
     * field. Snapshot columns are matched by name, first as mapped and then with an f prefix, and
     * columns absent from the field list are skipped. When the snapshot has no row with this id,
     * nothing is compared and the result stays true.
     */
    private boolean existSameRecord(List<Object[]> initEntityData, Map<String, Integer> columnIndex, Long id,
                                    List<String> selectFields, List<Object> valueParameters) {
        boolean hasSameRecord = true;

        Integer fEntryIdIndex = columnIndex.get("fentryid");

        for (int i = 0; i < initEntityData.size(); i++) {

            Object[] initEntityDatum = initEntityData.get(i);
            Object pkId = initEntityDatum[fEntryIdIndex];
            if (!id.equals(IDUtils.toLong(pkId))) {
                continue;
            }
            for (Map.Entry<String, Integer> entry : columnIndex.entrySet()) {
                String fieldKey = entry.getKey();
                Integer colIndex = entry.getValue();
                String columnKey = getColumnKey(fieldKey);

                int index = selectFields.indexOf(columnKey);
                if (index == -1) {
                    index = selectFields.indexOf("f" + columnKey);
                }
                if (index == -1) {
                    continue;
                }

                // 前端的值
                Object value = valueParameters.get(index);
                // 初始化的值
                Object initData = initEntityDatum[colIndex];

                if (!compareValueSame(value, initData)) {
                    hasSameRecord = false;
                    break;
                }
            }

        }
        return hasSameRecord;
    }

    /**
     * Maps the three prefixed model keys to the SQL column names used in saveEntryRowData, so
     * snapshot columns line up with the field list.
     */
    private String getColumnKey(String fieldKey) {
        if (fieldKey.startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)) {
            return ApplyTemplateUtils.FIELDSQL_COMBINEDIMENSION;
        } else if (fieldKey.startsWith(ApplyTemplateUtils.FIELD_DETAILID)) {
            return ApplyTemplateUtils.FIELDSQL_DETAILID;
        } else if (fieldKey.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)) {
            return ApplyTemplateUtils.FIELDSQL_BUSPLANDETAIL;
        }
        return fieldKey;
    }

    /**
     * BigDecimals are compared by value, so 1.0 and 1.00 are the same. A Timestamp is compared
     * with the parsed snapshot text to the millisecond, and a null snapshot counts as different.
     * Otherwise null matches only null, and other values compare by text, so "1" and Long 1 are
     * the same.
     */
    private boolean compareValueSame(Object value, Object initData) {
        boolean same = true;
        if (value instanceof BigDecimal) {
            if (((BigDecimal)value).compareTo((BigDecimal)initData) != 0) {
                same = false;
            }
        } else if (value instanceof java.sql.Timestamp) {
            if (initData == null) {
                same = false;
            } else {
                Date date = DateTimeUtils.parseToDate(initData.toString());
                java.sql.Timestamp timestamp = new java.sql.Timestamp(date.getTime());
                if (((java.sql.Timestamp)value).after(timestamp) || ((java.sql.Timestamp)value).before(timestamp)) {
                    same = false;
                }
            }

        } else if (initData == null || value == null) { // 数据库加载的数据可能为: "" null 数字
            if (!(initData == null && value == null)) {
                same = false;
            }
        } else {
            same = value.toString().equals(initData.toString());
        }
        return same;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The base handles the model change first; the business-plan cache is updated afterwards.
        doBizPlanUpAfterDelRow(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // The business-plan rows are updated before the checkbox is disabled on the new row.
        doBizPlanUpAfterAddRow(e);
        setSingleBusinessPlanColDisable(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        // The import page returns a map holding importData (template id to rows of column key and
        // value), colInfo (columns per template) and limitCol (non-editable columns per template).
        if ("mainEntryImport".equals(backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> retData = (Map<String, Object>)returnData;
                log.info("BgApplyBillDataImportPlugin_importData: loadImportData ---- start time :" + TimeServiceHelper.now());
                loadImportData((Map<Long, List<Map<String, Object>>>)retData.get("importData"),
                    (Map<Long, List<BaseColumn>>)retData.get("colInfo"));
                log.info("BgApplyBillDataImportPlugin_importData: checkLimitCols ---- start time :" + TimeServiceHelper.now());
                checkLimitCols((Map<Long, List<String>>)retData.get("limitCol"));
                log.info("BgApplyBillDataImportPlugin_importData: loadImportData ---- end time :" + TimeServiceHelper.now());
            }
            // The view is refreshed whether or not the callback returned data.
            this.getView().updateView();
        }
    }

    /**
     * 对受维度控制限制控制列，进行提示
     *
     * @param limitInputInfos
     */
    private void checkLimitCols(Map<Long, List<String>> limitInputInfos) {
        Map<Long, List<String>> tipMessage = new HashMap<>(16);

        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> template : entryTemplateConfig.entrySet()) {
            String entityKey = template.getKey();
            if (entityKey.startsWith("bizentryentity")) {
                continue;
            }
            EntryTemplateConfig templateConfig = template.getValue();
            long templateId = templateConfig.getTemplateID();

            List<String> cols = limitInputInfos.get(templateId);
            if (cols == null || cols.size() == 0) {
                continue;
            }

            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
            List<String> colNames = new ArrayList<>(16);
            entryColumns.forEach(e -> {
                String key = e.getKey();
                if (cols.contains(key)) {
                    colNames.add(e.getTitle());
                }
            });
            if (colNames.size() != 0) {
                tipMessage.put(templateId, colNames);
            }
        }
        if (tipMessage.size() == 0) {
            // 导入成功
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "BgApplyBillPluginNew_2",
                "epm-eb-formplugin", new Object[0]));
        } else {
            DynamicObject[] templates = BusinessDataServiceHelper.load("eb_applytemplate", "id, name",
                new QFilter[] {new QFilter("id", "in", tipMessage.keySet())});
            if (templates == null) {
                throw new KDBizException("");
            }
            Map<Long, String> templateInfo = new HashMap<>(16);
            for (DynamicObject template : templates) {
                templateInfo.put(template.getLong("id"), template.getString("name"));
            }
            List<String> tipInfos = new ArrayList<>(16);
            tipMessage.forEach((key, value) -> {
                // 模板“%1”中的 %2 列
                tipInfos.add(ResManager.loadResFormat("模板“%1”中的 %2 列", "BgApplyBillPluginNew_3",
                    "epm-eb-formplugin", new Object[] {templateInfo.get(key), String.join("、", value)}));
            });
            // %1为不可编辑列，这些列导入数据不成功。
            this.getView()
                .showTipNotification(
                    ResManager.loadResFormat("%1为不可编辑列，这些列导入数据不成功。", "BgApplyBillPluginNew_4",
                        "epm-eb-formplugin", new Object[] {String.join("; ", tipInfos)}));
        }
    }

    /**
     * 导入数据
     *
     * @param importInfos
     * @param colInfos
     */
    private void loadImportData(Map<Long, List<Map<String, Object>>> importInfos,
                                Map<Long, List<BaseColumn>> colInfos) {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        IDataModel iDataModel = this.getModel();
        for (Map.Entry<String, EntryTemplateConfig> entryTemplateInfo : entryTemplateConfig.entrySet()) {
            String entryKey = entryTemplateInfo.getKey();
            if (entryKey.startsWith("bizentryentity")) {
                continue;
            }
            EntryTemplateConfig templateConfig = entryTemplateInfo.getValue();

            Long tempId = templateConfig.getTemplateID();
            Set<String> currencyColumnKeys = templateConfig.getCurrencyColumnKeys();
            List<Map<String, Object>> importInfo = importInfos.get(tempId);
            if (importInfo == null || importInfo.size() == 0) {
                continue;
            }
            List<BaseColumn> columns = colInfos.get(tempId);
            // 维度字段
            List<String> dimKeys = new ArrayList<>(16);
            // 计算列
            List<BaseColumn> calCols = new ArrayList<>(16);
            // Dimension and related-dimension columns identify the target row; calculated and
            // number columns are recomputed after all rows are written.
            columns.forEach(e -> {
                if (e instanceof DimensionColumn || e instanceof RelationDimensionColumn) {
                    dimKeys.add(e.getKey());
                } else if (e instanceof CalculateColumn || e instanceof NumberColumn) {
                    calCols.add(e);
                }
            });

            DynamicObjectCollection entity = this.getModel().getEntryEntity(entryKey);
            Map<Integer, Map<String, Object>> importDatas = new HashMap<>(16);

            this.setNeedDealPropchange(false);
            for (Map<String, Object> importData : importInfo) {
                int row = BgApplyBillUtils.getInstance().filterMemMapRow(entity, importData, dimKeys);
                if (row == -1) {
                    // beginInit and endInit around row creation keep the add-row events from
                    // running for this new row.
                    iDataModel.beginInit();
                    row = this.getModel().createNewEntryRow(entryKey);
                    iDataModel.endInit();

                }
                int finalRow = row;
                importData.forEach((key, value1) -> {
                    // Long values and BigDecimals are kept. Text becomes a decimal for currency
                    // columns when it converts and stays text otherwise; any other type leaves
                    // Value null, so the cell is cleared.
                    Object Value = null;
                    if (value1 instanceof Long) {
                        Value = IDUtils.toLong(value1);
                    } else if (value1 instanceof String) {
                        // 判断是否为货币列,若为货币列，需要转为decimal
                        if (currencyColumnKeys.contains(key)) {
                            Value = ConvertUtils.toDecimal(value1) == null ? value1 : ConvertUtils.toDecimal(value1);
                        } else {
                            Value = value1;
                        }
                    } else if (value1 instanceof BigDecimal) {
                        Value = value1;
                    }
                    try {
                        this.getModel().setValue(key, Value, finalRow);
                        Object curValue = this.getModel().getValue(key, finalRow);
                        // Property handling is off, so the monitored-column reaction, fixed values
                        // and cell locks are applied here for each value instead.
                        handleMonitorColumnChange(key, finalRow, curValue);

                        // 更新只读数据
                        boolean isNeedLock = fillFixedValue(entryKey, finalRow);

                        // 更新锁定状态
                        lockCellsByRows(entryKey, new int[] {finalRow}, false, isNeedLock);
                    } catch (Exception e) {
                        // A value that cannot be set removes the whole row, even one that existed
                        // before the import, and stops the import with the cause's message.
                        this.getModel().deleteEntryRow(entryKey, finalRow);
                        throw new KDBizException(e.getMessage());
                    }
                });
                // 自动识别明细行
                String dimKey = dimKeys.get(0);
                Object value = this.getModel().getValue(dimKey, row);

                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, row);
                // Called directly because property handling is switched off, so the value changes
                // above never reached handleBusinessPlanDimCfg.
                autoOpenOrCloseBusinessPlan(value, entryKey, row, dimKey, entryRowEntity);
                // Keyed by model row, so two imported rows that resolve to the same row keep only
                // the later one's data.
                importDatas.put(row, importData);
            }
            // 处理隐藏维度脏数据，以及处理维度成员被删除掉数据脏数据
            replaceDataByOlap(templateConfig, importDatas, tempId);
            log.info("BgApplyBillPluginNew_importDatas: " + importDatas);
            // 更新计算列
            updateCalculateDataByValueMap(importDatas, calCols, entryKey);

            this.setNeedDealPropchange(true);
        }
    }

    /**
     * 从cube中获取替换 importData 数据
     *
     * @param templateConfig
     * @param importDatas
     */
    private void replaceDataByOlap(EntryTemplateConfig templateConfig, Map<Integer, Map<String, Object>> importDatas,
                                   Long tempId) {
        if (importDatas.size() == 0) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Map<String, Set<String>> dimMembers = new HashMap<>(16); // 维度缓存
        // 缓存行维度key<dimkey:dimnumber>
        Map<String, String> rowDimKeys = new HashMap<>(16);
        // Hidden dimensions take a fixed member for every row and column.
        Map<String, String> hidDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
        hidDimMembers.forEach((key, value) -> {
            dimMembers.put(key, Collections.singleton(value));
        });
        // 缓存列和其他维度。根据cube原始数据，提取列对应的维度数据
        Map<String, Map<String, String>> colDimMemberMap = new HashMap<>(16);
        Map<String, BaseColumn> columnMap = new HashMap<>(16);
        collectColDims(templateConfig, modelCacheHelper, colDimMemberMap, dimMembers, columnMap, rowDimKeys, tempId);
        // 无可查cube的数据
        if (colDimMemberMap.size() == 0) {
            return;
        }
        // 行维度成员
        Map<Integer, Map<String, String>> rowDimMemberMap = new HashMap<>(16);
        for (Map.Entry<Integer, Map<String, Object>> importDataEntry : importDatas.entrySet()) {
            Integer rowIndex = importDataEntry.getKey();
            Map<String, String> rowMemberInfo = new HashMap<>(16);
            Map<String, Object> importData = importDataEntry.getValue();
            // 查询维度成员的number
            rowDimKeys.forEach((key, value) -> {
                Object memberIdObj = importData.get(key);
                Long memberId = ConvertUtils.toLong(memberIdObj);
                // Each row dimension value is a member id; its number is needed for the cube key,
                // and an unknown id stops the import.
                Member member = modelCacheHelper.getMember(value, memberId);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取维度[%1]的成员[%2]失败，请检查。",
                        "", "", new Object[] {value, memberId}));
                }
                rowMemberInfo.put(value, member.getNumber());
                // 补充需要查询的维度成员
                Set<String> members = dimMembers.computeIfAbsent(value, k -> new HashSet<>(16));
                members.add(member.getNumber());
            });
            rowDimMemberMap.put(rowIndex, rowMemberInfo);
        }
        String[] dimensionNums = modelCacheHelper.getDimensionNums(templateConfig.getDatasetId());
        // 获取单位倍率
        BigDecimal unitData = (BigDecimal.ONE).divide(getUnitData(templateConfig.getUnit()));
        // 从cube中获取替换 importData 数据
        Map<MembersKey, Object> olapDatas = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper,
            this.getModelId(), templateConfig.getDatasetId(), dimMembers);
        for (Map.Entry<Integer, Map<String, String>> rowDimMemberEntry : rowDimMemberMap.entrySet()) {
            Integer rowIndex = rowDimMemberEntry.getKey();
            Map<String, Object> importData = importDatas.get(rowIndex);
            Map<String, String> memberMap = rowDimMemberEntry.getValue();
            // 补充隐藏维度的成员
            memberMap.putAll(hidDimMembers);
            for (Map.Entry<String, Map<String, String>> colDimMemberEntry : colDimMemberMap.entrySet()) {
                String colKey = colDimMemberEntry.getKey();
                BaseColumn column = columnMap.get(colKey);
                // 拼接维度
                Map<String, String> tmp = new HashMap<>(memberMap);
                tmp.putAll(colDimMemberEntry.getValue());
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(tmp, dimensionNums);
                Object data = olapDatas.get(membersKey);
                // setDefaultData gives the value to use when the cube has no data for this key.
                data = setDefaultData(data, column);
                // 处理货币列
                if (templateConfig.getCurrencyColumnKeys().contains(colKey)) {
                    // 由于cube中的值已经经过单位倍率了。这里需要换算回来
                    data = changeValByUnit(data, unitData);
                    data = checkNumSize((BigDecimal)data, column.getTitle());
                }

                // importData is updated too, so updateCalculateDataByValueMap recomputes from the
                // cube values.
                this.getModel().setValue(colKey, data, rowIndex);
                importData.put(colKey, data);
            }

        }

    }

    /**
     * 收集列维度
     *
     * @param templateConfig
     * @param modelCacheHelper
     * @param colDimMemberMap
     * @param dimMembers
     * @param columnMap
     */
    private void collectColDims(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper,
                                Map<String, Map<String, String>> colDimMemberMap, Map<String, Set<String>> dimMembers,
                                Map<String, BaseColumn> columnMap, Map<String, String> rowDimKeys, Long tempId) {
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes =
            ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateId(tempId, FormTypeEnum.APPLY);
        // 获取需要过滤的列
        List<ColCfgPropEnum> types = Arrays.asList(ColCfgPropEnum.HIDE, ColCfgPropEnum.READONLY);
        List<String> configCols = CentralAppBillService.getInstance().getConfigCols(colTypes, types);
        // 无需要过滤的列
        if (configCols.size() == 0) {

            return;
        }
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();

        for (BaseColumn entryColumn : entryColumns) {
            if (ColumnEnum.Measure != entryColumn.getType()) {
                if (ColumnEnum.Dimension == entryColumn.getType()
                    || ColumnEnum.RelationDimension == entryColumn.getType()) {
                    String dimNumber =
                        BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(entryColumn, modelCacheHelper);
                    rowDimKeys.put(entryColumn.getKey(), dimNumber);
                }
                continue;
            }
            // 校验是否需要过滤该列。
            if (!configCols.contains(entryColumn.getKey())) {
                continue;
            }

            Map<String, String> colMemberMap = new HashMap<>(16);
            List<DataMapDimension> dataMapDimensions = ((MeasureColumn)entryColumn).getDataMapDimensions();
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                Dimension dimension = modelCacheHelper.getDimension(dataMapDimension.getDimensionId());
                // Mapped dimensions missing from the model cache are skipped; a column left with
                // no member at all stops the import.
                if (dimension != null) {
                    Set<String> members = dimMembers.computeIfAbsent(dimension.getNumber(), j -> new HashSet<>(16));
                    Member member = dimension.getMember(dataMapDimension.getDimensionRememberId());
                    members.add(member.getNumber());
                    colMemberMap.put(dimension.getNumber(), member.getNumber());
                }
            }
            if (colMemberMap.size() == 0) {
                throw new KDBizException(ResManager.loadResFormat("获取[%1]列维度成员失败，请检查。", "", "",
                    new Object[] {entryColumn.getTitle()}));
            }
            colDimMemberMap.put(entryColumn.getKey(), colMemberMap);
            columnMap.put(entryColumn.getKey(), entryColumn);
        }
    }

    @Override
    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {
        Long billId = this.getBillId();
        // The bill's previous member references are deleted first, so members no longer used drop
        // out before the current list is saved.
        BgApplyBillUtils.getInstance().deleteDimQuote(Collections.singleton(billId));
        List<MemberQuoteDao> quoteList = selectMemberQList(null);
        if (quoteList.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] {quoteList});
        }
    }

    @Override
    protected void afterUnSumbit() {
        super.afterUnSumbit();
        // Unsubmitting shows btn_datainit again, since the status handling hides it for some bill
        // statuses.
        this.getView().setVisible(true, new String[] {"btn_datainit"});

    }

    @Override
    protected BaseShowParameter getStatsShowParameter() {
        // The statistics form gets the scheme, the org and the whole bill model serialized to
        // JSON, so it works from the data on screen, including unsaved changes.
        BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(getModelId(),
            getBillNumber(), ApplyBillType.APPLYSTATISTICS);
        baseShowParameter.setCustomParam("schemeId", getSchemeId());
        baseShowParameter.setCustomParam("orgId", getBgOrgId());
        baseShowParameter.setCustomParam("billInfos", SerializationUtils
            .toJsonString(ApplyTemplateUtils.instanceApplyBillModel(this.getModel().getDataEntity())));
        return baseShowParameter;
    }

    @Override
    protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig) {
        // Always true; this bill applies no template-specific ordering or filtering.
        return true;
    }

    @Override
    protected String checkOpenStatsForm() {
        // Null means the statistics form may open; an unsaved bill (no bill number) gets the
        // message instead.
        String reuslt = null;
        String billNum = getBillNumber();
        if (StringUtils.isEmpty(billNum)) {
            // 请先保存单据。
            reuslt = ResManager.loadKDString("请先保存单据。", "BgApplyBillPluginNew_5",
                "epm-eb-formplugin", new Object[0]);
        }
        return reuslt;

    }

    @Override
    protected void batchSetItemVisable(boolean visable, BillFieldStatus status) {
        // The six entry-editing button groups are shown or hidden together, on top of what the
        // base switches.
        super.batchSetItemVisable(visable, status);
        if (visable) {
            status.addShowKeys(ApplyBillConstant.btns_saveentity);
            status.addShowKeys(ApplyBillConstant.btns_newentry);
            status.addShowKeys(ApplyBillConstant.btns_deleteentry);
            status.addShowKeys(ApplyBillConstant.btns_biznewentry);
            status.addShowKeys(ApplyBillConstant.btns_bizdeleteentry);
            status.addShowKeys(ApplyBillConstant.btns_import);
        } else {
            status.addHideKeys(ApplyBillConstant.btns_saveentity);
            status.addHideKeys(ApplyBillConstant.btns_newentry);
            status.addHideKeys(ApplyBillConstant.btns_deleteentry);
            status.addHideKeys(ApplyBillConstant.btns_biznewentry);
            status.addHideKeys(ApplyBillConstant.btns_bizdeleteentry);
            status.addHideKeys(ApplyBillConstant.btns_import);
        }

    }


    /**
     * 校验业务计划行必填字段
     *
     * @param verifyResult
     */
    private void checkBizMustInput(BillVerifyResult verifyResult) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryTemplateConfig =
            entryInfoFromFormParam.getEntryTemplateConfig();
        BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
        Map<String, Map<String, SimpleDynamicObject>> bizEntryCache
            = bizEntryCacheData.getBizEntryCache();

        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityKey = templateConfigEntry.getKey();
            //先确定是否为要处理的主要分录
            if (!isMainEntry(entityKey)) {
                continue;
            }
            //用业务计划分录确定是否存在
            EntryTemplateConfig entryConfig = templateConfigEntry.getValue();
            EntryTemplateConfig bizEntryConfig = entryTemplateConfig.get(entityKey.replace("entryentity", "bizentryentity"));
            if (bizEntryConfig == null){
                continue;
            }
            DynamicObjectCollection entity = this.getModel().getEntryEntity(entityKey);
            Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(entityKey.replace("entryentity", "bizentryentity"));

            checkBizMustInput(entity, verifyResult,entryConfig,bizEntryConfig,bizEntryData);
        }

    }

    /**
     * For each main row with the business-plan checkbox set, walks the cached rows whose combined
     * dimension matches the row's joined dimension ids. It numbers them 1, 2, … in the map's
     * iteration order and reports required, enabled, visible columns left empty. Null, 0L, "", a
     * zero BigDecimal and Integer 0 all count as empty.
     */
    private void checkBizMustInput(DynamicObjectCollection entity,
                                   BillVerifyResult verifyResult,
                                   EntryTemplateConfig entryConfig,
                                   EntryTemplateConfig bizEntryConfig,
                                   Map<String, SimpleDynamicObject> bizEntryData) {

        //业务计划分录中的列配置
        List<BaseColumn> columnList = bizEntryConfig.getEntryColumns();
        Set<String> dimKeysList = new HashSet<>(entryConfig.getDimKeysList());
        List<BaseColumn> dimCollect = entryConfig.getEntryColumns().stream()
                .filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
        String combineDimensionKey = bizEntryConfig.getCombineDimensionKey();
        //判断业务计划行的组合维度是否与主分录行的维度匹配
        for (DynamicObject rowObject : entity) {
            // seq is the 1-based row number shown in the message.
            int rowIndex = rowObject.getInt("seq");
            String busPlanDetailKey = entryConfig.getBusPlanDetailKey();
            boolean busDetail = rowObject.getBoolean(busPlanDetailKey);
            String dimStr = joinCombineDimensionIds(dimCollect,rowObject);
            if (busDetail && bizEntryData != null) {
                int row = 0;
                for (SimpleDynamicObject entry : bizEntryData.values()) {
                    Object combineDimensions = entry.getValue(combineDimensionKey);
                    if(combineDimensions == null){
                        continue;
                    }
                    if (isMatchEntry(combineDimensions.toString(), dimStr)) {
                        //如果当前是业务计划行且维度相同
                        row++;
                        for (BaseColumn column : columnList) {
                            if(column.getIsmustinput() && column.isEnable() && column.isBaseVisible()){
                                Object val = entry.getValue(column.getKey());
                                //必填且可编辑、可见的列未填值
                                if(val == null
                                        || (val instanceof  Long && val.equals(0L))
                                        || (val instanceof  String && StringUtils.isEmpty((String)val))
                                        || (val instanceof  BigDecimal && ((BigDecimal)val).doubleValue() == 0)
                                        || (val instanceof  Integer && ((Integer)val) == 0)){
                                    // 模板“%1”中第%2行的预算关联信息第%3行存在“%4”必录项未填。
                                    String errMessage = ResManager.loadResFormat(
                                            "模板“%1”中第%2行的预算关联信息第%3行存在“%4”必录项未填。"
                                            , "BgApplyBillPluginNew_6", "epm-eb-formplugin",
                                            new Object[] {entryConfig.getName(),rowIndex,row,column.getTitle() });
                                    verifyResult.addResutInfo(errMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Failure depends on any message in the shared result, so messages added by earlier checks
        // also end the save here.
        if (verifyResult.getResultInfo().size()>0){
            verifyResult.setSuccess(false);
            verifyResult.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs after the base initialisation, so the member display setting is applied on top of
        // it.
        dealMemberShowTypeChange();
    }
}
