package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The currency of an organization (an Entity member): the currency set on the member, as a member of the model's
 * currency dimension.
 */
public class OrgCurrencyServiceHelper {

    private static final String ENTITY_TREE = "epm_entitymembertree";

    private static final String CURRENCY_TREE = "epm_currencymembertree";

    private OrgCurrencyServiceHelper() {
    }

    /**
     * The currency member (id, number, name) of the organization's currency. The currency set on the organization
     * holds for every year and period, so yearId and periodId do not narrow the lookup. Throws when the
     * organization has no currency or the model has no such currency member.
     */
    public static DynamicObject getCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
        // A null orgId skips the query and throws the no-currency error with "null" as the name.
        DynamicObject org = orgId == null ? null : QueryServiceHelper.queryOne(ENTITY_TREE, "id,name,model,currency.number",
                new QFilter[]{new QFilter("id", "=", orgId)});
        String currencyNumber = org == null ? null : org.getString("currency.number");
        // An empty currency number is treated the same as none.
        if (currencyNumber == null || currencyNumber.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("组织%1没有设置默认币别。", "OrgCurrencyServiceHelper_0", "epm-eb-business",
                    org == null ? String.valueOf(orgId) : org.getString("name")));
        }
        // The currency member is looked up by number in the organization's own model, so the same
        // number in another model never matches.
        DynamicObject currency = QueryServiceHelper.queryOne(CURRENCY_TREE, "id,number,name",
                new QFilter[]{new QFilter("model", "=", org.getLong("model")), new QFilter("number", "=", currencyNumber)});
        if (currency == null) {
            throw new KDBizException(ResManager.loadResFormat("体系中不存在组织%1的默认币别%2。", "OrgCurrencyServiceHelper_1", "epm-eb-business",
                    org.getString("name"), currencyNumber));
        }
        return currency;
    }
}
