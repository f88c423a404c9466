/*
 * Builds the localized message for a business rule formula error: the loaded prefix text followed
 * by the given detail.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of rule formula errors.
 */
public class CalcErrorInfo {

    private CalcErrorInfo() {
    }

    public static String formulaError(String detail) {
        return ResManager.loadKDString("业务规则公式错误：", "CalcErrorInfo_0", "epm-eb-olap") + detail;
    }
}
