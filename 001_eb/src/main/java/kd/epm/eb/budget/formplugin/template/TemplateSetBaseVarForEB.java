package kd.epm.eb.budget.formplugin.template;

import org.apache.commons.lang3.StringUtils;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.TemplateSetBaseVarUtil;

/**
 * The base variable of a template (varbaseforeb) as the base year dialog writes it: "Year:2019;DataType:B;Version:V1",
 * one "dimension number:value" part per dimension set, parts split by ";". An older template holds the bare base
 * year ("2019"), which counts as the Year part.
 */
public class TemplateSetBaseVarForEB {

    public static final String PART_SPLIT = ";";

    public static final String VALUE_SPLIT = ":";

    private TemplateSetBaseVarForEB() {
    }

    /** The value the base variable sets for the dimension, or null when it sets none. */
    public static String getVarBaseValueFromString(String dimNumber, String varBase) {
        if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(varBase)) {
            return null;
        }
        // An old-style value is the whole base year, so it answers only the Year dimension: "2019"
        // gives "2019" for Year and null for Version.
        if (!TemplateSetBaseVarUtil.isNewVarStyle(varBase)) {
            return SysDimensionEnum.Year.getNumber().equals(dimNumber) ? varBase.trim() : null;
        }
        for (String part : varBase.split(PART_SPLIT)) {
            int at = part.indexOf(VALUE_SPLIT);
            // The check at > 0 skips parts with no ":" or with an empty dimension number; the
            // first matching part wins, so in "Year:2019;Year:2020" Year gives "2019".
            if (at > 0 && dimNumber.equals(part.substring(0, at).trim())) {
                return part.substring(at + 1).trim();
            }
        }
        return null;
    }

    /** The year of a fiscal year member's name or number as digits: "FY2019" and "2019年" give "2019". */
    public static String doYearValue(String yearName) {
        if (yearName == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder(4);
        for (char c : yearName.toCharArray()) {
            // Only the first run of digits counts: "FY2019Q1" gives "2019", "2019-2020" gives
            // "2019", and a name with no digit gives "".
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (digits.length() > 0) {
                break;
            }
        }
        return digits.toString();
    }
}
