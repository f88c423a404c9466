/*
 * Writes the preset dimension members parsed for each upgraded model, with no check against old
 * data. execute loads each model from epm_model, sets its sysperiod to "2", and resolves its
 * preset dimension trees. It then walks each tree depth first, turning nodes into member objects
 * linked to a dimension object from the group context. Members are saved grouped by dimension
 * number. loadData and backData do nothing, so rollBack deletes the models' rows from the metric
 * member table through delDataWithRefTable instead of restoring a backup.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.preDimensionHelper.PreDimensionUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.interfaces.IInitSpecialTree;

/**
 * @Description 指标升级，直接保存预置文件中解析的维度成员，不做老数据校验
 * 升级步骤：
 * 1、获取需要升级的模型数据
 * 2、解析并保存模型预置维度成员，其中预算期间使用单独的维度对象
 */
public class MetricUpgradesTask extends AbstractChildUpgradesTask {

    @Override
    public void loadData() {
    }

    @Override
    public void backData() {
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        GroupContext groupContext = getGroupContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        //查询出要升级的模型数据
        DynamicObject[] models = BusinessDataServiceHelper.load(toUpModelIds.toArray(), EntityMetadataCache.getDataEntityType("epm_model"));
        //按维度收集要保存的成员，最后按维度保存
        Map<String, List<DynamicObject>> saveMembers = new HashMap<>(16);
        for (DynamicObject model : models) {
            // This is set before PreDimensionUtil is built from the model, so the tree resolution
            // sees this value.
            model.set("sysperiod", "2");
            long modelId = model.getLong("id");
            PreDimensionUtil util = new PreDimensionUtil(model, ApplicationTypeEnum.BGMD, false);
            //解析预置维度树
            List<IDimensionComponent> dimensionComponents = util.resolveDimemTrees();
            //遍历维度，初始化对应模型的树形，并保存
            dimensionComponents.forEach(e -> {
                ((IInitSpecialTree) e).initSpecialTrees();
                String dimensionNumber = e.getDimensionNumber();
                DynamicObject dimension = null;
                //预算期间与其他维度使用不同的维度对象，区分一下
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)) {
                    // The group context must already hold these dimension objects, keyed by a
                    // prefix plus the model id, for example bPeriod_1001 or metric_1001 for model
                    // 1001.
                    dimension = (DynamicObject) groupContext.getParam("bPeriod_" + modelId);
                } else {
                    dimension = (DynamicObject) groupContext.getParam("metric_" + modelId);
                }
                // One list per dimension number collects members from every model, so each
                // dimension is saved in a single call. The casts around this line require each
                // component to be both an IInitSpecialTree and an AbstractDimensionMemTree. Each
                // tree gets a fresh list of seen numbers, so duplicates are detected within one
                // tree only.
                List<DynamicObject> dimMembers = saveMembers.computeIfAbsent(dimensionNumber, k -> new ArrayList<>(16));
                //保存维度树成员
                iteratorTrees((AbstractDimensionMemTree) e, dimension, dimMembers, new ArrayList<>(16));
            });
        }
        // Saves one batch per dimension number. The order between dimensions follows HashMap
        // iteration and is not fixed.
        for (List<DynamicObject> members : saveMembers.values()) {
            SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void rollBack() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        // Column name fmodelid is used because the filter is passed as a string to a table-level
        // delete.
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        //清除指标成员表数据
        instance.delDataWithRefTable(SysDimensionEnum.Metric.getMemberTreetable(), qFilter.toString());
        //清除元数据中可能存在的指标数据实体缓存
        instance.clearDataEntityCache(SysDimensionEnum.Metric.getMemberTreemodel());
    }

    @Override
    public void release() {
    }

    /**
     * Walks the tree in pre-order, so a parent's member is added to the list before any of its
     * children.
     */
    private void iteratorTrees(AbstractDimensionMemTree tree, DynamicObject dimension, List<DynamicObject> members, List<String> numbers) {
        saveData(tree, dimension, members, numbers);
        //递归保存子级数据
        for (AbstractDimensionMemTree atree : tree.getChildren()) {
            iteratorTrees(atree, dimension, members, numbers);
        }
    }

    private void saveData(AbstractDimensionMemTree tree, DynamicObject dimension, List<DynamicObject> members, List<String> numbers) {
        //同一棵树中编码重复的成员只保存一次
        if (numbers.contains(tree.getNumber())) {
            return;
        }
        DynamicObject dot = tree.initToDyna();
        // Every member of this tree points at the same dimension object that was chosen for the
        // tree's dimension number.
        dot.set("dimension", dimension);
        numbers.add(tree.getNumber());
        members.add(dot);
    }
}
