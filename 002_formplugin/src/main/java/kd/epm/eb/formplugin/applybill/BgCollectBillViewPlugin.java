/*
 * Turns the collect-bill form into a read-only view of the entry rows of apply bills that share
 * the current model and apply scheme, filtered against the collecting organization and its
 * descendants. getBillDataFromDB is the entry point. With no collecting organization it returns an
 * empty map. Otherwise getCollectBillViewRowData loads the bills, gathers the organization
 * subtree, fetches and filters each main entry's rows, and records which bills supplied the rows
 * that remain. Those bill ids go into the page cache under RefApplyBillIds, and getRelationIds
 * reads them back, so it only sees them after a row load in the same page.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.CollectionUtils;

public class BgCollectBillViewPlugin extends BgCollectBillPlugin {

    @Override
    protected void initBillBaseInfo() {
        super.initBillBaseInfo();
        setNewBillBaseInfo();
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        // Adds view-only hides on top of whatever the parent already hides: entry add and delete,
        // entry save, adjust view and export, then the literal keys below, which include submit,
        // save and workflow view.
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_export);

        fieldStatus.addHideKeys(new String[]{"btn_c_view", "btn_viewappbill", "btn_selappbill", "submit", "save", "view_workflow"});

    }

    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        //从数据库中捞取数据源数据
        DynamicObject collectOrg = (DynamicObject) this.getValue("collectorg", null);
        // With no collecting organization, nothing is queried: getOrCacheAppShowInfo is called
        // with an empty string and an empty map is returned.
        if (collectOrg == null){
            getOrCacheAppShowInfo("");
            return new HashMap<>(16);
        }
        return getCollectBillViewRowData(bgApplyENtryInfo);//从数据库中捞取分录数据
    }

    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);
        setEntityDisable(fieldStatus);
    }

    @Override
    protected boolean needCheckCollectOrg(){
        // This view answers false unconditionally, whatever collecting organization is set.
        return false;
    }

    //获取汇总单联查明细(选择关联单据)数据
    private Map<String, List<Object[]>> getCollectBillViewRowData(BgApplyENtryInfo bgApplyENtryInfo) {
        // Builds the map from main entry name to its rows, after the checks and lookups below.
        // Apply bills are indexed by bill number. For each main entry, the rows of all those bills
        // are fetched and the ones that fail the org filter are dropped. The ids of bills behind
        // the surviving rows are collected.
        Map<String, List<Object[]>> rowDataMap = new HashMap<>(16);
        Long schemeId = getSchemeId();
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("applyscheme", "=", schemeId);
        // Loads every apply bill of the current model and scheme; only billnumber and id are read
        // from each bill below.
        Map<Object, DynamicObject> applyBillMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());

        Set<Long> entityIds = new HashSet<>(16);// 获取汇总单分别组织的所有子节点
        DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
        // Re-checks the collecting org from the model; when it is null the empty map is returned
        // and the cached reference ids are left as they were.
        if (org == null){
            return rowDataMap;
        }
        String number = org.getString("number");
        // If no member matches the number, the recursive helper returns at once and entityIds
        // stays empty when it reaches the org filter.
        Member entity = this.getIModelCacheHelper().getMember("Entity", number);

        // Example: collecting org A with children B and C, where C has child D, yields {A, B, C,
        // D} by depth-first recursion.
        getEntityAllChildren(entityIds,entity);

        // 获取需要联查的单据ID
        Map<String, Long> billNumMapIds = new HashMap<>(16);

        for(Map.Entry<Object,DynamicObject> applyBillObject:applyBillMap.entrySet()){
            DynamicObject value = applyBillObject.getValue();
            // A repeated bill number overwrites the earlier entry, so the last bill loaded with
            // that number wins.
            billNumMapIds.put(value.getString("billnumber"),value.getLong("id"));
        }
        Set<Long> refApplyBillIds = new HashSet<>(16);
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        for(Map.Entry<String, EntryTemplateConfig> entry: bgApplyENtryInfo.getEntryTemplateConfig().entrySet()){
            String entityname = entry.getKey();
            // Only main entries are queried; other entries in the template config get no key in
            // the result map.
            if (isMainEntry(entityname)) {
                List<String> dimKeysList = entry.getValue().getDimKeysList();
                List<BaseColumn> columns = entry.getValue().getEntryColumns();
                // Columns whose keys end with _text are left out of both the query column list and
                // the org filter.
                List<BaseColumn> main_collect = columns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
                //从数据库中获取收集单分录数据
                List<Object[]> collectBillData = ApplyTemplateUtils.getBatchBillData(
                        bgApplyENtryInfo.getEntryTemplateConfig().get(entityname).getEntryTable(),
                        billNumMapIds.keySet(),
                        main_collect);
                // The result of this call is not assigned, so the loop and the stored map use
                // collectBillData as the call leaves it.
                ApplyTemplateUtils.filterDataByOrg(collectBillData,main_collect,entityIds,dimKeysList);

                for (Object[] rowData:
                        collectBillData) {
                    // Each row's bill number is mapped back to a bill id; a row whose number is
                    // not among the loaded bills adds no id.
                    String billNum = billAggHelper.getBillNumberOnRow(rowData);
                    Long billId = billNumMapIds.get(billNum);
                    if(billId != null){
                        refApplyBillIds.add(billId);
                    }
                }
                rowDataMap.put(entityname,collectBillData);
            }
        }
        // The cache is written only when at least one id was found; otherwise any list cached by
        // an earlier load stays in place.
        if (refApplyBillIds.size()>0){
            getOrCacheRefApplyBillIds(new ArrayList<>(refApplyBillIds));
        }
        return rowDataMap;
    }
    private List<Long> getOrCacheRefApplyBillIds(List<Long> applyBillIds){
        // Works as both getter and setter. A null argument reads the cached JSON list, or returns
        // a new empty list if nothing is cached. A non-null argument is stored as JSON and
        // returned unchanged.
        if (applyBillIds == null){
            String cacheStr = this.getPageCache().get("RefApplyBillIds");
            if (StringUtils.isNotEmpty(cacheStr)) {
                applyBillIds = SerializationUtils.fromJsonString(cacheStr, List.class);
            } else {
                applyBillIds = new ArrayList<>(16);
            }
        }else {
            this.getPageCache().put("RefApplyBillIds",SerializationUtils.toJsonString(applyBillIds));
        }
        return applyBillIds;
    }

    @Override
    protected List<Long> getRelationIds(){
        // Appends the ids cached by the last row load to the parent's relation ids. Before any
        // load this adds nothing, and duplicates are not removed.
        List<Long> result = super.getRelationIds();
        List<Long> refApplyBillIds = getOrCacheRefApplyBillIds(null);
        result.addAll(refApplyBillIds);
        return result;
    }

    //获取汇总单分别组织的所有子节点
    private void  getEntityAllChildren(Set<Long> entityIds,Member entity){
        // Stops at a null member or one without an id; otherwise the id is added and every child
        // is visited recursively.
        if(entity == null|| entity.getId()==null){return;}
        entityIds.add(entity.getId());
        List<Member> children = entity.getChildren();
        if(CollectionUtils.isEmpty(children)){return;}
        for(Member child : children){
            getEntityAllChildren(entityIds,child);
        }
    }

    @Override
    protected BaseShowParameter getStatsShowParameter() {
        // Statistics opened from this view use the COLLECTVIEWSTATISTICS form type.
        return getCollectBillForm(ApplyBillType.COLLECTVIEWSTATISTICS);
    }





}
