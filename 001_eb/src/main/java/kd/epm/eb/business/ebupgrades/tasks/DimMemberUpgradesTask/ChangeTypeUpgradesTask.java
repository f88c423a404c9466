/*
 * Moves each upgraded model's DataIntegration change-type member under its ActualChanges member.
 * The upgrade framework calls the steps: backData copies both members' rows to a backup, execute
 * reparents and saves them, and rollBack restores them from the backup. execute loads the members
 * through the ORM and groups them by model and number. When cube data exists for both members, it
 * also saves a copy numbered DataIntegration_1, taken before the reparent. Changed rows from all
 * models are saved in one batch at the end.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

/**
 * @Description 变动类型升级
 * 旧数据操作：backData方法中备份
 * 升级步骤：
 * 1、将数据集成成员挂到实际变动数下
 */
public class ChangeTypeUpgradesTask extends AbstractChildUpgradesTask {

    @Override
    public void loadData() {
        //暂时未使用
    }

    @Override
    public void backData() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        // This filter uses table column names (fmodelid, fnumber) because it is passed as a string
        // to a table-level backup. execute instead uses the ORM property names model and number.
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        qFilter.and("fnumber", "in", Arrays.asList("ActualChanges", "DataIntegration"));
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        //备份变动类型成员旧数据
        instance.backupsData(SysDimensionEnum.ChangeType.getMemberTreetable(), qFilter.toString());
    }

    @Override
    public void execute() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        qFilter.and("number", "in", Arrays.asList("ActualChanges", "DataIntegration"));
        //使用orm获取变动类型成员
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, SysDimensionEnum.ChangeType.getMemberTreemodel(), null);
        // The ids from getIdList are loaded as full member objects of the change-type tree entity,
        // so every field is available to the copy and reparent steps below.
        DynamicObject[] changeTypes = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(SysDimensionEnum.ChangeType.getMemberTreemodel()));
        // If no upgraded model has either member, the whole task stops with a business exception
        // and nothing is saved.
        if (changeTypes.length == 0) {
            throw new KDBizException(ResManager.loadKDString("获取变动类型成员信息失败", "ChangeTypeUpgradesTask_0", "epm-eb-formplugin"));
        }
        //按照模型变动类型Number转换成map 方便使用
        Map<Long, Map<String, DynamicObject>> changeTypeMap = convertToModelMap(changeTypes);
        List<DynamicObject> saveChangeTypes = new ArrayList<>(16);
        // Each model is handled on its own; a model whose DataIntegration or ActualChanges member
        // was not loaded is skipped.
        for (Map.Entry<Long, Map<String, DynamicObject>> changeTypeEntry : changeTypeMap.entrySet()) {
            Long modelId = changeTypeEntry.getKey();
            Map<String, DynamicObject> changeTypeNumberMap = changeTypeEntry.getValue();
            ModelContext modelInfo = context.getModelInfo(modelId);
            DynamicObject dataIntegration = changeTypeNumberMap.get("DataIntegration");
            DynamicObject actualChanges = changeTypeNumberMap.get("ActualChanges");
            if (dataIntegration == null || actualChanges == null) {
                continue;
            }
            //数据集成和实际变动数都存在数据时，复制一份数据集成成员
            if (EbShrekOlapServiceHelper.existCubeData(modelInfo.getModelCache(), SysDimensionEnum.ChangeType.getNumber(), new HashSet<>(
                    Collections.singleton("DataIntegration"))) &&
                    EbShrekOlapServiceHelper.existCubeData(modelInfo.getModelCache(), SysDimensionEnum.ChangeType.getNumber(),
                            new HashSet<>(Collections.singleton("ActualChanges")))) {
                //复制
                DynamicObject dataIntegrationCopy = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.ChangeType.getMemberTreemodel());
                DynamicObjectUtils.copy(dataIntegration, dataIntegrationCopy);
                // The _1 suffix on number, name and longnumber keeps the copy apart from the
                // original. rollBack's filter includes DataIntegration_1, so these added rows are
                // cleared on restore.
                dataIntegrationCopy.set("number", "DataIntegration_1");
                dataIntegrationCopy.set("name", dataIntegration.getString("name") + "_1");
                dataIntegrationCopy.set("longnumber", dataIntegration.getString("longnumber") + "_1");
                saveChangeTypes.add(dataIntegrationCopy);
            }
            //设置数据集成父级为实际变动数
            putMemberToChild(dataIntegration, actualChanges);
            // Both ends are saved: the child for its new parent, level, sequence and longnumber,
            // and the parent because its isleaf flag changed.
            saveChangeTypes.add(dataIntegration);
            saveChangeTypes.add(actualChanges);
        }
        // 保存变动类型成员
        SaveServiceHelper.save(saveChangeTypes.toArray(new DynamicObject[0]));
    }

    /**
     * Builds a map of model id to member number to member. A second member with the same model and
     * number would replace the first.
     */
    private Map<Long, Map<String, DynamicObject>> convertToModelMap(DynamicObject[] changeTypes) {
        Map<Long, Map<String, DynamicObject>> modelMap = new HashMap<>(16);
        for (DynamicObject changeType : changeTypes) {
            Long modelId = changeType.getLong("model.id");
            Map<String, DynamicObject> changeTypeMap = modelMap.computeIfAbsent(modelId, k -> new HashMap<>(16));
            String number = changeType.getString("number");
            changeTypeMap.put(number, changeType);
        }
        return modelMap;
    }

    private void putMemberToChild(DynamicObject child, DynamicObject parent) {
        // Example: if ActualChanges has level 2 and longnumber A!ActualChanges, DataIntegration
        // becomes level 3 with longnumber A!ActualChanges!DataIntegration and sequence 1. Its old
        // longnumber is discarded.
        child.set("level", parent.getInt("level") + 1);
        child.set("dseq", 1);
        child.set("longnumber", parent.getString("longnumber") + "!" + child.getString("number"));
        child.set("parent", parent.getLong("id"));
        // The parent now has a child, so it must no longer be marked as a leaf.
        parent.set("isleaf", false);
    }

    @Override
    public void rollBack() {
        UpgradesContext context = getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        // filterWithCopy also matches DataIntegration_1, so copies added by execute are cleared.
        // filterOriginal lists only the members that existed before the upgrade and goes in as the
        // check filter.
        QFilter filterWithCopy = new QFilter("fnumber", "in", Arrays.asList("ActualChanges", "DataIntegration", "DataIntegration_1"));
        QFilter filterOriginal = new QFilter("fnumber", "in", Arrays.asList("ActualChanges", "DataIntegration"));
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        //从备份表中恢复,删除所有，并判断是否恢复旧数据
        String filterParam = filterWithCopy.and(qFilter).toString();
        String checkFilterParam = filterOriginal.and(qFilter).toString();
        instance.rollDataFromBak(SysDimensionEnum.ChangeType.getMemberTreetable(), filterParam, checkFilterParam, false);
        //清除元数据中可能存在的变动类型数据实体缓存
        instance.clearDataEntityCache(SysDimensionEnum.ChangeType.getMemberTreemodel());
    }

    @Override
    public void release() {
        //暂时未使用
    }
}
