// Stand-in for the host platform: the licence service. There is no licence server here, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String NO_LICENSE = "没有可用的许可（此环境无许可服务器）。";

    private static LicenseCheckResult refuse() {
        return new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
    }

    public static LicenseCheckResult checkLicenseRight(long userId, String appId, String entityKey) {
        return refuse();
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, long userId) {
        return refuse();
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, String userId) {
        return refuse();
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return refuse();
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return refuse();
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return refuse();
    }

    /**
     * The licensed product's version, MAJOR.MINOR: the host of the 4 line, on which every licence check runs (callers
     * check from major version 4 on; 5.0 leaves out the feature check) and so refuses here.
     */
    public static String getProductVersion() {
        return "4.0";
    }
}
