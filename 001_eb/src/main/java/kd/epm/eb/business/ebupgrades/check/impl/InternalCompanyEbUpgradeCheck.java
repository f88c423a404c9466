/*
 * Decides per model whether cube data uses any internal-company dimension member other than
 * ICNone. It first reads the member numbers for all requested models in one query and groups them
 * by model. It then loads the model objects from cache and asks the OLAP helper whether data
 * exists for that member set. One pojo tagged INTERNALCOMPANY is produced per model, in input
 * order, and null is returned when beforeCheck rejects the list.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

public class InternalCompanyEbUpgradeCheck implements EbUpgradeCheck {

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (!beforeCheck(modelList)) {
            return null;
        }
        List<EbUpgradeCheckResultPojo> checkResultPoJos = new ArrayList<>(16);
        // Maps each model id to its non-ICNone member numbers; a model whose only member is
        // ICNone, or that has no members, gets no entry.
        Map<Long, List<String>> memberMap = new HashMap<>(16);
        // 加载往来组织维度成员的number
        DynamicObjectCollection iCMembers = QueryServiceHelper.query(SysDimensionEnum.InternalCompany.getMemberTreemodel(),
                "number, model", new QFilter[]{new QFilter("model", "in", modelList)});
        for (DynamicObject iCMember : iCMembers) {
            long modelId = iCMember.getLong("model");
            String number = iCMember.getString("number");
            // ICNone is left out, so data held only on it does not count as use; for example,
            // members ICNone and C01 leave C01 as the only number checked.
            if ("ICNone".equals(number)) {
                continue;
            }
            List<String> members = memberMap.computeIfAbsent(modelId, k -> new ArrayList<>(16));
            members.add(number);
        }

        // Loaded once for all ids and keyed by model id; an id absent from the cache result gives
        // a null model below.
        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache(modelList.toArray(), "epm_model");
        for (Long modelId : modelList) {
            DynamicObject model = modelMap.get(modelId);
            List<String> members = memberMap.get(modelId);
            Boolean ignore = Boolean.FALSE;
            // 检查结果
            String checkResult = ResManager.loadKDString("未使用“不区分往来组织”以外的往来组织成员", "InternalCompanyEbUpgradeCheck_0",
                    "epm-eb-formplugin");
            // 升级建议
            String upgradeSuggest = ResManager.loadKDString("可直接升级", "InternalCompanyEbUpgradeCheck_1", "epm-eb-formplugin");
            // A null member list skips the OLAP call and keeps the passing messages; because of
            // short-circuit order, Model.of is only reached for models that have members.
            if (members != null && EbShrekOlapServiceHelper.existCubeData(Model.of(model), SysDimensionEnum.InternalCompany.getNumber(), new HashSet<>(members))) {
                checkResult = ResManager.loadKDString("使用了“不区分往来组织”以外的内部往来组织成员", "InternalCompanyEbUpgradeCheck_2",
                        "epm-eb-formplugin");
                upgradeSuggest = ResManager.loadKDString("当前预算体系使用了往来组织维度，暂不支持体系升级", "InternalCompanyEbUpgradeCheck_3",
                        "epm-eb-formplugin");
                // The blocking case sets ignore to null, while the passing case keeps FALSE, so
                // the pojo receives either FALSE or null from this check.
                ignore = null;
            }
            checkResultPoJos.add(new EbUpgradeCheckResultPojo(checkResult, modelId, upgradeSuggest, EbUpgradeCheckItem.INTERNALCOMPANY, ignore));
        }
        return checkResultPoJos;
    }

}
