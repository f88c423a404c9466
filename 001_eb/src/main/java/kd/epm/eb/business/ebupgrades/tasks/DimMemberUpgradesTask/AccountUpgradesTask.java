/*
 * Adds a "Money" metric entry and a new dataset id to the account members of each model being
 * upgraded, then records that id as the model's default dataset in the shared upgrade context.
 * backData copies the account member tree rows of the upgraded models before execute changes them.
 * rollBack restores those rows, and the linked t_eb_accountmetric rows, from the backup table.
 * loadData runs instead of execute when the task already finished earlier: it rebuilds the default
 * dataset of each model from the stored fdataset column.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;

public class AccountUpgradesTask extends AbstractChildUpgradesTask {

    @Override
    public void backData() {
        List<Long> toUpModelIds = super.getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.backupsDataByIds(SysDimensionEnum.Account.getMemberTreetable(), toUpModelIds, "fmodelid");
    }

    @Override
    public void execute() {
        UpgradesContext context = super.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        // Accounts are grouped by model id. The query runs before the number condition is added
        // below, so every account of the listed models is loaded.
        Map<Long, List<DynamicObject>> accounts = instance.getMemberMap(SysDimensionEnum.Account.getMemberTreemodel(), qFilter);
        qFilter.and("number", "=", "Money");
        // Only metric members numbered Money are loaded here, and they are grouped by model the
        // same way as the accounts.
        Map<Long, List<DynamicObject>> metrics = instance.getMemberMap(SysDimensionEnum.Metric.getMemberTreemodel(), qFilter);

        List<DynamicObject> saveAccounts = new ArrayList<>(16);
        // Generates one id per model key, not per account. index moves forward once per model, so
        // with three models every account of the second model gets dataSetIds[1].
        long[] dataSetIds = DB.genGlobalLongIds(accounts.size());
        int index = 0;

        for(Map.Entry<Long, List<DynamicObject>> accountEntry : accounts.entrySet()){
            Long modelId = accountEntry.getKey();
            List<DynamicObject> accountList = accountEntry.getValue();
            long dataSetId = dataSetIds[index++];
            for(DynamicObject account : accountList){
                DynamicObjectCollection metricEntryEntity = account.getDynamicObjectCollection("entryentity");
                // The entry row is added before the metric check. An account whose model has no
                // Money metric is skipped and is not put in the save list.
                DynamicObject metricEntry = metricEntryEntity.addNew();
                List<DynamicObject> moneyMetrics = metrics.get(modelId);
                if(moneyMetrics == null){
                    continue;
                }
                // If a model has more than one member numbered Money, the first one returned is
                // used.
                DynamicObject moneyMetric = moneyMetrics.get(0);
                metricEntry.set("metric", moneyMetric);
                // istopoly is copied from the metric's isagg flag. The other fields are fixed
                // strings.
                metricEntry.set("istopoly", Boolean.valueOf(moneyMetric.getBoolean("isagg")));
                metricEntry.set("databytime", "0");
                metricEntry.set("skip", "0");
                metricEntry.set("metricdescription", "");
                metricEntry.set("change", "1");


                account.set("dataset", dataSetId);
                saveAccounts.add(account);
            }

            // Runs once per model in the account map, even when none of its accounts was saved, so
            // the model still gets the generated id as its default dataset.
            ModelContext modelInfo = context.getModelInfo(modelId);
            modelInfo.setDefaultDataset(new BasedataPojo(dataSetId, "", ""));
        }

        // All changed accounts from all models are written in one batch save at the end.
        SaveServiceHelper.save(saveAccounts.toArray(new DynamicObject[0]));

    }

    @Override
    public void rollBack() {
        UpgradesContext context = super.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        List<Map<String, String>> refTableProperties = new ArrayList<>(16);
        // The account-metric table is linked to the member rows through fid. It is passed as a
        // reference table so that its rows are restored together with the members.
        refTableProperties.add(instance.getRefTablePropertyMap("t_eb_accountmetric", "fid", "fid"));

        //执行回退
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        String filterParam = qFilter.toString();
        String memberTreeTable = SysDimensionEnum.Account.getMemberTreetable();
        // The same fmodelid filter string is passed for both filter arguments.
        instance.rollDataFromBak(memberTreeTable, instance.getDefaultBakTable(memberTreeTable), "epm", filterParam, filterParam, refTableProperties, true);
        // Clears the cached account entities so that later reads see the restored rows.
        instance.clearDataEntityCache(SysDimensionEnum.Account.getMemberTreemodel());

    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {
        UpgradesContext context = super.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        try(DataSet ds = DB.queryDataSet("queryAccount", DBRoute.of("epm"),
                String.format("select fmodelid, fdataset from %s where %s",SysDimensionEnum.Account.getMemberTreetable(), qFilter.toString()))){
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                Long modelId = row.getLong("fmodelid");
                ModelContext modelInfo = context.getModelInfo(modelId);
                BasedataPojo defaultDataset = modelInfo.getDefaultDataset();
                // The first row read for a model sets its default dataset, and later rows of that
                // model are ignored. This works because execute gave all accounts of a model the
                // same id.
                if(defaultDataset != null){
                    continue;
                }
                Long dataSetId = row.getLong("fdataset");
                modelInfo.setDefaultDataset(new BasedataPojo(dataSetId, "", ""));
            }
        }

    }
}
