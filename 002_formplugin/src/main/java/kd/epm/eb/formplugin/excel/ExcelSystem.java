/*
 * System-level queries for the Excel client. It builds the current user's profile with a model
 * root-permission flag and runs a license check chained across a group and two app modules. It
 * also returns fixed version strings and a permission map that marks each requested item as
 * granted.
 */
package kd.epm.eb.formplugin.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;

public class ExcelSystem {

    /**
     * Looks up the current user through `UserServiceHelper` and takes the admin flag from root
     * permission on the given model. Returns null when no user record comes back.
     */
    public ExcelUserInfoEntity getUserInfo(long modelId) {
        long userId = UserUtils.getUserId();
        List<Long> userIds = new ArrayList<Long>(1);
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        // The permission check runs even when the user lookup returns nothing.
        boolean adminUserBol = ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId);

        if (userInfoList != null && userInfoList.size() > 0) {
            Map<String, Object> userinfo = userInfoList.get(0);
            ExcelUserInfoEntity user = new ExcelUserInfoEntity();
            user.setId(userId);
            user.setAdmin(adminUserBol);
            // `String.valueOf` turns a missing attribute into the text "null", never a Java null.
            user.setNumber(String.valueOf(userinfo.get("number")));
            user.setName(String.valueOf(userinfo.get("name")));
            user.setUsername(String.valueOf(userinfo.get("username")));
            user.setGender(String.valueOf(userinfo.get("gender")));
            user.setPhone(String.valueOf(userinfo.get("phone")));
            user.setEmail(String.valueOf(userinfo.get("email")));
            user.setAvatar(String.valueOf(userinfo.get("picturefield")));
            return user;
        }
        return null;
    }

    /**
     * Starts from a licensed result. Only when the product major version is at least 4 does it
     * check group membership, then the first app module, then the second, each step only if the
     * previous one passed. The first failing result is what gets returned. Example: "4.0.1" splits
     * to major 4, so all checks run; "3.9" skips them and returns licensed.
     */
    public LicenseCheckResult checkLicense() {
        Long groupId = 401L;
        String appId = "2/FPWJAAAGX=";  // epm appId
        String bgmAppId = "/Y7WRJVSYD+N";

        Long userId = UserUtils.getUserId();
        LicenseCheckResult result = new LicenseCheckResult(true, "");


        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // A non-numeric major segment throws `NumberFormatException`, and a null version throws
        // `NullPointerException`.
        if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (result.getHasLicense())
            {
                result = LicenseServiceHelper.checkLicenseModules(appId);
                if (result.getHasLicense())
                {
                    result = LicenseServiceHelper.checkLicenseModules(bgmAppId);

                }
            }
        }
        return result;
    }

    public String getVersion() {
        return "0.0.000.0";
    }

    /**
     * 获取epmServer、epmClient的版本号
     * @return 返回key为EpmServerVersion和EpmClientVersion的map
     */
    public Map<String, String> getEpmServerVersion() {
        Map<String, String> map = new HashMap<String, String>(16);
        map.put("EpmServerVersion", "1.3.1");
        map.put("EpmClientVersion", "1.5.3");
        return map;
    }

    /**
     * 根据版本号获取excel插件信息
     * @param param
     *              version（版本号)
     * @return 始终返回null
     */
    public DynamicObject  getEpmClientPackageInfoByVersion(Map<String, Object> param){
        return null;
    }

    /**
     * Maps each non-empty requested permission item to 1. Duplicate items collapse into one entry.
     * A missing or null `permItems` throws `NullPointerException` at `forEach`.
     */
    public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
        Map<String, Integer> result = new HashMap<String, Integer>(4);

        String appId;
        if (param.containsKey("appId")) {
            appId = param.get("appId").toString();
        } else {
            appId = "bgm";
        }

        // Unchecked cast: non-string elements fail only when they are used inside the lambda.
        List<String> permItems = (List<String>)param.get("permItems");
        permItems.forEach( item ->
        {
            if (StringUtils.isNotEmpty(item)) {
                result.put(item, 1);
            }
        });

        return result;
    }

}
