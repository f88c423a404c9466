// Stand-in for the host platform: permission checks. The launcher's administrator (user 1001) holds every
// permission; any other user holds none.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static final long ADMIN_USER_ID = 1001L;

    private static boolean isAdmin(Long userId) {
        return userId != null && userId == ADMIN_USER_ID;
    }

    public static Boolean hasViewPermission(Long userId, String appId, String formId) {
        return isAdmin(userId);
    }

    /** 1 when the user holds the permission item of the entity on the given dimension object (e.g. a model), else 0. */
    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        return isAdmin(userId) ? 1 : 0;
    }

    /** 1 when the user holds the permission item of the entity in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return isAdmin(userId) ? 1 : 0;
    }

    /** The data rule of the entity's operation; the stand-in configures no data rules, so there is none. */
    public static kd.bos.permission.api.DataRule getOperationRule(String appId, String entityNum, String operation) {
        return null;
    }

    /** The filter of the user's data rules for the operation; with no data rules there is no filter. */
    public static kd.bos.orm.query.QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operation, StringBuilder notMatchTips) {
        return null;
    }

    public static void clearAllCache() {
        // the stand-in caches no permission
    }

    /**
     * The data rules of a role: its "perm_roledatarule" records (roleid, appid, entitynum, permitemid, rule: a filter
     * condition as JSON), an entry an app and entity; null when the role has none.
     */
    public static kd.bos.permission.model.DataRulesInfo queryRoleDatatRules(String roleId) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.stub.EntityStore.list("perm_roledatarule",
                new kd.bos.orm.query.QFilter("roleid", "=", roleId));
        if (rows.isEmpty()) {
            return null;
        }
        kd.bos.permission.model.DataRulesInfo info = new kd.bos.permission.model.DataRulesInfo();
        java.util.Map<String, kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo> entries = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            String appId = row.getString("appid");
            String entityNum = row.getString("entitynum");
            kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo entry = entries.computeIfAbsent(appId + "|" + entityNum, k -> {
                kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo e = new kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo();
                e.setAppId(appId);
                e.setEntityNum(entityNum);
                info.getEntryInfos().add(e);
                return e;
            });
            kd.bos.permission.model.DataRuleInfo rule = new kd.bos.permission.model.DataRuleInfo();
            String json = row.getString("rule");
            if (json != null && !json.isEmpty()) {
                rule.setRule(kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, kd.bos.entity.filter.FilterCondition.class));
            }
            kd.bos.permission.model.DataRuleInfo.PermItemsDataRule item = new kd.bos.permission.model.DataRuleInfo.PermItemsDataRule();
            item.setPermItemId(row.getString("permitemid"));
            item.setDataRule(rule);
            entry.getDataRule().getPermItemsDataRule().add(item);
        }
        return info;
    }
}
