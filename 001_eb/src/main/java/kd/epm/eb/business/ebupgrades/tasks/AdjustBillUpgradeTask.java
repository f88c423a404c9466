/*
 * Upgrade task for the adjustment bills of the models being upgraded. backData copies bill
 * headers, and the detail rows linked to them, into backups filtered by model. execute fills a
 * missing business model from the model's default and swaps the year for the budget-period member
 * recorded for it. rollBack restores both tables from those backups and clears the bill entity
 * cache.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 调整调剂单升级：待升级模型的费用预算调整调剂单挂到模型的默认业务模型上，单据上的财年换成对应的预算期间成员。
 * 升级前按模型备份单据表及分录表，回滚时从备份恢复。
 */
public class AdjustBillUpgradeTask extends AbstractUpgradesTask {

    private static final String OLD_META = "eb_adjustbill";
    private static final String OLD_TABLE = "t_eb_adjustbill";
    private static final String DETAIL_TABLE = "t_eb_adjdetail";

    @Override
    public void backData() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        // fmodel is the database column behind the model field; detail rows are selected through
        // their link to the matching header rows.
        QFilter modelFilter = new QFilter("fmodel", "in", toUpModelIds);
        instance.backupsData(OLD_TABLE, modelFilter.toString());
        instance.backupsData(DETAIL_TABLE, instance.getRefFilter(OLD_TABLE, modelFilter));
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        // Only model, business model and year are loaded, because nothing else is changed.
        DynamicObject[] bills = BusinessDataServiceHelper.load(OLD_META, "id,model,bizmodel,year",
                new QFilter("model", "in", toUpModelIds).toArray());
        addLogInfo("AdjustBillUpgradeTask.bills.size:" + bills.length);
        List<DynamicObject> toSave = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ModelContext modelContext = context.getModelInfo(bill.getLong("model.id"));
            // Bills whose model has no upgrade context are left untouched.
            if (modelContext == null) {
                continue;
            }
            boolean changed = false;
            BasedataPojo defaultBusModel = modelContext.getDefaultBusModel();
            // An existing business model is kept; only an empty one is filled.
            if (bill.getDynamicObject("bizmodel") == null && defaultBusModel != null) {
                bill.set("bizmodel_id", defaultBusModel.getId());
                changed = true;
            }
            DynamicObject year = bill.getDynamicObject("year");
            if (year != null) {
                // 旧财年成员在升级中被删除，由对应的预算期间成员代替
                Object periodMember = modelContext.getRefDelDataObject(DelRefKeyEnum.BUDGET_PERIOD, new Long[]{year.getLong("id")});
                // When no Member is recorded for the year, the old year stays and the case is only
                // logged.
                if (periodMember instanceof Member) {
                    bill.set("year_id", ((Member) periodMember).getId());
                    changed = true;
                } else {
                    addLogInfo("AdjustBillUpgradeTask.noBudgetPeriod:" + year.getLong("id") + ";");
                }
            }
            // Only changed bills are saved, so unchanged bills keep their stored data.
            if (changed) {
                toSave.add(bill);
            }
        }
        addLogInfo("AdjustBillUpgradeTask.saved.size:" + toSave.size());
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollBack() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter modelFilter = new QFilter("fmodel", "in", toUpModelIds);
        // 先恢复单据头，分录按单据头的 fid 过滤
        instance.rollDataFromBak(OLD_TABLE, modelFilter.toString());
        instance.rollDataFromBak(DETAIL_TABLE, instance.getRefFilter(OLD_TABLE, modelFilter));
        // Clearing the cache makes later reads load the restored rows instead of cached upgraded
        // ones.
        instance.clearDataEntityCache(OLD_META);
    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {
    }
}
