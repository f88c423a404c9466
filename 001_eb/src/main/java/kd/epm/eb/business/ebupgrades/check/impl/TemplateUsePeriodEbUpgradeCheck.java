/*
 * For each model, reads the varbaseforeb field of every eb_templateentity_bg row tied to that
 * model. A blocking result is reported as soon as one row carries a non-empty value. One pojo
 * tagged TEMPLATEUSEPERIOD is built per model, in input order, and null is returned if beforeCheck
 * rejects the list.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 校验是否有模板关联了财年统筹变量
 */
public class TemplateUsePeriodEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck( List<Long> modelList ) {
        if (beforeCheck(modelList)){
            //校验是否有模板关联了财年统筹变量，从表单实体预算模版分录（预算维度）：变量基础设置
            List<EbUpgradeCheckResultPojo> checkResultPojos = new ArrayList<>(modelList.size());
            for (Long modelId : modelList) {
                String result = ResManager.loadKDString("不存在财年变量在模板中使用", "TemplateUsePeriodEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "TemplateUsePeriodEbUpgradeCheck_2", "epm-eb-formplugin");
                // Unboxed to a primitive, this starts false and becomes true only when a non-empty
                // value is found.
                boolean ignoreOption = Boolean.FALSE;
                // Fetches the rows rather than testing existence, because the field value must be
                // inspected; this means one query per model.
                DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity_bg","varbaseforeb",new QFilter("model","=",modelId).toArray());
                if (CollectionUtils.isNotEmpty(query)){
                    for (DynamicObject dynamicObject : query) {
                        String fvarbaseforeb = dynamicObject.getString("varbaseforeb");
                        // Null or empty values are skipped; for rows valued "", null and "X", the
                        // result turns blocking at the third row.
                        if (StringUtils.isNotEmpty(fvarbaseforeb)){
                            result = ResManager.loadKDString("存在预算模板中使用了财年变量", "TemplateUsePeriodEbUpgradeCheck_3", "epm-eb-formplugin");
                            suggest = ResManager.loadKDString("暂不支持升级，请等升级程序完善后再升级", "TemplateUsePeriodEbUpgradeCheck_4", "epm-eb-formplugin");
                            ignoreOption = Boolean.TRUE;
                            // A single non-empty value decides the outcome, so the scan stops at
                            // the first hit and later rows are not read.
                            break;
                        }
                    }
                }
                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.TEMPLATEUSEPERIOD,
                        ignoreOption);
                checkResultPojos.add(pojo);
            }
            return checkResultPojos;
        }
        return null;
    }
}
