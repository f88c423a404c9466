package kd.epm.eb.control.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Helpers for the balance checks of budget adjustment bills.
 */
public class BudgetAdjustCheckUtils {

    /**
     * The name of the action a toolbar item (or operation key) stands for, used in messages such as
     * "提交失败，…": a key naming submit, save or audit gives that action, any other key is shown as
     * it is.
     */
    public static String getItemClickType(String itemClickBar) {
        if (StringUtils.isEmpty(itemClickBar)) {
            return "";
        }
        // Matching ignores case: "btnSubmit" counts as submit.
        String key = itemClickBar.toLowerCase();
        // "unsubmit" must be tested before "submit", which it contains; otherwise undoing a submit
        // would read as submitting.
        if (key.contains("unsubmit")) {
            return ResManager.loadKDString("撤销提交", "BudgetAdjustCheckUtils_3", "epm-eb-business");
        } else if (key.contains("submit")) {
            return ResManager.loadKDString("提交", "BudgetAdjustCheckUtils_0", "epm-eb-business");
        } else if (key.contains("save")) {
            return ResManager.loadKDString("保存", "BudgetAdjustCheckUtils_1", "epm-eb-business");
        } else if (key.contains("audit")) {
            return ResManager.loadKDString("审核", "BudgetAdjustCheckUtils_2", "epm-eb-business");
        }
        // Unknown keys keep their original case.
        return itemClickBar;
    }
}
