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

    public static void clearAllCache() {
        // the stand-in caches no permission
    }
}
