package kd.epm.eb.common.decompose;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 调整分解的公用查询。
 */
public class AdjustDecomposeUtil {

    /** 审计线索成员用途：调整分解 */
    private static final String USE_ADJUST_DECOMPOSE = "40";

    private AdjustDecomposeUtil() {
    }

    /**
     * The dataset of the combination: the dataset its account member belongs to.
     */
    public static Long loadDatasetIdByDimensions(IModelCacheHelper modelCache, Map<String, String> dimensions) {
        String account = dimensions.get(SysDimensionEnum.Account.getNumber());
        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), account);
        // Null when the account member is not in the model cache.
        return member == null ? null : member.getDatasetId();
    }

    /**
     * The audit trail member for adjust and decompose (use 40) that stands for the given audit trail
     * member: the member itself, else a direct child, else a sibling. Empty when there is none.
     */
    public static String loadAdjustAndDecomposeTrail(IModelCacheHelper modelCache, String auditTrailNumber) {
        String dimNumber = SysDimensionEnum.AuditTrail.getNumber();
        Member member = modelCache.getMember(dimNumber, auditTrailNumber);
        if (member == null) {
            return "";
        }
        // The member itself is checked first, then its direct children only (not deeper), then its
        // siblings. The first match in children order wins.
        if (USE_ADJUST_DECOMPOSE.equals(member.getAuditTrailUse())) {
            return member.getNumber();
        }
        if (!member.isLeaf()) {
            for (Member child : member.getChildren()) {
                if (USE_ADJUST_DECOMPOSE.equals(child.getAuditTrailUse())) {
                    return child.getNumber();
                }
            }
        }
        Member parent = member.getParent();
        // A root member has no siblings to try. Among its siblings, the member itself was already
        // checked above.
        if (parent != null) {
            for (Member sibling : parent.getChildren()) {
                if (USE_ADJUST_DECOMPOSE.equals(sibling.getAuditTrailUse())) {
                    return sibling.getNumber();
                }
            }
        }
        return "";
    }

    /**
     * Whether the model holds a decompose task, not yet done nor cancelled, whose source combination
     * uses the given member of the given dimension.
     */
    public static boolean hasNotDecomposeData(long modelId, String dimNumber, String memNumber) {
        QFilter filter = new QFilter("scheme.model", "=", modelId);
        // Only waiting (0) and started (1) tasks count; done and cancelled tasks are ignored.
        filter.and(new QFilter("status", "in", List.of(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue())));
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_decompose_task", "id,srcdimensionjson", filter.toArray());
        for (DynamicObject task : tasks) {
            String json = task.getString("srcdimensionjson");
            // A task without a source combination cannot use the member.
            if (json == null || json.isEmpty()) {
                continue;
            }
            Map<String, Object> dimensions = JSON.parseObject(json);
            Object member = dimensions.get(dimNumber);
            // The stored member is compared as text, and memNumber must not be null.
            if (member != null && memNumber.equals(member.toString())) {
                return true;
            }
        }
        return false;
    }
}
