/*
 * Deletes business rules and switches their status. Each method applies one ID filter first to the
 * rule entity and then to the rule formula entity, so a rule and its formula are matched only by
 * sharing the same ID.
 */
package kd.epm.eb.formplugin.formula.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class BizRuleUtils {
    private static final Log log = LogFactory.getLog(BizRuleUtils.class);

    /**
     * 删除业务规则，同时删除同ID的规则公式
     */

    public static void deleteBizRuleByIds(List<Object> ids) {
        // One filter serves both deletes, so an ID with no matching formula simply deletes nothing
        // in the formula entity.
        QFilter idQfilter = new QFilter("id", "in", IDUtils.toLongs(ids));

        // 先删除规则
        DeleteServiceHelper.delete("eb_bizruleentity", new QFilter[] { idQfilter });

        // 再删除规则公式
        DeleteServiceHelper.delete("eb_accountruleformula", new QFilter[] { idQfilter });
    }

    public static void changeBizruleStatus(List<Object> idList, boolean status) {
        // 业务规则状态修改
        DynamicObject[] entitys = BusinessDataServiceHelper.load("eb_bizruleentity", "status",
                new QFilter[] { new QFilter("id", "in", IDUtils.toLongs(idList)) });
        for (DynamicObject e : entitys) {
            e.set("status", status);
        }
        // The save type comes from the first loaded record, so saving is skipped when no record
        // matched; the formula records below are loaded and saved the same way.
        if (entitys.length > 0) {
            SaveServiceHelper.save(entitys[0].getDynamicObjectType(), entitys);
        }

        // 公式状态修改
        DynamicObject[] entitys1 = BusinessDataServiceHelper.load("eb_accountruleformula", "status",
                new QFilter[] { new QFilter("id", "in", IDUtils.toLongs(idList)) });
        for (DynamicObject e : entitys1) {
            e.set("status", status);
        }
        if (entitys1.length > 0) {
            SaveServiceHelper.save(entitys1[0].getDynamicObjectType(), entitys1);
        }
    }

}
