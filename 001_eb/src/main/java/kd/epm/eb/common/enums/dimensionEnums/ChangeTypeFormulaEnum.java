package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * The preset formulas of the change type members: the member, its formula over other change type
 * members and the formula's display name ("member name=formula in names").
 */
public enum ChangeTypeFormulaEnum {

    /** 期末 = 期初 + 本期 */
    EndingBalance("EndingBalance", "BOP+CurrentPeriod", "期末=期初+本期", "ChangeTypeFormulaEnum_0");

    private final String number;
    /**
     * The formula names other change type members by number: "BOP" and "CurrentPeriod" add up to
     * EndingBalance.
     */
    private final String formula;
    private final String formulaName;
    private final String resourceId;

    ChangeTypeFormulaEnum(String number, String formula, String formulaName, String resourceId) {
        this.number = number;
        this.formula = formula;
        this.formulaName = formulaName;
        this.resourceId = resourceId;
    }

    /**
     * The preset formula of the member as [formula, formula name], or null when the member has
     * none.
     */
    public static List<String> getFormulaData(String number) {
        for (ChangeTypeFormulaEnum preset : values()) {
            // The match is case-sensitive: "endingbalance" has no preset formula and gives null.
            if (preset.number.equals(number)) {
                // Arrays.asList gives a fixed-size list, so callers can set its two items but not
                // add or remove any. The name is loaded each call through ResManager under the
                // resource id, with formulaName as the text handed over.
                return Arrays.asList(preset.formula, ResManager.loadKDString(preset.formulaName, preset.resourceId, "epm-eb-common"));
            }
        }
        return null;
    }
}
