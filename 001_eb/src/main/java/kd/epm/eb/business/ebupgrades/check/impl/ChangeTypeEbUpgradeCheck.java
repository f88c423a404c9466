/*
 * Upgrade check that reports, per model, whether cube data exists for both the "DataIntegration"
 * and "ActualChanges" members of the ChangeType dimension. Models are loaded from cache in one
 * call and wrapped as Model objects for the OLAP queries. When both members have data, the result
 * explains that the upgrade adds a new member and moves data, but the model is not blocked.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

public class ChangeTypeEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if(!beforeCheck(modelList)){
            return null;
        }

        // When beforeCheck fails the method returns null before any model is loaded.
        List<EbUpgradeCheckResultPojo> checkResultPoJos =new ArrayList<>(16);

        // 加载模型
        Map<Object,DynamicObject> modelMap= BusinessDataServiceHelper.loadFromCache(modelList.toArray(), "epm_model");

        // The loop follows modelList order and looks each model up in the cache map by its Long
        // id.
        for (Long modelId:modelList ){
            DynamicObject model=modelMap.get(modelId);
            Model modelCache = Model.of(model);
            // 默认，该模型未同时使用数据采集和实际数初始化
            String checkResult=ResManager.loadKDString("未同时使用“实际数初始化”和“数据采集”","ChangeTypeEbUpgradeCheck_0","epm-eb-formplugin",new Object[0]);
            String upgradeSuggest=ResManager.loadKDString("可直接升级","ChangeTypeEbUpgradeCheck_1","epm-eb-formplugin",new Object[0]);

            // Both members must have data. Because of the short-circuit &&, the second OLAP query
            // is skipped when the first finds nothing.
            if(EbShrekOlapServiceHelper.existCubeData(modelCache,SysDimensionEnum.ChangeType.getNumber(),new HashSet<>(Collections.singleton("DataIntegration")))
                    && EbShrekOlapServiceHelper.existCubeData(modelCache,SysDimensionEnum.ChangeType.getNumber(),new HashSet<>(Collections.singleton("ActualChanges")))){
                // 同时使用了“实际数初始化”和“数据采集”
                checkResult=ResManager.loadKDString("同时使用了“实际数初始化”和“数据采集”","ChangeTypeEbUpgradeCheck_2","epm-eb-formplugin",new Object[0]);
                upgradeSuggest=ResManager.loadKDString("升级后将自动新增“数据采集1”成员，与实际数初始化平行，实际数初始化成员数据，自动迁移到“数据采集”","ChangeTypeEbUpgradeCheck_3","epm-eb-formplugin",new Object[0]);
            }
            // No ignore flag is passed, so this item only informs the user.
            checkResultPoJos.add(new EbUpgradeCheckResultPojo(checkResult,modelId,upgradeSuggest, EbUpgradeCheckItem.CHANGETYPE));
        }

        return checkResultPoJos;
    }
}
