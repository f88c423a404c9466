package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Checks on one dimension combination (dimension number to member number) that forbid entering
 * data by hand. Each returns true when the combination is blocked.
 */
public class CommonCheckUtil {

    /** Change type members whose data is not entered by hand. */
    private static final List<String> NO_INPUT_CHANGE_TYPES = Arrays.asList("EBChanges", "Occupation", "Execute");

    /** Whether the combination lies under a data lock of the business model. */
    public static boolean checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimensions) {
        return BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId).isDataLock(dimensions);
    }

    /**
     * Whether the data type is a roll budget one and the budget period ends before the data
     * type's roll start date.
     */
    public static boolean checkRollBudget(Long modelId, Map<String, String> dimensions) {
        DynamicObject dataType = queryMember(modelId, SysDimensionEnum.DataType, dimensions, "bizmodel.number,datestart");
        // Only data types whose business model is the roll budget scenario are checked. A missing
        // data type member gives false.
        if (dataType == null || !ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(dataType.getString("bizmodel.number"))) {
            return false;
        }
        Date rollDateStart = dataType.getDate("datestart");
        DynamicObject period = queryMember(modelId, SysDimensionEnum.BudgetPeriod, dimensions, "enddate");
        Date endDate = period == null ? null : period.getDate("enddate");
        // If either date is missing, the combination is not blocked. before is strict, so a period
        // that ends on the roll start day itself is not blocked.
        return rollDateStart != null && endDate != null && endDate.before(rollDateStart);
    }

    /** Whether the change type is one of occupation/execution, which are not entered by hand. */
    public static boolean checkChangeType(Map<String, String> dimensions) {
        if (dimensions == null) {
            return false;
        }
        String changeType = dimensions.get(SysDimensionEnum.ChangeType.getNumber());
        // The member number must match one of the list exactly, including case.
        return StringUtils.isNotBlank(changeType) && NO_INPUT_CHANGE_TYPES.contains(changeType);
    }

    /** Whether the audit trail member of the combination has the given use. */
    public static boolean checkAuditTrailUse(IModelCacheHelper modelCacheHelper, Map<String, String> dimensions, AuditTrailUseEnum use) {
        String number = dimensions == null ? null : dimensions.get(SysDimensionEnum.AuditTrail.getNumber());
        if (StringUtils.isBlank(number)) {
            return false;
        }
        // The member is read from the model cache. A member the cache does not hold gives false.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), number);
        return member != null && use.getCode().equals(member.getAuditTrailUse());
    }

    /**
     * Whether a business rule computes the combination: checked in the data set the account
     * member belongs to.
     */
    public static boolean checkRules(IModelCacheHelper modelCacheHelper, Map<String, String> dimensions) {
        String account = dimensions == null ? null : dimensions.get(SysDimensionEnum.Account.getNumber());
        Member member = StringUtils.isBlank(account) ? null : modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), account);
        // An account with no data set has no rules to look in, so the combination is not blocked.
        if (member == null || IDUtils.isNull(member.getDatasetId())) {
            return false;
        }
        // The model id is taken from the cache helper's model, not from a parameter.
        return RuleFindService.getInstance().checkCellDetailHasRule(modelCacheHelper.getModelobj().getId(), member.getDatasetId(), dimensions);
    }

    private static DynamicObject queryMember(Long modelId, SysDimensionEnum dimension, Map<String, String> dimensions, String fields) {
        String number = dimensions == null ? null : dimensions.get(dimension.getNumber());
        if (StringUtils.isBlank(number)) {
            return null;
        }
        // Matched by model and number together. queryOne gives one record even if several match.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", number));
        return QueryServiceHelper.queryOne(dimension.getMemberTreemodel(), fields, filter.toArray());
    }
}
