/*
 * Works as a composite upgrade in two stages. It loads or builds the metric and budget-period
 * dimension records of each model being upgraded, saves only the new ones in one batch, and
 * publishes them in the group context for the member child tasks. Before each phase it hands the
 * children its global context, group context and task key, so all six work on the same state.
 * loadData rebuilds the same context entries from the database instead of creating records.
 * rollBack undoes the children first and then deletes the two dimension records.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.AccountUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.BudgetPeriodUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.ChangeTypeUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.MetricUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.ProcessUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.ScenarioUpgradesTask;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度升级：为每个待升级模型建立度量、预算期间两个维度（组内上下文键 "metric_" / "bPeriod_" + 模型id），
 * 再依次执行各维度成员的子任务（度量、预算期间、科目、变动类型、过程、情景）。回退按相反顺序执行。
 */
public class DimensionUpgradesTask extends AbstractUpgradesTask {

    private static final String DIMENSION = "epm_dimension";

    /**
     * Combined with the model id to form a group-context key; model 1001 gives "metric_1001".
     */
    private static final String METRIC_KEY = "metric_";

    private static final String BUDGET_PERIOD_KEY = "bPeriod_";

    /**
     * execute, backData, release and loadData run the children in this list order, and rollBack
     * walks it from the end.
     */
    private final List<AbstractChildUpgradesTask> children = Arrays.asList(new MetricUpgradesTask(),
            new BudgetPeriodUpgradesTask(), new AccountUpgradesTask(), new ChangeTypeUpgradesTask(),
            new ProcessUpgradesTask(), new ScenarioUpgradesTask());

    /**
     * 子任务共用本任务的全局、组内上下文
     */
    private void shareContext() {
        // Runs at the start of every phase, so the children see the contexts this task holds at
        // that moment.
        for (AbstractChildUpgradesTask child : children) {
            child.setGlobalContext(getGlobalContext());
            child.setGroupContext(getGroupContext());
            child.setTaskKey(getTaskKey());
        }
    }

    @Override
    public void backData() {
        shareContext();
        children.forEach(AbstractUpgradesTask::backData);
    }

    @Override
    public void release() {
        shareContext();
        // Each child is released through doRelease, the base-class entry, not through release.
        children.forEach(AbstractUpgradesTask::doRelease);
    }

    @Override
    public void execute() {
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        GroupContext groupContext = getGroupContext();
        // The map holds dimensions already in the database, so a rerun reuses records saved by an
        // earlier attempt instead of adding second copies.
        Map<String, DynamicObject> existing = loadNewDimensions(toUpModelIds);
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (Long modelId : toUpModelIds) {
            // These entries are set before the children run because, as the loadData comment
            // notes, the child tasks read the dimensions from the group context.
            groupContext.addParam(METRIC_KEY + modelId,
                    getOrNewDimension(existing, toSave, modelId, SysDimensionEnum.Metric));
            groupContext.addParam(BUDGET_PERIOD_KEY + modelId,
                    getOrNewDimension(existing, toSave, modelId, SysDimensionEnum.BudgetPeriod));
        }
        // Only dimensions built in this run are in toSave; existing ones pass to the context
        // unchanged.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        shareContext();
        for (AbstractChildUpgradesTask child : children) {
            child.execute();
            // Each child's log is appended after it finishes, in child order.
            addLogInfo(child.getLogInfo());
        }
    }

    @Override
    public void loadData() {
        // 已升级成功时，子任务读取的维度从库中取回
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        GroupContext groupContext = getGroupContext();
        Map<String, DynamicObject> existing = loadNewDimensions(toUpModelIds);
        for (Long modelId : toUpModelIds) {
            // A model whose dimension is not in the database gets a null entry under its key.
            groupContext.addParam(METRIC_KEY + modelId, existing.get(modelId + SysDimensionEnum.Metric.getNumber()));
            groupContext.addParam(BUDGET_PERIOD_KEY + modelId,
                    existing.get(modelId + SysDimensionEnum.BudgetPeriod.getNumber()));
        }
        shareContext();
        children.forEach(AbstractUpgradesTask::loadData);
    }

    @Override
    public void rollBack() {
        shareContext();
        for (int i = children.size() - 1; i >= 0; i--) {
            children.get(i).rollBack();
        }
        List<Long> toUpModelIds = getGlobalContext().getToUpModelIds();
        // The delete removes the metric and budget-period dimensions of every model being
        // upgraded, whether this upgrade created them or they existed before.
        DeleteServiceHelper.delete(DIMENSION, new QFilter[]{newDimensionFilter(toUpModelIds)});
    }

    private QFilter newDimensionFilter(List<Long> modelIds) {
        QFilter filter = new QFilter("model", "in", modelIds);
        // Both codes go into the filter, so one query or delete covers both dimensions of all
        // listed models.
        filter.and("number", "in", Arrays.asList(SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber()));
        return filter;
    }

    /**
     * 模型id + 维度编码 -> 维度
     */
    private Map<String, DynamicObject> loadNewDimensions(List<Long> modelIds) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        DynamicObject[] dimensions = BusinessDataServiceHelper.load(DIMENSION, "id,number,name,shortnumber,model,membermodel,dseq",
                new QFilter[]{newDimensionFilter(modelIds)});
        for (DynamicObject dimension : dimensions) {
            // The key is the model id followed by the dimension number, for example "1001"
            // followed by the metric number. getOrNewDimension and loadData build the key the same
            // way, so the lookups match.
            result.put(dimension.getLong("model.id") + dimension.getString("number"), dimension);
        }
        return result;
    }

    private DynamicObject getOrNewDimension(Map<String, DynamicObject> existing, List<DynamicObject> toSave, Long modelId,
                                            SysDimensionEnum sysDimension) {
        DynamicObject dimension = existing.get(modelId + sysDimension.getNumber());
        if (dimension != null) {
            return dimension;
        }
        dimension = BusinessDataServiceHelper.newDynamicObject(DIMENSION);
        dimension.set("number", sysDimension.getNumber());
        dimension.set("name", sysDimension.getChineseName());
        dimension.set("shortnumber", sysDimension.getShortNumber());
        // Loads the whole model record once for each new dimension.
        dimension.set("model", BusinessDataServiceHelper.loadSingle(modelId, "epm_model"));
        dimension.set("membermodel", sysDimension.getMemberTreemodel());
        // The sequence comes from the enum position plus one, so the first enum constant gets 1.
        dimension.set("dseq", sysDimension.ordinal() + 1);
        toSave.add(dimension);
        return dimension;
    }
}
