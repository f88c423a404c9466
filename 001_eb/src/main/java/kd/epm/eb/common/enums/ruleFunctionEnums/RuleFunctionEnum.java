package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * The functions a business rule formula can use. The name of a constant is the function name
 * stored with the function (and written in the formula as F`name`id); the short name picks the
 * function's editor (XFunctionEdit) and converter (XFunctionConvert) classes. Parent functions
 * are the functions that take this one as their member argument (a nested function). Functions
 * that are cut kept their arguments in the older formula text after the function key; those are
 * dropped when the formula is upgraded.
 */
public enum RuleFunctionEnum {

    /** 判断子成员 */
    IsChild("IC", RuleFunctionTypeEnum.Member, false, "判断成员是否为指定成员的下级成员。", "RuleFunctionEnum_0"),
    /** 集合个数 */
    Count("CT", RuleFunctionTypeEnum.Member, false, "返回维度成员范围内的成员个数。", "RuleFunctionEnum_1"),
    /** 当前成员 */
    CurrMBR("CMBR", RuleFunctionTypeEnum.Relation, false, "返回维度上当前计算的成员。", "RuleFunctionEnum_2",
            "Parent", "Sibling", "Relative", "Attribute"),
    /** 上级 */
    Parent("PAR", RuleFunctionTypeEnum.Relation, false, "返回成员的直接上级成员。", "RuleFunctionEnum_3",
            "Parent", "Sibling", "Relative", "Attribute"),
    /** 同级 */
    Sibling("SL", RuleFunctionTypeEnum.Relation, false, "返回成员的所有同级成员。", "RuleFunctionEnum_4",
            "Parent", "Sibling", "Relative", "Attribute"),
    /** 下级 */
    Relative("RE", RuleFunctionTypeEnum.Relation, false, "返回成员及其所有下级成员。", "RuleFunctionEnum_5",
            "Parent", "Sibling", "Relative", "Attribute"),
    /** 属性 */
    Attribute("AB", RuleFunctionTypeEnum.Relation, false, "返回成员范围内指定属性取指定属性值的成员。", "RuleFunctionEnum_6"),
    /** 按期数确认收入 */
    RecognitionP("RP", RuleFunctionTypeEnum.Finance, true, "按回款期数和确认期数分期确认科目金额（可扣除税率）。", "RuleFunctionEnum_7"),
    /** 按回款期间确认收入 */
    RecognitionPC("RPC", RuleFunctionTypeEnum.Finance, true, "按回款期间和确认期数确认科目金额（可扣除税率）。", "RuleFunctionEnum_8"),
    /** 按回款比例确认收入 */
    RecognitionSP("RSP", RuleFunctionTypeEnum.Finance, true, "按各回款周期的回款比例确认科目金额（可扣除税率）。", "RuleFunctionEnum_9");

    private final String shortName;
    private final RuleFunctionTypeEnum functionType;
    /**
     * True only for the three Finance functions.
     */
    private final boolean cut;
    private final String explain;
    private final String explainResourceId;
    private final List<String> parentFunNames;

    RuleFunctionEnum(String shortName, RuleFunctionTypeEnum functionType, boolean cut, String explain,
            String explainResourceId, String... parentFunNames) {
        this.shortName = shortName;
        this.functionType = functionType;
        this.cut = cut;
        this.explain = explain;
        this.explainResourceId = explainResourceId;
        // Matched to names with exact case; CurrMBR, Parent, Sibling and Relative each list
        // Parent, Sibling, Relative and Attribute.
        this.parentFunNames = Collections.unmodifiableList(Arrays.asList(parentFunNames));
    }

    /** The function name, as stored with the function. */
    public String getName() {
        // This is the stored name, so renaming a constant stops names already stored under the old
        // name from resolving.
        return name();
    }

    public String getShortName() {
        return shortName;
    }

    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    public boolean isCut() {
        return cut;
    }

    public String getExplain() {
        // explain is the fallback text looked up under explainResourceId.
        return ResManager.loadKDString(explain, explainResourceId, "epm-eb-common");
    }

    /**
     * The function of the given name (case ignored); an unknown name is an error.
     */
    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        RuleFunctionEnum function = getFunctionEnumByNameNoError(name);
        if (function == null) {
            // An unknown or null name throws IllegalArgumentException; use
            // getFunctionEnumByNameNoError where null is wanted.
            throw new IllegalArgumentException("unknown rule function: " + name);
        }
        return function;
    }

    /**
     * The function of the given name (case ignored), or null.
     */
    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        for (RuleFunctionEnum function : values()) {
            // Case is ignored, so "currmbr" and "CURRMBR" both give CurrMBR.
            if (function.name().equalsIgnoreCase(name)) {
                return function;
            }
        }
        return null;
    }

    /**
     * The functions of a class, in declaration order; All gives every function. The list may be
     * changed by the caller.
     */
    public static List<RuleFunctionEnum> getFunctionsByType(RuleFunctionTypeEnum type) {
        // A fresh list each call: All gives all ten functions, Relation gives its five, and a null
        // type matches none and gives an empty list.
        List<RuleFunctionEnum> functions = new ArrayList<>(values().length);
        for (RuleFunctionEnum function : values()) {
            if (type == RuleFunctionTypeEnum.All || function.functionType == type) {
                functions.add(function);
            }
        }
        return functions;
    }

    /**
     * The functions that can be nested in the given function as its member argument.
     */
    public static List<RuleFunctionEnum> getFunctionsByParentFunName(String parentFunName) {
        List<RuleFunctionEnum> functions = new ArrayList<>(4);
        // A null or empty name gives an empty list, never null.
        if (parentFunName == null || parentFunName.isEmpty()) {
            return functions;
        }
        for (RuleFunctionEnum function : values()) {
            // Exact-case match, unlike the by-name lookups; "Parent" and "Attribute" each give
            // CurrMBR, Parent, Sibling and Relative.
            if (function.parentFunNames.contains(parentFunName)) {
                functions.add(function);
            }
        }
        return functions;
    }
}
