package kd.epm.eb.spread.template;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells the styles of a template's base variable (varbaseforeb) apart.
 */
public class TemplateSetBaseVarUtil {

    private TemplateSetBaseVarUtil() {
    }

    /**
     * True for the style the base year dialog writes, parts keyed by dimension number ("Year:2019;Version:V1");
     * false for an empty value or the older bare base year ("2019").
     */
    public static boolean isNewVarStyle(String varBase) {
        // The colon alone decides: any non-blank value holding ':' counts as the new style.
        return StringUtils.isNotBlank(varBase) && varBase.contains(":");
    }
}
