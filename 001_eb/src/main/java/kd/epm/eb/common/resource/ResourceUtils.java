package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预算控制设置校验的提示信息。
 */
public class ResourceUtils {

    /**
     * Project under which ResManager looks up every key in this class. Each key and this project
     * are passed together.
     */
    private static final String PROJECT = "epm-eb-common";

    private ResourceUtils() {
    }

    /**
     * A member falls under two properties' control rules with the same account.
     *
     * @param memberName the member
     * @param propNames the clashing property values, joined
     * @param accountName the account
     */
    public static String repeatProp(String memberName, String propNames, String accountName) {
        // The arguments fill %1, %2 and %3 in the order they are given.
        return ResManager.loadResFormat("成员“%1”同时属于属性值“%2”，对科目“%3”存在重复的控制规则。",
                "ResourceUtils_0", PROJECT, memberName, propNames, accountName);
    }

    /**
     * An organisation is in the ranges of two centralized (归口) organisations.
     *
     * @param orgNumber the organisation
     * @param rangeTip the ranges that include it (their descriptions), may be empty
     * @param centOrg1 the first centralized organisation
     * @param centOrg2 the second centralized organisation
     */
    public static String moreCentral(String orgNumber, String rangeTip, String centOrg1, String centOrg2) {
        // A null or empty rangeTip makes %2 empty. Otherwise the ranges go in full-width brackets
        // after the organisation, so "A、B" becomes "（A、B）".
        String range = rangeTip == null || rangeTip.isEmpty() ? "" : "（" + rangeTip + "）";
        return ResManager.loadResFormat("组织“%1”%2同时归口到“%3”和“%4”，请检查归口管控方案。",
                "ResourceUtils_1", PROJECT, orgNumber, range, centOrg1, centOrg2);
    }
}
