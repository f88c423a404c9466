/*
 * Replaces the year and period dimension members of each upgraded model with a budget period tree.
 * execute first builds a year node for every year member with membersource 0 whose number starts
 * with FY. It hangs these nodes, plus a period tree, under the model's existing budget period root
 * and saves them. After that it records the old year and period rows in each model's context and
 * deletes them. The model and budget period dimension objects are read from the group context
 * under "model_<id>" and "bPeriod_<id>". backData backs up both tables, rollBack removes the
 * budget period rows and restores years and periods, and loadData refills the old-data contexts
 * for a task that already ran.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.BudgetPeriodMemTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class BudgetPeriodUpgradesTask extends AbstractChildUpgradesTask {

    @Override
    public void backData() {
        List<Long> toUpModelIds = super.getGlobalContext().getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.backupsDataByIds(SysDimensionEnum.Year.getMemberTreetable(), toUpModelIds, "fmodelid");
        instance.backupsDataByIds(SysDimensionEnum.Period.getMemberTreetable(), toUpModelIds, "fmodelid");
    }

    @Override
    public void execute() {

        UpgradesContext context = super.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        // The tree is built before the deletes because buildAddedBPTree reads the year members
        // that delDimMembers removes.
        buildAddedBPTree(toUpModelIds);

        //删除年、期间成员
        delDimMembers(toUpModelIds ,SysDimensionEnum.Year);
        delDimMembers(toUpModelIds ,SysDimensionEnum.Period);

    }

    private void buildAddedBPTree(List<Long> toUpModelIds){

        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        qFilter.and("membersource", "=", "0");
        DynamicObjectCollection years = QueryServiceHelper.query(SysDimensionEnum.Year.getMemberTreemodel(), "name, number, model", new QFilter[]{qFilter});
        // With no qualifying years in any model nothing is saved here, but execute still deletes
        // the year and period members.
        if(years.size() == 0){
            return;
        }
        List<DynamicObject> saveBudgetPeriods = new ArrayList<>(10);

        Map<Long, List<DynamicObject>> toAddYearMap = ConvertToModelMap(years);

        GroupContext groupContext = super.getGroupContext();
        // Holds the budget period root of each model, keyed by model id.
        Map<Long, DynamicObject> roots = getRoots(toUpModelIds);

        for(Long toUpModelId : toUpModelIds){
            DynamicObject model = (DynamicObject) groupContext.getParam("model_" + toUpModelId);
            DynamicObject dimension = (DynamicObject) groupContext.getParam("bPeriod_" + toUpModelId);
            DynamicObject root = roots.get(toUpModelId);
            BudgetPeriodMemTree budgetPeriodMemTree = new BudgetPeriodMemTree(model, dimension);
            // The tree takes its number and longnumber from the existing root, so the nodes it
            // creates sit under that root.
            budgetPeriodMemTree.setNumber(root.getString("number"));
            budgetPeriodMemTree.setLongnumber(root.getString("longnumber"));
            List<DynamicObject> toAddYears = toAddYearMap.get(toUpModelId);
            if(toAddYears == null){
                continue;
            }
            for(DynamicObject toAddYear : toAddYears){
                String number = toAddYear.getString("number");
                if(!number.startsWith("FY")){
                    continue;
                }
                // The FY prefix is stripped to get the year, so FY2023 gives initYearTree(2023,
                // 2024, 1). The child whose number equals FY2023 is then renamed to the old year's
                // name.
                int startYear = Integer.parseInt(number.replace("FY", ""));
                budgetPeriodMemTree.initYearTree(startYear, startYear + 1, 1);
                AbstractDimensionMemTree memTree = getCurTreeNode(number, budgetPeriodMemTree);
                if(memTree == null){
                    continue;
                }
                memTree.setName(toAddYear.getString("name"));
            }

            // Runs once per model, after all of that model's year nodes have been added.
            budgetPeriodMemTree.initPeriodTree(1, true, true, true);
            for(AbstractDimensionMemTree treenode : budgetPeriodMemTree.getChildren()){
                // Only the top-level nodes are linked to the root id. init then adds every node,
                // parents before children, to the shared save list.
                treenode.setParent(root.getLong("id"));
                init(treenode, saveBudgetPeriods);
            }
        }
        // New members for all models are saved in a single call.
        SaveServiceHelper.save(saveBudgetPeriods.toArray(new DynamicObject[0]));

    }

    /**
     * Groups the queried years by model id and keeps the query order within each model.
     */
    private Map<Long, List<DynamicObject>> ConvertToModelMap( DynamicObjectCollection years){
        Map<Long,  List<DynamicObject>> modelMap = new HashMap<>(16);
        for(DynamicObject year : years){
            Long modelId = year.getLong("model");
            List<DynamicObject> yearList = modelMap.computeIfAbsent(modelId, k-> new ArrayList<>(16));
            yearList.add(year);
        }
        return modelMap;
    }

    /**
     * Searches only the direct children of the tree for the given number. It returns null when
     * none matches.
     */
    private AbstractDimensionMemTree getCurTreeNode(String number, BudgetPeriodMemTree budgetPeriodMemTree){

        AbstractDimensionMemTree node = null;

        List<AbstractDimensionMemTree> children = budgetPeriodMemTree.getChildren();
        for(AbstractDimensionMemTree child : children){
            if(number.equals(child.getNumber())){
                node = child;
                break;
            }
        }
        return node;
    }

    /**
     * Pre-order walk, so each node's object is added to the list before its descendants.
     */
    private void init(AbstractDimensionMemTree treenode, List<DynamicObject> saveBudgetPeriods) {
        saveBudgetPeriods.add(treenode.initToDyna());
        for(AbstractDimensionMemTree child : treenode.getChildren()) {
            init(child, saveBudgetPeriods);
        }
    }

    /**
     * 删除年、期间成员
     */
    private void delDimMembers(List<Long> toUpModelIds ,SysDimensionEnum sysDimension){

        // qFilter uses the fmodelid column for the SQL delete. qf uses the ORM field model for the
        // query.
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        QFilter qf = new QFilter("model", "in", toUpModelIds);

        //执行删除
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        String filterParam = qFilter.toString();
        OldDataContext oldDataContext = new OldDataContext();
        oldDataContext.setTable(sysDimension.getMemberTreemodel());
        oldDataContext.addSelectField("isleaf");
        // The old rows are read before the delete below, so the model contexts keep the members
        // that are about to be removed.
        Map<Long, List<DynamicObject>> toDelDataMap = instance.queryAndFillDataContextByOrm(oldDataContext, qf);

        UpgradesContext context = super.getGlobalContext();
        toUpModelIds.forEach(e ->{
            ModelContext modelInfo = context.getModelInfo(e);
            // Each model gets its own copy of the context. A model with no rows gets null as its
            // old data.
            OldDataContext oldDataContext_copy = instance.copyOldDataContext(oldDataContext);
            oldDataContext_copy.setOldData(toDelDataMap.get(e));
            modelInfo.putOldDataContext(oldDataContext_copy);
            if (SysDimensionEnum.Year == sysDimension) {
                addBudgetPeriodRef(modelInfo, oldDataContext_copy);
            }
        });

        // The rows are deleted first, and then the entity cache is cleared so stale members are
        // not served.
        instance.delDataWithoutRef(sysDimension.getMemberTreetable(), filterParam);
        instance.clearDataEntityCache(sysDimension.getMemberTreemodel());
    }

    private Map<Long, DynamicObject> getRoots(List<Long> toUpModelIds){
        Map<Long, DynamicObject> rootMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        qFilter.and("number", "=", SysDimensionEnum.BudgetPeriod.getNumber());
        DynamicObjectCollection roots = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number, longnumber, model", qFilter.toArray());
        for(DynamicObject root : roots){
            Long modelId = root.getLong("model");
            // If a model returned more than one root row, the last one read is kept.
            rootMap.put(modelId, root);
        }
        return rootMap;
    }

    @Override
    public void rollBack() {

        UpgradesContext context = super.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        //执行回退
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        String filterParam = qFilter.toString();
        // Budget period rows are deleted along with their reference-table rows. After that, the
        // current year and period rows are removed before the backups are copied back into those
        // tables.
        instance.delDataWithRefTable(SysDimensionEnum.BudgetPeriod.getMemberTreetable(), filterParam);

        instance.delDataWithoutRef(SysDimensionEnum.Year.getMemberTreetable(), filterParam);
        instance.delDataWithoutRef(SysDimensionEnum.Period.getMemberTreetable(), filterParam);

        instance.reCoverFromBak(SysDimensionEnum.Year.getMemberTreetable(), filterParam);
        instance.reCoverFromBak(SysDimensionEnum.Period.getMemberTreetable(), filterParam);
        instance.clearDataEntityCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel());

    }

    @Override
    public void release() {
    }

    @Override
    public void loadData() {
        //重新加载旧数据
        UpgradesContext context = super.getGlobalContext();
        reloadOldData(context ,SysDimensionEnum.Year);
        reloadOldData(context ,SysDimensionEnum.Period);
    }

    /**
     * Does the same context filling as delDimMembers, without deleting anything. It reads through
     * SQL on the real table with the fmodelid column, because the rows may already be gone from
     * the current data.
     */
    private void reloadOldData(UpgradesContext context, SysDimensionEnum sysDimension) {
        List<Long> toUpModelIds = context.getToUpModelIds();
        QFilter qf = new QFilter("fmodelid", "in", toUpModelIds);

        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        OldDataContext oldDataContext = new OldDataContext();
        oldDataContext.setTable(sysDimension.getMemberTreemodel());
        oldDataContext.setRealTable(sysDimension.getMemberTreetable());
        oldDataContext.addSelectField("isleaf");
        Map<Long, List<DynamicObject>> toDelDataMap = instance.queryAndFillDataContextBySql(oldDataContext, qf.toString());

        toUpModelIds.forEach(e ->{
            ModelContext modelInfo = context.getModelInfo(e);
            OldDataContext oldDataContext_copy = instance.copyOldDataContext(oldDataContext);
            oldDataContext_copy.setOldData(toDelDataMap.get(e));
            modelInfo.putOldDataContext(oldDataContext_copy);
            if (SysDimensionEnum.Year == sysDimension) {
                addBudgetPeriodRef(modelInfo, oldDataContext_copy);
            }
        });
    }

    /**
     * 旧财年成员（按id）由同编码的预算期间年成员代替：数据锁定、调整调剂单按旧财年id取
     */
    private void addBudgetPeriodRef(ModelContext modelInfo, OldDataContext oldYears) {
        // budgetPeriod may be null. In that case no old year finds a match and an empty map is
        // stored.
        Dimension budgetPeriod = modelInfo.getModelCache().getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        Map<String, Object> yearMembers = new HashMap<>(16);
        for (DynamicObject year : oldYears.getOldData()) {
            Member member = budgetPeriod == null ? null : budgetPeriod.getMember(year.getString("number"));
            if (member != null) {
                // Keys are the old year ids as strings. Years with no budget period member of the
                // same number are left out.
                yearMembers.put(year.getString("id"), member);
            }
        }
        modelInfo.addDelDataMap(DelRefKeyEnum.BUDGET_PERIOD, yearMembers);
    }
}
