/*
 * Builds a collect bill's rows from the model's apply bills with status "C" (limited to the scheme
 * when one is set), plus the bill itself. Only rows whose organization is the chosen collect org,
 * or one of its descendants in the Entity dimension, are kept. Changing the collect org caches the
 * new id and reloads the rows.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 预算汇总单：按表头的汇总组织，汇总方案下该组织及其下级组织已提交的申报单数据，连同本单据已保存的行。
 */
public class BgCollectBillPlugin extends BgApplyBillMultColTreePlugin {

    @Override
    public String getBillType() {
        return ApplyBillType.COLLECY.getNumber();
    }

    @Override
    protected boolean needCheckCollectOrg() {
        return true;
    }

    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, List<Object[]>> rowDataMap = new HashMap<>(16);
        DynamicObject collectOrg = (DynamicObject) this.getValue("collectorg", null);
        // Without a collect org there is nothing to filter by, so no entry gets any rows.
        if (collectOrg == null) {
            return rowDataMap;
        }
        Set<Long> entityIds = new HashSet<>(16);
        // Gathers the org and each descendant member; e.g. org A with children B and C, where B
        // has child D, gives {A, B, D, C}.
        collectEntityIds(entityIds, this.getIModelCacheHelper().getMember("Entity", collectOrg.getString("number")));
        Set<String> billNumbers = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", getModelId()).and("billtype", "=", ApplyBillType.APPLY.getNumber())
                .and("billstatus", "=", "C");
        // With no scheme id, the query spans every scheme of the model.
        Long schemeId = getSchemeId();
        if (schemeId != null) {
            filter.and("applyscheme", "=", schemeId);
        }
        QueryServiceHelper.query("eb_bgapplybill", "billnumber", filter.toArray())
                .forEach(row -> billNumbers.add(row.getString("billnumber")));
        // The bill's own number is added so that its saved rows are collected along with the apply
        // bills' rows; the set drops a duplicate.
        String ownNumber = getBillNumber();
        if (ownNumber != null) {
            billNumbers.add(ownNumber);
        }
        for (Map.Entry<String, EntryTemplateConfig> entry : bgApplyENtryInfo.getEntryTemplateConfig().entrySet()) {
            // Only main entries are loaded; other entries get no key in the map.
            if (!isMainEntry(entry.getKey())) {
                continue;
            }
            EntryTemplateConfig config = entry.getValue();
            List<Object[]> rows = ApplyTemplateUtils.getBatchBillData(config.getEntryTable(), billNumbers,
                    config.selectEntryColumnsNoDimText());
            // Rows are read for all gathered bills, then passed to filterDataByOrg with the
            // gathered org ids and the entry's dimension keys before the list is stored.
            ApplyTemplateUtils.filterDataByOrg(rows, config.selectEntryColumnsNoDimText(), entityIds, config.getDimKeysList());
            rowDataMap.put(entry.getKey(), rows);
        }
        return rowDataMap;
    }

    private void collectEntityIds(Set<Long> entityIds, Member entity) {
        // A missing member, or one without an id, ends the walk, so its subtree is skipped.
        if (entity == null || entity.getId() == null) {
            return;
        }
        entityIds.add(entity.getId());
        if (entity.getChildren() != null) {
            entity.getChildren().forEach(child -> collectEntityIds(entityIds, child));
        }
    }

    /** 汇总组织改变后重新汇总 */
    @Override
    public void dealPropertyChanged(PropertyChangedArgs e) {
        // A collect org change is handled here alone and does not reach the parent's handler; a
        // cleared org caches null.
        if ("collectorg".equals(e.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
            getOrCacheLastCollectOrg(org == null ? null : IDUtils.toLong(org.getPkValue()));
            reloadEntityData();
            return;
        }
        super.dealPropertyChanged(e);
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addShowKeys("btn_c_view", "btn_viewappbill", "btn_selappbill");
    }

    @Override
    protected BaseShowParameter getStatsShowParameter() {
        // The statistics dialog opens as the apply-statistics collect form.
        return getCollectBillForm(ApplyBillType.APPLYSTATISTICS);
    }
}
