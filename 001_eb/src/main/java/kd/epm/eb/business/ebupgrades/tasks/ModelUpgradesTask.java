/*
 * Upgrades model rows in the model table. backData backs up the rows, and execute sets fixed
 * period-rollup flags and the report type by direct table update. It then reloads the models,
 * registers a ModelContext and a "model_<id>" group parameter for each one, and marks each as
 * done. loadData registers the same contexts without changing data. rollBack restores the rows
 * from the backup, drops each model from the model cache and bumps its cube version.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CubeUtils;

public class ModelUpgradesTask extends AbstractUpgradesTask {

    /**
     * The physical table that is backed up, updated and restored by id.
     */
    private static final String MODEL = "t_eb_model";

    @Override
    public void backData() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil.getInstance().backupsDataByIds(MODEL, toUpModelIds);
    }

    @Override
    public void execute() {
        // 将明细汇总到月设置为true
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        updateModelPeriodAndType(toUpModelIds);

        // The models are loaded only after the direct update, so the contexts built from them
        // carry the upgraded values.
        DynamicObject[] models = getToUpdateModels();
        afterExecute(models);
    }

    /**
     * An existing ModelContext, such as one put there by loadData, is reused, and a new one is
     * built only when it is missing. Every loaded model is then added as a group parameter, for
     * example "model_42", and marked ok.
     */
    private void afterExecute(DynamicObject[] successes) {
        UpgradesContext context = getGlobalContext();
        GroupContext groupContext = getGroupContext();
        for (DynamicObject success : successes) {
            long id = success.getLong("id");

            ModelContext modelContext = context.getModelInfo(id);
            if (modelContext == null) {
                modelContext = createModelContext(success);
                context.putModelContext(id, modelContext);
            }
            groupContext.addParam("model_" + id, success);
            markModelOk(id);
        }
        // The entity cache is cleared because the table was changed by a direct update rather than
        // through the entity layer.
        UpgradesTaskUtil.getInstance().clearDataEntityCache("epm_model");
    }

    private ModelContext createModelContext(DynamicObject modelDyn) {
        Model model = Model.of(modelDyn);
        ModelContext modelContext = new ModelContext();
        modelContext.setModelCache(model);
        return modelContext;
    }

    private DynamicObject[] getToUpdateModels() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        return BusinessDataServiceHelper.load(toUpModelIds.toArray(),
                EntityMetadataCache.getDataEntityType("epm_model"));
    }

    /**
     * Every row whose fid is in the list gets the same values: monthly detail rollup on, quarter
     * and half-year rollup off, quarter and year inclusion on, and the BG report type index.
     */
    private void updateModelPeriodAndType(List<Long> toUpdateModels) {
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter qFilter = new QFilter("fid", "in", toUpdateModels);
        Map<String, Object> updateMap = new HashMap<>(16);
        updateMap.put("fisdetailtomonth", true);
        updateMap.put("fisdetailtoqrt", false);
        updateMap.put("fisdetailtohalfyear", false);
        updateMap.put("fmincludeqrt", true);
        updateMap.put("fmincludeyear", true);
        updateMap.put("freporttype", ApplicationTypeEnum.BG.getIndex());

        instance.updateData(MODEL, updateMap, qFilter.toString());
    }

    @Override
    public void rollBack() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter qFilter = new QFilter("fid", "in", toUpModelIds);
        String filterParam = qFilter.toString();

        // Rows matching the filter are restored from the backup taken in backData. The model cache
        // entries and cube versions are then refreshed for each id, so that readers rebuild from
        // the restored rows.
        instance.rollDataFromBak(MODEL, filterParam);
        UpgradesTaskUtil.getInstance().clearDataEntityCache("epm_model");
        toUpModelIds.forEach(e -> {
            ModelCacheContext.removeModel(e);
            CubeUtils.updateCubeVersion(e);
        });

    }

    @Override
    public void loadData() {
        // Unlike afterExecute, this replaces any existing ModelContext for each model instead of
        // reusing it.
        UpgradesContext globalContext = getGlobalContext();
        GroupContext groupContext = getGroupContext();
        DynamicObject[] toUpdateModels = getToUpdateModels();
        for (DynamicObject toUpdateModel : toUpdateModels) {
            long modelId = toUpdateModel.getLong("id");
            Model model = Model.of(toUpdateModel);
            ModelContext modelContext = new ModelContext();
            modelContext.setModelCache(model);
            globalContext.putModelContext(modelId, modelContext);
            groupContext.addParam("model_" + modelId, toUpdateModel);
        }
    }

    @Override
    public void release() {
    }
}
