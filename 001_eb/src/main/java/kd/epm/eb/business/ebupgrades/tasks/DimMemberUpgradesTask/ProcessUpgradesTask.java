/*
 * Clears business-process dimension members for the upgraded models while keeping the old rows
 * available to later steps. loadData reads each model's rows through SQL and puts them into that
 * model's context. backData copies the rows to a backup table. execute re-reads them through the
 * ORM, stores them per model again, and then deletes them from the table. rollBack empties the
 * same rows and restores them from the backup table.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * @Description 业务流程升级
 * 旧数据操作：backData方法中备份，execute方法中删除之前，将旧数据按模型放入上下文
 * 升级步骤：
 * 1、获取业务流程维度成员
 * 2、删除业务流程维度旧数据
 */
public class ProcessUpgradesTask extends AbstractChildUpgradesTask {

    @Override
    public void loadData() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        OldDataContext oldDataContext = new OldDataContext();
        oldDataContext.setTable(SysDimensionEnum.Process.getMemberTreemodel());
        oldDataContext.setRealTable(SysDimensionEnum.Process.getMemberTreetable());
        // Returns a map of model id to that model's rows. A model with no rows may end up with
        // null as its old data.
        Map<Long, List<DynamicObject>> toDelDataMap = instance.queryAndFillDataContextBySql(oldDataContext, qFilter.toString());
        //遍历根据模型id放到各自oldDataContext
        toUpModelIds.forEach(e -> {
            ModelContext modelInfo = context.getModelInfo(e);
            //复制oldDataContext
            OldDataContext copiedOldDataContext = instance.copyOldDataContext(oldDataContext);
            copiedOldDataContext.setOldData(toDelDataMap.get(e));
            //写到模型上下文中
            modelInfo.putOldDataContext(copiedOldDataContext);
        });
    }

    @Override
    public void backData() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        // Backs up the table's rows whose fmodelid is one of the upgraded model ids.
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        //备份业务流程维度旧数据
        instance.backupsDataByIds(SysDimensionEnum.Process.getMemberTreetable(), toUpModelIds, "fmodelid");
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        OldDataContext oldDataContext = new OldDataContext();
        oldDataContext.setTable(SysDimensionEnum.Process.getMemberTreemodel());
        // Re-reads the rows through the ORM just before deletion, using the property name model
        // instead of the column fmodelid. No real table is set here, unlike loadData.
        Map<Long, List<DynamicObject>> toDelDataMap = instance.queryAndFillDataContextByOrm(oldDataContext, new QFilter("model",
                "in", toUpModelIds));
        //遍历根据模型id放到各自oldDataContext
        toUpModelIds.forEach(e -> {
            ModelContext modelInfo = context.getModelInfo(e);
            //复制oldDataContext
            OldDataContext copiedOldDataContext = instance.copyOldDataContext(oldDataContext);
            // The rows read here, as they stood just before deletion, are what each model's
            // context keeps for later steps.
            copiedOldDataContext.setOldData(toDelDataMap.get(e));
            //写到模型上下文中
            modelInfo.putOldDataContext(copiedOldDataContext);
        });
        //删除业务流程维度旧数据
        instance.delDataWithoutRef(SysDimensionEnum.Process.getMemberTreetable(), qFilter.toString());
    }

    @Override
    public void rollBack() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        String filterParam = qFilter.toString();
        //清除业务流程维度表数据
        instance.delDataWithoutRef(SysDimensionEnum.Process.getMemberTreetable(), filterParam);
        //从备份表中恢复
        instance.reCoverFromBak(SysDimensionEnum.Process.getMemberTreetable(), filterParam);
    }

    @Override
    public void release() {
        //暂时未使用
    }
}
