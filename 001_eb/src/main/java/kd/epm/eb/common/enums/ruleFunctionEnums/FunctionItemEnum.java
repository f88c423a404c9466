package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The parameter fields of the function editor. The key is the field's key on the form and the key
 * of the value kept with the function; the functions are the ones that show the field. The order
 * of the constants is the order the editor loads the fields in (a dimension before its members and
 * attributes, the tax rate switch before the rate).
 */
public enum FunctionItemEnum {

    /** 维度 */
    DIMENSIONLIST("dimensionlist", FunctionItemTypeEnum.LIST, true, RuleFunctionEnum.IsChild, RuleFunctionEnum.Count,
            RuleFunctionEnum.CurrMBR, RuleFunctionEnum.Parent, RuleFunctionEnum.Sibling, RuleFunctionEnum.Relative,
            RuleFunctionEnum.Attribute),
    /** 维度成员（或嵌套的函数） */
    DIMEMBER("dimmember", FunctionItemTypeEnum.F7TEXT, true, RuleFunctionEnum.IsChild, RuleFunctionEnum.Parent,
            RuleFunctionEnum.Sibling, RuleFunctionEnum.Relative),
    /** 维度成员范围（或嵌套的函数） */
    DIMEMBERRANGE("dimmemberrange", FunctionItemTypeEnum.F7TEXT, true, RuleFunctionEnum.Count, RuleFunctionEnum.Attribute),
    /** 属性 */
    ATTRIBUTE("attribute", FunctionItemTypeEnum.LIST, true, RuleFunctionEnum.Attribute),
    /** 属性值 */
    ATTRIBUTEVAL("attributeval", FunctionItemTypeEnum.F7, true, RuleFunctionEnum.Attribute),
    /** 科目 */
    ACCOUNT("account", FunctionItemTypeEnum.F7TEXT, true, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC,
            RuleFunctionEnum.RecognitionSP),
    /** 回款期间 */
    RETURNPERIOD("returnperiod", FunctionItemTypeEnum.F7TEXT, true, RuleFunctionEnum.RecognitionPC),
    /** 回款期数 */
    RETURNPERIODNUM("returnperiodnum", FunctionItemTypeEnum.NUMBER, true, RuleFunctionEnum.RecognitionP),
    /** 确认期数 */
    CONFIRMPERIOD("confirmperiod", FunctionItemTypeEnum.NUMBER, true, RuleFunctionEnum.RecognitionP,
            RuleFunctionEnum.RecognitionPC),
    /** 回款分录 */
    RETURNENTITY("returnentity", FunctionItemTypeEnum.ENTITY, false, RuleFunctionEnum.RecognitionSP),
    /** 回款周期（回款分录的字段） */
    RETURNCYCLE("returncycle", FunctionItemTypeEnum.NUMBER, false, RuleFunctionEnum.RecognitionSP),
    /** 回款比例（回款分录的字段） */
    RETURNSCALE("returnscale", FunctionItemTypeEnum.DECIMAL, false, RuleFunctionEnum.RecognitionSP),
    /** 扣除税率 */
    TAXRATECHECK("taxratecheck", FunctionItemTypeEnum.CHECKBOX, true, RuleFunctionEnum.RecognitionP,
            RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP),
    /** 税率 */
    TAXRATE("taxrate", FunctionItemTypeEnum.DECIMAL, true, RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC,
            RuleFunctionEnum.RecognitionSP);

    /**
     * Shared by the form field and the stored value, so renaming it changes both.
     */
    private final String key;
    private final FunctionItemTypeEnum itemType;
    /**
     * False only for the return entry and its two fields.
     */
    private final boolean canInput;
    private final Set<RuleFunctionEnum> functions;

    FunctionItemEnum(String key, FunctionItemTypeEnum itemType, boolean canInput, RuleFunctionEnum... functions) {
        this.key = key;
        this.itemType = itemType;
        this.canInput = canInput;
        // EnumSet.copyOf throws on an empty collection, so every field must name at least one
        // function.
        this.functions = EnumSet.copyOf(Arrays.asList(functions));
    }

    public String getKey() {
        return key;
    }

    public FunctionItemTypeEnum getItemType() {
        return itemType;
    }

    public boolean isCanInput() {
        return canInput;
    }

    /**
     * The field of the given key, or null when the key is no parameter field.
     */
    public static FunctionItemEnum getItemByKey(String key) {
        // A null or unknown key gives null.
        for (FunctionItemEnum item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * One key per field in declaration order: 14 keys, from dimensionlist to taxrate.
     */
    public static String[] getAllItemKey() {
        FunctionItemEnum[] items = values();
        String[] keys = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            keys[i] = items[i].key;
        }
        return keys;
    }

    /**
     * The fields the function shows, in loading order.
     */
    public static List<FunctionItemEnum> getItemByFunction(RuleFunctionEnum function) {
        // Declaration order is kept, so reordering the constants changes the load order; e.g.
        // Attribute gives dimensionlist, dimmemberrange, attribute, attributeval.
        List<FunctionItemEnum> items = new ArrayList<>(8);
        for (FunctionItemEnum item : values()) {
            // A function no field names, or null, gives an empty list; RecognitionSP gives
            // account, returnentity, returncycle, returnscale, taxratecheck, taxrate.
            if (item.functions.contains(function)) {
                items.add(item);
            }
        }
        return items;
    }
}
