package kd.epm.eb.business.ebupgrades.tasks.control;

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
 * 控制策略升级：待升级模型的预算控制维度设置（按模型登记）挂到模型的默认业务模型上，
 * 升级后按业务模型取控制维度。升级前按模型备份，回滚时从备份恢复。
 */
public class ControlUpgradesTask extends AbstractUpgradesTask {

    private static final String CONTROL_DIM_META = "eb_bgmcontroldimension";
    private static final String CONTROL_DIM_TABLE = "t_eb_bgmcontroldimension";

    @Override
    public void backData() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil.getInstance().backupsData(CONTROL_DIM_TABLE, new QFilter("fmodelid", "in", toUpModelIds).toString());
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        DynamicObject[] controlDims = BusinessDataServiceHelper.load(CONTROL_DIM_META, "id,model,businessmodel",
                new QFilter("model", "in", context.getToUpModelIds()).toArray());
        addLogInfo("ControlUpgradesTask.controlDims.size:" + controlDims.length);
        List<DynamicObject> toSave = new ArrayList<>(controlDims.length);
        for (DynamicObject controlDim : controlDims) {
            if (controlDim.getDynamicObject("businessmodel") != null) {
                continue;
            }
            ModelContext modelContext = context.getModelInfo(controlDim.getLong("model.id"));
            BasedataPojo defaultBusModel = modelContext == null ? null : modelContext.getDefaultBusModel();
            if (defaultBusModel == null) {
                addLogInfo("ControlUpgradesTask.noBusModel:" + controlDim.getLong("model.id") + ";");
                continue;
            }
            controlDim.set("businessmodel_id", defaultBusModel.getId());
            toSave.add(controlDim);
        }
        addLogInfo("ControlUpgradesTask.saved.size:" + toSave.size());
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollBack() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.rollDataFromBak(CONTROL_DIM_TABLE, new QFilter("fmodelid", "in", toUpModelIds).toString());
        instance.clearDataEntityCache(CONTROL_DIM_META);
    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {
    }
}
