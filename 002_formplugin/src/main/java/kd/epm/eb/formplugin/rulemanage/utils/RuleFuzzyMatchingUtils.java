/*
 * Computes a top and left position from a selection's position and the client height.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.rule.edit.StylePojo;

public class RuleFuzzyMatchingUtils {

    /**
     * Places the result 20 below the selection when more than 360 remains beneath it, else 380
     * above it. With height 800 and top 300, 480 remains, so top is 320; with height 400 and top
     * 100, only 280 remains, so top is -280. Left is always the selection's left plus 20, and null
     * Integer values fail on unboxing.
     */
    public static StylePojo getStylePojo(SelectionPojo selectionPojo) {
        StylePojo stylePojo = new StylePojo();
        Integer clientHeightInteger = selectionPojo.getClientHeightInteger();
        if (clientHeightInteger - selectionPojo.getActualTopInteger() - 20 > 360) {
            stylePojo.setTopInteger(selectionPojo.getActualTopInteger() + 20);
        } else {
            stylePojo.setTopInteger(selectionPojo.getActualTopInteger() - 360 - 20);
        }
        stylePojo.setLeftInteger(selectionPojo.getActualLeftInteger() + 20);
        return stylePojo;
    }
}
