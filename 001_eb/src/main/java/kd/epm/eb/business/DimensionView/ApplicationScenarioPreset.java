/*
 * Seeds the default application scenarios for a model, one record per enum entry, unless one of
 * three known scenario numbers already exists for it. After the batch save, the first roll-budget
 * scenario is linked to the model's RollBudget data-type member through that member's bizmodel
 * field.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * 应用场景预设
 */
public class ApplicationScenarioPreset {

    /**
     * 预置应用场景
     * 如果已存在，则不预置
     * @param modelId 模型ID
     * @return 预置的应用场景ID，已存在预置数据时返回null
     */
    public static List<Long> presetData(String modelId){
        // This guard makes repeated calls skip seeding; the null return tells that case apart from
        // an empty id list.
        if (isExistPreset(modelId)) {
            return null;
        }

        List<ApplicationScenarioEnum> list = ApplicationScenarioEnum.getAll();
        List<DynamicObject> save = new ArrayList<DynamicObject>(16);
        List<Long> ids = new ArrayList<>(16);
        for (ApplicationScenarioEnum applicationScenarioEnum : list) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_applicationscenario");
            // Ids are generated up front so the returned list and the roll-budget link below can
            // use them without reloading the records.
            long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", id);
            dynamicObject.set("number", applicationScenarioEnum.getNumber());
            // The name is resolved through LanguageUtils from the enum's default name and its
            // resource key in the epm-eb-common module.
            dynamicObject.set("name", LanguageUtils.getLocaleValue(applicationScenarioEnum.getName(), applicationScenarioEnum.getNameKey().getResourceID(), "epm-eb-common"));
            dynamicObject.set("model", modelId);
            dynamicObject.set("creator", UserUtils.getUserId());
            dynamicObject.set("createtime", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            dynamicObject.set("issyspreset", applicationScenarioEnum.getIsSysPreset());
            dynamicObject.set("description", "");
            save.add(dynamicObject);
            ids.add(id);
        }

        // All scenarios are stored in one batch before the link step, so bizmodel points at a
        // saved record.
        SaveServiceHelper.save(save.toArray(new DynamicObject[]{}));
        // The loop stops at the first roll-budget scenario whose RollBudget data-type member is
        // found. If that member is missing, the loop moves on and nothing is linked.
        for (DynamicObject dynamicObject : save) {
            if (dynamicObject != null && ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(dynamicObject.getString("number"))) {
                DynamicObject dataTypeMemberTree = BusinessDataServiceHelper.loadSingle("epm_datatypemembertree", "id,name,number,bizmodel",
                        new QFilter("model", QCP.equals, IDUtils.toLong(modelId)).and(new QFilter("number", QCP.equals , "RollBudget")).toArray());
                if (dataTypeMemberTree != null){
                    dataTypeMemberTree.set("bizmodel", dynamicObject.getLong("id"));
                    SaveServiceHelper.save(new DynamicObject[]{dataTypeMemberTree});
                    break;
                }
            }
        }

        return ids;
    }

    /**
     * 判断是否存在预置数据
     * @param modelId 模型ID
     * @return 是否存在
     */
    public static boolean isExistPreset(String modelId){
        // modelId must be numeric, or Long.parseLong throws NumberFormatException. Only the
        // numbers in numberArr are tested, so other scenarios already on the model don't block
        // seeding.
        QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter2 = new QFilter("number", QCP.in, numberArr);
        return QueryServiceHelper.exists("eb_applicationscenario", new QFilter[]{qFilter, qFilter2});
    }

    /**
     * This array is read only when isExistPreset runs, after class initialization, so declaring it
     * after the method is harmless.
     */
    private static String[] numberArr = {"001", "002", "Target_sys"};
}
