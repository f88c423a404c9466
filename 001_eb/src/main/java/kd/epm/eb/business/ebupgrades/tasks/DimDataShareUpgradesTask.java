package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 维度数据共享结构升级：待升级模型的维度数据共享记录（按模型登记）挂到模型的默认数据集上，
 * 升级后按数据集共享维度数据。升级前按模型备份，回滚时从备份恢复。
 */
public class DimDataShareUpgradesTask extends AbstractUpgradesTask {

    private static final String SHARE_META = "eb_sharedimensiondata";
    private static final String SHARE_TABLE = "t_eb_sharedimensiondata";

    @Override
    public void backData() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil.getInstance().backupsData(SHARE_TABLE, new QFilter("fmodelid", "in", toUpModelIds).toString());
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        DynamicObject[] shareDatas = BusinessDataServiceHelper.load(SHARE_META, "id,model,dataset",
                new QFilter("model", "in", context.getToUpModelIds()).toArray());
        addLogInfo("DimDataShareUpgradesTask.shareDatas.size:" + shareDatas.length);
        List<DynamicObject> toSave = new ArrayList<>(shareDatas.length);
        for (DynamicObject shareData : shareDatas) {
            if (shareData.getDynamicObject("dataset") != null) {
                continue;
            }
            ModelContext modelContext = context.getModelInfo(shareData.getLong("model.id"));
            BasedataPojo defaultDataset = modelContext == null ? null : modelContext.getDefaultDataset();
            if (defaultDataset == null) {
                addLogInfo("DimDataShareUpgradesTask.noDataset:" + shareData.getLong("model.id") + ";");
                continue;
            }
            shareData.set("dataset_id", defaultDataset.getId());
            toSave.add(shareData);
        }
        addLogInfo("DimDataShareUpgradesTask.saved.size:" + toSave.size());
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollBack() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.rollDataFromBak(SHARE_TABLE, new QFilter("fmodelid", "in", toUpModelIds).toString());
        instance.clearDataEntityCache(SHARE_META);
    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {
    }
}
